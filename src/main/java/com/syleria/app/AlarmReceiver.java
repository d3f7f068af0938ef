/*
 * Schedules one repeating or one-shot alarm that starts playback of a saved video in AudioService.
 * save writes the settings to private preferences. reschedule cancels the pending broadcast and
 * arms the next time from nextTime. onReceive re-arms after boot or package replacement; on the
 * alarm action it re-arms first and then starts the service. Each call builds the PendingIntent
 * with the same request code and action, so a new alarm replaces the previous one.
 */
package com.syleria.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver {

    public static final String ACTION_ALARM = "com.syleria.app.ACTION_ALARM";
    private static final String PREFS = "mfy_alarm";
    private static final int RQ = 7731;

    public static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Null strings are stored as empty. An empty days value later means a one-shot alarm, and an
     * empty video id means nothing is played.
     */
    public static void save(Context c, boolean enabled, int h, int m, String days,
                            String videoId, String title, String artist, String image) {
        prefs(c).edit()
            .putBoolean("on", enabled)
            .putInt("h", h).putInt("m", m)
            .putString("days", days == null ? "" : days)
            .putString("vid", videoId == null ? "" : videoId)
            .putString("title", title == null ? "" : title)
            .putString("artist", artist == null ? "" : artist)
            .putString("image", image == null ? "" : image)
            .apply();
    }

    /**
     * Returns the epoch milliseconds of the next trigger, or 0 if disabled or no listed weekday
     * matches. Offsets 0 to 7 cover eight days, so a time already passed today can still land on
     * the same weekday next week. Example: days "0,2" (Monday and Wednesday) at 08:00, checked on
     * a Wednesday at 09:00. Today is skipped as past, Thursday and the following days are not
     * listed, and the loop stops at next Monday 08:00. A non-numeric entry makes parseInt throw.
     */
    public static long nextTime(Context c) {
        SharedPreferences p = prefs(c);
        if (!p.getBoolean("on", false)) return 0;
        int h = p.getInt("h", 8), mn = p.getInt("m", 0);
        String days = p.getString("days", "");
        Calendar now = Calendar.getInstance();
        for (int off = 0; off <= 7; off++) {
            Calendar cand = Calendar.getInstance();
            cand.add(Calendar.DAY_OF_YEAR, off);
            cand.set(Calendar.HOUR_OF_DAY, h);
            cand.set(Calendar.MINUTE, mn);
            cand.set(Calendar.SECOND, 0);
            cand.set(Calendar.MILLISECOND, 0);
            // Candidates not at least one second in the future are skipped, so an alarm firing at
            // its own minute does not schedule itself again.
            if (cand.getTimeInMillis() <= now.getTimeInMillis() + 1000) continue;
            if (days == null || days.isEmpty()) return cand.getTimeInMillis();
            int dow = cand.get(Calendar.DAY_OF_WEEK);
            // Converts Calendar weekdays to a Monday-based index: MONDAY (2) gives 0, SATURDAY (7)
            // gives 5, SUNDAY (1) gives 6.
            int dayIdx = (dow == Calendar.SUNDAY ? 6 : dow - 2);
            for (String d : days.split(",")) {
                if (d.trim().isEmpty()) continue;
                if (Integer.parseInt(d.trim()) == dayIdx) return cand.getTimeInMillis();
            }
        }
        return 0;
    }

    private static PendingIntent pendingIntent(Context c) {
        Intent i = new Intent(c, AlarmReceiver.class).setAction(ACTION_ALARM);
        return PendingIntent.getBroadcast(c, RQ, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Returns true when no alarm is due or an exact alarm-clock alarm was set. Returns false when
     * only an inexact idle-allowed alarm was possible, or when setting the alarm threw.
     */
    public static boolean reschedule(Context c) {
        AlarmManager am = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        if (am == null) return false;
        try { am.cancel(pendingIntent(c)); } catch (Throwable ignored) {}
        long t = nextTime(c);
        if (t <= 0) return true;
        boolean exact = true;
        try {
            // From Android 12 on, exact alarms need the user's permission; without it the code
            // falls back to setAndAllowWhileIdle.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !am.canScheduleExactAlarms()) exact = false;
        } catch (Throwable ignored) {}
        try {
            if (exact) {
                am.setAlarmClock(new AlarmManager.AlarmClockInfo(t, pendingIntent(c)), pendingIntent(c));
            } else {
                am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, t, pendingIntent(c));
            }
            return exact;
        } catch (Throwable e) {
            return false;
        }
    }

    @Override
    public void onReceive(Context c, Intent intent) {
        String action = intent != null ? intent.getAction() : null;
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || "android.intent.action.QUICKBOOT_POWERON".equals(action)
                || Intent.ACTION_MY_PACKAGE_REPLACED.equals(action)) {
            reschedule(c);
            return;
        }
        if (!ACTION_ALARM.equals(action)) return;
        SharedPreferences p = prefs(c);
        String videoId = p.getString("vid", "");
        String days = p.getString("days", "");
        // A one-shot alarm turns itself off before reschedule, so nextTime returns 0 and no new
        // alarm is set.
        boolean oneShot = (days == null || days.isEmpty());
        if (oneShot) p.edit().putBoolean("on", false).apply();
        reschedule(c);
        if (videoId == null || videoId.isEmpty()) return;
        try {
            Intent svc = new Intent(c, AudioService.class);
            svc.setAction("com.syleria.app.ACTION_PLAY_NATIVE");
            svc.putExtra("videoId", videoId);
            svc.putExtra("positionMs", 0L);
            svc.putExtra("alarm", true);
            svc.putExtra("title", p.getString("title", ""));
            svc.putExtra("artist", p.getString("artist", ""));
            svc.putExtra("artwork", p.getString("image", ""));
            // From Android O the service must be started as a foreground service, because this
            // receiver may run while the app is in the background.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(svc);
            else c.startService(svc);
        } catch (Throwable ignored) {}
    }
}
