package brasaria.android.pay;

import android.app.Activity;

import org.json.JSONObject;

/**
 * The SDK's state: the activity, the local settings, the platform's init data and the current order.
 */
public class Brasaria_Entry_Model {

	public static Activity mActivity;
	private static Brasaria_Entry_Model mInstance;

	/** Read from the settings file at init. */
	public LocalInitData localInitData;
	/** Null until the platform's init answers. */
	public NetInitData netInitData;
	public ChargeInfo mChargeInfo = new ChargeInfo(new JSONObject());
	/** The token of the logged-in user, from the login check. */
	public String mToken;

	public static synchronized Brasaria_Entry_Model getInstance() {
		if (mInstance == null) {
			mInstance = new Brasaria_Entry_Model();
		}
		return mInstance;
	}

	public static class LocalInitData {
		public String serviceId;
		public String channelId;
		public String deviceGroupId;
		public String localeId;
	}

	/** The options of the platform's answer to billing interface 0001. */
	public static class NetInitData {
		private final JSONObject mOptions;

		public NetInitData(JSONObject options) {
			mOptions = options;
		}

		public String getUser_url() {
			return mOptions.optString("userUrl", null);
		}

		public String getBilling_Url() {
			return mOptions.optString("billingUrl", null);
		}

		public String getSessionId() {
			return mOptions.optString("sessionId", null);
		}

		public String getService_Url() {
			return mOptions.optString("serviceUrl", null);
		}
	}

	/** One order: what the game asked to pay, then the order id and channel data the platform gave. */
	public static class ChargeInfo {
		private final JSONObject mOrder;
		private String mOrderId;
		private JSONObject mChannelData;

		public ChargeInfo(JSONObject order) {
			mOrder = order;
		}

		public String getPropId() {
			return mOrder.optString("propId", null);
		}

		public String getOrderId() {
			return mOrderId;
		}

		public void setOrderId(String orderId) {
			mOrderId = orderId;
		}

		public JSONObject getChannelData() {
			return mChannelData;
		}

		public void setChannelData(JSONObject channelData) {
			mChannelData = channelData;
		}
	}
}
