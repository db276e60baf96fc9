/*
 * Robolectric tests of SDK rules: when the agreement page may show, how agreeing stores the
 * versions and lets the login go on, how Response judges a user-centre answer, how a limited
 * account is reported, and which keys the UC charging data needs. Brasaria_Entry_Model state is
 * shared between tests, so the agreement test puts back the localInitData it swaps, and the Net
 * tests set mActivity themselves.
 */
package brasaria.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.brasaria.lingzhu.uc.Demo;
import com.brasaria.lingzhu.uc.MainActivity;
import com.brasaria.lingzhu.uc.R;

import brasaria.android.account.net.Brasaria_Account_Net;
import brasaria.android.account.prompt.Brasaria_Prompt_Protocol_Webview;
import brasaria.android.channels.Uc.Brasaria_Uc_Charging;
import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.android.view.Brasaria_Tip;
import support.Ui;

/** The SDK rules the demo's jobs rest on: agreement prompt, user-centre answers, UC channel data and dispatcher. */
@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

	@Before
	public void setUp() throws Exception {
		// Resets the demo before each test so that no earlier test's login or dialogs carry over.
		Demo.reset();
	}

	private static SharedPreferences prefs(Context c, String name) {
		return c.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/**
	 * Writes the now and new versions of the user and conceal agreements to their two preference
	 * files, using commit so the next check reads them at once.
	 */
	private static void versions(Context c, String userNow, String userNew, String concealNow, String concealNew) {
		prefs(c, "brasaria_user_protocol").edit().putString("version_now", userNow).putString("version_new", userNew).commit();
		prefs(c, "brasaria_conceal_protocol").edit().putString("version_now", concealNow).putString("version_new", concealNew).commit();
	}

	@Test
	public void agreementShowsForANewerOrUnknownVersionOfItsServiceOnly() {
		Context c = RuntimeEnvironment.getApplication();
		Brasaria_Entry_Model model = Brasaria_Entry_Model.getInstance();
		Brasaria_Entry_Model.LocalInitData saved = model.localInitData;
		model.localInitData = new Brasaria_Entry_Model.LocalInitData();
		try {
			// The version cases below hold for this service id; the last case shows that another
			// id gets no page even with a newer version.
			model.localInitData.serviceId = "31014300000";
			assertTrue(Brasaria_Prompt_Protocol_Webview.isCanShowProtocol(c)); // nothing known: 0 and 0
			versions(c, "1", "2", "1", "1");
			assertTrue(Brasaria_Prompt_Protocol_Webview.isCanShowProtocol(c));
			versions(c, "1", "1", "1", "1");
			assertFalse(Brasaria_Prompt_Protocol_Webview.isCanShowProtocol(c));
			// A now of -1, which agreeing stores, counts as up to date even against a new of 0.
			versions(c, "-1", "0", "-1", "0");
			assertFalse(Brasaria_Prompt_Protocol_Webview.isCanShowProtocol(c));
			versions(c, "1", "2", "1", "1");
			model.localInitData.serviceId = "31099900000";
			assertFalse(Brasaria_Prompt_Protocol_Webview.isCanShowProtocol(c));
		} finally {
			// Restored so that later tests see the model's own init data.
			model.localInitData = saved;
		}
	}

	@Test
	public void agreeSavesTheVersionsAndContinuesTheLogin() {
		MainActivity a = Demo.start();
		SharedPreferences user = prefs(a, "brasaria_user_protocol"), conceal = prefs(a, "brasaria_conceal_protocol");
		// wait for the init's background agreement check to finish (reading the agreed versions is its last step)
		Ui.until(() -> ShadowLog.getLogsForTag("msg").stream().anyMatch(l -> l.msg.startsWith("getConcealProtocolVersionNow")));
		versions(a, "0", "0", "0", "0"); // as before any answer: no version known
		// Cleared so that the wait below can only match a toast from this login.
		ShadowToast.reset();
		// With both versions at 0, the login click must open the agreement page first.
		a.findViewById(R.id.button_login).performClick();
		Dialog page = ShadowDialog.getLatestDialog();
		assertTrue(page instanceof Brasaria_Prompt_Protocol_Webview && page.isShowing());
		// Only after agreeing does the login go on to its success toast.
		Demo.agree(page);
		Ui.until(() -> ShadowToast.showedToast("登陆成功"));
		// Agreeing stores -1 as the now version of both agreements, which the first test shows
		// counts as no newer version.
		assertEquals("-1", user.getString("version_now", null));
		assertEquals("-1", conceal.getString("version_now", null));
		assertEquals("ok", Brasaria_Prompt_Protocol_Webview.getPermissionFlag(a));
		assertFalse(Brasaria_Prompt_Protocol_Webview.isCanShowProtocol(a));
	}

	/** A user-centre request; its answer goes through Response. */
	static class Net extends Brasaria_Account_Net {
		/**
		 * Records every Fail as "code error" so that a test can compare the failures in order;
		 * Success is ignored.
		 */
		Net(Context c, List<String> fails) {
			super(c, new Account_Net_callback() {
				@Override
				public void Success(String info, JSONObject json) {
				}

				@Override
				public void Fail(int code, String error) {
					fails.add(code + " " + error);
				}
			});
		}

		/**
		 * Lets a test feed Response a raw answer string without a network request.
		 */
		boolean answer(String res) {
			return Response(res);
		}
	}

	private static Net net(List<String> fails) {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		// The SDK's shared activity is set to a fresh one before the Net is built, and the no-data
		// text below is read from it.
		Brasaria_Entry_Model.mActivity = a;
		return new Net(a, fails);
	}

	@Test
	public void userCentreAnswerIsAcceptedOnlyWithStatus1AndData() {
		List<String> fails = new ArrayList<>();
		Net n = net(fails);
		String noData = Brasaria_GetResId.GetString(Brasaria_Entry_Model.mActivity, "brasaria_http_error_nodata");
		// Status 1 with a data object is accepted even when data is empty or carries an isLimit of
		// 0, and no Fail is reported.
		assertTrue(n.answer("{\"status\":\"1\",\"errorCode\":\"0\",\"errorDesc\":\"ok\",\"data\":{}}"));
		assertTrue(n.answer("{\"status\":\"1\",\"errorCode\":\"0\",\"errorDesc\":\"ok\",\"data\":{\"limit\":{\"isLimit\":\"0\",\"limitDesc\":\"\"}}}"));
		assertEquals(List.of(), fails);
		assertFalse(n.answer("{\"status\":\"0\",\"errorCode\":\"1007\",\"errorDesc\":\"unknown token\",\"data\":{}}"));
		assertFalse(n.answer(null));
		assertFalse(n.answer("<html>"));
		// Each rejection reports one Fail: status 0 gives code 0 with the error text and its code
		// in brackets, a null answer gives -3, and unparsable text gives -6, the last two with the
		// no-data string.
		assertEquals(List.of("0 unknown token[1007]", "-3 " + noData, "-6 " + noData), fails);
	}

	@Test
	public void limitedUserIsToldAndFailsWithCode10OnConfirm() {
		List<String> fails = new ArrayList<>();
		Net n = net(fails);
		// Set to true so that the test can see the confirm clear it.
		Brasaria_Statics.IsExecute = true;
		// An isLimit of 1 rejects the answer but holds back the Fail until the tip is confirmed.
		assertFalse(n.answer("{\"status\":\"1\",\"errorCode\":\"0\",\"errorDesc\":\"ok\",\"data\":{\"limit\":{\"isLimit\":\"1\",\"limitDesc\":\"账号受限\"}}}"));
		Dialog tip = ShadowDialog.getLatestDialog();
		assertTrue(tip instanceof Brasaria_Tip && tip.isShowing());
		TextView msg = tip.findViewById(Brasaria_GetResId.GetId(tip.getContext(), "brasaria_tip_msg", "id"));
		assertEquals("账号受限", msg.getText().toString());
		assertEquals(List.of(), fails);
		// Confirming reports code 10 with the limit text, clears IsExecute and closes the tip.
		tip.findViewById(Brasaria_GetResId.GetId(tip.getContext(), "brasaria_tip_confirm_btn", "id")).performClick();
		assertEquals(List.of("10 账号受限"), fails);
		assertFalse(Brasaria_Statics.IsExecute);
		assertFalse(tip.isShowing());
	}

	@Test
	public void ucChannelDataNeedsAllFourKeys() throws Exception {
		JSONObject data = new JSONObject().put("sign", "s").put("accountId", "uc1").put("amount", "6").put("notifyUrl", "u");
		// Analysis_ChargrInfo accepts data that has sign, accountId, amount and notifyUrl;
		// removing notifyUrl alone makes it return false.
		assertTrue(new Brasaria_Uc_Charging().Analysis_ChargrInfo(data));
		data.remove("notifyUrl");
		assertFalse(new Brasaria_Uc_Charging().Analysis_ChargrInfo(data));
	}
}
