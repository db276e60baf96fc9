/*
 * Drives the official-site WeChat H5 and QQ pay classes after a real order. Setup resets the game,
 * agrees, logs in, places a pay through the bridge, reads the order id and installs a payment
 * callback that records each result as a line. Each pay opens its app through
 * startActivityForResult, which the test catches from the game activity. Handing the activity
 * result back starts an order query whose outcome is a success, a fail 102 while the order is
 * unpaid, or a retry tip when no answer comes.
 */
package brasaria.android.pay.gw.chargtype;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import brasaria.android.callback.Brasaria_PaymentCallBack;
import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.android.pay.gw.Brasaria_GW_ShowDialog;
import brasaria.android.view.Brasaria_Tip;
import studio.teltanix.BrasariaBridge;
import studio.teltanix.Game;
import support.Ui;

/** The official-site pays, after a real order of a logged-in player on the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class GwPayTest {
	private final List<String> results = new ArrayList<>();
	private Activity game;
	private String orderId;

	@Before
	public void order() throws Exception {
		Game.reset();
		Game.agreed();
		game = Game.start();
		Game.login();
		Game.script(() -> BrasariaBridge.pay("gem60", "6", "60 gems", "", "", "1", "0"));
		// The script's onPayFailed call shows that the bridge pay has finished, so mChargeInfo now
		// holds the order id used below.
		Game.awaitScript("brasaria.onPayFailed(");
		orderId = Brasaria_Entry_Model.getInstance().mChargeInfo.getOrderId();
		// Each callback adds one line, which awaitResult takes off in order.
		Brasaria_Statics.mChargingResult = new Brasaria_PaymentCallBack() {
			public void Brasaria_PaymentSuccess(int code, String ssid, String pdid) {
				results.add("success " + code + " " + ssid + " " + pdid);
			}

			public void Brasaria_PaymentFail(int code, String ssid, String pdid) {
				results.add("fail " + code + " " + ssid + " " + pdid);
			}

			public void Brasaria_OrderSuccess(int code, String ssid, String pdid) {
				results.add("order " + code);
			}
		};
	}

	private String awaitResult() {
		Ui.until(() -> !results.isEmpty());
		// Removing the line means the next awaitResult waits for a new one.
		return results.remove(0);
	}

	private IntentForResult awaitPayApp() {
		IntentForResult[] sent = new IntentForResult[1];
		// Polls the intents that the game activity started for a result, keeping the first one
		// found in the array because the lambda can't assign a local.
		Ui.until(() -> (sent[0] = shadowOf(game).getNextStartedActivityForResult()) != null);
		return sent[0];
	}

	private static JSONObject data(String... pairs) throws Exception {
		JSONObject o = new JSONObject();
		// The arguments are key, value pairs; an odd count throws on the missing value.
		for (int i = 0; i < pairs.length; i += 2) o.put(pairs[i], pairs[i + 1]);
		return o;
	}

	@Test
	public void wechatH5OpensTheDeepLinkThenQueriesTheOrder() throws Exception {
		Brasaria_GW_Pay_WXpayH5 wx = new Brasaria_GW_Pay_WXpayH5();
		wx.Pay(data("deeplink", "weixin://wap/pay?prepayid=wx1"), new Brasaria_GW_ShowDialog(game));
		IntentForResult sent = awaitPayApp();
		// WeChat H5 uses request code 21000 and QQ uses 21100, and each is passed back to
		// onActivityResultBrasariaPay with that same code.
		assertEquals(21000, sent.requestCode);
		assertEquals("weixin://wap/pay?prepayid=wx1", sent.intent.getDataString());
		wx.onActivityResultBrasariaPay(21000, Activity.RESULT_OK, null);
		// Before markPaid the query reports fail 102; after it, the same result call gives success
		// 0, both with the order id and product gem60.
		assertEquals("fail 102 " + orderId + " gem60", awaitResult());
		Game.platform().markPaid(orderId);
		wx.onActivityResultBrasariaPay(21000, Activity.RESULT_OK, null);
		assertEquals("success 0 " + orderId + " gem60", awaitResult());

		// no deeplink: the mweb_url page with its Referer, then the deep link from the platform
		new Brasaria_GW_Pay_WXpayH5().Pay(data("mweb_url", Game.platform().baseUrl() + "/wxh5/" + orderId,
				"Referer", "https://game.example"), new Brasaria_GW_ShowDialog(game));
		// Without a deeplink, the class loads mweb_url with its Referer and takes the deep link
		// the platform page gives, which names the order.
		sent = awaitPayApp();
		assertEquals(21000, sent.requestCode);
		assertEquals("weixin://wap/pay?orderId=" + orderId, sent.intent.getDataString());
		// The platform logs the deep-link request for this order, and no payment result is
		// reported because no app result came back.
		assertTrue(Game.awaitRequest("wechat deepLink ok").endsWith(orderId));
		assertTrue(results.isEmpty());
	}

	@Test
	public void aQueryWithoutAnswerOffersARetry() throws Exception {
		Brasaria_GW_Pay_WXpayH5 wx = new Brasaria_GW_Pay_WXpayH5();
		wx.Pay(data("deeplink", "weixin://wap/pay?prepayid=wx2"), new Brasaria_GW_ShowDialog(game));
		awaitPayApp();
		Brasaria_Entry_Model model = Brasaria_Entry_Model.getInstance();
		Brasaria_Entry_Model.NetInitData platform = model.netInitData;
		// A billingUrl on loopback port 1 makes the order query fail without an answer.
		model.netInitData = new Brasaria_Entry_Model.NetInitData(data("billingUrl", "http://127.0.0.1:1"));
		wx.onActivityResultBrasariaPay(21000, Activity.RESULT_OK, null);
		// The query without an answer shows a retry tip instead of reporting a result.
		Ui.until(() -> ShadowDialog.getLatestDialog() instanceof Brasaria_Tip && ShadowDialog.getLatestDialog().isShowing());
		Dialog tip = ShadowDialog.getLatestDialog();
		assertEquals("暂未查询到支付结果，是否重新查询？", ((TextView) tip.findViewById(id("brasaria_tip_msg"))).getText().toString());
		assertTrue(results.isEmpty());

		// Putting the platform data back and marking the order paid lets the new query that
		// confirm starts succeed.
		model.netInitData = platform;
		Game.platform().markPaid(orderId);
		tip.findViewById(id("brasaria_tip_confirm_btn")).performClick();
		assertEquals("success 0 " + orderId + " gem60", awaitResult());
	}

	@Test
	public void qqPayOpensTheProtocolUrlThenQueriesTheOrderAndNeedsTheUrl() throws Exception {
		Brasaria_GW_Pay_QQPay qq = new Brasaria_GW_Pay_QQPay();
		qq.Pay(data("protocolUrl", "mqqapi://forward/url?pay=1"), new Brasaria_GW_ShowDialog(game));
		IntentForResult sent = awaitPayApp();
		assertEquals(21100, sent.requestCode);
		assertEquals("mqqapi://forward/url?pay=1", sent.intent.getDataString());
		qq.onActivityResultBrasariaPay(21100, Activity.RESULT_OK, null);
		assertEquals("fail 102 " + orderId + " gem60", awaitResult());

		// Without protocolUrl, QQ pay fails at once with -4 and a parse-failure toast, and opens
		// no app.
		new Brasaria_GW_Pay_QQPay().Pay(data(), new Brasaria_GW_ShowDialog(game));
		assertEquals("fail -4 " + orderId + " gem60", awaitResult());
		assertEquals("订单信息解析失败", ShadowToast.getTextOfLatestToast());
	}

	private int id(String name) {
		return game.getResources().getIdentifier(name, "id", game.getPackageName());
	}
}
