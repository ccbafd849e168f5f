/*
 * Applies the working-hours rules stored under "hours" and runs the once-a-day routine prompt. The
 * rules cover an enabled flag, weekdays numbered 0 for Sunday to 6, holiday dates as yyyy-MM-dd,
 * "HH:mm" start and end times, and switches for nudges and holiday notices. inside() and
 * effective() decide when a repeating reminder may fire; check() shows at most one routine prompt
 * per day and schedule() arms the next routine alarm on request code 260.
 */
package com.quarivex.milo;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class Routine {
    /**
     * A missing object reads as disabled, so workDay() and inside() then always return true.
     */
    static JSONObject hours(JSONObject s) { JSONObject h = s.optJSONObject("hours"); return h == null ? new JSONObject() : h; }
    static String day(long when) { return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(when)); }
    /**
     * Expects "H:MM", e.g. "09:30" gives 570; other shapes throw.
     */
    static int minutes(String text) { String[] p = text.split(":"); return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]); }
    static boolean workDay(JSONObject h, long when) {
        if (!h.optBoolean("enabled")) return true;
        // DAY_OF_WEEK runs 1 to 7, so this maps Sunday to 0 and Saturday to 6; without a days
        // array every day is included.
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(when); int day = c.get(Calendar.DAY_OF_WEEK) - 1;
        JSONArray days = h.optJSONArray("days"), holidays = h.optJSONArray("holidays"); boolean included = days == null;
        if (days != null) for (int i = 0; i < days.length(); i++) if (days.optInt(i) == day) included = true;
        if (!included) return false;
        if (holidays != null) for (int i = 0; i < holidays.length(); i++) if (day(when).equals(holidays.optString(i))) return false;
        return true;
    }
    static long start(JSONObject h, long after) {
        // Gives the start time on the same calendar day, which may be earlier than after, e.g.
        // after 14:10 with start 09:00 gives 09:00 that morning.
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(after); int value = minutes(h.optString("start", "09:00"));
        c.set(Calendar.HOUR_OF_DAY, value / 60); c.set(Calendar.MINUTE, value % 60); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }
    static boolean inside(JSONObject h, long when) {
        if (!h.optBoolean("enabled")) return true;
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(when);
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        int begin = minutes(h.optString("start", "09:00")), end = minutes(h.optString("end", "18:00"));
        // When begin is not before end, the window crosses midnight: with 22:00 to 06:00, 23:00
        // belongs to today's work day and 02:00 to yesterday's.
        if (begin < end) return workDay(h, when) && now >= begin && now < end;
        if (now >= begin) return workDay(h, when);
        c.add(Calendar.DAY_OF_MONTH, -1); return now < end && workDay(h, c.getTimeInMillis());
    }
    static long effective(JSONObject h, long when) {
        if (!h.optBoolean("enabled") || inside(h, when)) return when;
        Calendar c = Calendar.getInstance(); c.setTimeInMillis(when);
        // Walks forward up to 740 days for the first start time not before when on a work day,
        // e.g. Friday 19:00 with Monday to Friday 09:00-18:00 gives Monday 09:00; with no work day
        // at all it returns Long.MAX_VALUE.
        for (int i = 0; i < 740; i++) {
            long next = start(h, c.getTimeInMillis());
            if (next >= when && workDay(h, next)) return next;
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return Long.MAX_VALUE;
    }
    static boolean permits(JSONObject h, JSONObject reminder, long when) { return "once".equals(reminder.optString("repeat")) || inside(h, when); }
    static long reminderTime(JSONObject h, JSONObject reminder, long when) { return "once".equals(reminder.optString("repeat")) ? when : effective(h, when); }
    /**
     * True when activity or care events already carry a timestamp inside today's local
     * midnight-to-midnight range, or any enabled reminder's effective time falls before tomorrow's
     * midnight, overdue ones included.
     */
    static boolean hasToday(JSONObject s, long when) throws Exception {
        Calendar start = Calendar.getInstance(); start.setTimeInMillis(when); start.set(Calendar.HOUR_OF_DAY, 0); start.set(Calendar.MINUTE, 0); start.set(Calendar.SECOND, 0); start.set(Calendar.MILLISECOND, 0);
        long begin = start.getTimeInMillis(); start.add(Calendar.DAY_OF_MONTH, 1); long end = start.getTimeInMillis();
        for (String name : new String[]{"activity", "care_events"}) {
            JSONArray array = s.optJSONArray(name); if (array == null) continue;
            for (int i = 0; i < array.length(); i++) {
                JSONObject item = array.optJSONObject(i); if (item == null) continue;
                long time = item.optLong("at");
                // timestamps stored in seconds are scaled to milliseconds
                if (time < 100000000000L) time *= 1000;
                if (time >= begin && time < end) return true;
            }
        }
        JSONObject reminders = s.getJSONObject("reminders"); JSONObject h = hours(s); Iterator<String> keys = reminders.keys();
        while (keys.hasNext()) {
            JSONObject item = reminders.getJSONObject(keys.next()); JSONObject value = item.optJSONObject("value"); if (item.optBoolean("deleted") || value == null || !value.optBoolean("enabled") || value.optLong("next") <= 0) continue;
            long due = reminderTime(h, value, value.optLong("next"));
            if (due < end) return true;
        }
        return false;
    }
    static PendingIntent alarm(Context context) { return PendingIntent.getBroadcast(context, 260, new Intent(context, ReminderReceiver.class).setAction("routine"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); }
    static void schedule(Context context) throws Exception {
        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE); manager.cancel(alarm(context));
        if (!Store.allowed(context)) return;
        long now = System.currentTimeMillis(); JSONObject s = Store.load(context), h = hours(s);
        // Picks which per-day marker applies: nudgeDay on work days or inside hours, holidayDay
        // otherwise.
        String notifiedKey = workDay(h, now) || inside(h, now) ? "nudgeDay" : "holidayDay";
        // Today's start time, but at least two seconds ahead so the alarm is never set in the
        // past.
        long nominal = Math.max(now + 2000, start(h, now));
        if (workDay(h, now) && !inside(h, now) && h.optBoolean("enabled")) nominal = effective(h, now + 2000);
        // If today was already attempted or notified, or the relevant prompt is switched off, the
        // alarm moves to tomorrow's start time.
        if (day(now).equals(s.optString("routineAttemptDay")) || day(now).equals(s.optString(notifiedKey)) || ((workDay(h, now) || inside(h, now)) && !h.optBoolean("nudges", true)) || (!workDay(h, now) && !inside(h, now) && !h.optBoolean("holidayNotice", true))) {
            Calendar c = Calendar.getInstance(); c.add(Calendar.DAY_OF_MONTH, 1); nominal = start(h, c.getTimeInMillis());
        }
        Store.set(manager, nominal, alarm(context));
    }
    static void check(Context context) throws Exception {
        synchronized (Store.class) {
            if (!Store.allowed(context)) return;
            JSONObject s = Store.load(context), h = hours(s); long now = System.currentTimeMillis(); String today = day(now);
            if (workDay(h, now) || inside(h, now)) {
                if (inside(h, now) && h.optBoolean("nudges", true) && !today.equals(s.optString("nudgeDay"))) {
                    // routineAttemptDay is saved before the prompt, so schedule() does not retry
                    // today even when Alerts.routine fails; nudgeDay is set when something already
                    // exists for today or the prompt was shown.
                    s.put("routineAttemptDay", today); Store.save(context); if (hasToday(s, now)) { s.put("nudgeDay", today); Store.save(context); } else if (Alerts.routine(context, false)) { s.put("nudgeDay", today); Store.save(context); }
                }
            } else if (h.optBoolean("holidayNotice", true) && !today.equals(s.optString("holidayDay"))) {
                s.put("routineAttemptDay", today); Store.save(context); if (Alerts.routine(context, true)) { s.put("holidayDay", today); Store.save(context); }
            }
            // Rescheduling runs inside the lock after every check, whichever branch was taken.
            schedule(context);
        }
    }
}
