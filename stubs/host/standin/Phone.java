// A stand-in for a phone's screen and touch panel: runs the program under Robolectric and takes typed commands.
package standin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsSpinner;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import java.io.*;
import java.lang.reflect.*;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.concurrent.*;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import static org.robolectric.Shadows.shadowOf;

public class Phone {
  static final PrintStream out = new PrintStream(new FileOutputStream(FileDescriptor.out), true, StandardCharsets.UTF_8);

  public static void main(String[] args) {
    if (args.length < 1 || !args[0].matches("game|demo")) {
      System.err.println("usage: start game | start demo [uri]   (then commands on standard input)");
      System.exit(2);
    }
    System.setProperty("phone.mode", args[0]);
    if (args.length > 1) System.setProperty("phone.uri", args[1]);
    org.junit.runner.Result r = new JUnitCore().run(Session.class);
    for (Failure f : r.getFailures()) { out.println("error: the session failed: " + f.getMessage()); System.err.println(f.getTrace()); }
    System.exit(r.wasSuccessful() ? 0 : 1);
  }

  /** The Robolectric session: one phone, one launched activity. */
  @RunWith(RobolectricTestRunner.class)
  @Config(sdk = 35)
  @org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
  public static class Session {
    @Test public void run() throws Exception { new Phone().session(); }
  }

  /** A mistake in a typed command (not a crash of the program). */
  static class Oops extends RuntimeException { Oops(String m) { super(m); } }

  Activity activity;
  PlatformServer server;
  volatile boolean done;
  int toastsSeen;
  Object lastPermissions;
  final Set<Thread> baseline = new HashSet<>();
  final Map<String, String> pages = new HashMap<>();

