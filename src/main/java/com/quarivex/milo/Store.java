package com.quarivex.milo;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's data: one JSON object in the private files, shared by every screen, receiver and job.
 * load hands out the one live object; callers hold Store.class while they load, change and save.
 * "queue" holds what the next sync sends: changed reminders by id and the logged events.
 */
final class Store {
    static final String API = "https://updates.example/milo-api.php";
    static JSONObject live;
    static File file;
    /** One sync at a time, so a queued item is never sent twice or dropped unsent. */
    static final Object syncing = new Object();

    static synchronized JSONObject load(Context c) throws Exception {
        if (live != null) return live;
        file = new File(c.getFilesDir(), "milo.json");
        live = file.isFile() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : new JSONObject().put("reminders", new JSONObject());
        return live;
    }
    // Written to a temporary file first, so a crash never leaves half a store.
    static synchronized void save(Context c) throws Exception {
        File part = new File(c.getFilesDir(), "milo.json.part");
        try (FileOutputStream out = new FileOutputStream(part)) { out.write(load(c).toString().getBytes(StandardCharsets.UTF_8)); out.getFD().sync(); }
        if (!part.renameTo(file)) throw new Exception("Could not save Milo data.");
    }
    static synchronized JSONObject snapshot(Context c) throws Exception { return new JSONObject(load(c).toString()); }
    static String version(Context c) throws Exception { return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName; }
    static synchronized boolean allowed(Context c) throws Exception { JSONObject s = load(c); return s.has("pair") && s.optLong("until") > System.currentTimeMillis(); }
    static JSONObject queue(JSONObject s) throws Exception {
        JSONObject q = s.optJSONObject("queue"); if (q == null) s.put("queue", q = new JSONObject().put("reminders", new JSONObject()).put("events", new JSONArray()));
        return q;
    }
    /** Queues the stored reminder id, as it is now, for the next sync. */
    static synchronized void changed(Context c, String id) throws Exception { JSONObject s = load(c); queue(s).getJSONObject("reminders").put(id, new JSONObject(s.getJSONObject("reminders").getJSONObject(id).toString())); save(c); }
    /** Logs an event in activity and the queue; the caller saves. */
    static synchronized void event(Context c, JSONObject value, String type) throws Exception {
        JSONObject s = load(c), e = new JSONObject().put("at", System.currentTimeMillis()).put("type", type).put("message", value.optString("message"));
        JSONArray activity = s.optJSONArray("activity"); if (activity == null) s.put("activity", activity = new JSONArray());
        activity.put(e); queue(s).getJSONArray("events").put(e);
    }
    /**
     * The answer to one occurrence. Snoozed moves it by the reminder's snooze minutes (at least 1);
     * Done and Dismissed move a daily reminder to its own time of day ("time", else that of the
     * occurrence) after now, and switch a once reminder off.
     */
    static void answer(Context c, String id, String response, long occurrence) throws Exception {
        synchronized (Store.class) {
            JSONObject item = load(c).getJSONObject("reminders").optJSONObject(id);
            if (item == null || item.optBoolean("deleted")) return;
            JSONObject value = item.getJSONObject("value"); long now = System.currentTimeMillis();
            if (value.optLong("next") != occurrence) return;
            if (response.equals("Snoozed")) value.put("next", now + Math.max(1, value.optInt("snooze", 5)) * 60000L);
            else if ("daily".equals(value.optString("repeat"))) value.put("next", daily(value, occurrence, now));
            else value.put("enabled", false);
            ((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id.hashCode());
            event(c, value, response); changed(c, id); schedule(c);
        }
    }
    static long daily(JSONObject value, long occurrence, long now) {
        Calendar at = Calendar.getInstance(); at.setTimeInMillis(occurrence);
        int minutes = value.has("time") ? Routine.minutes(value.optString("time")) : at.get(Calendar.HOUR_OF_DAY) * 60 + at.get(Calendar.MINUTE);
        at.setTimeInMillis(now); at.set(Calendar.HOUR_OF_DAY, minutes / 60); at.set(Calendar.MINUTE, minutes % 60); at.set(Calendar.SECOND, 0); at.set(Calendar.MILLISECOND, 0);
        while (at.getTimeInMillis() <= now) at.add(Calendar.DAY_OF_MONTH, 1);
        return at.getTimeInMillis();
    }
    static PendingIntent alarm(Context c, int code, String action) { return PendingIntent.getBroadcast(c, code, new Intent(c, ReminderReceiver.class).setAction(action), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE); }
    /** Without the exact-alarm grant on API 31+, an exact alarm is not allowed, so an inexact one is set instead. */
    static void set(AlarmManager a, long when, PendingIntent p) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && !a.canScheduleExactAlarms()) a.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, p);
        else a.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, when, p);
    }
    /** Arms the due alarm for the earliest undelivered reminder, the entitlement's end and the routine alarm. */
    static void schedule(Context c) throws Exception {
        AlarmManager a = (AlarmManager) c.getSystemService(Context.ALARM_SERVICE);
        PendingIntent due = alarm(c, 250, "due"), expiry = alarm(c, 251, "entitlement-expired"); a.cancel(due); a.cancel(expiry);
        synchronized (Store.class) {
            JSONObject s = load(c), r = s.getJSONObject("reminders"), h = Routine.hours(s), delivered = s.optJSONObject("delivered");
            long until = s.optLong("until"), first = Long.MAX_VALUE;
            if (s.has("pair") && until > System.currentTimeMillis()) set(a, until, expiry);
            if (allowed(c)) for (Iterator<String> keys = r.keys(); keys.hasNext(); ) {
                String key = keys.next(); JSONObject item = r.getJSONObject(key), value = item.optJSONObject("value");
                if (item.optBoolean("deleted") || value == null || !value.optBoolean("enabled") || value.optLong("next") <= 0 || (delivered != null && delivered.optLong(key) == value.optLong("next"))) continue;
                first = Math.min(first, Routine.reminderTime(h, value, value.optLong("next")));
            }
            if (first != Long.MAX_VALUE) set(a, first, due);
            Routine.schedule(c);
        }
    }
    static void job(Context c, int id, boolean periodic) {
        JobInfo.Builder b = new JobInfo.Builder(id, new ComponentName(c, SyncJob.class)).setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        ((JobScheduler) c.getSystemService(Context.JOB_SCHEDULER_SERVICE)).schedule((periodic ? b.setPeriodic(15 * 60000L) : b).build());
    }
    static void scheduleJob(Context c) { job(c, 1, true); }
    static void syncSoon(Context c) { job(c, 2, false); }
    /** Posts one action to the Milo server; a refusal throws with the server's message. */
    static JSONObject call(Context c, String action, JSONObject body) throws Exception {
        synchronized (Store.class) { JSONObject s = load(c); body.put("action", action); if (!body.has("pair")) body.put("pair", s.optString("pair", null)).put("secret", s.optString("secret", null)); }
        HttpURLConnection h = (HttpURLConnection) new URL(API).openConnection();
        h.setConnectTimeout(15000); h.setReadTimeout(20000); h.setDoOutput(true); h.setRequestProperty("Content-Type", "application/json");
        try {
            try (OutputStream out = h.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
            boolean ok = h.getResponseCode() == HttpURLConnection.HTTP_OK;
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            try (InputStream in = ok ? h.getInputStream() : h.getErrorStream()) { if (in != null) for (int n; (n = in.read(buffer)) != -1; ) text.write(buffer, 0, n); }
            JSONObject answer = text.size() == 0 ? new JSONObject() : new JSONObject(text.toString("UTF-8"));
            if (!ok) throw new Exception(answer.optString("error", "The Milo server could not be reached. Please try again."));
            return answer;
        } finally { h.disconnect(); }
    }
    static JSONObject support(Context c, String action, JSONObject payload) throws Exception { return call(c, action, payload); }
    /** Pairs with the code the desktop shows (pairId.secret), then syncs and arms alarms and the job. */
    static void pair(Context c, String code) throws Exception {
        if (!code.matches("[a-f0-9]{32}\\.[a-f0-9]{32}")) throw new Exception("Enter the whole pairing code shown on your desktop.");
        String[] p = code.split("\\.");
        call(c, "pair", new JSONObject().put("pair", p[0]).put("secret", p[1]));
        synchronized (Store.class) { load(c).put("pair", p[0]).put("secret", p[1]); save(c); }
        scheduleJob(c); sync(c);
    }
    /**
     * Sends what is queued with the phone's status and takes back the server's reminders, routine,
     * care events and entitlement. Whatever was queued while the request ran stays queued and wins.
     */
    static void sync(Context c) throws Exception { synchronized (syncing) { exchange(c); } }
    static void exchange(Context c) throws Exception {
        JSONObject body;
        synchronized (Store.class) { JSONObject s = load(c); if (!s.has("pair")) return; JSONObject q = queue(s); body = new JSONObject(new JSONObject().put("reminders", q.get("reminders")).put("events", q.get("events")).put("routine", s.opt("routinePending")).toString()); }
        JSONObject answer = call(c, "sync", body.put("status", Alerts.report(c)));
        synchronized (Store.class) {
            JSONObject s = load(c), q = queue(s), queued = q.getJSONObject("reminders"), sent = body.getJSONObject("reminders"), reminders = s.getJSONObject("reminders"), server = answer.getJSONObject("reminders");
            for (Iterator<String> keys = sent.keys(); keys.hasNext(); ) { String key = keys.next(); if (queued.has(key) && queued.get(key).toString().equals(sent.get(key).toString())) queued.remove(key); }
            JSONArray events = new JSONArray(), all = q.getJSONArray("events");
            for (int i = body.getJSONArray("events").length(); i < all.length(); i++) events.put(all.get(i));
            q.put("events", events);
            JSONObject pending = s.optJSONObject("routinePending"), routine = body.optJSONObject("routine");
            if (routine != null && pending != null && pending.optString("opId").equals(routine.optString("opId"))) {
                s.remove("routinePending");
                if (answer.optBoolean("applied")) s.remove("routineRecovery"); else s.put("routineRecovery", System.currentTimeMillis());
            }
            if (!s.has("routinePending")) { s.put("routineRev", answer.optLong("routineRev")); if (answer.has("hours")) s.put("hours", answer.getJSONObject("hours")); }
            for (Iterator<String> keys = server.keys(); keys.hasNext(); ) { String key = keys.next(); if (!queued.has(key)) reminders.put(key, server.get(key)); }
            s.put("care_events", answer.optJSONArray("care_events")).put("until", answer.optLong("until"));
            save(c); schedule(c);
        }
    }
    /** The entitlement-expired alarm: tells the user once that access has ended; no reminder alarm stays armed. */
    static void checkExpiry(Context c) throws Exception {
        synchronized (Store.class) {
            JSONObject s = load(c); long until = s.optLong("until");
            if (s.has("pair") && until > 0 && until <= System.currentTimeMillis() && s.optLong("expiryNotified") != until
                    && Alerts.account(c, "Your Milo access has ended", "Reminders are paused. Renew Milo on your desktop to turn them back on.")) { s.put("expiryNotified", until); save(c); }
            schedule(c);
        }
    }
}
