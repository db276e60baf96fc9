package brasaria.tools.android.http;

import android.os.Handler;

import java.io.File;
import java.io.IOException;

/**
 * One HTTP request, as Brasaria_Go_Http drives it: update(url), then the body or SetGet, the headers,
 * then call.
 */
public interface Brasaria_Client {

	public void update(String url);

	public void SetGet();

	public void setPostValue(byte[] value);

	public void setHeader(String key, String value);

	public void SetTimeOut(int timeout);

	/** The body of the answer; an answer other than 2xx throws an IOException. */
	public byte[] call() throws IOException;

	/** Writes the body of the answer to the file, then sends the handler a message with the file. */
	public void call(File file, Handler handler) throws IOException;

	public void isClose();
}
