/*
 * Sends account requests to the user center and reports how each one ends. A request string is
 * DES-encrypted through the JNI bridge and sent by GET on a worker thread, then decrypted. The
 * result goes back to the UI thread through a handler, and Response parses the JSON envelope
 * there. Failures reach the caller through Account_Net_callback.Fail with a local negative code,
 * the server status, or 10 for a login limit. Response returns true only for status "1" with no
 * active limit, and startGetdata itself ignores that return value.
 */
package brasaria.android.account.net;

import android.content.Context;
import android.os.Message;

import org.json.JSONException;
import org.json.JSONObject;

import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Handler;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.android.sdkjni.brasaria_android_SdkJni;
import brasaria.android.view.Brasaria_Tip;
import brasaria.tools.android.http.Brasaria_Go_Http;
import brasaria.tools.android.logs.Logs;

public class Brasaria_Account_Net {

	/**
	 * Holds errorDesc from the most recent parsed reply; for a non-success status it is also the
	 * text part of the Fail message.
	 */
	protected String message;
	/**
	 * User-center address taken from netInitData; IsUrl re-reads it when empty, so a later call
	 * can succeed once init data exists.
	 */
	protected String DefineUrl;
	protected String Url;
	protected String RandomDeviceId;
	protected String QuickUserName;
	protected String QuickUserPwb;

	/**
	 * Checked on the UI thread when a reply is delivered, not when the request starts, so stopping
	 * also drops replies to requests already in flight.
	 */
	protected boolean Net_stop = false;
	protected Context mContext;
	protected Account_Net_callback mCallback;
	private Brasaria_Handler mBrasaria_Handler_account_net;
	protected Brasaria_Tip mBrasaria_Tip;

