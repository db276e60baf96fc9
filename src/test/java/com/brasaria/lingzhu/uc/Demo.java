package com.brasaria.lingzhu.uc;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import brasaria.android.account.prompt.Brasaria_Prompt_Protocol_Webview;
import brasaria.android.pay.Brasaria_GetResId;
import brasaria.android.utils.jsbridge.BridgeWebView;
import standin.PlatformServer;
import studio.teltanix.Game;
import support.Ui;

/** Drives the SDK demo as its user does, on the platform stand-in; shared by the demo and SDK tests. */
public final class Demo {
	/** The platform's answered requests, gathered since reset(). */
	private static final List<String> log = new ArrayList<>();

	private Demo() {
	}

	public static PlatformServer server() {
		return PlatformServer.startShared();
	}

	/** Clears what earlier tests (and the activities they left alive) leave in static state. */
	public static void reset() throws Exception {
		Game.reset(); // the SDK's state, as in a fresh process: first launch goes to initBillingUrl
		Brasaria_Prompt_Protocol_Webview.nextAction = 0;
		Brasaria_Prompt_Protocol_Webview.hidePrompt_Protocol = false;
		MainActivity.cangocenter = MainActivity.canswitchaccount = MainActivity.canlogout = false;
		server().drainLog();
		log.clear();
	}

	/** Waits for a platform log line holding all the parts; returns it. */
	public static String logged(String... parts) {
		String[] hit = new String[1];
		Ui.until(() -> {
			log.addAll(server().drainLog());
			for (String l : log) {
				boolean all = true;
				for (String p : parts) {
					all &= l.contains(p);
				}
				if (all) {
					hit[0] = l;
					return true;
				}
			}
			return false;
		});
		log.remove(hit[0]);
		return hit[0];
	}

	/** Starts the demo as the launcher does and waits for its SDK init and the agreement versions. */
	public static MainActivity start() {
		return start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
	}

	public static MainActivity start(Intent intent) {
		ShadowToast.reset();
		MainActivity a = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		Ui.until(() -> ShadowToast.showedToast("初始化成功"));
		Game.awaitAgreementVersions();
		return a;
	}

	/** The agreement page's agree button, as its script calls the bridge. */
	public static void agree(Dialog page) {
		WebView w = page.findViewById(Brasaria_GetResId.GetId(page.getContext(), "brasaria_ui_webview", "id"));
		((BridgeWebView.JsBridge) shadowOf(w).getJavascriptInterface("BrasariaJsBridge"))
				.callHandler("invokeSdkAgree", "", "cb1");
	}

	/** 登录 (agreeing to the agreement where it shows) up to the role screen; the user's id. */
	public static String login(MainActivity a) {
		ShadowToast.reset();
		a.findViewById(R.id.button_login).performClick();
		Dialog d = ShadowDialog.getLatestDialog();
		if (d instanceof Brasaria_Prompt_Protocol_Webview && d.isShowing()) {
			agree(d);
		}
		Ui.until(() -> ShadowToast.showedToast("登陆成功"));
		return logged("loginCheck ok").replaceAll(".*userId=(\\S+).*", "$1");
	}

	/** The create-role dialog, filled and confirmed. */
	public static void createRole(MainActivity a, String name) {
		a.findViewById(R.id.brasaria_demo_button_createrole).performClick();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		type(d, R.id.editText_libaoma, name);
		type(d, R.id.editText_rolelv, "50");
		type(d, R.id.editText_roleviplv, "3");
		type(d, R.id.editText_roleserver, "7");
		confirm(d);
	}

	static void type(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	public static void confirm(AlertDialog d) {
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Ui.until(() -> !d.isShowing());
	}

	/** Started, logged in, one role created and the game entered. */
	public static MainActivity inGame() {
		MainActivity a = start();
		login(a);
		createRole(a, "r1");
		logged("gameRoleInfo ok", "roleId=1");
		a.findViewById(R.id.brasaria_demo_button_entergame).performClick();
		logged("gameRoleInfo ok", "roleId=1");
		return a;
	}
}
