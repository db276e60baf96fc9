/*
 * Drives BrasariaBridge, the static calls the game's scripts make, through the Game helpers.
 * Game.script runs each call on a GLThread and then idles the main looper. Game.awaitScript reads
 * the JavaScript handed back to the engine, and Game.awaitRequest reads the platform's log. The
 * first test goes login, login again, role report, pay, exit; the second checks each account
 * call's guard before any login.
 */
package studio.teltanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import brasaria.android.pay.Brasaria_Entry_Model;
import support.Ui;

@RunWith(RobolectricTestRunner.class)
public class BrasariaBridgeTest {

	@Before
	public void clean() throws Exception {
		Game.reset();
	}

	@Test
	public void scriptsLogInReportTheRolePayAndExit() throws Exception {
		// Both agreement files hold version "1" as accepted, so login goes on without an agreement
		// page.
		Game.agreed();
		GameActivity game = Game.start();
		String login = Game.login();
		// The script has the form brasaria.onLoginSuccess("token", {json}); the token is group 1
		// and the JSON user is group 2, whose "token" must equal it.
		Matcher m = Pattern.compile("brasaria\\.onLoginSuccess\\(\"([-0-9a-f]+)\", (\\{.*\\})\\);").matcher(login);
		assertTrue(login, m.matches());
		JSONObject user = new JSONObject(m.group(2));
		assertEquals(m.group(1), user.getString("token"));
		assertTrue(user.getString("userId").matches("1000\\d+"));
		assertTrue(user.getString("userName").matches("uc_uc\\d{6}"));
		// Consuming the loginCheck line here means any loginCheck line found later is a new one.
		Game.awaitRequest("ucenter loginCheck ok");

		// logged in: a second login answers from the session, without the platform
		Game.script(BrasariaBridge::login);
		// A second login must give back exactly the same script.
		assertEquals(login, Game.awaitScript("brasaria.onLoginSuccess("));

		Game.script(() -> BrasariaBridge.setCharacterData(2, "S1", "1", "Hero", "r42", "3", "0"));
		assertTrue(Game.awaitRequest("ucenter gameRoleInfo ok").endsWith("roleId=r42"));

		// Delivery is off after Game.reset, so pay ends in onPayFailed with code 102, the model's
		// order id (starting with "BR") and the product id.
		Game.script(() -> BrasariaBridge.pay("gem60", "6", "60 gems", "http://game/cb", "x", "3", "0"));
		String paid = Game.awaitScript("brasaria.onPayFailed(");
		String orderId = Brasaria_Entry_Model.getInstance().mChargeInfo.getOrderId();
		assertEquals("brasaria.onPayFailed(102, \"" + orderId + "\", \"gem60\");", paid);
		assertTrue(orderId.startsWith("BR"));
		// Neither the role report nor the payment made the SDK check the login again.
		assertFalse(Game.requests().stream().anyMatch(l -> l.startsWith("ucenter loginCheck")));

		Game.script(BrasariaBridge::exitGame);
		Ui.until(game::isFinishing);
	}

	@Test
	public void accountCallsBeforeLoginMeetTheirGuards() {
		Game.start();
		// guards[i] pairs the call name, used as the assertion message, with the toast expected
		// from calls[i].
		String[][] guards = {{"logout", "无需重复注销。"}, {"switchAccount", "已注销，请重新登录。"},
				{"openUserCenter", "已注销，请重新登录。"}, {"pay", "会话失效，请重新登录后进行支付。"},
				{"setCharacterData", "会话失效，请重新登录。"}};
		Runnable[] calls = {BrasariaBridge::logout, BrasariaBridge::switchAccount, BrasariaBridge::openUserCenter,
				() -> BrasariaBridge.pay("gem60", "6", "60 gems", "", "", "1", "0"),
				() -> BrasariaBridge.setCharacterData(1, "S1", "1", "Hero", "r1", "1", "0")};
		// Requests from start are dropped, so only requests made by the guarded calls count.
		Game.requests().clear();
		for (int i = 0; i < calls.length; i++) {
			int shown = ShadowToast.shownToastCount();
			Game.script(calls[i]);
			// Each guard shows exactly one toast.
			assertEquals(guards[i][0], shown + 1, ShadowToast.shownToastCount());
			assertEquals(guards[i][0], guards[i][1], ShadowToast.getTextOfLatestToast());
		}
		// After 300 ms of settling, there are still no platform requests and no scripts: each
		// guard stops before the network and before any callback.
		Ui.settle(300);
		assertEquals(List.of(), Game.requests());
		assertEquals(0, Cocos2dxJavascriptJavaBridge.takeScripts().size());
	}
}
