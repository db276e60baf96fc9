/*
 * Tests the game shell: the globals the application fills, the launch overlay's timing, SDK init
 * and its failure without a WebView, the debuggable flag, the JniBridge calls and analytics.
 * Timing tests pause the choreographer and advance the main looper in steps of 10 ms or less
 * through idle, so timers fire in clock time as on a phone. Game.reset runs before each test;
 * Game.start and Game.script provide the launch and script-thread calls.
 */
package studio.teltanix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AndroidRuntimeException;
import android.webkit.WebSettings;

import com.tendcloud.tenddata.TalkingDataGA;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import studio.teltanix.shared.GlobalVariables;
import studio.teltanix.shared.JniBridge;
import support.Ui;

@RunWith(RobolectricTestRunner.class)
public class GameShellTest {

	@Before
	public void clean() throws Exception {
		Game.reset();
	}

	@Test
	public void startFillsTheGlobalsShowsTheLaunchScreenForEightSecondsAndInitsTheSdk() {
		Application app = RuntimeEnvironment.getApplication();
		// These globals are already filled before any activity starts; the game id comes from the
		// manifest meta-data uc_gameid.
		assertSame(app, GlobalVariables.INSTANCE.getApplication());
		assertSame(app.getResources(), GlobalVariables.INSTANCE.getResources());
		assertNotNull(GlobalVariables.INSTANCE.getPreferences());
		assertEquals(67890, GlobalVariables.INSTANCE.getMetaData().getInt("uc_gameid"));
		assertEquals(TalkingDataGA.getDeviceId(app), GlobalVariables.INSTANCE.getTalkingDataDeviceId());

		Game.platform().drainLog();
		ShadowChoreographer.setPaused(true); // frames wait for the clock: the 8 s timer runs in clock time
		// t0 is taken before the build, so the time setup takes counts against the first delay.
		long t0 = SystemClock.uptimeMillis();
		GameActivity a = Robolectric.buildActivity(GameActivity.class).setup().get();
		int overlay = a.getResources().getIdentifier("launchpageimageview", "id", a.getPackageName());
		// The overlay is absent at 299 ms after t0 and present at 300 ms. It is still there at
		// 8200 ms and gone by 8400 ms.
		idle(299 - (SystemClock.uptimeMillis() - t0));
		assertNull(a.findViewById(overlay));
		idle(1);
		assertNotNull(a.findViewById(overlay));
		idle(7900);
		assertNotNull(a.findViewById(overlay));
		idle(200);
		assertNull(a.findViewById(overlay));
		ShadowChoreographer.setPaused(false);
		// With frames running again, the queued work can finish.
		idle(100);

		Ui.until(() -> BrasariaBridge.getEnabledFeatures() != null);
		assertTrue(Game.awaitRequest("billing 0001 init ok").startsWith("billing 0001 init ok"));
		// The channel disables all three account features, and the bridge reports them as this
		// JSON.
		assertEquals("{\"UserCenter\":\"Disabled\",\"SwitchAccount\":\"Disabled\",\"Logout\":\"Disabled\"}",
				BrasariaBridge.getEnabledFeatures());
	}

	/** An emulator without a WebView: the SDK setup throws in Brasaria_Init. */
	@Implements(WebSettings.class)
	public static class NoWebView {
		/**
		 * Makes getDefaultUserAgent throw as it does on a device without a WebView; only the test
		 * configured with this shadow gets it.
		 */
		@Implementation
		protected static String getDefaultUserAgent(Context context) {
			throw new AndroidRuntimeException("No WebView installed");
		}
	}

