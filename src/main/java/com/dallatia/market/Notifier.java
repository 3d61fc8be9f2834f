/*
 * Registers three notification channels and builds the notifications posted on them. Both show and
 * serviceNotification call ensureChannels first, so on API 26+ a channel exists before a builder
 * names it. show picks one of the two alert channels from the stored "sound" preference through
 * chosenChannel, then posts under a fixed id, so each tag keeps a single rolling alert.
 * serviceNotification returns an ongoing notification on the service channel for the caller to
 * post. Taps from both go to MainActivity through tap.
 */
package com.dallatia.market;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

/**
 * Creates DALLATIA's notification channels and posts the order alerts and the
 * foreground-service notification.
 */
public class Notifier {
    /**
     * A channel's sound cannot be changed by code once the channel exists, so the sound choice is
     * switched by picking one of two channels rather than editing one.
     */
    public static final String CH_ALERTS = "dallatia_alerts_v1";     // raw DALLATIA bell
    public static final String CH_ALERTS_SYS = "dallatia_sys_v1";    // phone default ringtone
    public static final String CH_SERVICE = "dallatia_service";
    public static final int SERVICE_ID = 4100;
    /**
     * notify(tag, ALERT_ID) replaces any notification with the same tag and id, so calls with
     * different tags post separate alerts.
     */
    public static final int ALERT_ID = 4102;        // ONE rolling alert per tag

    // The bundled DALLATIA bell, or the phone's default notification sound if the raw resource is missing.
    private static Uri appSound(Context ctx) {
        // getIdentifier returns 0 when no raw resource by that name exists, which is the case that
        // takes the fallback.
        int id = ctx.getResources().getIdentifier("dallatia_order_v1", "raw", ctx.getPackageName());
        if (id == 0) {
            return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        }
        return Uri.parse("android.resource://" + ctx.getPackageName() + "/" + id);
    }

    // Channel matching the stored sound choice.
    public static String chosenChannel(Context ctx) {
        // A missing preference reads as "dallatia", so anything except exactly "system" selects
        // CH_ALERTS.
        return "system".equals(ctx.getSharedPreferences("dallatia_native", Context.MODE_PRIVATE).getString("sound", "dallatia"))
                ? CH_ALERTS_SYS : CH_ALERTS;
    }

