/*
 * Shows the bundled agreement page in a full-screen translucent web dialog. When the page calls
 * the invokeSdkAgree bridge handler, it records consent and resumes a pending login or account
 * switch. Each agreement has its own SharedPreferences file holding two values: version_new,
 * written from the user-center reply by getAllInfoFromUserCenter, and version_now, written on
 * consent. isCanShowProtocol compares each pair to decide whether the dialog is needed. The static
 * nextAction selects what consent continues with.
 */
package brasaria.android.account.prompt;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import org.json.JSONObject;

import brasaria.android.pay.Brasaria_Entry;
import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.android.sdkjni.brasaria_android_SdkJni;
import brasaria.android.uitls.Brasaria_Permission;
import brasaria.android.utils.jsbridge.BridgeHandler;
import brasaria.android.utils.jsbridge.CallBackFunction;
import brasaria.android.view.Brasaria_Webview_Base;
import brasaria.tools.android.http.Brasaria_Go_Http;
import brasaria.tools.android.logs.Logs;

public class Brasaria_Prompt_Protocol_Webview extends Brasaria_Webview_Base {

	private Context mContext;
	public static final String mUrl_prompt_Protocol = "file:///android_asset/brasaria_promptProtocol/index.html#/login/prompt_explain_protocol";

	public Brasaria_Prompt_Protocol_Webview(Context context) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		mContext = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The bridge handler is registered on every creation, after the base class onCreate has
		// run.
		invokeSdkAgree();
	}

	@Override
	public void show_webview(String url) {
		Logs.i("info", "Brasaria_Prompt_Protocol_Webview show_webview url = "+url);
		super.show_webview(url);
	}

	/**
	 * Values for nextAction; any other value, including the initial 0, makes consent only save and
	 * close.
	 */
	public static final int actionLogin = 1;
	public static final int actionSwitch = 2;
	public static int nextAction = 0;

	/**
	 * While true, isCanShowProtocol returns false whatever versions are stored.
	 */
	public static boolean hidePrompt_Protocol = false;
	/**
	 * Checks versions only when serviceId contains "31014300000" and hidePrompt_Protocol is false;
	 * the single | evaluates both sides. Stored values that cannot be parsed as int make parseInt
	 * throw out of this method.
	 */
	public static boolean isCanShowProtocol(Context context) {
		boolean result = false;
		if (!(!Brasaria_Entry_Model.getInstance().localInitData.serviceId
				.contains("31014300000") | hidePrompt_Protocol)) {
			int user_v_now = Integer.parseInt(getUserVersionNow(context));
			int user_v_new = Integer.parseInt(getUserVersionNew(context));
			int conceal_v_now = Integer
					.parseInt(getConcealProtocolVersionNow(context));
			int conceal_v_new = Integer
					.parseInt(getConcealProtocolVersionNew(context));
			// Both now values at -1 mean consent was given before any version was known, so there
			// is no prompt. Otherwise a raised version on either agreement prompts: with now 2/3
			// and new 4/3, 4 > 2 gives true. Either pair still at the default 0/0, meaning nothing
			// fetched or agreed, also prompts.
			if (user_v_now == -1 && conceal_v_now == -1) {
				result = false;
			} else {
				boolean user_v_raised = (user_v_new > user_v_now);
				boolean conceal_v_raised = (conceal_v_new > conceal_v_now);
				if (user_v_raised | conceal_v_raised) {
					result = true;
				} else {
					boolean user_v_unknown = (user_v_now == 0 && user_v_new == 0);
					boolean conceal_v_unknown = (conceal_v_now == 0 && conceal_v_new == 0);
					if (user_v_unknown | conceal_v_unknown) {
						result = true;
					}
				}

			}
		}
		return result;
	}

	/**
	 * The handler answers "true" to the page before any saving. It then copies each version_new
	 * into version_now, stores the permission flag, closes the dialog and requests storage and
	 * phone-state permissions. Last, it continues with the action chosen by nextAction.
	 */
	public void invokeSdkAgree() {
		mWebView.registerHandler("invokeSdkAgree", new BridgeHandler() {

			@Override
			public void handler(String data, CallBackFunction callBackFunction) {
				Logs.i("msg", "invokeSdkAgree, handler...");
				callBackFunction.onCallBack(Brasaria_Statics.WebViewDataEnCode("true"));

				String userVersion = getUserVersionNew(mContext);
				// A "0" is stored as "-1" so that consent given before versions were fetched
				// counts as accepted. Trace: new 0/0 becomes now -1/-1, so isCanShowProtocol
				// returns false. A later fetch of 2 and 3 replaces those -1 values, so no prompt
				// appears until the server raises a version.
				if ("0".equals(userVersion)) {
					userVersion = "-1";
				}
				saveUserVersionNow(mContext, userVersion);

				String concealVersion = getConcealProtocolVersionNew(mContext);
				if ("0".equals(concealVersion)) {
					concealVersion = "-1";
				}
				saveConcealProtocolVersionNow(mContext, concealVersion);

				savePermissionFlag(mContext, "ok");

				closeDialog();

				// 检查读写内存卡和读手机信息权限，如果没有，则提示用户给出权限
				Logs.i("msg", "Brasaria_Permission.checkPermission");
				Brasaria_Permission.checkPermission(
						Brasaria_Entry_Model.mActivity,
						"android.permission.WRITE_EXTERNAL_STORAGE",
						"android.permission.READ_PHONE_STATE");

				if (nextAction == actionLogin) {
					Brasaria_Entry
							.getInstance(Brasaria_Entry_Model.mActivity)
							.Brasaria_Login();
				} else if (nextAction == actionSwitch) {
					Brasaria_Entry
							.getInstance(Brasaria_Entry_Model.mActivity)
							.Brasaria_SwitchAccount();
				}
			}
		});
	}

	/**
	 * The user agreement uses brasaria_user_protocol and the privacy agreement uses
	 * brasaria_conceal_protocol, each with keys version_now and version_new. commit writes
	 * synchronously before returning.
	 */
	private static void saveUserVersionNow(Context con,
			String version_now) {
		Logs.i("msg", "saveUserVersionNow, version_now == "
				+ version_now);
		SharedPreferences sp = con
				.getSharedPreferences("brasaria_user_protocol",
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("version_now", version_now);
		editor.commit();
	}

	/**
	 * A missing key reads as "0", which isCanShowProtocol treats as not yet known.
	 */
	private static String getUserVersionNow(Context con) {
		SharedPreferences sp = con
				.getSharedPreferences("brasaria_user_protocol",
						Context.MODE_PRIVATE);
		String version_now = sp.getString("version_now", "0");
		Logs.i("msg", "getUserVersionNow, version_now == "
				+ version_now);
		return version_now;
	}

	private static void saveUserVersionNew(Context con,
			String version_new) {
		Logs.i("msg", "saveUserVersionNew, version_new == "
				+ version_new);
		SharedPreferences sp = con
				.getSharedPreferences("brasaria_user_protocol",
						Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("version_new", version_new);
		editor.commit();
	}

	private static String getUserVersionNew(Context con) {
		SharedPreferences sp = con
				.getSharedPreferences("brasaria_user_protocol",
						Context.MODE_PRIVATE);
		String version_new = sp.getString("version_new", "0");
		Logs.i("msg", "getUserVersionNew, version_new == "
				+ version_new);
		return version_new;
	}

	private static void saveConcealProtocolVersionNow(Context con,
			String version_now) {
		Logs.i("msg", "saveConcealProtocolVersionNow, version_now == "
				+ version_now);
		SharedPreferences sp = con.getSharedPreferences(
				"brasaria_conceal_protocol", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("version_now", version_now);
		editor.commit();
	}

	private static String getConcealProtocolVersionNow(Context con) {
		SharedPreferences sp = con.getSharedPreferences(
				"brasaria_conceal_protocol", Context.MODE_PRIVATE);
		String version_now = sp.getString("version_now", "0");
		Logs.i("msg", "getConcealProtocolVersionNow, version_now == "
				+ version_now);
		return version_now;
	}

	private static void saveConcealProtocolVersionNew(Context con,
			String version_new) {
		Logs.i("msg", "saveConcealProtocolVersionNew, version_new == "
				+ version_new);
		SharedPreferences sp = con.getSharedPreferences(
				"brasaria_conceal_protocol", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("version_new", version_new);
		editor.commit();
	}

	private static String getConcealProtocolVersionNew(Context con) {
		SharedPreferences sp = con.getSharedPreferences(
				"brasaria_conceal_protocol", Context.MODE_PRIVATE);
		String version_new = sp.getString("version_new", "0");
		Logs.i("msg", "getConcealProtocolVersionNew, version_new == "
				+ version_new);
		return version_new;
	}

	private static void savePermissionFlag(Context con, String flag) {
		Logs.i("msg", "savePermissionFlag, flag == " + flag);
		SharedPreferences sp = con.getSharedPreferences(
				"brasaria_permission_flag", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString("flag", flag);
		editor.commit();
	}

	/**
	 * Returns "0" until a consent has stored "ok".
	 */
	public static String getPermissionFlag(Context con) {
		SharedPreferences sp = con.getSharedPreferences(
				"brasaria_permission_flag", Context.MODE_PRIVATE);
		String flag = sp.getString("flag", "0");
		Logs.i("msg", "getPermissionFlag, flag == " + flag);
		return flag;
	}

	/**
	 * Fetches agreement versions on a new thread with the current sessionId, using the same
	 * encrypt, GET and decrypt steps as the account requests. On status "1" it stores both
	 * integers as version_new. A version_now of "-1" is replaced by the fetched value, so versions
	 * the user already accepted do not count as raised. Any failure, including absent init data or
	 * a malformed reply, is only logged and leaves the stored versions unchanged.
	 */
	public static void getAllInfoFromUserCenter(final Context con) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				JSONObject jObject = new JSONObject();
				try {
					jObject.put("service",
							"palm.platform.ucenter.agreementVersion");
					jObject.put("sessionId",
							Brasaria_Entry_Model.getInstance().netInitData
									.getSessionId());

					String requestJsonString = brasaria_android_SdkJni
							.EncryptToDESFromKey(jObject.toString(),
									Brasaria_Statics.SecretKey);
					String userCenterString = new Brasaria_Go_Http(
							Brasaria_Entry_Model.mActivity)
							.Get_HttpString(
									Brasaria_Entry_Model.getInstance().netInitData
											.getUser_url(), requestJsonString,
									false, true, Brasaria_Statics.getHeader(), 0);

					if (!Brasaria_Statics.IsNull(userCenterString)) {
						String res = brasaria_android_SdkJni
								.DecryptByDESFromKey(userCenterString);
						Logs.i("msg", "getAllInfoFromUserCenter, res == "
								+ res);

						JSONObject j = new JSONObject(res);
						String status = j.getString("status");
						if ("1".equals(status)) {
							JSONObject jj = j.getJSONObject("data");
							String user_v = String.valueOf(jj
									.getInt("userAgreementContentVersion"));
							String conceal_v = String.valueOf(jj
									.getInt("privacyAgreementContentVersion"));
							saveUserVersionNew(con, user_v);
							saveConcealProtocolVersionNew(con, conceal_v);

							String user_v_now = getUserVersionNow(Brasaria_Entry_Model.mActivity);
							String conceal_v_now = getConcealProtocolVersionNow(Brasaria_Entry_Model.mActivity);
							if ("-1".equals(user_v_now)) {
								saveUserVersionNow(Brasaria_Entry_Model.mActivity, user_v);
							}
							if ("-1".equals(conceal_v_now)) {
								saveConcealProtocolVersionNow(Brasaria_Entry_Model.mActivity, conceal_v);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					Logs.e("msg",
							"getAllInfoFromUserCenter is error, e == " + e);
				}
			}
		}).start();
	}

}
