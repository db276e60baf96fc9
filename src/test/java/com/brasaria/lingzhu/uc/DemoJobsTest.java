/*
 * Each test drives MainActivity through the Demo helpers, one tap at a time, and then checks
 * toasts, views, the role file and the lines the shared PlatformServer logs. Demo.logged removes
 * each line it matches, so two waits on the same parts need two separate platform requests. The
 * calls must come in order: start before login, login before createRole or enterGame, and
 * Demo.inGame before pay, share, gift code or service. The helpers pay, redeem and
 * dispatchedShares wrap the steps that repeat.
 */
package com.brasaria.lingzhu.uc;

import static com.brasaria.lingzhu.uc.Demo.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import brasaria.android.account.prompt.Brasaria_Prompt_Protocol_Webview;
import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.view.Brasaria_Webview_Base;
import cn.uc.gamesdk.UCGameSdk;
import standin.PlatformServer;
import support.Ui;

/** One test per job of the SDK demo, run as its user runs it, on the platform stand-in. */
@RunWith(RobolectricTestRunner.class)
public class DemoJobsTest {

	@Before
	public void setUp() throws Exception {
		// Demo.reset also calls Game.reset and drains the platform log, so no test can match a log
		// line or SDK singleton left by an earlier test.
		Demo.reset();
	}

	@Test
	public void startInitsTheSdkAndToastsTheLaunchUri() {
		// A view intent with a URI replaces the launcher intent; the expected toast carries the
		// URI's scheme and host, then "ab", which comes from the path /a/b.
		MainActivity a = Demo.start(new Intent(Intent.ACTION_VIEW, Uri.parse("brasariademo://open/a/b")));
		assertTrue(ShadowToast.showedToast("scheme = brasariademo  Host = open ab"));
		// Blocks until the billing init line arrives and consumes it.
		logged("billing 0001 init ok");
		assertTrue(a.findViewById(R.id.button_login).isShown());
	}

	@Test
	public void platformUnreachableGivesTheInitFailureToast() throws Exception {
		// The shared server is stopped before the activity is built, so the SDK's init requests
		// cannot connect.
		Demo.server().stop();
		try {
			Robolectric.buildActivity(MainActivity.class).setup();
			// The init failure arrives as a toast with code -3; the assertion that follows proves
			// the success toast never appeared.
			Ui.until(() -> ShadowToast.showedToast("登陆失败 code= -3"));
			assertFalse(ShadowToast.showedToast("初始化成功"));
		} finally { // a fresh platform for the tests after
			// The finally block restarts the shared server even when an assertion fails, so later
			// tests in this JVM still reach a platform.
			PlatformServer.startShared();
		}
	}

	@Test
	public void loginThroughTheAgreementToTheRoleScreen() {
		// Demo.login is not used here, so the test can check that the agreement page opens and
		// then closes; reset cleared hidePrompt_Protocol, so the page shows on a first login.
		MainActivity a = Demo.start();
		a.findViewById(R.id.button_login).performClick();
		Dialog page = ShadowDialog.getLatestDialog();
		assertTrue(page instanceof Brasaria_Prompt_Protocol_Webview && page.isShowing());
		Demo.agree(page);
		Ui.until(() -> ShadowToast.showedToast("登陆成功"));
		assertFalse(page.isShowing());
		// The regex keeps the non-space token after "userId="; for "loginCheck ok userId=100042 x"
		// it yields "100042".
		String userId = logged("loginCheck ok").replaceAll(".*userId=(\\S+).*", "$1");
		assertEquals(userId, MainActivity.Brasaria_UserId);
		assertTrue(MainActivity.Brasaria_UserName.matches("uc_uc\\d{6}"));
		assertTrue(a.findViewById(R.id.brasaria_demo_button_createrole).isShown());
		String session = Brasaria_Entry_Model.getInstance().netInitData.getSessionId();
		// No log message may hold the session id or a quoted "token" key.
		assertTrue(ShadowLog.getLogs().stream().noneMatch(l -> l.msg.contains(session) || l.msg.contains("\"token\"")));
	}

