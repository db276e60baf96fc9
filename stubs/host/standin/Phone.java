// A stand-in for a phone's screen and touch panel: runs the program under Robolectric and takes typed commands.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.graphics.*;
import android.net.Uri;
import android.os.*;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;
import java.io.*;
import java.lang.reflect.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.*;
import org.junit.runner.notification.Failure;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.*;

public class Phone {
  static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

  public static void main(String[] args) {
    if (args.length < 1 || !args[0].matches("game|demo")) {
      System.err.println("usage: start game | start demo [uri]   (then commands on standard input)");
      System.exit(2);
    }
    System.setProperty("phone.mode", args[0]);
    // real pixels for `shot` where Robolectric ships its native graphics for this machine (not on Linux Arm)
    String arch = System.getProperty("os.arch").replace("amd64", "x86_64").replace("arm64", "aarch64");
    String os = System.getProperty("os.name").toLowerCase().startsWith("mac") ? "mac" : "linux";
    if (ClassLoader.getSystemResource("native/" + os + "/" + arch + "/") != null) System.setProperty("robolectric.graphicsMode", "NATIVE");
    if (args.length > 1) System.setProperty("phone.uri", args[1]);
    org.junit.runner.Result r = new JUnitCore().run(Session.class);
    for (Failure f : r.getFailures()) { out.println("error: the session failed: " + f.getMessage()); System.err.println(f.getTrace()); }
    System.exit(r.wasSuccessful() ? 0 : 1);
  }

  /** The Robolectric session: one phone, one launched activity. */
  @RunWith(RobolectricTestRunner.class)
  @Config(sdk = 35)
  public static class Session {
    @Test public void run() throws Exception { new Phone().session(); }
  }

  /** A mistake in a typed command (not a crash of the program). */
  static class Oops extends RuntimeException { Oops(String m) { super(m); } }

  Activity activity;
  PlatformServer server;
  volatile boolean done;
  int toastsSeen;
  Object lastPermissions, lastScreen;
  final Set<Thread> baseline = new HashSet<>();
  final Map<String, String> pages = new HashMap<>();

