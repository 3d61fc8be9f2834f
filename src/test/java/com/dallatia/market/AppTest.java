/*
 * Tests MainActivity under Robolectric by launching it, taking its WebView, and driving the
 * WebView's clients and the KHNative bridge by hand. `launch` builds the activity from an intent.
 * It then finds the WebView as the first child of the content frame and casts the object
 * registered as KHNative to OrderBridge. The tests call bridge methods or client callbacks through
 * the shadows. They check the results in the preferences file named by `OrderService.PREFS`, in
 * the services started or stopped, in the activities started and in the notifications posted under
 * `Notifier.ALERT_ID`. `webView` and `route` are static so that Launch and OrderServiceTest can
 * reuse them.
 */
package com.dallatia.market;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** The activity as Robolectric launches it, its WebView's clients and the KHNative bridge. */
@RunWith(RobolectricTestRunner.class)
public class AppTest {
  private ActivityController<MainActivity> ctl;
  private MainActivity a;
  private WebView wv;
  /**
   * The object registered under the script name KHNative; the first test asserts that it is not
   * null.
   */
  private OrderBridge kh;

  /**
   * Runs before every test, so each test starts with a fresh activity. A test that needs extras
   * calls `launch` again, which replaces all four fields.
   */
  @Before public void launch() { launch(new Intent()); }

  private void launch(Intent it) {
    ctl = Robolectric.buildActivity(MainActivity.class, it).setup();
    a = ctl.get();
    wv = webView(a);
    kh = (OrderBridge) shadowOf(wv).getJavascriptInterface("KHNative");
  }

  /**
   * Relies on the WebView being the first child of the content frame; any other view there makes
   * the cast fail.
   */
  static WebView webView(Activity a) {
    return (WebView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
  }

  /**
   * Opens the same preferences file the bridge and the service use, so the tests can read back
   * what `start`, `update` and `stop` wrote.
   */
  private SharedPreferences prefs() { return a.getSharedPreferences(OrderService.PREFS, Context.MODE_PRIVATE); }

  /**
   * A notification is identified by its tag together with `Notifier.ALERT_ID`; this gives null
   * when nothing with that pair is active.
   */
  private Notification notification(String tag) {
    return shadowOf(a.getSystemService(NotificationManager.class)).getNotification(tag, Notifier.ALERT_ID);
  }

  /**
   * Reads the intent saved inside the notification's content PendingIntent, which is the intent a
   * tap would deliver, and takes its kh_route extra.
   */
  static String route(Notification n) {
    return shadowOf(n.contentIntent).getSavedIntent().getStringExtra("kh_route");
  }

  /**
   * Calls the client's `shouldOverrideUrlLoading` with a hand-built main-frame GET request made
   * with a gesture. True means the app handled the URL itself and the WebView must not load it;
   * false lets the WebView load it.
   */
  private boolean opens(String url) {
    return shadowOf(wv).getWebViewClient().shouldOverrideUrlLoading(wv, new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    });
  }

  @Test public void launchAsksPermissionsAndLoadsPageWithBridge() {
    // Uses `containsAll`, so extra permissions in the request do not fail the test, but each of
    // the three must be asked for.
    assertTrue(Arrays.asList(shadowOf(a).getLastRequestedPermission().requestedPermissions).containsAll(List.of(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.POST_NOTIFICATIONS)));
    assertTrue(wv.getSettings().getJavaScriptEnabled());
    assertTrue(wv.getSettings().getDomStorageEnabled());
    assertFalse(wv.getSettings().getAllowFileAccessFromFileURLs());
    assertFalse(wv.getSettings().getAllowUniversalAccessFromFileURLs());
    assertEquals("file:///android_asset/www/index.html", shadowOf(wv).getLastLoadedUrl());
    assertNotNull(kh);
  }