    public static void ensureChannels(Context ctx) {
        // Channels exist only from API 26; older versions take their sound and vibration from the
        // builder defaults set in show.
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        AudioAttributes aa = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();
        // Timings in milliseconds: wait 0, vibrate 350, pause 180, vibrate 350.
        long[] pattern = new long[]{0, 350, 180, 350};

        // DALLATIA's own bell.
        NotificationChannel alertsCh = new NotificationChannel(
                CH_ALERTS, "\u0637\u0644\u0628\u0627\u062a \u062c\u062f\u064a\u062f\u0629 \u00b7 \u0635\u0648\u062a DALLATIA",
                NotificationManager.IMPORTANCE_HIGH);
        alertsCh.setDescription("\u062a\u0646\u0628\u064a\u0647 \u0644\u0645\u0627 \u064a\u0648\u0635\u0644 \u0637\u0644\u0628 \u062c\u062f\u064a\u062f \u00b7 \u0635\u0648\u062a DALLATIA");
        alertsCh.enableVibration(true);
        alertsCh.setVibrationPattern(pattern);
        alertsCh.enableLights(true);
        alertsCh.setShowBadge(true);
        // Recreating an existing channel id leaves its sound unchanged, so a different sound here
        // only reaches new installs or a new channel id.
        alertsCh.setSound(appSound(ctx), aa);
        nm.createNotificationChannel(alertsCh);

        // Phone-default variant. It plays whatever notification ringtone the user set in
        // system settings.
        NotificationChannel alertsSysCh = new NotificationChannel(
                CH_ALERTS_SYS, "\u0637\u0644\u0628\u0627\u062a \u062c\u062f\u064a\u062f\u0629 \u00b7 \u0635\u0648\u062a \u0627\u0644\u0645\u0648\u0628\u0627\u064a\u0644",
                NotificationManager.IMPORTANCE_HIGH);
        alertsSysCh.setDescription("\u062a\u0646\u0628\u064a\u0647 \u0644\u0645\u0627 \u064a\u0648\u0635\u0644 \u0637\u0644\u0628 \u062c\u062f\u064a\u062f \u00b7 \u0635\u0648\u062a \u0627\u0644\u0645\u0648\u0628\u0627\u064a\u0644 \u0627\u0644\u0627\u0641\u062a\u0631\u0627\u0636\u064a");
        alertsSysCh.enableVibration(true);
        alertsSysCh.setVibrationPattern(pattern);
        alertsSysCh.enableLights(true);
        alertsSysCh.setShowBadge(true);
        alertsSysCh.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), aa);
        nm.createNotificationChannel(alertsSysCh);

        // IMPORTANCE_MIN keeps the ongoing service notification silent and low in the shade.
        NotificationChannel serviceCh = new NotificationChannel(CH_SERVICE, "\u062e\u062f\u0645\u0629 \u0627\u0644\u0637\u0644\u0628\u0627\u062a",
                NotificationManager.IMPORTANCE_MIN);
        serviceCh.setDescription("\u0628\u062a\u0641\u0636\u0644 \u0634\u063a\u0627\u0644\u0629 \u0639\u0634\u0627\u0646 \u064a\u0648\u0635\u0644\u0643 \u0627\u0644\u0637\u0644\u0628 \u0648\u0627\u0644\u0634\u0627\u0634\u0629 \u0645\u0642\u0641\u0648\u0644\u0629");
        serviceCh.setShowBadge(false);
        nm.createNotificationChannel(serviceCh);
    }

    private static PendingIntent tap(Context ctx, String route) {
        Intent it = new Intent(ctx, MainActivity.class);
        // SINGLE_TOP reuses a MainActivity already on top instead of stacking another. NEW_TASK is
        // needed because ctx need not be an activity.
        it.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (route != null) it.putExtra("kh_route", route);
        int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // Intents that differ only in extras share one PendingIntent per request code. Keying the
        // code on the route keeps different routes apart, and FLAG_UPDATE_CURRENT refreshes the
        // extra when the route repeats. A null route uses code 0.
        return PendingIntent.getActivity(ctx, route == null ? 0 : route.hashCode(), it, flags);
    }

    /** ONE rolling alert: a new one REPLACES the previous (same tag+id).
     *  route is the #/… hash handed to MainActivity on tap. */
    public static void show(Context ctx, String title, String body, String route, String tag) {
        ensureChannels(ctx);
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(ctx, chosenChannel(ctx))
                : new Notification.Builder(ctx);
        b.setSmallIcon(ctx.getApplicationInfo().icon)
         .setContentTitle(title)
         .setContentText(body)
         .setAutoCancel(true)
         .setContentIntent(tap(ctx, route));
        // Without channels, these defaults are the only source of sound and vibration on older
        // versions.
        if (Build.VERSION.SDK_INT < 26) b.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        b.setCategory(Notification.CATEGORY_MESSAGE);
        // For example, two show calls with the same tag leave only the second alert visible.
        nm.notify(tag, ALERT_ID, b.build());
    }

    public static Notification serviceNotification(Context ctx, String role) {
        ensureChannels(ctx);
        // Any role other than "driver", null included, gets the second text.
        String txt = "driver".equals(role)
                ? "\u0628\u062a\u0633\u062a\u0642\u0628\u0644 \u0627\u0644\u0637\u0644\u0628\u0627\u062a \u0648\u0627\u0644\u0634\u0627\u0634\u0629 \u0645\u0642\u0641\u0648\u0644\u0629"
                : "\u0628\u062a\u0633\u062a\u0642\u0628\u0644 \u0637\u0644\u0628\u0627\u062a \u0627\u0644\u0645\u062d\u0644 \u0648\u0627\u0644\u0634\u0627\u0634\u0629 \u0645\u0642\u0641\u0648\u0644\u0629";
        Notification.Builder b = Build.VERSION.SDK_INT >= 26
                ? new Notification.Builder(ctx, CH_SERVICE)
                : new Notification.Builder(ctx);
        b.setSmallIcon(ctx.getApplicationInfo().icon)
         .setContentTitle("DALLATIA \u0634\u063a\u0651\u0627\u0644")
         .setContentText(txt)
         .setOngoing(true)
         .setShowWhen(false)
         .setContentIntent(tap(ctx, null));
        return b.build();
    }
}