  void session() throws Exception {
    System.setOut(System.err); // what the program prints goes to the log, not to the screen
    if (System.getenv("PHONE_LOG") != null) ShadowLog.stream = System.err;
    ShadowChoreographer.setPaused(true); // frames (layout, animations) wait for the clock, as on a phone
    server = PlatformServer.startShared();
    Runtime.getRuntime().addShutdownHook(new Thread(() -> { if (!done) out.println("process: ended"); }));
    Thread.UncaughtExceptionHandler app = Thread.getDefaultUncaughtExceptionHandler(); // GameApplication's: it ends the process
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
      out.println("crash: thread " + (t == Looper.getMainLooper().getThread() ? "main" : t.getName()) + ": " + e);
      if (app != null) app.uncaughtException(t, e); else System.exit(1);
    });
    String uri = System.getProperty("phone.uri");
    Intent intent = uri != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    Class<? extends Activity> cls = Class.forName("game".equals(System.getProperty("phone.mode"))
        ? "studio.teltanix.GameActivity" : "com.brasaria.lingzhu.uc.MainActivity").asSubclass(Activity.class);
    baseline.addAll(Thread.getAllStackTraces().keySet());
    try {
      activity = Robolectric.buildActivity(cls, intent).setup().get();
      report(settle());
    } catch (Throwable t) { crash(t); }
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
    for (String line; !activity.isFinishing() && (line = in.readLine()) != null; ) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      out.println("> " + line);
      if (line.equals("quit")) break;
      try {
        command(line);
        report(settle());
      } catch (Oops e) { out.println("error: " + e.getMessage()); } catch (Throwable t) { crash(t); }
    }
    done = true; // never destroyed: both activities end the process in onDestroy
  }

  /** An exception the program let escape on the UI thread: as on a phone, it goes to the default handler. */
  void crash(Throwable t) {
    while (t instanceof InvocationTargetException && t.getCause() != null) t = t.getCause();
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
  }

  // ---- commands ----

  void command(String line) throws Exception {
    List<String> w = new ArrayList<>(); // words; "double quotes" keep blanks inside one
    for (Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line); m.find(); ) w.add(m.group(1) != null ? m.group(1) : m.group(2));
    String op = w.get(0), rest = w.size() > 2 ? line.substring(op.length()).trim().substring(w.get(1).length()).trim() : null;
    if (rest != null && rest.matches("\".*\"")) rest = rest.substring(1, rest.length() - 1);
    switch (op) {
      case "tap": { View v = find(arg(w, 1)); if (!v.isEnabled()) throw new Oops(w.get(1) + " is disabled"); v.performClick(); break; }
      case "type": {
        View v = arg(w, 1).startsWith("#") ? nthEditText(num(w.get(1).substring(1))) : find(w.get(1));
        if (!(v instanceof EditText)) throw new Oops(w.get(1) + " is no text field");
        ((EditText) v).setText(rest == null ? "" : rest);
        break;
      }
      case "pick": {
        View v = find(arg(w, 1));
        int n = num(arg(w, 2));
        if (!(v instanceof Spinner) || n < 0 || n >= ((Spinner) v).getCount()) throw new Oops(w.get(1) + " has no position " + n);
        ((Spinner) v).setSelection(n);
        break;
      }
      case "button": {
        Dialog d = topDialog();
        int which = List.of("positive", "negative", "neutral").indexOf(arg(w, 1));
        View b = d instanceof AlertDialog && which >= 0 ? ((AlertDialog) d).getButton(-1 - which) : null;
        if (b == null || !b.isShown()) throw new Oops("no " + w.get(1) + " button on screen");
        b.performClick();
        break;
      }
      case "back": { // to the window that has the focus: the open dialog, else the activity
        Dialog d = topDialog();
        for (int a : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
          KeyEvent e = new KeyEvent(a, KeyEvent.KEYCODE_BACK);
          if (d != null) d.dispatchKeyEvent(e); else activity.dispatchKeyEvent(e);
        }
        break;
      }
      case "call": call(arg(w, 1), w.subList(2, w.size())); break;
      case "js": js(arg(w, 1), rest); break;
      case "result": {
        String r = arg(w, 2);
        int code = r.equals("ok") ? Activity.RESULT_OK : r.equals("canceled") ? Activity.RESULT_CANCELED : num(r);
        shadowOf(activity).callOnActivityResult(num(arg(w, 1)), code, w.size() > 3 ? new Intent().setData(Uri.parse(w.get(3))) : null);
        break;
      }
      case "shot": shot(arg(w, 1)); break;
      default: throw new Oops("unknown command " + op + " (tap, type, pick, button, back, call, js, result, shot, quit)");
    }
  }

  static String arg(List<String> w, int i) { if (i >= w.size()) throw new Oops("missing argument " + i); return w.get(i); }

  static int num(String s) { try { return Integer.parseInt(s); } catch (NumberFormatException e) { throw new Oops("not a number: " + s); } }

  /** A static method that the script side calls through the engine's Java bridge, called as the engine does: off the UI thread. */
  void call(String target, List<String> args) throws Exception {
    String[] cm = target.split("\\.");
    String cn = Map.of("BrasariaBridge", "studio.teltanix.BrasariaBridge", "JniBridge", "studio.teltanix.shared.JniBridge",
        "Analytics", "studio.teltanix.Analytics").get(cm[0]);
    if (cn == null || cm.length != 2) throw new Oops("call CLASS.METHOD ARG..., CLASS one of BrasariaBridge, JniBridge, Analytics");
    Method m = null;
    for (Method c : Class.forName(cn).getDeclaredMethods())
      if (c.getName().equals(cm[1]) && Modifier.isStatic(c.getModifiers()) && c.getParameterCount() == args.size()) m = c;
    if (m == null) throw new Oops("no static method " + target + " taking " + args.size() + " arguments");
    Object[] vals = new Object[args.size()];
    for (int i = 0; i < vals.length; i++) {
      String s = args.get(i);
      Class<?> t = m.getParameterTypes()[i];
      if (t == boolean.class && !s.matches("true|false")) throw new Oops("not a boolean: " + s);
      vals[i] = t == int.class ? num(s) : t == boolean.class ? Boolean.valueOf(s) : s.equals("null") ? null : s;
    }
    m.setAccessible(true); // Analytics.logEvent is package-private
    Method fm = m;
    Object r = onThread("GLThread", () -> fm.invoke(null, vals));
    if (m.getReturnType() != void.class) out.println("return: " + r);
  }

  /** Runs a call on a thread of its own while the UI thread keeps looping; what it throws is uncaught there, as on a phone. */
  Object onThread(String name, Callable<Object> task) throws InterruptedException {
    Object[] r = new Object[1];
    Thread t = new Thread(() -> {
      try { r[0] = task.call(); } catch (InvocationTargetException e) { sneaky(e.getCause()); } catch (Exception e) { sneaky(e); }
    }, name);
    t.start();
    for (long end = System.nanoTime() + 20_000_000_000L; t.isAlive(); Thread.sleep(2)) {
      shadowOf(Looper.getMainLooper()).idle();
      if (System.nanoTime() > end) throw new Oops(name + " still runs the call after 20 s");
    }
    return r[0];
  }

  @SuppressWarnings("unchecked")
  static <E extends Throwable> void sneaky(Throwable t) throws E { throw (E) t; }

  /** The page's script calling a bridge handler: through the object the web view installed, on the JavaBridge thread. */
  void js(String handler, String data) throws Exception {
    WebView wv = null;
    Dialog d = topDialog();
    for (View v : visible(d == null ? null : d.getWindow().getDecorView())) if (v instanceof WebView) wv = (WebView) v;
    if (wv == null) throw new Oops("no web view in an open dialog");
    ShadowWebView s = shadowOf(wv);
    Object bridge = s.getJavascriptInterface("BrasariaJsBridge");
    Method m = null;
    for (Method c : bridge == null ? new Method[0] : bridge.getClass().getMethods())
      if (c.getName().equals("callHandler") && c.getParameterCount() == 3) m = c;
    if (m == null) throw new Oops("the web view installed no BrasariaJsBridge.callHandler(name, data, callbackId)");
    Method fm = m;
    String js0 = s.getLastEvaluatedJavascript();
    onThread("JavaBridge", () -> fm.invoke(bridge, handler, data, "cb_" + SystemClock.uptimeMillis()));
    shadowOf(Looper.getMainLooper()).idle();
    if (!Objects.equals(js0, s.getLastEvaluatedJavascript())) out.println("page-script: " + s.getLastEvaluatedJavascript());
  }

  /** A PNG of the window, with the open dialogs drawn centred on top. */
  void shot(String file) throws IOException {
    View decor = activity.getWindow().getDecorView();
    int w = Math.max(decor.getWidth(), 1), h = Math.max(decor.getHeight(), 1);
    Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
    Canvas c = new Canvas(bm);
    decor.draw(c);
    for (Dialog d : openDialogs()) {
      View dv = d.getWindow().getDecorView();
      c.save();
      c.translate((w - dv.getWidth()) / 2f, (h - dv.getHeight()) / 2f);
      dv.draw(c);
      c.restore();
    }
    try (OutputStream o = new FileOutputStream(file)) { bm.compress(Bitmap.CompressFormat.PNG, 100, o); }
    out.println("shot: " + file + " " + w + "x" + h);
  }

  // ---- finding views ----

  List<Dialog> openDialogs() { // oldest first
    LinkedHashSet<Dialog> r = new LinkedHashSet<>();
    for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) { r.remove(d); r.add(d); }
    return new ArrayList<>(r);
  }

  Dialog topDialog() { List<Dialog> l = openDialogs(); return l.isEmpty() ? null : l.get(l.size() - 1); }

  /** The views a person can see under root, in drawing order. */
  static List<View> visible(View root) {
    List<View> r = new ArrayList<>();
    if (root == null || root.getVisibility() != View.VISIBLE) return r;
    r.add(root);
    if (root instanceof ViewGroup && !(root instanceof WebView) && !(root instanceof AbsSpinner))
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) r.addAll(visible(((ViewGroup) root).getChildAt(i)));
    return r;
  }

  /** The view with that id name: in the open dialogs (newest first), then in the activity. */
  View find(String name) {
    List<View> roots = new ArrayList<>();
    for (Dialog d : openDialogs()) roots.add(0, d.getWindow().getDecorView());
    roots.add(activity.getWindow().getDecorView());
    int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    for (View root : roots)
      for (View v : visible(root))
        if (v.getId() != View.NO_ID && (v.getId() == id || name.equals(idName(v)) || ("android:" + name).equals(idName(v)))) return v;
    throw new Oops("no view " + name + " on screen");
  }

  View nthEditText(int n) {
    int k = 0;
    Dialog d = topDialog();
    for (View v : visible(d == null ? null : d.getWindow().getDecorView())) if (v instanceof EditText && ++k == n) return v;
    throw new Oops("no text field #" + n + " in an open dialog");
  }

  static String idName(View v) {
    try {
      String n = v.getResources().getResourceEntryName(v.getId());
      return "android".equals(v.getResources().getResourcePackageName(v.getId())) ? "android:" + n : n;
    } catch (RuntimeException e) { return "#" + Integer.toHexString(v.getId()); } // not in the resource table
  }

  // ---- settling ----

  /** A thread of the program that is at work (running, sleeping in its work, or in a network call), not parked; else null. */
  String busy() {
    for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
      Thread t = e.getKey();
      String st = Arrays.toString(e.getValue());
      if (baseline.contains(t) || e.getValue().length == 0 || t.getName().startsWith("Keep-Alive")) continue; // host or native
      if (st.contains("com.flurry.")) continue; // analytics talking to the outside: nothing a person waits for
      if (t.getState() == Thread.State.RUNNABLE && !st.contains(".select(") || t.getState() == Thread.State.BLOCKED
          || st.contains("java.lang.Thread.sleep")) return t.getName();
    }
    return null;
  }

  /**
   * Lets the UI loop, timers and background threads run until they settle. The phone's clock runs with real time
   * while threads work (at most 15 s); then it jumps to the next delayed task or frame (jumps add up to 10 s at most).
   * Returns the screens seen on the way: {ms since the start, lines}, closed by {ms, null}.
   */
  List<Object[]> settle() throws InterruptedException {
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    long fake0 = SystemClock.uptimeMillis(), real0 = System.nanoTime(), lastBusy = real0, synced = real0, jumped = 0;
    String worker = "main";
    List<Object[]> states = new ArrayList<>();
    for (boolean more = true; more; ) {
      long now = System.nanoTime(), dt = (now - synced) / 1_000_000;
      if (dt > 0) { main.idleFor(dt, TimeUnit.MILLISECONDS); synced += dt * 1_000_000; }
      boolean ran = !main.isIdle();
      if (ran) main.idle();
      String w = busy();
      if (w != null) { worker = w; lastBusy = now; }
      List<String> screen = screen();
      if (states.isEmpty() || !states.get(states.size() - 1)[1].equals(screen)) states.add(new Object[] {SystemClock.uptimeMillis() - fake0, screen});
      if (now - real0 > 15_000_000_000L) { out.println("note: still working after 15 s (thread " + worker + ")"); break; }
      if (ran) continue;
      if (now - lastBusy < 300_000_000L) { Thread.sleep(10); continue; } // working, or only just stopped
      long next = main.getNextScheduledTaskTime().toMillis(), frame = ShadowChoreographer.getNextVsyncTimeNanos() / 1_000_000;
      if (frame > 0 && (next == 0 || frame < next)) next = frame;
      long step = Math.max(1, next - SystemClock.uptimeMillis());
      more = next > 0 && jumped + step <= 10_000;
      if (more) { main.idleFor(step, TimeUnit.MILLISECONDS); jumped += step; }
    }
    states.add(new Object[] {SystemClock.uptimeMillis() - fake0, null});
    return states;
  }

  // ---- what a person sees ----

  List<String> screen() {
    List<String> l = new ArrayList<>();
    l.add("screen: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
    for (View v : visible(activity.getWindow().getDecorView())) describe(v, "view: ", false, l);
    for (Dialog d : openDialogs()) {
      String h = "dialog: " + d.getClass().getSimpleName();
      CharSequence title = d instanceof AlertDialog ? shadowOf((AlertDialog) d).getTitle() : shadowOf(d).getTitle();
      CharSequence msg = d instanceof AlertDialog ? shadowOf((AlertDialog) d).getMessage() : null;
      if (title != null && title.length() > 0) h += " title=" + q(title);
      if (msg != null && msg.length() > 0) h += " message=" + q(msg);
      l.add(h);
      for (View v : visible(d.getWindow().getDecorView())) describe(v, "  view: ", d instanceof AlertDialog, l);
      for (int i = 0; d instanceof AlertDialog && i < 3; i++) {
        TextView b = ((AlertDialog) d).getButton(-1 - i);
        if (b != null && b.isShown()) l.add("  button: " + List.of("positive", "negative", "neutral").get(i) + " " + q(b.getText()));
      }
    }
    return l;
  }

  /** One line for a view: id name (- for none), kind, text, state. Layout containers without an id of their own are left out. */
  void describe(View v, String prefix, boolean alert, List<String> l) {
    String id = v.getId() == View.NO_ID ? null : idName(v);
    boolean android = id != null && id.startsWith("android:");
    if (v instanceof ViewGroup && !(v instanceof AdapterView) && !(v instanceof WebView) && (id == null || android)) return;
    if (android && (alert || !(v instanceof TextView))) return; // an alert's title, message and buttons are printed apart
    if (id == null && v.getClass().getName().startsWith("com.android.internal.")) return;
    String s = prefix + (id == null ? "-" : id) + " " + (v.getClass().isAnonymousClass() ? v.getClass().getSuperclass() : v.getClass()).getSimpleName();
    if (v instanceof TextView) s += " " + q(((TextView) v).getText());
    if (v instanceof EditText && ((TextView) v).length() == 0 && ((TextView) v).getHint() != null) s += " hint=" + q(((TextView) v).getHint());
    if (v instanceof CompoundButton) s += ((CompoundButton) v).isChecked() ? " checked" : " unchecked";
    if (v instanceof Spinner) s += " #" + ((Spinner) v).getSelectedItemPosition() + " " + q(String.valueOf(((Spinner) v).getSelectedItem()));
    if (!v.isEnabled()) s += " disabled";
    if (v instanceof WebView) s += " url=" + ((WebView) v).getUrl();
    l.add(s);
    if (v instanceof WebView && ((WebView) v).getUrl() != null) l.add(prefix.replace("view", "page") + q(page(((WebView) v).getUrl())));
  }

  static String q(CharSequence c) { return "\"" + String.valueOf(c).replace("\n", "\\n") + "\""; }

  /** The text a web view shows (the web engine is the phone's, and Robolectric's loads nothing: fetched here, once a page). */
  String page(String url) {
    return pages.computeIfAbsent(url, u -> {
      try (InputStream in = u.startsWith("file:///android_asset/") ? activity.getAssets().open(u.substring(22).replaceAll("[#?].*", ""))
          : new URL(u).openStream()) {
        String html = new String(in.readAllBytes(), StandardCharsets.UTF_8), text = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]*>", " ").replace("&nbsp;", " ").replaceAll("\\s+", " ").trim();
        return text.length() > 160 ? text.substring(0, 160) + "…" : text;
      } catch (Exception e) { return "(page not loaded: " + e + ")"; }
    });
  }

  /** Prints the screens that stayed a second or more (with their time when there are several), then what happened. */
  void report(List<Object[]> states) throws ReflectiveOperationException {
    List<Object[]> kept = new ArrayList<>();
    for (int i = 0; i + 1 < states.size(); i++) {
      boolean last = i + 2 == states.size(), lasted = (long) states.get(i + 1)[0] - (long) states.get(i)[0] >= 1000;
      if ((lasted || last) && (kept.isEmpty() || !kept.get(kept.size() - 1)[1].equals(states.get(i)[1]))) kept.add(states.get(i));
    }
    if (kept.size() == 1 && kept.get(0)[1].equals(lastScreen)) out.println(((List<?>) lastScreen).get(0) + " (unchanged)");
    else for (Object[] s : kept) {
      if (kept.size() > 1) out.printf("time: +%.1fs%n", (long) s[0] / 1000.0);
      for (Object line : (List<?>) s[1]) out.println(line);
    }
    lastScreen = kept.get(kept.size() - 1)[1];
    List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
    for (; toastsSeen < toasts.size(); toastsSeen++) out.println("toast: " + q(toastText(toasts.get(toastsSeen))));
    for (String s : Cocos2dxJavascriptJavaBridge.takeScripts()) out.println("script: " + s);
    for (String s : server.drainLog()) out.println("platform: " + s);
    ShadowActivity sa = shadowOf(activity);
    List<Intent> forResult = new ArrayList<>();
    for (ShadowActivity.IntentForResult r; (r = sa.getNextStartedActivityForResult()) != null; forResult.add(r.intent))
      if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(r.intent.getAction())) // printed below
        out.println("started: " + r.intent + " for result " + r.requestCode);
    for (Intent i; (i = sa.getNextStartedActivity()) != null; ) if (!forResult.removeIf(i::filterEquals)) out.println("started: " + i);
    ShadowActivity.PermissionsRequest p = sa.getLastRequestedPermission();
    if (p != null && p != lastPermissions) out.println("permissions asked: " + String.join(", ", p.requestedPermissions));
    lastPermissions = p;
    if (activity.isFinishing()) out.println("finished: " + activity.getClass().getName() + " (its onDestroy ends the process)");
  }

  static String toastText(Toast t) throws ReflectiveOperationException {
    Field f = ShadowToast.class.getDeclaredField("text"); // what makeText / setText gave
    f.setAccessible(true);
    return String.valueOf(f.get(shadowOf(t)));
  }
}
