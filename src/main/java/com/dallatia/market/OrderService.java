/*
 * Runs as a foreground service that polls a role-specific REST RPC and raises a notification when
 * the returned row count grows. Session values are reread from SharedPreferences on each poll. A
 * 401 or 403 triggers a refresh-token exchange, and the new tokens are written back to the same
 * prefs. The main-looper Handler runs tick every EVERY ms, and tick starts a new thread for poll.
 * poll is synchronized, so overlapping threads run one at a time against the shared lastCount
 * baseline, and onDestroy stops the loop by clearing running and the queued callbacks.
 */
package com.dallatia.market;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * خدمة المقدّمة بصوت خاص لخامة.
 * بترجع START_STICKY → أندرويد يعيد تشغيلها لو اتقتلت. كل فترة:
 *   1) تشغّل RPC (الـoffers/orders) عبر REST.
 *   2) لو فيه صف جديد (count زاد) → Notifier.show().
 *   3) لو الـtoken انتهى → تجدّد بـrefresh_token.
 *
 * الجلسة بتتخزّن من OrderBridge.start(). الإعدادات في SharedPreferences:
 *   prefs.role   "driver" | "seller"
 *   prefs.access "token"
 *   prefs.refresh "refresh"
 *   prefs.uid    "user uuid"
 *   prefs.base   "https://backend.example"
 *   prefs.anon   "<ANON_KEY>"
 */
public class OrderService extends Service {

  public static final String PREFS = "dallatia_native";
  /**
   * Milliseconds between ticks; the fetch runs on its own thread, so a slow poll does not push
   * back the next tick.
   */
  private static final int EVERY = 25000;        // كل 25 ثانية

  private Handler h = new Handler(Looper.getMainLooper());
  private boolean running = false;
  /**
   * -1 means no baseline: the first successful poll only records the count, so rows already
   * waiting at start never alert.
   */
  private int lastCount = -1;

  @Override public void onCreate() {
    super.onCreate();
    Notifier.ensureChannels(this);
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    String role = p().getString("role", "");
    // With no role there is nothing to poll, so the service stops and asks not to be restarted.
    if (role == null || role.length()==0) {
      stopSelf();
      return START_NOT_STICKY;
    }
    // Called on every start command, even when the loop is already running.
    startForeground(Notifier.SERVICE_ID, Notifier.serviceNotification(this, role));
    // running keeps repeated onStartCommand calls from starting a second tick chain.
    if (!running) {
      running = true;
      lastCount = -1;   // baseline جديد لكل run
      h.postDelayed(tick, 1500);
    }
    return START_STICKY;
  }

  @Override public void onDestroy() {
    running = false;
    // Removing all callbacks cancels the queued tick; a poll thread that has already started still
    // runs to its end.
    h.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  @Override public IBinder onBind(Intent i) { return null; }

  private SharedPreferences p() { return getSharedPreferences(PREFS, MODE_PRIVATE); }

  /** اقفل CPU مؤقتاً عشان الجلب يكمل والشاشة مقفولة */
  private PowerManager.WakeLock lock() {
    PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
    if (pm == null) return null;
    PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "dallatia:feed");
    // Not reference-counted, so the one release in poll frees it; the 30 s acquire timeout frees
    // it even if that release never runs.
    wl.setReferenceCounted(false);
    wl.acquire(30_000);     // 30 ثانية كفاية لجلب واحد + تنبيه
    return wl;
  }

  private final Runnable tick = new Runnable() {
    @Override public void run() {
      if (!running) return;
      new Thread(new Runnable() {
        @Override public void run() {
          // Errors are swallowed so the thread ends quietly; the next tick is already scheduled on
          // the handler no matter what happens here.
          try { poll(); } catch (Throwable t) {}
        }
      }).start();
      h.postDelayed(this, EVERY);
    }
  };

  private synchronized void poll() {
    String role   = p().getString("role", "");
    String base   = p().getString("base", "");
    String anon   = p().getString("anon", "");
    String token  = p().getString("access", "");
    // anon is not required; a missing role, base or token skips the poll silently and leaves
    // lastCount unchanged.
    if (role.length()==0 || base.length()==0 || token.length()==0) return;

    // Any role other than "driver" uses the seller RPC.
    String rpc = "driver".equals(role) ? "kh_driver_offers_v3" : "kh_seller_orders";
    PowerManager.WakeLock wl = lock();
    try {
      int count = count(base, anon, token, rpc);
      // -2 gets one refresh and one retry; if the retry gives -2 or -1, count stays negative and
      // lastCount is kept.
      if (count == -2) {
        String nt = refresh(base, anon, p().getString("refresh", ""));
        if (nt != null) { p().edit().putString("access", nt).apply(); count = count(base, anon, nt, rpc); }
      }
      if (count >= 0) {
        // Alerts only on a rise: with lastCount 2 and count 3 it alerts with 3; a drop from 3 to 1
        // stores 1 silently, so a later rise to 2 alerts again.
        if (lastCount >= 0 && count > lastCount) alert(role, count);
        lastCount = count;
      }
    } finally { if (wl != null) try { wl.release(); } catch (Throwable t) {} }
  }

