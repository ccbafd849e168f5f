/*
 * Builds and posts the app's notifications: reminder alerts that open ReminderActivity and carry
 * Done, Snooze and Dismiss broadcast actions, a daily routine notice, account messages, and a test
 * reminder. Each posting path creates its channel itself, so callers need no setup call first.
 * report gathers notification, exact-alarm and battery-optimisation state into one JSON object.
 * Fixed ids 240 and 260, plus data URIs built from each reminder id and occurrence, keep the
 * notification kinds and their PendingIntents apart.
 */
package com.quarivex.milo;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import org.json.JSONObject;

public final class Alerts {
    /**
     * Returns the notification manager after making sure the high-importance "reminders" channel
     * exists. Re-creating an existing channel keeps the importance the user chose, so every
     * reminder path calls this before use.
     */
    static NotificationManager manager(Context c){
        NotificationManager m = (NotificationManager)c.getSystemService(Context.NOTIFICATION_SERVICE);
        m.createNotificationChannel(new NotificationChannel("reminders", "Milo reminders", NotificationManager.IMPORTANCE_HIGH));
        return m;
    }
    /**
     * True only when app notifications are on and the user has not turned the reminders channel
     * off. manager() runs first so that getNotificationChannel finds the channel instead of
     * returning null.
     */
    static boolean enabled(Context c){
        NotificationManager m = manager(c);
        return m.areNotificationsEnabled()
               && m.getNotificationChannel("reminders").getImportance() != NotificationManager.IMPORTANCE_NONE;
    }
    /**
     * The "exact" field is true below Android 12, where exact alarms need no special access; from
     * Android 12 on it reflects canScheduleExactAlarms. The checked exception comes from the JSON
     * put calls.
     */
    static JSONObject report(Context c) throws Exception{
        return new JSONObject()
                .put("version", Store.version(c))
                .put("notifications", enabled(c))
                .put("exact", Build.VERSION.SDK_INT < Build.VERSION_CODES.S || ((AlarmManager)c.getSystemService(Context.ALARM_SERVICE)).canScheduleExactAlarms())
                .put("battery_exempt", ((PowerManager)c.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(c.getPackageName()));
    }
    /**
     * canUseFullScreenIntent exists only from Android 14; on earlier versions full-screen intents
     * are reported as allowed.
     */
    static boolean fullScreenAllowed(Context c){
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || manager(c).canUseFullScreenIntent();
    }
    /**
     * Extras do not make PendingIntents distinct, so the data URI carries the id and occurrence.
     * Without it, every reminder would share request code 0 and FLAG_UPDATE_CURRENT would
     * overwrite the previous one's extras.
     */
    static PendingIntent screen(Context c, String id, long occurrence, boolean test){
        Intent i = new Intent(c, ReminderActivity.class)
                .setData(Uri.parse("milo://reminder/"+Uri.encode(id)+"/"+occurrence))
                .putExtra("id", id).putExtra("occurrence", occurrence).putExtra("test", test)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
        return PendingIntent.getActivity(c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
    }
    /**
     * Test reminders get a preview title and no action buttons. The same PendingIntent serves as
     * the tap target and, when enabled, as the full-screen intent.
     */
    static void showReminder(Context c, JSONObject item, String id, long occurrence, boolean test){
        PendingIntent page = screen(c, id, occurrence, test);
        String message = item.optString("message", "Time for a little break");
        Notification.Builder b = new Notification.Builder(c, "reminders")
                .setSmallIcon(android.R.drawable.ic_popup_reminder)
                .setContentTitle(test ? "Milo reminder preview" : "Milo reminder")
                .setContentText(message)
                .setStyle(new Notification.BigTextStyle().bigText(message))
                .setCategory(Notification.CATEGORY_ALARM)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setAutoCancel(false).setContentIntent(page);
        // Full-screen display is opt-in through the reminder_display preference and still needs
        // the platform permission that fullScreenAllowed checks.
        boolean requested = c.getSharedPreferences("reminder_display", Context.MODE_PRIVATE).getBoolean("full_screen", false);
        if(requested && fullScreenAllowed(c)) b.setFullScreenIntent(page, true);
        if(!test) for(String action : new String[]{"Done","Snoozed","Dismissed"}){
            // The data URI ends with the action name, so the three buttons of one occurrence get
            // separate broadcasts rather than one updated PendingIntent.
            Intent i = new Intent(c, ReminderReceiver.class).setAction(action)
                    .setData(Uri.parse("milo://action/"+Uri.encode(id)+"/"+occurrence+"/"+action))
                    .putExtra("id", id).putExtra("occurrence", occurrence);
            PendingIntent actionIntent = PendingIntent.getBroadcast(c, 0, i, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
            // The snooze label shows the item's snooze minutes and defaults to 5; for example,
            // snooze 10 gives "Snooze 10 min".
            String label = action.equals("Snoozed") ? "Snooze "+item.optInt("snooze",5)+" min" :
                    action.equals("Dismissed") ? "Dismiss" : "Done";
            b.addAction(new Notification.Action.Builder(null, label, actionIntent).build());
        }
        // The notification is keyed by the id's hash, so a new occurrence of the same reminder
        // replaces one still showing. With auto-cancel off, tapping does not remove it.
        manager(c).notify(id.hashCode(), b.build());
    }
    // Posts the daily companion notice; false when notifications or its channel are blocked.
    static boolean routine(Context c, boolean dayOff){
        NotificationManager m = manager(c);
        if(!m.areNotificationsEnabled()) return false;
        // This channel is created here at default importance, not in manager(), and it must exist
        // before its importance can be read below.
        m.createNotificationChannel(new NotificationChannel("routine", "Milo daily companion", NotificationManager.IMPORTANCE_DEFAULT));
        if(m.getNotificationChannel("routine").getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
        // On a day off, a tap opens MainActivity; otherwise ReminderActivity opens as a notice
        // with id "empty-day" and the current time as its occurrence.
        Intent intent = dayOff ? new Intent(c, MainActivity.class) :
                new Intent(c, ReminderActivity.class)
                .putExtra("notice", true)
                .putExtra("id", "empty-day")
                .putExtra("occurrence", System.currentTimeMillis());
        // The URI includes the day and dayOff, so the two variants and different days never share
        // a PendingIntent.
        intent.setData(Uri.parse("milo://routine/"+Routine.day(System.currentTimeMillis())+"/"+dayOff));
        // Request code and notify id 260 are fixed, so each new notice replaces the previous one.
        PendingIntent page = PendingIntent.getActivity(c, 260, intent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        String title = dayOff ? "Enjoy your day off" : "No reminders for today";
        String body = dayOff ?
                "Repeating work reminders are paused today. Any one-time appointments will still appear at their scheduled time."
                : "Would you like to add a reminder? Tap to set one, or leave it until next working day.";
        m.notify(260, new Notification.Builder(c, "routine")
                .setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle(title)
                .setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body))
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .setContentIntent(page).setAutoCancel(true).build());
        return true;
    }
    /**
     * Creates and checks its own high-importance channel in the same way as routine, then posts
     * under fixed id 240, so a new account message replaces an unread one. A tap opens
     * MainActivity.
     */
    static boolean account(Context context, String title, String body){
        NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel("account",
                "Milo account", NotificationManager.IMPORTANCE_HIGH));
        if(!manager.areNotificationsEnabled()
                || manager.getNotificationChannel("account").getImportance()
                        == NotificationManager.IMPORTANCE_NONE) return false;
        manager.notify(240, new Notification.Builder(context, "account")
                .setSmallIcon(android.R.drawable.ic_popup_reminder).setContentTitle(title)
                .setContentText(body).setStyle(new Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context, 240,
                        new Intent(context, MainActivity.class),
                        PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE)).build());
        return true;
    }
    /**
     * When notifications are blocked, it only reports a spoken result. Otherwise it posts a
     * preview with test=true (no action buttons) under id milo-test, then speaks a sample line. A
     * JSON or posting exception is swallowed so the speech still runs.
     */
    static void test(Context c){
        if(!enabled(c)){ Speech.result(c, "Notifications are disabled"); return; }
        try{ showReminder(c, new JSONObject().put("message","Time to drink some water").put("snooze",5),
                "milo-test", System.currentTimeMillis(), true); } catch(Exception ignored){}
        Speech.say(c, "Hello! This is your Milo voice test. Your reminder is ready.");
    }
    /**
     * Hands Store.set an alarm time 60000 ms ahead that delivers a "test" broadcast to
     * ReminderReceiver. Because request code 230 is fixed, a second call replaces the pending
     * PendingIntent.
     */
    static void testLater(Context c){
        AlarmManager a = (AlarmManager)c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent p = PendingIntent.getBroadcast(c, 230, new Intent(c, ReminderReceiver.class).setAction("test"),
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        Store.set(a, System.currentTimeMillis()+60000, p);
    }
}
