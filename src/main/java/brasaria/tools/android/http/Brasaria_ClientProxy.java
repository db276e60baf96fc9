/*
 * Carries one HTTP request through HttpURLConnection. The setters store the url, body, headers and
 * timeout in fields, and either call builds the connection from them. open sends the headers,
 * writes the body as a POST when one is set, and rejects any status outside 200 to 299 with an
 * IOException. copy then drains the answer into memory or a file, and isClose disconnects. The
 * connection is kept in a field so isClose can reach it after either call.
 */
package brasaria.tools.android.http;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Brasaria_Client over HttpURLConnection: a POST when a body is set, else a GET.
 */
public class Brasaria_ClientProxy implements Brasaria_Client {

	private String mUrl;
	private byte[] mPostValue;
	/**
	 * Used as both the connect and the read timeout, in milliseconds; it stays 30000 until
	 * SetTimeOut changes it.
	 */
	private int mTimeOut = 30000;
	private final Map<String, String> mHeader = new LinkedHashMap<String, String>();
	private HttpURLConnection mConnection;

	@Override
	public void update(String url) {
		mUrl = url;
	}

	@Override
	public void SetGet() {
		mPostValue = null;
	}

	@Override
	public void setPostValue(byte[] value) {
		mPostValue = value;
	}

	@Override
	public void setHeader(String key, String value) {
		// A null value is stored as an empty string; setting a key again replaces its value but
		// keeps its first position in the order.
		mHeader.put(key, value == null ? "" : value);
	}

	@Override
	public void SetTimeOut(int timeout) {
		mTimeOut = timeout;
	}

	private InputStream open() throws IOException {
		mConnection = (HttpURLConnection) new URL(mUrl).openConnection();
		mConnection.setConnectTimeout(mTimeOut);
		mConnection.setReadTimeout(mTimeOut);
		for (Map.Entry<String, String> header : mHeader.entrySet()) {
			mConnection.setRequestProperty(header.getKey(), header.getValue());
		}
		// Without a body the request keeps HttpURLConnection's default method, GET.
		if (mPostValue != null) {
			mConnection.setRequestMethod("POST");
			mConnection.setDoOutput(true);
			OutputStream out = mConnection.getOutputStream();
			out.write(mPostValue);
			out.close();
		}
		int code = mConnection.getResponseCode();
		// For example, a 404 throws before any body is read, so call returns nothing and a
		// download leaves its file empty.
		if (code < 200 || code > 299) {
			throw new IOException("HTTP " + code + " " + mUrl);
		}
		return mConnection.getInputStream();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
		// Only the input is closed here; the output stream belongs to the caller.
		in.close();
	}

	@Override
	public byte[] call() throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		copy(open(), body);
		isClose();
		return body.toByteArray();
	}

	@Override
	public void call(File file, Handler handler) throws IOException {
		FileOutputStream out = new FileOutputStream(file);
		try {
			copy(open(), out);
		} finally {
			out.close();
			isClose();
		}
		if (handler != null) {
			// The message carries what 0 and the File itself as obj.
			handler.sendMessage(Message.obtain(handler, 0, file));
		}
	}

	@Override
	public void isClose() {
		if (mConnection != null) {
			mConnection.disconnect();
		}
	}
}
