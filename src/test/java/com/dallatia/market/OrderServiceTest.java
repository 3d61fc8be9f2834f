/*
 * Runs OrderService against stubs/Backend.java, started as a separate java process on a free local
 * port and kept for the whole class. Each test signs in fresh users and places or changes orders
 * over HTTP. It then starts the service through the bridge, as the page would, and advances the
 * main looper with `poll`. `poll` waits in real time until the service's wake lock has been taken
 * and released, so one network poll has completed. Results are read from the notifications posted
 * under the tags kh-orders and kh-offers, and from the session stored in preferences. Orders
 * persist in the backend from test to test, which is why each test compares counts against a
 * baseline rather than absolute numbers.
 */
package com.dallatia.market;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;

/** OrderService as KHNative.start starts it, polling stubs/Backend.java on this machine. */
@RunWith(RobolectricTestRunner.class)
public class OrderServiceTest {
  /**
   * Sent as the apikey header and handed to the bridge; the backend refuses with 401 any request
   * that does not carry this key.
   */
  private static final String ANON = "anon-key";
  /**
   * Access tokens expire after two seconds, so the refresh test can outwait one.
   */
  private static final int TOKEN_SECONDS = 2;
  private static Process backend;
  private static String base;
  /**
   * Gives every sign-in a new email. The backend uses the email as the user id, so each test gets
   * its own seller.
   */
  private static int users;

  private OrderBridge kh;
  private NotificationManager nm;

  @BeforeClass public static void startBackend() throws Exception {
    int port;
    // Asks the OS for a free port and closes it, so the backend can bind that port.
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    // The arguments follow Backend.main's order: port, anon key, token lifetime in seconds.
    backend = new ProcessBuilder("java", "stubs/Backend.java", "" + port, ANON, "" + TOKEN_SECONDS)
        .redirectErrorStream(true).start();
    // The backend prints only after its server has started, so one byte is enough.
    backend.getInputStream().read();   // its first line says it listens
    base = "http://127.0.0.1:" + port;
  }

  @AfterClass public static void stopBackend() { backend.destroy(); }

  @Before public void launch() {
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    kh = (OrderBridge) shadowOf(AppTest.webView(a)).getJavascriptInterface("KHNative");
    nm = a.getSystemService(NotificationManager.class);
  }

