package com.quarivex.milo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quarivex.milo.stubs.MiloServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Shared steps: the server stand-in, a fresh store on the phone's clock (the app's classes are
 * instrumented, so it is Robolectric's, set to a Monday at 10:00), pairing, waiting for background work, finding views. */
@RunWith(RobolectricTestRunner.class) @Config(instrumentedPackages = "com.quarivex.milo", shadows = { PhoneShadows.Incremental.class, PhoneShadows.Signing.class, PhoneShadows.FullScreen.class })
public abstract class Fixture {
    static final long MIN = 60000, HOUR = 3600000, DAY = 86400000;
    interface Check { boolean ok() throws Exception; }
    MiloServer server; Application app; String code, pairId; long now;

    @Before public void fresh() throws Exception {
        server = MiloServer.start(); server.publish(null, null);
        Store.live = null; AppUpdates.checking = false; AppUpdates.lastCheck = 0; AppUpdates.prompt = null;
        app = RuntimeEnvironment.getApplication();
        Calendar monday = Calendar.getInstance(); monday.set(2026, Calendar.JUNE, 1, 10, 0, 0); monday.set(Calendar.MILLISECOND, 0);
        ShadowSystemClock.advanceBy(Duration.ofMillis(monday.getTimeInMillis() - ShadowSystem.currentTimeMillis()));
        now = ShadowSystem.currentTimeMillis();
    }
    /** Pairs with a fresh code; access given for that long (none when 0). */
    void pair(long access) throws Exception { code = server.mint(); pairId = code.substring(0, 32); if (access > 0) server.entitle(pairId, now + access); Store.pair(app, code); }
    JSONObject device(String action) throws Exception { return new JSONObject().put("action", action).put("pair", pairId).put("secret", code.substring(33)); }
    JSONObject reminder(String id, String repeat, long next) throws Exception {
        JSONObject item = new JSONObject().put("value", new JSONObject().put("message", "Stretch " + id).put("next", next).put("enabled", true).put("snooze", 5).put("repeat", repeat)).put("deleted", false);
        synchronized (Store.class) { Store.load(app).getJSONObject("reminders").put(id, item); Store.save(app); }
        return item.getJSONObject("value");
    }
    JSONObject value(String id) throws Exception { return Store.snapshot(app).getJSONObject("reminders").getJSONObject(id).getJSONObject("value"); }
    void alarm(String action) throws Exception { app.sendBroadcast(new Intent(app, ReminderReceiver.class).setAction(action)); settle(); }
    ShadowAlarmManager alarms() { return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)); }
    ShadowAlarmManager.ScheduledAlarm armed(String action) {
        for (ShadowAlarmManager.ScheduledAlarm a : alarms().getScheduledAlarms()) if (action.equals(shadowOf(a.operation).getSavedIntent().getAction())) return a;
        return null;
    }
    Notification note(int id) { return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id); }
    <T extends Activity> T start(Class<T> type, Intent intent) { return Robolectric.buildActivity(type, intent).setup().get(); }

    /** Runs the main looper until no background thread of the app is left. */
    static void settle() throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!busy()) { shadowOf(Looper.getMainLooper()).idle(); if (!busy()) return; }
            java.util.concurrent.locks.LockSupport.parkNanos(20000000);
        }
        throw new AssertionError("Background work did not finish");
    }
    static boolean busy() { for (Thread t : Thread.getAllStackTraces().keySet()) if (t.getName().startsWith("Thread-") && t.isAlive()) return true; return false; }
    static void await(Check check) throws Exception { for (int i = 0; i < 500 && !check.ok(); i++) { shadowOf(Looper.getMainLooper()).idle(); java.util.concurrent.locks.LockSupport.parkNanos(20000000); } if (!check.ok()) throw new AssertionError("Condition not met"); }

    static <T extends View> List<T> all(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(all(((ViewGroup) root).getChildAt(i), type));
        return found;
    }
    static String text(View root) { StringBuilder s = new StringBuilder(); for (TextView t : all(root, TextView.class)) s.append(t.getText()).append('\n'); return s.toString(); }
    static String text(Activity a) { return text(a.getWindow().getDecorView()); }
    /** Clicks the view labelled label, or the nearest clickable parent of that label. */
    static void tap(View root, String label) throws Exception {
        for (TextView t : all(root, TextView.class)) if (t.getText().toString().equals(label)) { View v = t; while (!v.hasOnClickListeners()) v = (View) v.getParent(); v.performClick(); settle(); return; }
        throw new AssertionError("No " + label + " in\n" + text(root));
    }
    static void tap(Activity a, String label) throws Exception { tap(a.getWindow().getDecorView(), label); }
}
