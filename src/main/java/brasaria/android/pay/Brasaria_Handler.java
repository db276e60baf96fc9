package brasaria.android.pay;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A Handler on the UI thread that hands the text of each message (msg.obj) to its callback.
 */
public class Brasaria_Handler extends Handler {

	private Brasaria_HandlerCallBack mCallBack;

	public interface Brasaria_HandlerCallBack {
		public void handlerCallBack(String msg);
	}

	public Brasaria_Handler() {
		super(Looper.getMainLooper());
	}

	public void setHandlerCallback(Brasaria_HandlerCallBack callBack) {
		mCallBack = callBack;
	}

	@Override
	public void handleMessage(Message msg) {
		if (mCallBack != null) {
			mCallBack.handlerCallBack((String) msg.obj);
		}
	}
}