	@Test
	public void switchLogoutAndUserCentreAreDisabledByTheChannel() {
		MainActivity a = Demo.start();
		// The same refusal toast is expected before login and after entering the game, because
		// reset sets every MainActivity channel flag to false.
		String noSwitch = "当前渠道SDK不需要切换账号功能";
		a.findViewById(R.id.button_swittch).performClick();
		assertEquals(noSwitch, ShadowToast.getTextOfLatestToast());
		Demo.login(a);
		Demo.createRole(a, "r1");
		a.findViewById(R.id.brasaria_demo_button_entergame).performClick();
		a.findViewById(R.id.brasaria_demo_button_logout).performClick();
		assertEquals("当前渠道SDK不需要账号注销功能", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.brasaria_demo_button_gocenter).performClick();
		assertEquals("当前渠道SDK不需要用户中心或者论坛功能", ShadowToast.getTextOfLatestToast());
		a.findViewById(R.id.brasaria_demo_button_switchaccount).performClick();
		assertEquals(noSwitch, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void createRoleSavesShowsAndReportsIt() {
		MainActivity a = Demo.start();
		String userId = Demo.login(a);
		Demo.createRole(a, "勇士");
		CheckBox box = a.findViewById(R.id.brasaria_demo_role_1);
		assertEquals("勇士", box.getText().toString());
		assertTrue(box.isChecked());
		// The role file is named by the user id, so each account has its own roles.
		byte[] file = MainActivity.GetDataFromPhone(a, "brasaria_demo_role_info_" + userId);
		// Each saved name ends in "|", so one role named 勇士 is stored as "勇士|".
		assertEquals("勇士|", new String(file, StandardCharsets.UTF_8));
		// Every part must appear on the same log line.
		logged("gameRoleInfo ok", "userId=" + userId, "roleId=1");
	}

	@Test
	public void enterGameWithTheCheckedRole() {
		MainActivity a = Demo.start();
		Demo.login(a);
		a.findViewById(R.id.brasaria_demo_button_entergame).performClick();
		// Entering with no role only toasts; the pay button appears once a role exists and is
		// checked.
		assertEquals("请选择角色进入游戏", ShadowToast.getTextOfLatestToast());
		Demo.createRole(a, "r1");
		logged("gameRoleInfo ok", "roleId=1");
		a.findViewById(R.id.brasaria_demo_button_entergame).performClick();
		assertTrue(a.findViewById(R.id.ouralm_demo_button_pay_1).isShown());
		// The create report was consumed earlier, so this wait needs a second gameRoleInfo line,
		// sent on entering the game.
		logged("gameRoleInfo ok", "roleId=1");
	}

	/**
	 * Clearing toasts first means showedToast can only match the toast from this tap. The order
	 * line is logged whether the payment then fails or succeeds.
	 */
	private static void pay(Runnable tap, String toast, String amount) {
		ShadowToast.reset();
		tap.run();
		Ui.until(() -> ShadowToast.showedToast(toast));
		logged("0002 order ok", "amount=" + amount);
	}

	@Test
	public void payOrdersAndFailsUnpaidOrSucceedsWhenDelivered() {
		MainActivity a = Demo.inGame();
		String failed = "DEMO,支付失败了";
		// Game.reset turned order delivery off, so the first three payments end with the failure
		// toast.
		pay(() -> a.findViewById(R.id.ouralm_demo_button_pay_1).performClick(), failed, "100");
		pay(() -> a.findViewById(R.id.ouralm_demo_button_pay_2).performClick(), failed, "600");
		pay(() -> {
			a.findViewById(R.id.ouralm_demo_button_pay_3).performClick();
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			// The typed price "6" must come back as amount=6 in the order line.
			Demo.type(d, R.id.editText_price, "6");
			((Spinner) d.findViewById(R.id.brasaria_spinner1)).setSelection(2);
			Demo.confirm(d);
		}, failed, "6");
		// Once orders are delivered, the same 100 order ends with the success toast.
		UCGameSdk.setDeliverOrders(true);
		pay(() -> a.findViewById(R.id.ouralm_demo_button_pay_1).performClick(), "DEMO,下单成功了", "100");
	}

	@Test
	public void customerServiceOpensTheServicePage() {
		MainActivity a = Demo.inGame();
		a.findViewById(R.id.brasaria_demo_button_question).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof Brasaria_Webview_Base && d.isShowing());
		WebView w = d.findViewById(Brasaria_GetResId.GetId(a, "brasaria_ui_webview", "id"));
		// The service page is the platform's base URL plus "/service".
		assertEquals(Demo.server().baseUrl() + "/service", shadowOf(w).getLastLoadedUrl());
	}

	@Test
	public void shareTextAndImageReachTheDispatcher() {
		MainActivity a = Demo.inGame();
		a.findViewById(R.id.brasaria_demo_button_sharemsg).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText("hello");
		Demo.confirm(d);
		// dispatchedShares counts every matching line logged so far, so 1 and then 2 are running
		// totals.
		assertEquals(1, dispatchedShares());

		a.findViewById(R.id.brasaria_demo_button_shareimage).performClick();
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(12345, pick.requestCode);
		assertEquals("image/*", pick.intent.getType());
		shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/p.png")));
		assertEquals(2, dispatchedShares());
		// The logged path is the file URI's path, /sdcard/p.png.
		assertTrue(ShadowLog.getLogsForTag("info").stream().anyMatch(l -> l.msg.equals(" uri =  /sdcard/p.png")));
	}

	private static long dispatchedShares() {
		return ShadowLog.getLogsForTag("info").stream().filter(l -> l.msg.startsWith("ChannelsDispatcher function = share ")).count();
	}

	private static void redeem(MainActivity a, String code) {
		a.findViewById(R.id.brasaria_demo_button_giftcode).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(d).getView()).setText(code);
		Demo.confirm(d);
	}

	@Test
	public void giftCodeRedeemsAndAnEmptyCodeFails() {
		MainActivity a = Demo.inGame();
		// The nanoTime suffix makes the code differ from any code sent by earlier runs against the
		// shared server.
		String code = "G" + System.nanoTime();
		ShadowToast.reset();
		redeem(a, code);
		Ui.until(() -> ShadowToast.showedToast("兑换成功"));
		logged("giftExchange ok", "code=" + code);
		ShadowToast.reset();
		redeem(a, "");
		// The platform refuses the empty code with 2001; the demo reports this only as an info log
		// line, never as a success toast.
		logged("giftExchange refused 2001");
		Ui.until(() -> ShadowLog.getLogsForTag("info").stream().anyMatch(l -> l.msg.startsWith(" 礼包码 兑换失败")));
		assertFalse(ShadowToast.showedToast("兑换成功"));
	}

	@Test
	public void exitButtonAndBackKeyFinishTheActivity() throws Exception {
		MainActivity first = Demo.start();
		// The back key on a freshly started demo finishes it.
		first.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Ui.until(first::isFinishing);
		// The second start is a fresh launch, so SDK statics and the log must be cleared again
		// before inGame.
		Demo.reset();
		MainActivity a = Demo.inGame();
		assertFalse(a.isFinishing());
		a.findViewById(R.id.brasaria_demo_button_exit).performClick();
		Ui.until(a::isFinishing);
	}
}