	@Test
	@Config(shadows = NoWebView.class)
	public void failedSdkSetupToastsAfterTwoSecondsAndTheScriptsMeetTheInitGuard() {
		ShadowChoreographer.setPaused(true);
		long t0 = SystemClock.uptimeMillis();
		Robolectric.buildActivity(GameActivity.class).setup();
		String emulator = "受发行渠道限制，部分模拟器不受支持，\n请使用移动设备进入游戏。";
		// The emulator toast appears exactly 2000 ms after t0: not at 1999 ms, but at 2000 ms.
		idle(1999 - (SystemClock.uptimeMillis() - t0));
		assertFalse(ShadowToast.showedToast(emulator));
		idle(1);
		assertEquals(emulator, ShadowToast.getTextOfLatestToast());
		ShadowChoreographer.setPaused(false);
		idle(100);

		// Every bridge call, login and exitGame included, meets the init guard and shows one "SDK
		// 未初始化完成。" toast.
		Runnable[] calls = {BrasariaBridge::login, BrasariaBridge::logout, BrasariaBridge::switchAccount,
				BrasariaBridge::openUserCenter, BrasariaBridge::exitGame,
				() -> BrasariaBridge.pay("gem60", "6", "60 gems", "", "", "1", "0"),
				() -> BrasariaBridge.setCharacterData(1, "S1", "1", "Hero", "r1", "1", "0")};
		for (Runnable call : calls) {
			int shown = ShadowToast.shownToastCount();
			Game.script(call);
			assertEquals(shown + 1, ShadowToast.shownToastCount());
			assertEquals("SDK 未初始化完成。", ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void debuggableComesFromTheFlagBitAlone() {
		Application app = RuntimeEnvironment.getApplication();
		ApplicationInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo;
		info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		// onCreate is run again to recompute isDebuggable from the mutated flags.
		app.onCreate();
		assertTrue(GlobalVariables.INSTANCE.isDebuggable());
		info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
		// Other flag bits stay set once the debug bit is cleared, so flags != 0 alone would
		// wrongly report debuggable.
		assertNotEquals(0, info.flags); // other bits set: not debuggable
		app.onCreate();
		assertFalse(GlobalVariables.INSTANCE.isDebuggable());
		// Clears the JVM-wide default uncaught-exception handler, as Game.reset does, so no
		// handler carries over to later tests.
		Thread.setDefaultUncaughtExceptionHandler(null);
	}

	@Test
	public void jniBridgeAnswersTheScripts() {
		Application app = RuntimeEnvironment.getApplication();
		Game.start();
		assertEquals(TalkingDataGA.getDeviceId(app), JniBridge.getDeviceId());
		assertEquals("com.evdetix.hypnos.newop", JniBridge.getPackageName());
		assertEquals("1.0.0", JniBridge.getVersionName());
		assertEquals(1, JniBridge.getVersionCode());
		assertFalse(JniBridge.getIsDebuggable());
		JniBridge.setIsInReview(true);
		assertTrue(JniBridge.getIsInReview());
		JniBridge.setAssetVersion(42);
		assertEquals(42, JniBridge.getAssetVersion());
		assertEquals("newop", JniBridge.getDistributionChannel());
		// API level 35 is reported as OS version "15".
		assertEquals(35, JniBridge.getOsVersionNumber());
		assertEquals("15", JniBridge.getOsVersionString());

		ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		// The copied text is trimmed, so "  INVITE-42 \n" becomes "INVITE-42", and the given text
		// is shown as a toast.
		Game.script(() -> JniBridge.copyTextToClipboard("  INVITE-42 \n", "已复制"));
		assertEquals("INVITE-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("已复制", ShadowToast.getTextOfLatestToast());
		int shown = ShadowToast.shownToastCount();
		// A null toast text copies "CODE" but shows no toast.
		Game.script(() -> JniBridge.copyTextToClipboard("\tCODE ", null));
		assertEquals("CODE", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(shown, ShadowToast.shownToastCount());
		Game.script(() -> JniBridge.showToast("体力已满"));
		assertEquals("体力已满", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void analyticsEventReachesTalkingDataAndFlurry() {
		Game.start();
		// Events from start are drained first, so only the script's event is counted.
		TalkingDataGA.takeEvents();
		Game.script(() -> Analytics.logEvent("stage_clear"));
		List<String> events = new ArrayList<>();
		// addAll returns true only once at least one event has arrived.
		Ui.until(() -> events.addAll(TalkingDataGA.takeEvents()));
		assertEquals(List.of("stage_clear"), events);
		// No line was logged under the "Analytics" tag while the event was sent.
		assertTrue(ShadowLog.getLogsForTag("Analytics").isEmpty());
	}

	/** Lets the clock run, frame by frame as on a phone (the choreographer is paused). */
	private static void idle(long millis) {
		// Splits the wait into steps of at most 10 ms, so 7900 ms runs as 790 steps; a wait of
		// zero or less does nothing.
		for (long step; millis > 0; millis -= step) {
			step = Math.min(millis, 10);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step));
		}
	}
}