  void session() throws Exception {
    System.setOut(System.err); // what the program prints goes to the log, not the screen
    if (System.getenv("PHONE_LOG") != null) ShadowLog.stream = System.err;
    ShadowChoreographer.setPaused(true); // frames (animations) wait for the clock, as on a phone
    server = PlatformServer.startShared();
    Runtime.getRuntime().addShutdownHook(new Thread(() -> { if (!done) out.println("process: ended"); }));
    Thread.UncaughtExceptionHandler app = Thread.getDefaultUncaughtExceptionHandler();
    Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
      out.println("crash: thread " + (t == Looper.getMainLooper().getThread() ? "main" : t.getName()) + ": " + e);
      if (app != null) app.uncaughtException(t, e); else System.exit(1);
    });
    String mode = System.getProperty("phone.mode"), uri = System.getProperty("phone.uri");
    Intent intent = uri != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    Class<? extends Activity> cls = Class.forName("game".equals(mode) ? "studio.teltanix.GameActivity"
        : "com.brasaria.lingzhu.uc.MainActivity").asSubclass(Activity.class);
    baseline.addAll(Thread.getAllStackTraces().keySet());
    baseline.remove(Thread.currentThread());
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
    done = true;
  }

  /** An exception the program let escape: as on a phone, it goes to the default handler (the app's ends the process). */
  void crash(Throwable t) {
    while ((t instanceof InvocationTargetException || t instanceof ExecutionException) && t.getCause() != null) t = t.getCause();
    Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), t);
  }

  // ---- commands ----

  void command(String line) throws Exception {
    List<String> w = words(line);
    String op = w.get(0), rest = line.substring(op.length()).trim();
    switch (op) {
      case "tap": { View v = find(arg(w, 1)); if (!v.isEnabled()) throw new Oops(w.get(1) + " is disabled"); v.performClick(); break; }
      case "type": {
        String id = arg(w, 1), text = unquote(rest.substring(id.length()).trim());
        View v = id.startsWith("#") ? nthEditText(Integer.parseInt(id.substring(1))) : find(id);
        if (!(v instanceof EditText)) throw new Oops(id + " is no text field");
        v.requestFocus(); ((EditText) v).setText(text); break;
      }
      case "pick": {
        View v = find(arg(w, 1)); int n = Integer.parseInt(arg(w, 2));
        if (!(v instanceof Spinner)) throw new Oops(w.get(1) + " is no spinner");
        if (n < 0 || n >= ((Spinner) v).getCount()) throw new Oops("no position " + n);
        ((Spinner) v).setSelection(n); break;
      }
      case "button": {
        Dialog d = topDialog();
        int which = Map.of("positive", DialogInterface.BUTTON_POSITIVE, "negative", DialogInterface.BUTTON_NEGATIVE,
            "neutral", DialogInterface.BUTTON_NEUTRAL).getOrDefault(arg(w, 1), 0);
        View b = d instanceof AlertDialog && which != 0 ? ((AlertDialog) d).getButton(which) : null;
        if (b == null || !b.isShown()) throw new Oops("no " + w.get(1) + " button on screen");
        b.performClick(); break;
      }
      case "back": {
        Dialog d = topDialog();
        for (int a : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
          KeyEvent e = new KeyEvent(a, KeyEvent.KEYCODE_BACK);
          if (d != null) d.dispatchKeyEvent(e); else activity.dispatchKeyEvent(e);
        }
        break;
      }
      case "call": call(arg(w, 1), w.subList(2, w.size())); break;
      case "js": js(arg(w, 1), w.size() > 2 ? unquote(rest.substring(w.get(1).length()).trim()) : null); break;
      case "result": {
        int code = arg(w, 2).equals("ok") ? Activity.RESULT_OK : w.get(2).equals("canceled") ? Activity.RESULT_CANCELED : Integer.parseInt(w.get(2));
        Intent data = w.size() > 3 ? new Intent().setData(Uri.parse(w.get(3))) : null;
        shadowOf(activity).callOnActivityResult(Integer.parseInt(arg(w, 1)), code, data);
        break;
      }
      case "shot": shot(arg(w, 1)); break;
      default: throw new Oops("unknown command " + op + " (tap, type, pick, button, back, call, js, result, shot, quit)");
    }
  }

  static String unquote(String s) { return s.matches("\".*\"") ? s.substring(1, s.length() - 1) : s; }

  static String arg(List<String> w, int i) { if (i >= w.size()) throw new Oops("missing argument " + i); return w.get(i); }

  /** Splits on blanks; "double quotes" keep blanks inside one word. */
  static List<String> words(String s) {
    List<String> r = new ArrayList<>();
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(s);
    while (m.find()) r.add(m.group(1) != null ? m.group(1) : m.group(2));
    return r;
  }

  /** A static method the script side calls through the engine's Java bridge, run as the engine does: on its GL thread. */
  void call(String target, List<String> args) throws Exception {
    int dot = target.lastIndexOf('.');
    if (dot < 0) throw new Oops("call CLASS.METHOD ARG...");
    String cn = Map.of("BrasariaBridge", "studio.teltanix.BrasariaBridge", "JniBridge", "studio.teltanix.shared.JniBridge",
        "Analytics", "studio.teltanix.Analytics").get(target.substring(0, dot));
    if (cn == null) throw new Oops("callable classes: BrasariaBridge, JniBridge, Analytics");
    Method m = null;
    for (Method c : Class.forName(cn).getDeclaredMethods())
      if (c.getName().equals(target.substring(dot + 1)) && Modifier.isStatic(c.getModifiers()) && c.getParameterCount() == args.size()) m = c;
    if (m == null) throw new Oops("no static method " + target + " taking " + args.size() + " arguments");
    Object[] vals = new Object[args.size()];
    for (int i = 0; i < vals.length; i++) vals[i] = convert(args.get(i), m.getParameterTypes()[i]);
    m.setAccessible(true);
    Method fm = m;
    Object r = onThread("GLThread", () -> fm.invoke(null, vals));
    if (m.getReturnType() != void.class) out.println("return: " + r);
  }

  static Object convert(String s, Class<?> t) {
    try {
      if (t == int.class || t == Integer.class) return Integer.parseInt(s);
      if (t == long.class || t == Long.class) return Long.parseLong(s);
      if (t == double.class || t == Double.class) return Double.parseDouble(s);
      if (t == float.class || t == Float.class) return Float.parseFloat(s);
      if (t == boolean.class || t == Boolean.class) {
        if (!s.matches("true|false")) throw new Oops("not a boolean: " + s);
        return Boolean.parseBoolean(s);
      }
    } catch (NumberFormatException e) { throw new Oops("not a number: " + s); }
    return s.equals("null") ? null : s;
  }

  /**
   * Runs a reflective call on a thread of its own while the UI thread keeps looping (a phone's UI thread never
   * waits for it); what it throws is uncaught on that thread, as on a phone.
   */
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
    Object bridge = shadowOf(wv).getJavascriptInterface("BrasariaJsBridge");
    if (bridge == null) {
      Field f = ShadowWebView.class.getDeclaredField("javascriptInterfaces");
      f.setAccessible(true);
      Collection<?> all = ((Map<?, ?>) f.get(shadowOf(wv))).values();
      if (all.size() == 1) bridge = all.iterator().next();
    }
    if (bridge == null) throw new Oops("the web view installed no script interface");
    Method m = null;
    for (Method c : bridge.getClass().getMethods())
      if (c.getName().equals("callHandler") && (c.getParameterCount() == 2 || c.getParameterCount() == 3)) m = c;
    if (m == null) throw new Oops("the script interface has no callHandler");
    Object[] a = m.getParameterCount() == 3 ? new Object[] {handler, data, "cb_" + System.nanoTime()} : new Object[] {handler, data};
    Method fm = m;
    Object b = bridge;
    ShadowWebView s = shadowOf(wv);
    String js0 = s.getLastEvaluatedJavascript(), url0 = s.getLastLoadedUrl();
    onThread("JavaBridge", () -> fm.invoke(b, a));
    shadowOf(Looper.getMainLooper()).idle();
    if (!Objects.equals(js0, s.getLastEvaluatedJavascript())) out.println("page-script: " + s.getLastEvaluatedJavascript());
    if (!Objects.equals(url0, s.getLastLoadedUrl()) && String.valueOf(s.getLastLoadedUrl()).startsWith("javascript:"))
      out.println("page-script: " + s.getLastLoadedUrl());
  }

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

  List<Dialog> openDialogs() {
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

  View find(String name) {
    List<View> roots = new ArrayList<>();
    List<Dialog> ds = openDialogs();
    for (int i = ds.size() - 1; i >= 0; i--) roots.add(ds.get(i).getWindow().getDecorView());
    roots.add(activity.getWindow().getDecorView());
    int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    for (View root : roots)
      for (View v : visible(root))
        if (v.getId() != View.NO_ID && (v.getId() == id || name.equals(idName(v)) || ("android:" + name).equals(idName(v)))) return v;
    throw new Oops("no view " + name + " on screen");
  }

  View nthEditText(int n) {
    Dialog d = topDialog();
    if (d == null) throw new Oops("no dialog open");
    int k = 0;
    for (View v : visible(d.getWindow().getDecorView())) if (v instanceof EditText && ++k == n) return v;
    throw new Oops("the dialog has no text field #" + n);
  }

  static String idName(View v) {
    try {
      String n = v.getResources().getResourceEntryName(v.getId());
      return "android".equals(v.getResources().getResourcePackageName(v.getId())) ? "android:" + n : n;
    } catch (RuntimeException e) {
      for (String rc : new String[] {"com.brasaria.lingzhu.uc.R$id", "com.evdetix.hypnos.newop.R$id"})
        try { for (Field f : Class.forName(rc).getFields()) if (f.getInt(null) == v.getId()) return f.getName(); } catch (Exception ignored) { }
      return "#" + Integer.toHexString(v.getId());
    }
  }

  // ---- settling ----

  /** Threads of the program that are still at work (not parked waiting for work). */
  boolean busy() {
    for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
      Thread t = e.getKey();
      if (baseline.contains(t) || t == Thread.currentThread() || !t.isAlive() || t.getName().startsWith("Keep-Alive")) continue;
      if (e.getValue().length == 0) continue; // a native thread (the renderer), not the program's
      String st = Arrays.toString(e.getValue());
      if (st.contains("com.flurry.")) continue; // analytics uploads to the outside: nothing a person waits for
      boolean working = t.getState() == Thread.State.RUNNABLE && !st.contains(".select(") || t.getState() == Thread.State.BLOCKED
          || st.contains("java.lang.Thread.sleep");
      if (!working) continue; // parked: waiting for work
      if (System.getenv("PHONE_DEBUG") != null) System.err.println("busy: " + t.getName() + " " + t.getState() + " " + st);
      return true;
    }
    return false;
  }

  /**
   * Lets the UI loop, timers and background threads run until they settle. The phone's clock runs with real time
   * while threads work (at most 15 s); then it jumps to the next delayed task or frame (jumps add up to 10 s at most).
   * Returns the screens seen on the way: {ms since the start, lines}, closed by {ms, null}.
   */
  List<Object[]> settle() throws InterruptedException {
    ShadowLooper main = shadowOf(Looper.getMainLooper());
    long fake0 = SystemClock.uptimeMillis(), real0 = System.nanoTime(), lastBusy = real0, synced = real0, jumped = 0;
    List<Object[]> states = new ArrayList<>();
    for (boolean more = true; more; ) {
      long now = System.nanoTime();
      if (now - synced >= 1_000_000) { main.idleFor((now - synced) / 1_000_000, TimeUnit.MILLISECONDS); synced += (now - synced) / 1_000_000 * 1_000_000; }
      boolean ran = !main.isIdle();
      if (ran) main.idle();
      if (busy()) lastBusy = now;
      List<String> screen = screen();
      if (states.isEmpty() || !states.get(states.size() - 1)[1].equals(screen)) states.add(new Object[] {SystemClock.uptimeMillis() - fake0, screen});
      if (now - real0 > 15_000_000_000L) { out.println("note: the program was still working after 15 s"); break; }
      if (ran) continue;
      if (now - lastBusy < 300_000_000L) { Thread.sleep(10); continue; } // working, or just stopped
      long next = main.getNextScheduledTaskTime().toMillis(), frame = ShadowChoreographer.getNextVsyncTimeNanos() / 1_000_000;
      if (frame > 0 && (next == 0 || frame < next)) next = frame; // a frame to draw (layout, animation)
      long step = Math.max(1, next - SystemClock.uptimeMillis());
      more = next > 0 && jumped + step <= 10_000;
      if (more) { main.idleFor(step, TimeUnit.MILLISECONDS); jumped += step; }
    }
    states.add(new Object[] {SystemClock.uptimeMillis() - fake0, null});
    if (System.getenv("PHONE_DEBUG") != null) System.err.println("settle: real " + (System.nanoTime() - real0) / 1_000_000 + " ms, phone " + (SystemClock.uptimeMillis() - fake0) + " ms, jumped " + jumped);
    return states;
  }

  // ---- what a person sees ----

  List<String> screen() {
    List<String> l = new ArrayList<>();
    l.add("screen: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
    for (View v : visible(activity.getWindow().getDecorView())) describe(v, "view: ", false, l);
    for (Dialog d : openDialogs()) {
      StringBuilder h = new StringBuilder("dialog: " + d.getClass().getSimpleName());
      if (d instanceof AlertDialog) {
        ShadowAlertDialog s = shadowOf((AlertDialog) d);
        if (s.getTitle() != null && s.getTitle().length() > 0) h.append(" title=").append(q(s.getTitle()));
        if (s.getMessage() != null && s.getMessage().length() > 0) h.append(" message=").append(q(s.getMessage()));
      } else if (shadowOf(d).getTitle() != null && shadowOf(d).getTitle().length() > 0) h.append(" title=").append(q(shadowOf(d).getTitle()));
      l.add(h.toString());
      for (View v : visible(d.getWindow().getDecorView())) describe(v, "  view: ", d instanceof AlertDialog, l);
      if (d instanceof AlertDialog)
        for (String b : new String[] {"positive", "negative", "neutral"}) {
          View bv = ((AlertDialog) d).getButton(b.equals("positive") ? -1 : b.equals("negative") ? -2 : -3);
          if (bv != null && bv.isShown()) l.add("  button: " + b + " " + q(((TextView) bv).getText()));
        }
    }
    return l;
  }

  void describe(View v, String prefix, boolean alert, List<String> l) {
    String id = v.getId() == View.NO_ID ? null : idName(v);
    boolean android = id != null && id.startsWith("android:");
    if (v instanceof ViewGroup && !(v instanceof AdapterView) && !(v instanceof WebView) && (id == null || android)) return;
    if (android && (alert || !(v instanceof TextView))) return; // an alert's title, message and buttons are printed apart
    if (id == null && v.getClass().getName().startsWith("com.android.internal.")) return;
    String cls = v.getClass().getSimpleName().isEmpty() ? v.getClass().getSuperclass().getSimpleName() : v.getClass().getSimpleName();
    StringBuilder s = new StringBuilder(prefix + (id == null ? "-" : id) + " " + cls);
    if (v instanceof TextView) {
      TextView t = (TextView) v;
      s.append(" ").append(q(t.getText()));
      if (v instanceof EditText && t.length() == 0 && t.getHint() != null) s.append(" hint=").append(q(t.getHint()));
    }
    if (v instanceof CompoundButton) s.append(((CompoundButton) v).isChecked() ? " checked" : " unchecked");
    if (v instanceof Spinner) s.append(" #").append(((Spinner) v).getSelectedItemPosition()).append(" ").append(q(String.valueOf(((Spinner) v).getSelectedItem())));
    if (!v.isEnabled()) s.append(" disabled");
    if (v instanceof WebView) s.append(" url=").append(((WebView) v).getUrl());
    l.add(s.toString());
    if (v instanceof WebView && ((WebView) v).getUrl() != null) l.add(prefix.replace("view", "page") + q(page(((WebView) v).getUrl())));
  }

  static String q(CharSequence c) { return "\"" + String.valueOf(c).replace("\n", "\\n") + "\""; }

  /** The text a web view shows for a page (the web engine is part of the phone, so it is fetched here, once). */
  String page(String url) {
    return pages.computeIfAbsent(url, u -> {
      try {
        InputStream in;
        if (u.startsWith("file:///android_asset/")) in = activity.getAssets().open(u.substring(22).replaceAll("[#?].*", ""));
        else if (u.startsWith("http")) {
          HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
          c.setConnectTimeout(3000); c.setReadTimeout(3000);
          in = c.getInputStream();
        } else return "";
        String html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        in.close();
        String text = html.replaceAll("(?is)<(script|style)[^>]*>.*?</\\1>", " ").replaceAll("<[^>]*>", " ").replaceAll("&nbsp;", " ").replaceAll("\\s+", " ").trim();
        return text.length() > 160 ? text.substring(0, 160) + "…" : text;
      } catch (Exception e) { return "(page not loaded: " + e + ")"; }
    });
  }

  void report(List<Object[]> states) {
    if (System.getenv("PHONE_DEBUG") != null) for (Object[] s : states) System.err.println("state +" + s[0] + " " + s[1]);
    List<Object[]> kept = new ArrayList<>();
    for (int i = 0; i + 1 < states.size(); i++) {
      long shown = (long) states.get(i + 1)[0] - (long) states.get(i)[0];
      if ((shown >= 1000 || i + 2 == states.size()) && (kept.isEmpty() || !kept.get(kept.size() - 1)[1].equals(states.get(i)[1])))
        kept.add(states.get(i));
    }
    for (Object[] s : kept) {
      if (kept.size() > 1) out.printf("time: +%.1fs%n", (long) s[0] / 1000.0);
      for (Object line : (List<?>) s[1]) out.println(line);
    }
    List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
    for (; toastsSeen < toasts.size(); toastsSeen++) out.println("toast: " + q(toastText(toasts.get(toastsSeen))));
    for (String s : Cocos2dxJavascriptJavaBridge.takeScripts()) out.println("script: " + s);
    for (String s : server.drainLog()) out.println("platform: " + s);
    ShadowActivity sa = shadowOf(activity);
    List<Intent> forResult = new ArrayList<>();
    for (ShadowActivity.IntentForResult r; (r = sa.getNextStartedActivityForResult()) != null; forResult.add(r.intent))
      if (!"android.content.pm.action.REQUEST_PERMISSIONS".equals(r.intent.getAction())) // printed below
        out.println("started: " + r.intent + " for result " + r.requestCode);
    for (Intent i; (i = sa.getNextStartedActivity()) != null; )
      if (!forResult.removeIf(i::filterEquals)) out.println("started: " + i);
    ShadowActivity.PermissionsRequest p = sa.getLastRequestedPermission();
    if (p != null && p != lastPermissions) out.println("permissions asked: " + String.join(", ", p.requestedPermissions));
    lastPermissions = p;
    if (activity.isFinishing()) out.println("finished: " + activity.getClass().getName() + " (its onDestroy ends the process)");
  }

  static String toastText(Toast t) {
    try {
      Field f = ShadowToast.class.getDeclaredField("text");
      f.setAccessible(true);
      Object s = f.get(shadowOf(t));
      if (s != null) return s.toString();
    } catch (ReflectiveOperationException ignored) { }
    StringBuilder b = new StringBuilder();
    for (View v : visible(t.getView())) if (v instanceof TextView) b.append(b.length() > 0 ? " " : "").append(((TextView) v).getText());
    return b.toString();
  }
}