	public Brasaria_Account_Net(Context context, Account_Net_callback CallBack) {
		this.mCallback = CallBack;
		this.mContext = context;
		if (Brasaria_Entry_Model.getInstance().netInitData != null) {
			DefineUrl = Brasaria_Entry_Model.getInstance().netInitData
					.getUser_url();
		}
		// The handler has to be created on the UI thread
		Brasaria_Entry_Model.mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// When the constructor runs off the UI thread, this is only posted, and the field
				// stays null until it runs; startGetdata then skips delivery of its result
				// entirely.
				mBrasaria_Handler_account_net = new Brasaria_Handler();
			}
		});
	}

	public static interface Account_Net_callback {

		public void Success(String info, JSONObject json);

		public void Fail(int code, String error);
	}

	public void setNetStop(boolean stop) {
		this.Net_stop = stop;
	}

	/**
	 * On an empty URL it re-reads DefineUrl for the next attempt but still reports Fail(-2) and
	 * returns false, even if that re-read found a URL.
	 */
	protected boolean IsUrl() {
		if (DefineUrl != null && !"".equals(DefineUrl)) {
			return true;
		} else {
			if (Brasaria_Entry_Model.getInstance().netInitData != null) {
				DefineUrl = Brasaria_Entry_Model.getInstance().netInitData
						.getUser_url();
			}
			if (mCallback != null) {
				mCallback
						.Fail(
								-2,
								mContext.getString(Brasaria_GetResId.GetId(
										mContext,
										"brasaria_net_usercenterurl_error",
										"string")));
			}
			return false;
		}
		
	}

	/**
	 * Expects errorDesc, status and errorCode, all read as strings, so a missing key throws and
	 * becomes Fail(-6). Example: {"status":"0","errorCode":"E1","errorDesc":"bad"} gives Fail(0,
	 * "bad[E1]"). A non-numeric status makes parseInt throw into the generic catch, which is also
	 * Fail(-6). Null or empty input gives Fail(-3).
	 */
	protected boolean Response(String res) {
		if (res != null && res.length() > 0) {
			try {
				JSONObject res_json = new JSONObject(res);
				message = res_json.getString("errorDesc");
				String status = res_json.getString("status");
				String code = res_json.getString("errorCode");
				if ("1".equals(status)) {
					JSONObject jsondata = res_json.getJSONObject("data");
					if(jsondata.has("limit")){
						JSONObject Limitdata = jsondata.getJSONObject("limit");
						String islimit = Limitdata.getString("isLimit");
						String LimitDes = Limitdata.getString("limitDesc");
						// An active limit has already shown a dialog; Fail(10) is sent only when
						// the user confirms it, so nothing is reported at this point.
						if(LimitLogin(islimit, LimitDes )){
							return false;
						}
					}

					return true;
				} else {
					if (mCallback != null) {
						mCallback.Fail(Integer.parseInt(status), message + "["
								+ code + "]");
					}
					return false;
				}
			} catch (JSONException e) {
				e.printStackTrace();
				if (mCallback != null) {
					mCallback.Fail(-6, Brasaria_GetResId.GetString(mContext,
							"brasaria_http_error_nodata"));
				}
				return false;
			} catch(Exception ex){
				ex.printStackTrace();
				if (mCallback != null) {
					mCallback.Fail(-6, Brasaria_GetResId.GetString(mContext,
							"brasaria_http_error_nodata"));
				}
				return false;
			}
		} else {
			if (mCallback != null) {
				mCallback.Fail(-3, Brasaria_GetResId.GetString(mContext,
						"brasaria_http_error_nodata"));
			}
		}
		return false;
	}

	/**
	 * Returns true only when isLimit is exactly "1" and the dialog was built and shown. An
	 * exception while building it falls through to false, and Response then treats the reply as a
	 * success.
	 */
	private boolean LimitLogin(String islimit, final String LimitDes) {
		try {
			if (islimit.equals("1")) {
				mBrasaria_Tip = new Brasaria_Tip(
						Brasaria_Entry_Model.mActivity,
						true,
						Brasaria_GetResId.GetString(
								Brasaria_Entry_Model.mActivity,
								"brasaria_dialog_confirm"), null, LimitDes,
						new Brasaria_Tip.OnTipClickListener() {

							@Override
							public void onClickConfirm() {
								mBrasaria_Tip.cancel();
								Brasaria_Statics.IsExecute = false;
								if (mCallback != null) {
									mCallback.Fail(10, LimitDes);
								}
							}

							@Override
							public void onClickCancel() {

							}
						});
				mBrasaria_Tip.show();
				return true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Returns the decrypted body, or null when the HTTP call returns null or any step throws.
	 * Encryption passes SecretKey, while decryption takes no key argument.
	 */
	private String GetData(String req) {
		String res = null;
		try {
			Brasaria_Go_Http go_http = new Brasaria_Go_Http(mContext);
			String key = brasaria_android_SdkJni.EncryptToDESFromKey(req, Brasaria_Statics.SecretKey);
			Logs.i("info", "GetData DecryptByDESFromStringKey  Url = "+Url);
			String res_tem = go_http.Get_HttpString(Url, key, false, true,
					Brasaria_Statics.getHeader(), 0);
			if (res_tem != null) {
				res = brasaria_android_SdkJni.DecryptByDESFromKey(res_tem);
			}
			Logs.i("info", "GetData DecryptByDESFromStringKey  res is null = "+(res == null));
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return res;
	}

	/**
	 * Each call starts its own thread. The shared handler gets a fresh callback before every send,
	 * and each callback does the same thing, so overlapping requests still each reach Response.
	 */
	protected void startGetdata(final String data) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String result = GetData(data);
				if (mBrasaria_Handler_account_net != null) {
					Message msg = new Message();
					msg.obj = result;
					mBrasaria_Handler_account_net
							.setHandlerCallback(new Brasaria_Handler.Brasaria_HandlerCallBack() {
								@Override
								public void handlerCallBack(String msg) {
									if (!Net_stop) {
										Response(msg);
									}
								}
							});
					mBrasaria_Handler_account_net.sendMessage(msg);
				}
			}
		}).start();

	}
}