  private void alert(String role, int count) {
    if ("driver".equals(role)) {
      // The text switches on count == 1 for the singular message; otherwise the number is put into
      // the text.
      Notifier.show(this, "طلب جديد مستني مندوب",
        count == 1 ? "فيه طلب واحد قريب منك. افتح وشوفه قبل غيرك."
                   : "فيه " + count + " طلبات مستنية مندوب. افتح وشوفهم.",
        "#/d", "kh-offers");
    } else {
      Notifier.show(this, "طلب جديد",
        count == 1 ? "فيه طلب جديد مستني تأكيدك." : "فيه " + count + " طلبات مستنية تأكيدك.",
        "#/s/orders", "kh-orders");
    }
  }

  /** POST بسيط: ترجع الـHTTP code + الجسم. */
  private String post(String url, String anon, String jwt, String body) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setRequestMethod("POST");
    c.setConnectTimeout(15000); c.setReadTimeout(15000);
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/json");
    c.setRequestProperty("apikey", anon);
    // refresh passes null, so the token request carries only the apikey header.
    if (jwt != null && jwt.length()>0) c.setRequestProperty("Authorization", "Bearer " + jwt);
    try {
      OutputStream os = c.getOutputStream();
      os.write(body.getBytes("UTF-8")); os.close();
      int code = c.getResponseCode();
      // For codes of 400 and above the body is read from getErrorStream, because getInputStream
      // throws on those codes; a null stream reads as "".
      InputStream is = (code >= 400 ? c.getErrorStream() : c.getInputStream());
      String data = read(is);
      // Gives for example "200\n[...]"; callers split on the first newline to get the code back.
      return code + "\n" + data;       // ضمّن الـcode أول سطر عشان نفرقه
    } finally { c.disconnect(); }
  }

  private String read(InputStream is) {
    if (is == null) return "";
    // Any read failure returns "", which count then turns into -1.
    try {
      ByteArrayOutputStream bo = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      int n;
      while ((n = is.read(buf)) > 0) bo.write(buf, 0, n);
      is.close();
      // Decodes the whole buffer at once, so a UTF-8 character split across two 4096-byte reads
      // still decodes intact.
      return new String(bo.toByteArray(), "UTF-8");
    } catch (Exception e) { return ""; }
  }

  /** رجّع عدد الصفوف. -2 = توكن منتهي (محتاج تجديد). -1 = خطأ آخر. */
  private int count(String base, String anon, String jwt, String rpc) {
    try {
      String resp = post(base + "/rest/v1/rpc/" + rpc, anon, jwt, "{}");
      // A failed post throws out of this try, and Throwable is caught below, so every network
      // error also comes back as -1.
      int nl = resp.indexOf('\n');
      int code = Integer.parseInt(resp.substring(0, nl));
      // Both 401 and 403 are treated as an expired token that needs a refresh.
      if (code == 401 || code == 403) return -2;
      if (code<200 || code>=300) return -1;
      String body = resp.substring(nl+1).trim();
      if (body.length()==0) return -1;
      // An array body counts its elements, so "[{...},{...}]" gives 2; an object body needs a
      // numeric "length" field, or the result is -1.
      if (body.startsWith("[")) return new JSONArray(body).length();
      JSONObject o = new JSONObject(body);
      return o.has("length") ? o.getInt("length") : -1;
    } catch (Throwable t) { return -1; }
  }

  /** جدّد الـaccess token بـrefresh_token. يرجع التوكن الجديد أو null. */
  private String refresh(String base, String anon, String rt) {
    // With no refresh token, poll keeps the old access token and simply tries again on the next
    // tick.
    if (rt == null || rt.length()==0) return null;
    try {
      JSONObject o = new JSONObject();
      o.put("refresh_token", rt);
      String resp = post(base + "/auth/v1/token?grant_type=refresh_token", anon, null, o.toString());
      int nl = resp.indexOf('\n');
      int code = Integer.parseInt(resp.substring(0, nl));
      if (code<200 || code>=300) return null;
      JSONObject r = new JSONObject(resp.substring(nl+1));
      String tok = r.optString("access_token", "");
      String nrt = r.optString("refresh_token", "");
      if (tok.length()==0) return null;
      // The stored refresh token is replaced only when the response includes one; poll saves the
      // returned access token itself.
      if (nrt.length()>0) p().edit().putString("refresh", nrt).apply();
      return tok;
    } catch (Throwable t) { return null; }
  }
}
