package studio.teltanix;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import brasaria.android.channels.Uc.Brasaria_Uc_Charging;
import brasaria.android.pay.Brasaria_Entry;
import brasaria.android.pay.Brasaria_Entry_Model;
import brasaria.android.pay.Brasaria_Statics;
import brasaria.android.view.Brasaria_Loading;
import cn.uc.gamesdk.UCGameSdk;
import standin.PlatformServer;
import studio.teltanix.shared.GlobalVariables;
import support.Ui;

/** Test support for the game shell: a clean SDK state, the game's start, the calls of its scripts. */
public final class Game {
	private static final List<String> scripts = new ArrayList<>(), requests = new ArrayList<>();

	private Game() {
	}

	/** Clears the static state that earlier tests of this JVM leave behind. */
	public static void reset() throws Exception {
		Thread.setDefaultUncaughtExceptionHandler(null);
		set(BrasariaBridge.class, "sdkInitializationOk", false);
		for (String f : new String[] {"token", "userInfo", "enabledFeatures", "serviceId"}) set(BrasariaBridge.class, f, null);
		set(Brasaria_Entry.class, "mInstance", null);
		set(Brasaria_Entry_Model.class, "mInstance", null);
		set(Brasaria_Uc_Charging.class, "isInit", false);
		set(Brasaria_Loading.class, "mDialog", null);
		Brasaria_Statics.IsExecute = false;
		Brasaria_Statics.mChargingResult = null;
		Field f = UCGameSdk.class.getDeclaredField("receivers");
		f.setAccessible(true);
		((List<?>) f.get(UCGameSdk.defaultSdk())).clear();
		UCGameSdk.setDeliverOrders(false);
		UCGameSdk.setFailInit(false);
		GlobalVariables.INSTANCE.setInReview(false);
		GlobalVariables.INSTANCE.setAssetVersion(0);
		Cocos2dxJavascriptJavaBridge.takeScripts();
		scripts.clear();
		requests.clear();
	}

	private static void set(Class<?> c, String name, Object value) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	public static PlatformServer platform() {
		return PlatformServer.startShared();
	}

	/** Starts the game from the launcher and waits for the SDK's init (Brasaria_InitSuccess, agreement version). */
	public static GameActivity start() {
		platform().drainLog();
		GameActivity a = Robolectric.buildActivity(GameActivity.class).setup().get();
		Ui.until(() -> BrasariaBridge.getEnabledFeatures() != null);
		awaitRequest("ucenter agreementVersion ok");
		awaitAgreementVersions();
		return a;
	}

	/** Waits until the SDK has stored the agreement versions that the platform gave (the conceal one last), as a player's first tap comes after. */
	public static void awaitAgreementVersions() {
		Context app = RuntimeEnvironment.getApplication();
		Ui.until(() -> app.getSharedPreferences("brasaria_conceal_protocol", Context.MODE_PRIVATE).contains("version_new"));
	}

	/** A returning player: the agreement of the current version was accepted before. */
	public static void agreed() {
		Context app = RuntimeEnvironment.getApplication();
		for (String file : new String[] {"brasaria_user_protocol", "brasaria_conceal_protocol"}) {
			app.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putString("version_now", "1").commit();
		}
	}

	/** The game's scripts log in; the script handed back. */
	public static String login() {
		script(BrasariaBridge::login);
		return awaitScript("brasaria.onLoginSuccess(");
	}

	/** A call of the game's scripts, made as the engine makes it: on its GL thread while the UI thread loops. */
	public static void script(Runnable call) {
		Throwable[] error = new Throwable[1];
		Thread t = new Thread(() -> {
			try {
				call.run();
			} catch (Throwable e) {
				error[0] = e;
			}
		}, "GLThread");
		t.start();
		Ui.until(() -> !t.isAlive());
		shadowOf(Looper.getMainLooper()).idle();
		if (error[0] != null) throw new AssertionError(error[0]);
	}

	/** The next script handed to the engine that starts with prefix. */
	public static String awaitScript(String prefix) {
		return await(scripts, Cocos2dxJavascriptJavaBridge::takeScripts, prefix);
	}

	/** The next line of the platform's log that starts with prefix. */
	public static String awaitRequest(String prefix) {
		return await(requests, () -> platform().drainLog(), prefix);
	}

	/** The platform's log lines not yet awaited. */
	public static List<String> requests() {
		requests.addAll(platform().drainLog());
		return requests;
	}

	private static String await(List<String> seen, Supplier<List<String>> source, String prefix) {
		String[] hit = new String[1];
		Ui.until(() -> {
			seen.addAll(source.get());
			for (Iterator<String> i = seen.iterator(); i.hasNext();) {
				String s = i.next();
				if (s.startsWith(prefix)) {
					i.remove();
					hit[0] = s;
					return true;
				}
			}
			return false;
		});
		return hit[0];
	}
}
