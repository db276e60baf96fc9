/*
 * Drives a QQ payment that leaves the app through a deep link and then asks the billing server
 * whether the order was paid. Pay reads protocolUrl from the channel data into deeplink, and payQQ
 * opens it with startActivityForResult. When the matching activity result arrives, a worker thread
 * waits and calls QuerySSID. QuerySSID reports through mHandler, whose messages 1, 2 and 3 mean
 * success, fail code 102 or a retry prompt. isActivityResult is cleared on each failure path
 * before launch, so a late activity result starts no query.
 */
package brasaria.android.pay.gw.chargtype;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import org.json.JSONObject;

import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.android.pay.gw.Brasaria_GW_ShowDialog;
import brasaria.android.view.Brasaria_Loading;
import brasaria.android.view.Brasaria_Tip;
import brasaria.android.view.Brasaria_Toast;
import brasaria.tools.android.http.Brasaria_Go_Http;
import brasaria.tools.android.logs.Logs;
import brasaria.tools.android.secret.DK_CreateSecret;

public class Brasaria_GW_Pay_QQPay {
	/**
	 * Request code given to startActivityForResult in payQQ; onActivityResultBrasariaPay ignores
	 * results that carry any other code.
	 */
	private final int ActivityResultRequestCode = 21100;
	private String deeplink;
	/**
	 * Reset to true at the start of each Pay and set to false by each failure path, so
	 * onActivityResultBrasariaPay only queries after a launch that did not fail.
	 */
	private Boolean isActivityResult = true;
	/**
	 * Static, so all instances share it and it holds the dialog from the most recent Pay; it must
	 * be set before closeDialog runs.
	 */
	public static Brasaria_GW_ShowDialog mBrasaria_GW_ShowDialog;

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Logs.i("info", " Brasaria_GW_Pay_QQPay Pay handleMessage msg.what = " + msg.what);
			switch (msg.what) {
			case 0:
				payQQ();
				break;
			case 1:
				Brasaria_Statics.PaymentSuccess();
				break;
			case 2:
				Brasaria_Statics.PaymentFail(102);
				break;
			// Reached when the query got no response or its reply could not be parsed. Confirm
			// re-shows the loading view and queries again after 3 s on a new thread, and this can
			// repeat any number of times; cancel reports fail code 102.
			case 3:
				Brasaria_Loading.stop_Loading();

				new Brasaria_Tip(Brasaria_Entry_Model.mActivity, false, Brasaria_GetResId.GetString("brasaria_pay_webchath5_query_retry"), null, Brasaria_GetResId.GetString("brasaria_pay_webchath5_query"), new Brasaria_Tip.OnTipClickListener() {
					@Override
					public void onClickConfirm() {
						Brasaria_Loading.show_Loading(Brasaria_Entry_Model.mActivity, Brasaria_GetResId.GetString("brasaria_pay_webchath5_querying"), false);
						new Thread(new Runnable() {
							public void run() {
								try {
									Thread.sleep(3000);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								QuerySSID(Brasaria_Entry_Model.getInstance().mChargeInfo.getOrderId());
							}
						}).start();
					}

					@Override
					public void onClickCancel() {
						Brasaria_Statics.PaymentFail(102);
					}
				}).show();
				break;
			default:
				break;
			}
		}

	};

	public void Pay(JSONObject data, Brasaria_GW_ShowDialog mBrasaria_GW_ShowDialog) {
		Logs.i("info", " Brasaria_GW_Pay_QQPay Pay data =  " + data);
		Brasaria_GW_Pay_QQPay.mBrasaria_GW_ShowDialog = mBrasaria_GW_ShowDialog;
		Brasaria_Statics.IsPayWxPay = true;
		isActivityResult = true;
		Brasaria_Loading.show_Loading(Brasaria_Entry_Model.mActivity, Brasaria_GetResId.GetString("brasaria_tip_loading"), false);
		Brasaria_Entry_Model.getInstance().mChargeInfo.setChannelData(data);
		try {
			// If the key is absent, deeplink is left unchanged and the IsNull check below decides
			// whether to launch.
			if (Brasaria_Entry_Model.getInstance().mChargeInfo.getChannelData().has("protocolUrl")) {
				deeplink = Brasaria_Entry_Model.getInstance().mChargeInfo.getChannelData().getString("protocolUrl");
			}
			
			if (Brasaria_Statics.IsNull(deeplink)) {
				Brasaria_Toast.makeText(Brasaria_Entry_Model.mActivity, Brasaria_GetResId.GetString(Brasaria_Entry_Model.mActivity, "brasaria_tip_prasecharginfoerror"), Toast.LENGTH_SHORT);
				isActivityResult = false;
				Brasaria_Statics.PaymentFail(-4);
			} else {
				payQQ();
			}
		} catch (Exception e) {
			e.printStackTrace();
			Logs.e("msg", "Analysis_ChargrInfo, e == " + e);
			Brasaria_Toast.makeText(Brasaria_Entry_Model.mActivity, Brasaria_GetResId.GetString(Brasaria_Entry_Model.mActivity, "brasaria_tip_prasecharginfoerror"), Toast.LENGTH_SHORT);
			isActivityResult = false;
			Brasaria_Statics.PaymentFail(-4);
		}
		// Runs on the success and failure paths alike, so the dialog passed in is closed once Pay
		// finishes.
		closeDialog();
	}

	public void onActivityResultBrasariaPay(int requestCode, int resultCode, Intent data) {
		// resultCode and data are never read; the outcome comes only from the server query.
		if (requestCode == ActivityResultRequestCode && isActivityResult) {
			isActivityResult = true;
			Brasaria_Loading.stop_Loading();
			new Thread(new Runnable() {
				public void run() {
					try {
						// The sleeps block only this worker thread. The loading view is re-shown
						// on the UI thread after 500 ms, and the query starts about 3.5 s after
						// the result arrived.
						Thread.sleep(500);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Brasaria_Entry_Model.mActivity.runOnUiThread(new Runnable() {
						public void run() {
							Brasaria_Loading.show_Loading(Brasaria_Entry_Model.mActivity, Brasaria_GetResId.GetString("brasaria_pay_webchath5_querying"), false);
						}
					});

					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					Logs.i("info", "Brasaria_GW_Pay_QQPay PAY  ActivityResult  QuerySSID ");
					QuerySSID(Brasaria_Entry_Model.getInstance().mChargeInfo.getOrderId());
				}
			}).start();
		}
	}

	private void payQQ() {
		try {
			// If no activity can handle the URI, startActivityForResult throws
			// ActivityNotFoundException; the catch reports it as fail code -4.
			Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(deeplink));
			Brasaria_Entry_Model.mActivity.startActivityForResult(i, ActivityResultRequestCode);
		} catch (Exception e) {
			e.printStackTrace();
			Brasaria_Toast.makeText_ex(Brasaria_GetResId.GetString("brasaria_pay_webchath5_qqdisable"), Toast.LENGTH_SHORT);
			isActivityResult = false;
			Brasaria_Statics.PaymentFail(-4);
		}
	}

	/**
	 * A blocking network call, so it must stay off the main thread; both callers run it on a
	 * worker thread and learn the outcome only through mHandler.
	 */
	private void QuerySSID(String orderId) {
		JSONObject json = new JSONObject();
		JSONObject order = new JSONObject();
		JSONObject payCode = new JSONObject();
		try {
			order.put("interfaceId", "0003");
			// pCode joins the four init values with no separator, e.g. serviceId 10, channelId 2,
			// deviceGroupId 3 and localeId 4 give "10234".
			order.put("pCode", Brasaria_Statics.getNotNull(Brasaria_Entry_Model.getInstance().localInitData.serviceId + "" + Brasaria_Entry_Model.getInstance().localInitData.channelId + "" + Brasaria_Entry_Model.getInstance().localInitData.deviceGroupId + "" + Brasaria_Entry_Model.getInstance().localInitData.localeId));
			order.put("netSource", "1");
			payCode.put("orderId", Brasaria_Statics.getNotNull(orderId));
			json.put("common", order);
			json.put("options", payCode);
			Logs.i("msg", "Brasaria_GW_Pay_QQPay query jsonstr == " + json.toString());
			String billingUrl = Brasaria_Entry_Model.getInstance().netInitData.getBilling_Url();
			if (billingUrl == null) {
				billingUrl = Brasaria_Statics.get_cfg_value("initBillingUrl");
			}
			String mUrl = billingUrl + "/webOffical/main.do";
			// The JSON is encrypted with SecretKey and sent as jsonStr together with dk, and the
			// reply is decrypted with the same key before parsing.
			String str = "jsonStr=" + DK_CreateSecret.EncryptByDESFromStringKey(json.toString(), Brasaria_Statics.SecretKey) + "&dk=" + Brasaria_Statics.SecretDK;
			Brasaria_Go_Http mBrasaria_Go_Http = new Brasaria_Go_Http(Brasaria_Entry_Model.mActivity);
			String result = mBrasaria_Go_Http.Get_HttpString(mUrl, str, false, true, Brasaria_Statics.getHeader(), 0);
			if (result != null) {
				result = DK_CreateSecret.DecryptByDESFromStringKey(result, Brasaria_Statics.SecretKey);
				Logs.i("msg", "result == " + result);
				JSONObject back_top = new JSONObject(result);
				JSONObject back_order = back_top.getJSONObject("common");
				int status = back_order.getInt("status");
				int reset = back_order.getInt("reset");
				JSONObject back_payCode = back_top.getJSONObject("options");
				int pay = back_payCode.getInt("payCode");
				// All three must match, e.g. status 0, reset 21000 and payCode 1 send message 1,
				// while payCode 0 sends 2 (fail 102). A reply missing any of these keys throws and
				// sends 3, which offers a retry.
				if (status == 0 && reset == 21000 && pay == 1) {
					mHandler.sendEmptyMessage(1);
				} else {
					mHandler.sendEmptyMessage(2);
				}
			} else {
				mHandler.sendEmptyMessage(3);
			}

		} catch (Exception e) {
			e.printStackTrace();
			mHandler.sendEmptyMessage(3);
		}
	}

	public void closeDialog() {
		mBrasaria_GW_ShowDialog.closeDialog();

	}
}
