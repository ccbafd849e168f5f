/*
 * Handles alarm and notification-action broadcasts on a background thread, keeping the broadcast
 * alive with goAsync and finishing it in the finally block. The action selects the work:
 * entitlement expiry, the daily routine check, a test alert, due reminders, or one of the three
 * answers. For due reminders it scans the stored reminders under the Store class lock, shows each
 * one whose occurrence has arrived and was not yet delivered, records it, then saves and
 * reschedules.
 */
package com.quarivex.milo;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONObject;

public class ReminderReceiver extends BroadcastReceiver {
 @Override public void onReceive(Context context, Intent intent) {
  PendingResult result = goAsync();
  new Thread(() -> {
   try {
    if ("entitlement-expired".equals(intent.getAction())) { Store.checkExpiry(context); Store.syncSoon(context); return; }
    if ("routine".equals(intent.getAction())) { Routine.check(context); return; }
    if ("test".equals(intent.getAction())) { Alerts.test(context); return; }
    if ("due".equals(intent.getAction())) {
     // Same lock as Routine.check, so their load-modify-save sequences do not interleave.
     synchronized (Store.class) {
      if (!Store.allowed(context)) return;
      JSONObject s = Store.load(context); JSONObject r = s.getJSONObject("reminders");
      // delivered maps each reminder key to the last occurrence shown, so a repeated alarm for the
      // same occurrence is not shown twice.
      JSONObject delivered = s.optJSONObject("delivered"); if (delivered == null) { delivered = new JSONObject(); s.put("delivered", delivered); }
      NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
      nm.createNotificationChannel(new NotificationChannel("reminders", "Milo reminders", NotificationManager.IMPORTANCE_HIGH));
      if (!Alerts.enabled(context)) return;
      Iterator<String> keys = r.keys(); while (keys.hasNext()) {
       String key = keys.next(); JSONObject item = r.getJSONObject(key); if (item.optBoolean("deleted")) continue;
       JSONObject value = item.getJSONObject("value"); long due = value.optLong("next", 0);
       // A reminder is skipped if outside working hours (once-only reminders bypass this),
       // disabled, not yet due, or already delivered for this occurrence.
       if (!Routine.permits(Routine.hours(s), value, System.currentTimeMillis()) || !value.optBoolean("enabled") || due <= 0 || due > System.currentTimeMillis() || delivered.optLong(key) == due) continue;
       Alerts.showReminder(context, value, key, due, false); Store.event(context, value, "Shown"); Store.syncSoon(context); delivered.put(key, due); Speech.say(context, value.getString("message"));
      }
      // Reached only after the full scan; the early returns above skip both the save and the
      // reschedule.
      Store.save(context); Store.schedule(context);
     }
     return;
    }
    if (!Arrays.asList("Done", "Snoozed", "Dismissed").contains(intent.getAction())) return;
    context.stopService(new Intent(context, SpeechService.class));
    // The occurrence defaults to 0 when the extra is missing.
    Store.answer(context, intent.getStringExtra("id"), intent.getAction(), intent.getLongExtra("occurrence", 0)); Store.syncSoon(context);
   } catch (Exception e) { Log.e("Milo", "Reminder action failed: " + e.getClass().getSimpleName()); }
   finally { result.finish(); }
  }).start();
 }
}
