/*
 * Hosts one full-screen WebView that loads a bundled HTML app from the assets folder and exposes
 * an OrderBridge object to its JavaScript as KHNative. At startup it asks for location permission,
 * plus notification permission from API 33. It grants the page's geolocation prompts automatically
 * and sends its file inputs through a system chooser activity. A route passed as the "kh_route"
 * extra is stored in pendingRoute and applied as the page's location hash. That happens after a
 * page finishes loading, or at once when a new intent reaches the running activity.
 */
package com.dallatia.market;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;

public class MainActivity extends Activity {
  private WebView wv;
  /**
   * Holds the WebView's open file-chooser callback from onShowFileChooser until onActivityResult
   * answers it; it is nulled after each answer so it is never answered twice.
   */
  private ValueCallback<Uri[]> filePathCallback;
  /**
   * Request code that onActivityResult matches to tell chooser results apart from other activity
   * results.
   */
  private static final int FILE_REQ = 1001;
  private String pendingRoute = null;  // مسار يتفتح بعد ما الصفحة تحمّل

  @Override
  @SuppressLint("SetJavaScriptEnabled")
  protected void onCreate(Bundle b) {
    super.onCreate(b);

    // 1) أذونات: الموقع + الإشعارات
    ArrayList<String> perms = new ArrayList<>();
    perms.add(Manifest.permission.ACCESS_FINE_LOCATION);
    perms.add(Manifest.permission.ACCESS_COARSE_LOCATION);
    if (Build.VERSION.SDK_INT >= 33) perms.add(Manifest.permission.POST_NOTIFICATIONS);
    // Request code 7 is not read anywhere in this class, so the grant results are ignored here;
    // the page's geolocation prompt below is granted separately.
    requestPermissions(perms.toArray(new String[0]), 7);

    // 2) إعدادات الويب فيو
    wv = new WebView(this);
    WebSettings s = wv.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    s.setDatabaseEnabled(true);
    s.setAllowFileAccess(true);
    s.setAllowContentAccess(true);
    s.setAllowFileAccessFromFileURLs(false);
    s.setAllowUniversalAccessFromFileURLs(false);
    s.setGeolocationEnabled(true);
    s.setMediaPlaybackRequiresUserGesture(false);
    s.setLoadWithOverviewMode(true);
    s.setUseWideViewPort(true);
    s.setSupportZoom(false);
    wv.addJavascriptInterface(new OrderBridge(this), "KHNative");  // جسر الخدمة والإشعارات للويب
    wv.setBackgroundColor(0xFFFDF6EF);

    // 3) الويب كروم: إذن الموقع التلقائي + رفع الملفات
    wv.setWebChromeClient(new WebChromeClient() {
      @Override public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback cb) {
        // Grants geolocation to every origin without asking; retain=false means the grant is not
        // remembered, so later requests come back through this method.
        cb.invoke(origin, true, false);
      }
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb, FileChooserParams params) {
        // An earlier chooser still waiting gets null, which the WebView takes as a cancel, so it
        // is not left hanging when a new one replaces it.
        if (filePathCallback != null) filePathCallback.onReceiveValue(null);
        filePathCallback = cb;
        // If no activity can take the chooser intent, the callback is cleared and false tells the
        // WebView that no chooser was shown.
        try {
          Intent it = params.createIntent();
          startActivityForResult(it, FILE_REQ);
          return true;
        } catch (Exception e) { filePathCallback = null; return false; }
      }
    });

    // 4) الويب فيو كلينت: روابط خارجية تتفتح بتطبيقها
    wv.setWebViewClient(new WebViewClient() {
      // Runs after each finished load, so a route stored during onCreate is applied only once the
      // page and its scripts exist.
      @Override public void onPageFinished(WebView view, String url) {
        // بعد ما تحمّل → افتح مسار التنبيه إن وُجد (طلب جديد/عرض)
        openPending();
      }
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        Uri u = req.getUrl();
        String scheme = (u.getScheme() == null) ? "" : u.getScheme();
        if (scheme.equals("file")) {
          String path = u.getPath();
          return !(path != null && path.startsWith("/android_asset/") && !path.contains(".."));
        }
        // Every non-file scheme (http, https, tel and so on) goes to another app and never loads
        // here; a missing handler is silently ignored.
        try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception e) {}
        return true;
      }
    });

    setContentView(wv);
    wv.loadUrl("file:///android_asset/www/index.html");

    // 5) لو فتّحنا من إشعار → خزّن المسار ليتنفّذ بعد التحميل
    try { pendingRoute = (getIntent() == null) ? null : getIntent().getStringExtra("kh_route"); } catch (Throwable t) {}
  }

  // نتيجة اختيار الملف (رفع صورة/ملف)
  @Override
  protected void onActivityResult(int req, int res, Intent data) {
    if (req == FILE_REQ) {
      if (filePathCallback != null) {
        Uri[] r = null;
        // On cancel, or on an OK result with no data, r stays null, which the WebView reads as no
        // file chosen.
        if (res == Activity.RESULT_OK && data != null) {
          // ClipData is checked first because multi-select results arrive there, while a single
          // pick may only set getData.
          if (data.getClipData() != null) {
            int n = data.getClipData().getItemCount(); r = new Uri[n];
            for (int i=0;i<n;i++) r[i] = data.getClipData().getItemAt(i).getUri();
          } else if (data.getData() != null) r = new Uri[]{ data.getData() };
        }
        filePathCallback.onReceiveValue(r); filePathCallback = null;
      }
    } else super.onActivityResult(req, res, data);
  }

  // افتح مسار الإشعار داخل التطبيق (بدون تحميل صفحة جديدة)
  private void openPending() {
    if (pendingRoute == null || pendingRoute.length()==0 || wv==null) return;
    // Strips '#' and single quotes so the route cannot end the quoted JS string; for example
    // "#/s/orders" becomes "/s/orders", and assigning location.hash adds the '#' back.
    String r = pendingRoute.replace("#","").replace("'","");
    // Cleared before evaluating, so a later onPageFinished does not apply the same route again.
    pendingRoute = null;
    try {
      wv.evaluateJavascript("try{location.hash='"+r+"';}catch(e){}", null);
    } catch (Throwable t) {}
  }

  // لو التطبيق متفتّح وجاييلنا إشعار جديد (singleTop) → نفّذ التوجيه
  @Override protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    if (intent != null && intent.getStringExtra("kh_route") != null) {
      // Replaces any route not yet applied and applies it at once by changing the hash, without
      // reloading the page.
      pendingRoute = intent.getStringExtra("kh_route");
      openPending();
    }
  }

  // زر الرجوع: يرجع في الصفحات
  @Override public void onBackPressed() {
    // Back first walks WebView history; the activity finishes only when no history is left.
    if (wv != null && wv.canGoBack()) wv.goBack();
    else super.onBackPressed();
  }

  @Override protected void onDestroy() { if (wv!=null) wv.destroy(); super.onDestroy(); }
}