  /**
   * With a kh_route extra, no script runs at launch; only after `onPageFinished` does the hash get
   * set. For example, "#/s/orders" becomes location.hash='/s/orders', without its leading #.
   */
  @Test public void notificationRouteOpensOnceThePageHasLoaded() {
    launch(new Intent().putExtra("kh_route", "#/s/orders"));
    assertNull(shadowOf(wv).getLastEvaluatedJavascript());
    shadowOf(wv).getWebViewClient().onPageFinished(wv, shadowOf(wv).getLastLoadedUrl());
    assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("location.hash='/s/orders'"));
  }

  @Test public void assetPagesStayBlockedFilesDoNotOtherLinksOpenOutside() {
    shadowOf(a).clearNextStartedActivities();   // the permission request
    // A page under the app's asset folder returns false, so the WebView loads it in place.
    assertFalse(opens("file:///android_asset/www/other.html"));
    assertTrue(opens("file:///sdcard/secret.txt"));
    // A path that begins with the asset prefix but climbs out with `..` is refused just like any
    // other file URL.
    assertTrue(opens("file:///android_asset/../data/secret.txt"));
    // Neither refused file URL started an activity.
    assertNull(shadowOf(a).getNextStartedActivity());
    // Any other link returns true and is handed to another app through an ACTION_VIEW intent that
    // carries the same URL.
    assertTrue(opens("https://maps.example/place"));
    Intent view = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://maps.example/place", view.getDataString());
  }

  @Test public void uploadHandsPickedFilesToThePageAndNoneOnCancel() {
    List<Uri[]> got = new ArrayList<>();
    WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
      public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("*/*"); }
      public int getMode() { return MODE_OPEN_MULTIPLE; }
      public String[] getAcceptTypes() { return new String[]{"*/*"}; }
      public boolean isCaptureEnabled() { return false; }
      public CharSequence getTitle() { return null; }
      public String getFilenameHint() { return null; }
    };
    // Three rounds through the same chooser: several files picked, one file picked, then cancel.
    // `got` collects what each callback received, in that order.
    Uri one = Uri.parse("content://media/1"), two = Uri.parse("content://media/2");
    Intent several = new Intent();
    // Several picks arrive as ClipData rather than as the intent's data, so the app must read
    // every clip item.
    several.setClipData(ClipData.newRawUri("", one));
    several.getClipData().addItem(new ClipData.Item(two));
    Intent[] results = {several, new Intent().setData(one), null};
    for (Intent result : results) {
      // True tells the WebView that the app took the request and will answer through the callback.
      assertTrue(shadowOf(wv).getWebChromeClient().onShowFileChooser(wv, got::add, params));
      IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
      assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
      // A null result stands for the user backing out and is sent as RESULT_CANCELED.
      shadowOf(a).receiveResult(asked.intent, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
    }
    assertArrayEquals(new Uri[]{one, two}, got.get(0));
    assertArrayEquals(new Uri[]{one}, got.get(1));
    // On cancel the callback still fires, but with null, so the page's file input is released
    // rather than left waiting.
    assertNull(got.get(2));
  }

  @Test public void locationPromptIsGranted() {
    // Uses an array because the lambda below cannot assign to a local variable.
    boolean[] allowed = {false};
    shadowOf(wv).getWebChromeClient().onGeolocationPermissionsShowPrompt("file://",
        (origin, allow, retain) -> allowed[0] = allow);
    assertTrue(allowed[0]);
  }

  @Test public void backGoesBackInThePageElseLeaves() {
    // While the page has history, back calls `goBack` once and the activity stays. Without
    // history, back finishes the activity.
    shadowOf(wv).setCanGoBack(true);
    a.onBackPressed();
    assertEquals(1, shadowOf(wv).getGoBackInvocations());
    assertFalse(a.isFinishing());
    shadowOf(wv).setCanGoBack(false);
    a.onBackPressed();
    assertTrue(a.isFinishing());
  }

  @Test public void startStoresSessionAndStartsServiceButEmptyRoleChangesNothing() {
    // An empty role is refused outright: no service starts and not even the tokens are stored.
    kh.start("", "a0", "r0", "u0", "http://127.0.0.1:9", "anon");
    assertNull(shadowOf(a.getApplication()).getNextStartedService());
    assertFalse(prefs().contains("access"));
    // A real role stores all six values under their own keys and starts OrderService.
    kh.start("seller", "a1", "r1", "u1", "http://127.0.0.1:9", "anon");
    assertEquals("seller", prefs().getString("role", null));
    assertEquals("a1", prefs().getString("access", null));
    assertEquals("r1", prefs().getString("refresh", null));
    assertEquals("u1", prefs().getString("uid", null));
    assertEquals("http://127.0.0.1:9", prefs().getString("base", null));
    assertEquals("anon", prefs().getString("anon", null));
    assertEquals(OrderService.class.getName(),
        shadowOf(a.getApplication()).getNextStartedService().getComponent().getClassName());
  }

  @Test public void updateStoresNewTokens() {
    kh.start("driver", "a1", "r1", "u1", "http://127.0.0.1:9", "anon");
    // `update` replaces only the two tokens; role, uid, base and anon keep the values that `start`
    // stored.
    kh.update("a2", "r2");
    assertEquals("a2", prefs().getString("access", null));
    assertEquals("r2", prefs().getString("refresh", null));
  }

  @Test public void stopClearsRoleAndStopsService() {
    kh.start("driver", "a1", "r1", "u1", "http://127.0.0.1:9", "anon");
    kh.stop();
    // `stop` leaves the role as an empty string rather than removing it, since a missing key would
    // read as null here.
    assertEquals("", prefs().getString("role", null));
    assertEquals(OrderService.class.getName(),
        shadowOf(a.getApplication()).getNextStoppedService().getComponent().getClassName());
  }

  @Test public void alertWithoutTitleShowsAppNameAndItsTapOpensTheRoute() {
    // A null title falls back to the app's label, and the route rides in the tap's intent.
    kh.alert(null, "body", "#/s/orders");
    Notification n = notification("kh-now");
    assertEquals(a.getApplicationInfo().loadLabel(a.getPackageManager()).toString(),
        n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("body", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    // Delivers the tap's intent to the running activity. The hash is set at once, without a
    // further `onPageFinished`.
    ctl.newIntent(shadowOf(n.contentIntent).getSavedIntent());
    assertTrue(shadowOf(wv).getLastEvaluatedJavascript().contains("location.hash='/s/orders'"));
  }

  @Test public void sessionReturnsTheStoredSession() throws Exception {
    kh.start("seller", "a1", "r1", "u1", "http://127.0.0.1:9", "anon");
    // `session` gives a JSON string whose keys use the token endpoint's names, access_token and
    // refresh_token, plus the stored role.
    JSONObject s = new JSONObject(kh.session());
    assertEquals("a1", s.getString("access_token"));
    assertEquals("r1", s.getString("refresh_token"));
    assertEquals("seller", s.getString("role"));
  }

  @Test public void soundChoiceSelectsTheAlertChannel() {
    // With nothing chosen, the sound is "dallatia" and alerts go to `CH_ALERTS`.
    assertEquals("dallatia", kh.getSound());
    kh.alert("t", "b", "#/d");
    assertEquals(Notifier.CH_ALERTS, notification("kh-now").getChannelId());
    kh.setSound("system");
    assertEquals("system", kh.getSound());
    kh.alert("t", "b", "#/d");
    assertEquals(Notifier.CH_ALERTS_SYS, notification("kh-now").getChannelId());
    // An unknown choice such as "loud" reads back as "dallatia".
    kh.setSound("loud");
    assertEquals("dallatia", kh.getSound());
    // After alerts on both sound choices, the manager holds three channels.
    assertEquals(3, a.getSystemService(NotificationManager.class).getNotificationChannels().size());
  }

  @Test public void testAlertRoutesByRole() {
    // With no role stored, the test alert routes to the seller's orders; once the role is driver,
    // it routes to "#/d".
    kh.testAlert();
    assertEquals("#/s/orders", route(notification("kh-test")));
    kh.start("driver", "a1", "r1", "u1", "http://127.0.0.1:9", "anon");
    kh.testAlert();
    assertEquals("#/d", route(notification("kh-test")));
  }

  @Test public void batterySettingsFallsBackToAppDetails() {
    kh.batterySettings();
    // Robolectric by default starts any intent, so the first call starts the battery-optimization
    // screen.
    assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
    // From here, starting an intent that no activity resolves fails. Only the app-details intent
    // is registered, so the bridge has to fall back to it.
    shadowOf(a.getApplication()).checkActivities(true);
    Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.dallatia.market"));
    shadowOf(a.getPackageManager()).addResolveInfoForIntent(details, new ResolveInfo());
    kh.batterySettings();
    Intent started = shadowOf(a).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
    assertEquals("package:com.dallatia.market", started.getDataString());
  }
}