  /**
   * Always sends the anon key; the bearer token is added only when given.
   */
  private static HttpResponse<String> call(String method, String path, String token, String body) throws Exception {
    HttpRequest.Builder r = HttpRequest.newBuilder(URI.create(base + path)).header("apikey", ANON)
        .method(method, HttpRequest.BodyPublishers.ofString(body));
    if (token != null) r.header("Authorization", "Bearer " + token);
    return HttpClient.newHttpClient().send(r.build(), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * The stub ignores the password, so this creates a user and returns its session: access_token,
   * refresh_token and user.id.
   */
  private static JSONObject signIn() throws Exception {
    String email = "user" + (++users) + "@example.com";
    return new JSONObject(call("POST", "/auth/v1/token?grant_type=password", null,
        "{\"email\":\"" + email + "\",\"password\":\"pw\"}").body());
  }

  /** A customer places an order; gives its id. */
  private static long order(String seller, String status) throws Exception {
    // Every order comes from a newly signed-in customer, who is not the seller being tested.
    HttpResponse<String> r = call("POST", "/rest/v1/orders", signIn().getString("access_token"),
        "{\"seller_id\":\"" + seller + "\",\"status\":\"" + status + "\"}");
    assertEquals(201, r.statusCode());
    return new JSONArray(r.body()).getJSONObject(0).getLong("id");
  }

  private static String uid(JSONObject session) throws Exception { return session.getJSONObject("user").getString("id"); }

  /** KHNative.start, then the service it asked for, created and started as Android does. */
  private ServiceController<OrderService> start(String role, JSONObject s) throws Exception {
    kh.start(role, s.getString("access_token"), s.getString("refresh_token"), uid(s), base, ANON);
    // Takes the intent the bridge started, because Robolectric does not run the service on its
    // own.
    Intent it = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    return Robolectric.buildService(OrderService.class, it).create().startCommand(0, 1);
  }

  /** Runs the main looper for ms and waits for the poll that it started to end. */
  private static void poll(long ms) throws Exception {
    // Cleared so that only a wake lock taken during this poll can end the wait.
    ShadowPowerManager.clearWakeLocks();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    // Waits up to 300 × 50 ms, which is 15 s, for the poll's network work to finish in real time.
    // In these tests, 1500 ms reaches the first poll after a start and 25000 ms the next one.
    for (int i = 0; i < 300; i++) {
      PowerManager.WakeLock wl = ShadowPowerManager.getLatestWakeLock();
      if (wl != null && shadowOf(wl).getTimesHeld() > 0 && !wl.isHeld()) return;
      Thread.sleep(50);
    }
    fail("no poll ended");
  }

  private Notification alert(String tag) { return shadowOf(nm).getNotification(tag, Notifier.ALERT_ID); }

  private static String text(Notification n) { return n.extras.getCharSequence(Notification.EXTRA_TEXT).toString(); }

  @Test public void sellerIsAlertedWhenPendingOrdersRise() throws Exception {
    JSONObject s = signIn();
    ServiceController<OrderService> svc = start("seller", s);
    // Starting for a role puts the service in the foreground at once.
    assertNotNull(shadowOf(svc.get()).getLastForegroundNotification());
    // This first poll sees no pending orders for the new seller.
    poll(1500);
    order(uid(s), "pending");
    // Only the first of these three counts: the second is ready, not pending, and the third
    // belongs to another seller. With a single order, the text shows no "1".
    order(uid(s), "ready");
    order("another-seller", "pending");
    poll(25000);
    Notification one = alert("kh-orders");
    assertEquals("#/s/orders", AppTest.route(one));
    assertFalse(text(one).contains("1"));
    order(uid(s), "pending");
    // Two more pending orders make three, and the text now shows that count.
    order(uid(s), "pending");
    poll(25000);
    assertTrue(text(alert("kh-orders")).contains("3"));
  }

  @Test public void driverIsAlertedOfNewOffersAfterTheBaseline() throws Exception {
    // A ready order from any seller is an offer, so one exists before the driver starts, besides
    // those left by earlier tests.
    order("some-seller", "ready");
    start("driver", signIn());
    poll(1500);
    assertNull("the first poll is only the baseline", alert("kh-offers"));
    order("some-seller", "ready");
    poll(25000);
    assertEquals("#/d", AppTest.route(alert("kh-offers")));
    assertNull(alert("kh-orders"));
  }

  @Test public void noAlertWhenTheCountStaysOrDrops() throws Exception {
    JSONObject s = signIn();
    long id = order(uid(s), "pending");
    order(uid(s), "pending");
    start("seller", s);
    poll(1500);
    poll(25000);
    // The stub accepts any signed-in token for a change of status. Confirming one order drops the
    // pending count from 2 to 1.
    assertEquals(204, call("PATCH", "/rest/v1/orders?id=eq." + id, signIn().getString("access_token"),
        "{\"status\":\"confirmed\"}").statusCode());
    poll(25000);
    assertNull(alert("kh-orders"));
  }

  @Test public void expiredTokenIsRefreshedStoredAndThePollRetried() throws Exception {
    JSONObject s = signIn();
    start("seller", s);
    poll(1500);
    // Outwaits the access token, so the next poll is refused and must refresh the token and retry
    // within that same poll.
    Thread.sleep(TOKEN_SECONDS * 1000 + 200);
    order(uid(s), "pending");
    poll(25000);
    assertNotNull(alert("kh-orders"));
    JSONObject now = new JSONObject(kh.session());
    assertNotEquals(s.getString("access_token"), now.getString("access_token"));
    // The backend issues a new token pair on each refresh, and the service stored both.
    assertNotEquals(s.getString("refresh_token"), now.getString("refresh_token"));
  }

  @Test public void withNoRoleTheServiceStopsItself() {
    // Built without the bridge's start, so no role is stored. The service stops itself without
    // ever entering the foreground.
    ServiceController<OrderService> svc = Robolectric.buildService(OrderService.class).create().startCommand(0, 1);
    assertTrue(shadowOf(svc.get()).isStoppedBySelf());
    assertNull(shadowOf(svc.get()).getLastForegroundNotification());
  }
}
