/*
 * Runs the app by hand rather than testing it: one JUnit method plays the phone around
 * MainActivity and prints what happens, asserting nothing. It launches from a launcher intent,
 * optionally with a route, and fires the page-finished callback. It then replays a calls file, one
 * JSON array per line: ["wait", n] lets n seconds pass, ["tap"] taps the newest notification, and
 * any other name calls that KHNative method with the rest as arguments. After each step the main
 * looper runs, and `report` starts or destroys OrderService as asked. `report` then prints only
 * the notifications and activities it has not printed before, keeping that memory in the fields
 * below.
 */
package com.dallatia.market;

import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

/**
 * The start: plays the phone's part (launcher, WebView, services, notification taps) around the app
 * under Robolectric, and the page's part from a calls file. Run through the README's command:
 * mvn -q test -Dtest=Launch -Dcalls=FILE [-Droute=#/d]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
  /**
   * Keyed by identity, so each posted Notification object is printed once; a new object posted
   * under the same tag is printed again.
   */
  private final Set<Notification> seen = Collections.newSetFromMap(new IdentityHashMap<>());
  /**
   * The notification seen most recently, which a "tap" delivers; it stays set even after that
   * notification is cancelled.
   */
  private Notification newest;
  /**
   * At most one OrderService runs at a time; it is null until a start, and again after each stop.
   */
  private ServiceController<OrderService> service;
  /**
   * Counts up across the whole run, so each start command gets a new id, as Android gives.
   */
  private int startId;

  @Test public void run() throws Exception {
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    // Passing -Droute launches the app the way a notification tap with that route would.
    if (System.getProperty("route") != null) launcher.putExtra("kh_route", System.getProperty("route"));
    ActivityController<MainActivity> ctl = Robolectric.buildActivity(MainActivity.class, launcher).setup();
    WebView wv = AppTest.webView(ctl.get());
    String url = shadowOf(wv).getLastLoadedUrl();
    System.out.println("loaded " + url);
    // Robolectric's WebView loads nothing, so the page-finished callback is fired here; this is
    // when a launch route turns into script.
    shadowOf(wv).getWebViewClient().onPageFinished(wv, url);
    String js = shadowOf(wv).getLastEvaluatedJavascript();
    if (js != null) System.out.println("js " + js);
    report();
    // Held as a plain Object because its methods are found and called by reflection.
    Object kh = shadowOf(wv).getJavascriptInterface("KHNative");
    String calls = System.getProperty("calls");
    // Without -Dcalls the run ends after the launch report.
    if (calls == null) return;
    for (String line : Files.readAllLines(Path.of(calls))) {
      if (line.isBlank()) continue;
      System.out.println("> " + line);
      JSONArray call = new JSONArray(line);
      String name = call.getString(0);
      if (name.equals("wait")) {
        for (int s = 0; s < call.getInt(1); s++) {   // the main looper's clock keeps pace with the real one
          // One step per second, reporting after each, so notifications show up as time passes.
          // For example, ["wait", 30] takes 30 real seconds.
          shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
          Thread.sleep(1000);
          report();
        }
      } else if (name.equals("tap")) {
        if (newest == null) System.out.println("  no notification to tap");
        else {
          ctl.newIntent(shadowOf(newest.contentIntent).getSavedIntent());
          String now = shadowOf(wv).getLastEvaluatedJavascript();
          // Prints the script the tap caused and remembers it as the last script shown.
          if (now != js) System.out.println("  js " + (js = now));
        }
      } else {
        Object[] args = new Object[call.length() - 1];
        // Every argument is passed as a string, and JSON null as null.
        for (int i = 0; i < args.length; i++) args[i] = call.isNull(i + 1) ? null : call.getString(i + 1);
        Method m = null;
        // Matches on name, argument count and the annotation, since the page can call only
        // annotated methods; if several overloads match, the last one found is used.
        for (Method c : kh.getClass().getMethods())
          if (c.getName().equals(name) && c.getParameterCount() == args.length
              && c.isAnnotationPresent(JavascriptInterface.class)) m = c;
        if (m == null) System.out.println("  KHNative has no " + name + " taking " + args.length + " arguments");
        else {
          Object r = m.invoke(kh, args);
          // Only methods that return something print a value, such as `session` or `getSound`.
          if (m.getReturnType() != void.class) System.out.println("  = " + r);
        }
      }
      // Runs whatever the call posted to the main thread before reporting on it.
      shadowOf(Looper.getMainLooper()).idle();
      report();
    }
  }

  /** Runs the services the app started or stopped, then prints the notifications and activities since last time. */
  private void report() {
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    // Robolectric does not run started services by itself. The first start builds and creates one;
    // later starts reuse it with a new start command.
    for (Intent i; (i = app.getNextStartedService()) != null; ) {
      System.out.println("  service started: " + i.getComponent().getShortClassName());
      if (service == null) service = Robolectric.buildService(OrderService.class, i).create();
      service.startCommand(0, ++startId);
      if (shadowOf(service.get()).isStoppedBySelf()) stopService("  service stopped itself");
    }
    while (app.getNextStoppedService() != null) if (service != null) stopService("  service stopped");
    NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
    for (StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
      Notification n = sbn.getNotification();
      if (!seen.add(n)) continue;
      newest = n;
      System.out.println("  notification tag=" + sbn.getTag() + " channel=" + n.getChannelId()
          + " title=" + n.extras.getCharSequence(Notification.EXTRA_TITLE)
          + " text=" + n.extras.getCharSequence(Notification.EXTRA_TEXT));
    }
    // Drained as well, so each started activity is printed once.
    for (Intent i; (i = app.getNextStartedActivity()) != null; )
      System.out.println("  activity started: " + i.getAction() + (i.getData() == null ? "" : " " + i.getData()));
  }

  private void stopService(String what) {
    // Destroys the service before clearing the field, so the next start creates a new instance.
    service.destroy();
    service = null;
    System.out.println(what);
  }
}
