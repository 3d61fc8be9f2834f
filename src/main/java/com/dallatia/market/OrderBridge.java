package com.dallatia.market;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.webkit.JavascriptInterface;

import org.json.JSONObject;

/**
 * JS<->native bridge. The web app hands native its session so the foreground
 * OrderService can run, and uses it to post native notifications.
 */
public class OrderBridge {
    private final Context ctx;

    OrderBridge(Context c) { ctx = c; }

    private SharedPreferences p() {
        return ctx.getSharedPreferences("dallatia_native", Context.MODE_PRIVATE);
    }

    @JavascriptInterface
    public void start(String role, String access, String refresh, String uid,
                      String base, String anon) {
        // An empty role is how stop() marks the service as off, so a null or empty role changes
        // nothing.
        if (role == null || role.length() == 0) return;
        // Nulls are stored as "" so that readers never fall back to a stale or default value.
        // apply() updates the in-memory copy at once, before the service below starts.
        p().edit()
            .putString("role", role)
            .putString("access", access == null ? "" : access)
            .putString("refresh", refresh == null ? "" : refresh)
            .putString("uid", uid == null ? "" : uid)
            .putString("base", base == null ? "" : base)
            .putString("anon", anon == null ? "" : anon)
            .apply();
        Intent it = new Intent(ctx, OrderService.class);
        // Starting a service can throw, for example under background-start limits; the failure is
        // swallowed and JS gets no signal.
        try {
            if (Build.VERSION.SDK_INT >= 26) ctx.startForegroundService(it);
            else ctx.startService(it);
        } catch (Throwable ignored) {
        }
    }

    @JavascriptInterface
    public void update(String access, String refresh) {
        p().edit()
            .putString("access", access == null ? "" : access)
            .putString("refresh", refresh == null ? "" : refresh)
            .apply();
    }

    @JavascriptInterface
    public void stop() {
        // Role is cleared first, so the stored state reads as stopped even if stopService throws.
        p().edit().putString("role", "").apply();
        try { ctx.stopService(new Intent(ctx, OrderService.class)); } catch (Throwable ignored) {}
    }

    /** REAL OS notification so a tap opens/focuses the app. route is a #/… hash. */
    @JavascriptInterface
    public void alert(String title, String body, String route) {
        // The fixed tag "kh-now" means each alert replaces the last one, while test alerts use
        // their own tag.
        Notifier.show(ctx, title == null ? "DALLATIA" : title,
            body == null ? "" : body, route, "kh-now");
    }

    /** Hands the stored session back to the web app as JSON. */
    @JavascriptInterface
    public String session() {
        try {
            JSONObject o = new JSONObject();
            o.put("access_token", p().getString("access", ""));
            o.put("refresh_token", p().getString("refresh", ""));
            o.put("role", p().getString("role", ""));
            return o.toString();
        } catch (Throwable t) {
            return "{}";
        }
    }

    /** The notification sound choice: 'dallatia' = the app's own bell,
     *  'system' = the phone's own notification ringtone. */
    @JavascriptInterface
    public void setSound(String s) {
        // Any value other than "system" is saved as "dallatia", so only those two values are ever
        // stored.
        String v = "system".equals(s) ? "system" : "dallatia";
        p().edit().putString("sound", v).apply();
    }

    @JavascriptInterface
    public String getSound() {
        return p().getString("sound", "dallatia");
    }

    /** A REAL OS notification through the CURRENT sound channel, so the chosen sound can be tried. */
    @JavascriptInterface
    public void testAlert() {
        boolean drv = "driver".equals(p().getString("role", ""));
        Notifier.show(ctx, "\u062a\u062c\u0631\u0628\u0629 \u0627\u0644\u0635\u0648\u062a",
            "\u0643\u062f\u0647 \u0647\u064a\u0628\u0627\u0646 \u062a\u0646\u0628\u064a\u0647 \u0627\u0644\u0637\u0644\u0628 \u0627\u0644\u062c\u062f\u064a\u062f.",
            drv ? "#/d" : "#/s/orders", "kh-test");
    }

    /** Opens the battery optimization settings; the app's details screen is the fallback. */
    @JavascriptInterface
    public void batterySettings() {
        try {
            Intent i = new Intent(android.provider.Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS);
            // NEW_TASK is required because ctx need not be an Activity.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
            return;
        } catch (Throwable ignored) {}
        try {
            Intent i = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(Uri.parse("package:" + ctx.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(i);
        } catch (Throwable ignored) {}
    }
}
