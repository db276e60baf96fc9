/*
 * Runs Brasaria_Go_Http against a local HttpServer. One test checks the string, byte and file
 * paths over GET and POST; the other checks that failures give null and set the private
 * mErrorCode, which is read by reflection. The /echo context sends back the method, the
 * Content-Type, X-Game and workNetType headers and the body, with two leading blanks and a
 * trailing newline, so the assertions show both what the client sent and whether it trimmed the
 * answer.
 */
package brasaria.tools.android.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GoHttpTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String base;

	/** /echo answers with what it was sent, padded with blanks; /slow answers after 2 s; others 404. */
	@Before
	public void serve() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler(null); // GameApplication's handler ends the JVM
		// Port 0 takes a free port, which is read back into base after start; the backlog of 8 and
		// the cached pool let requests be handled in parallel.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 8);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/echo", ex -> answer(ex, "  " + ex.getRequestMethod() + "|"
				+ ex.getRequestHeaders().getFirst("Content-Type") + "|" + ex.getRequestHeaders().getFirst("X-Game") + "|"
				+ ex.getRequestHeaders().getFirst("workNetType") + "|"
				+ new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8) + "\n"));
		server.createContext("/slow", ex -> {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			answer(ex, "late");
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private static void answer(HttpExchange ex, String text) throws java.io.IOException {
		byte[] b = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(200, b.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(b);
		}
	}

	@After
	public void stop() {
		// Stopping with no delay frees the port for the next test's server.
		server.stop(0);
	}

	@Test
	public void stringsBytesAndFilesOverGetAndPost() throws Exception {
		HashMap<String, String> headers = new HashMap<>();
		headers.put("X-Game", "newop");
		// Get_HttpString trims the padding. With no body it sends a GET with no Content-Type, and
		// workNetType 2 comes from the client itself.
		assertEquals("GET|null|newop|2|", new Brasaria_Go_Http(context).Get_HttpString(base + "/echo", null, false, false, headers, 0));
		// A body with the fourth argument true is posted form-urlencoded and arrives unchanged,
		// including the "+", "/" and "=" characters.
		assertEquals("POST|application/x-www-form-urlencoded|null|2|jsonStr=a+b/c=&dk=bra001",
				new Brasaria_Go_Http(context).Get_HttpString(base + "/echo", "jsonStr=a+b/c=&dk=bra001", false, true, null, 0));
		// Get_HttpBytes keeps the padding and the newline; with that flag false, the body goes as
		// text/plain in UTF-8.
		assertArrayEquals("  POST|text/plain|newop|2|中文\n".getBytes(StandardCharsets.UTF_8),
				new Brasaria_Go_Http(context).Get_HttpBytes(base + "/echo", "中文", false, false, headers, 0));

		File file = new File(context.getCacheDir(), "download.txt");
		List<Object> told = new ArrayList<>();
		// The handler runs on the main looper, so the idle call below is what delivers its
		// message.
		Handler handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				told.add(msg.obj);
			}
		};
		// The download sends a GET, writes the untrimmed answer to the file and then tells the
		// handler once, with the File itself.
		new Brasaria_Go_Http(context).downLoadFiles(base + "/echo", null, false, headers, file, handler, 0);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("  GET|null|newop|2|\n", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		assertEquals(1, told.size());
		assertSame(file, told.get(0));
	}

	@Test
	public void failuresAnswerNullWithTheirErrorCode() throws Exception {
		int closed;
		// Binding and then closing a socket yields a loopback port that refuses connections.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			closed = s.getLocalPort();
		}
		// Expected codes: 1 for an empty url, 3 for an unknown host, 4 for a refused port, and 5
		// for the 2 s answer against the 500 ms timeout.
		String[][] cases = {{"", "1"}, {"http://no-such-host.invalid/", "3"}, {"http://127.0.0.1:" + closed + "/", "4"},
				{base + "/slow", "5"}};
		for (String[] c : cases) {
			// Separate objects for each path, so that each error code comes from a single call.
			Brasaria_Go_Http strings = new Brasaria_Go_Http(context), bytes = new Brasaria_Go_Http(context);
			strings.SetTimeOut(500);
			bytes.SetTimeOut(500);
			assertNull(c[0], strings.Get_HttpString(c[0], "x=1", false, true, null, 0));
			assertEquals(c[0], Integer.parseInt(c[1]), errorCode(strings));
			assertNull(c[0], bytes.Get_HttpBytes(c[0], null, false, false, null, 0));
			assertEquals(c[0], Integer.parseInt(c[1]), errorCode(bytes));
		}
		Brasaria_Go_Http download = new Brasaria_Go_Http(context);
		// A 404 on a download sets code 4, the same as a refused connection, and a null handler is
		// accepted.
		download.downLoadFiles(base + "/missing", null, false, null, new File(context.getCacheDir(), "none"), null, 0);
		assertEquals(4, errorCode(download));
	}

	/**
	 * mErrorCode is private, so it is read by reflection; renaming the field breaks these tests.
	 */
	private static int errorCode(Brasaria_Go_Http http) throws Exception {
		Field f = Brasaria_Go_Http.class.getDeclaredField("mErrorCode");
		f.setAccessible(true);
		return f.getInt(http);
	}
}
