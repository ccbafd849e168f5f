/*
 * Exercises what happens when reminder alarms fire and when the user answers: which notifications
 * appear, what stored next time results, which alarm is armed next and whether speech starts.
 * Reminders and working hours are written straight into Store, alarms are fired through Fixture's
 * alarm, and answers come from notification actions, the reminder card or Store.answer. The last
 * tests call Routine.inside and Routine.effective directly to pin the working-window rules,
 * including windows that cross midnight.
 */
package com.quarivex.milo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.text.format.DateFormat;

import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowTextToSpeech;

public class ReminderTest extends Fixture {
    /**
     * Opens the card for one occurrence of a reminder, named by its id and the occurrence time in
     * milliseconds.
     */
    ReminderActivity card(String id, long occurrence) { return start(ReminderActivity.class, new Intent(app, ReminderActivity.class).putExtra("id", id).putExtra("occurrence", occurrence)); }
    /**
     * Counts Shown entries in the stored activity log, used to prove that a repeated alarm does
     * not show the same occurrence twice.
     */
    int shown() throws Exception { JSONArray a = Store.snapshot(app).getJSONArray("activity"); int n = 0; for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("type").equals("Shown")) n++; return n; }

    @Test public void dueReminderIsShownOnceSpokenAndTheNextOneArmed() throws Exception {
        pair(DAY); app.getSharedPreferences("voices", Context.MODE_PRIVATE).edit().putBoolean("enabled", true).apply(); app.getSystemService(AudioManager.class).setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // a is one second overdue and repeats daily, b fires once an hour from now; after a is
        // shown the due alarm must point at b, now + HOUR.
        reminder("a", "daily", now - 1000); reminder("b", "once", now + HOUR);
        alarm("due");
        Notification n = note("a".hashCode());
        assertEquals("Stretch a", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Done|Snooze 5 min|Dismiss", n.actions[0].title + "|" + n.actions[1].title + "|" + n.actions[2].title);
        assertEquals(now + HOUR, armed("due").triggerAtTime);
        // The alarm only records the speech service start, so the test builds SpeechService with
        // that intent and triggers the engine's onInit itself.
        Intent say = shadowOf(app).getNextStartedService();
        ShadowTextToSpeech.addVoice(new Voice("milo", Locale.getDefault(), Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, null));
        Robolectric.buildService(SpeechService.class, say).create().startCommand(0, 1);
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()); engine.getOnInitListener().onInit(TextToSpeech.SUCCESS); settle();
        assertEquals("Stretch a", engine.getLastSpokenText());
        alarm("due");
        assertEquals(1, shown());
    }

    @Test public void speechOffRecordsWhyNothingWasSaid() throws Exception {
        pair(DAY); reminder("a", "once", now - 1000); alarm("due");
        // With speech never enabled no service is started, yet last_status still records the
        // reason.
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals("Speak reminders is off", app.getSharedPreferences("voices", Context.MODE_PRIVATE).getString("last_status", null));
    }

    @Test public void answersFromNotificationAndCardMoveNextAndCloseTheCard() throws Exception {
        // a repeats daily at 08:00 and o once; both are one second overdue.
        pair(DAY); reminder("a", "daily", now - 1000).put("time", "08:00"); reminder("o", "once", now - 1000);
        alarm("due");
        ReminderActivity open = card("a", now - 1000);
        // Snooze is the second action; its new next time is five minutes after the clock read just
        // before sending.
        long snoozed = ShadowSystem.currentTimeMillis() + 5 * MIN; note("a".hashCode()).actions[1].actionIntent.send(); settle();
        assertEquals(snoozed, value("a").getLong("next"));
        // A card already open for this occurrence must close within two seconds of an answer given
        // elsewhere.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(open.isFinishing());
        ReminderActivity again = card("a", snoozed);
        tap(again, "✓  Done");
        // Done on a daily reminder moves next to its 08:00 time within the coming day.
        long next = value("a").getLong("next");
        assertTrue(next > now && next <= now + DAY);
        assertEquals("08:00", DateFormat.format("HH:mm", next).toString());
        assertTrue(again.isFinishing());
        // Dismiss, the third action, disables a once reminder and removes its notification.
        note("o".hashCode()).actions[2].actionIntent.send(); settle();
        assertFalse(value("o").getBoolean("enabled"));
        assertNull(note("o".hashCode()));
    }

    @Test public void staleAnswersAreIgnoredAndSnoozeIsAtLeastOneMinute() throws Exception {
        // Store.answer acts only when the occurrence equals the reminder's current next: now -
        // 5000 differs from now - 1000, so Done is ignored. The matching Snoozed gives now + MIN
        // although snooze is 0, the one-minute floor.
        pair(DAY); reminder("a", "once", now - 1000).put("snooze", 0);
        Store.answer(app, "a", "Done", now - 5000);
        assertTrue(value("a").getBoolean("enabled"));
        Store.answer(app, "a", "Snoozed", now - 1000);
        assertEquals(now + MIN, value("a").getLong("next"));
    }

    void hours(int... days) throws Exception {
        JSONArray d = new JSONArray(); for (int day : days) d.put(day);
        // The Store class lock is held across load and save so the test's edit is not interleaved
        // with the app's own; the window spans the whole day on the listed days.
        synchronized (Store.class) { Store.load(app).put("hours", new JSONObject().put("enabled", true).put("start", "00:00").put("end", "23:59").put("days", d)); Store.save(app); }
    }

    @Test public void routineNoticeOnAnEmptyWorkingDayNoneWhenOneIsDueAndTheDayOffGreeting() throws Exception {
        pair(DAY); hours(0, 1, 2, 3, 4, 5, 6);
        // Every day is a working day and nothing is due, so the routine alarm posts the empty-day
        // notice; answering No closes both the card and the notice.
        alarm("routine");
        Notification n = note(260);
        assertEquals("No reminders for today", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        ReminderActivity notice = start(ReminderActivity.class, shadowOf(n.contentIntent).getSavedIntent());
        tap(notice, "No, ask next working day");
        assertTrue(notice.isFinishing()); assertNull(note(260));
        // Each later day advances the looper and now together and re-entitles the pairing, since
        // pair(DAY) granted access only until the first day ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1)); now += DAY;
        server.entitle(pairId, now + DAY); Store.sync(app); reminder("a", "once", now + HOUR);
        alarm("routine");
        assertNull(note(260));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1)); now += DAY;
        server.entitle(pairId, now + DAY); Store.sync(app);
        // DAY_OF_WEEK % 7 yields a day number other than today's in this numbering, so today
        // becomes a day off.
        Calendar today = Calendar.getInstance(); today.setTimeInMillis(now); hours(today.get(Calendar.DAY_OF_WEEK) % 7);
        alarm("routine");
        assertEquals("Enjoy your day off", note(260).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    }

    @Test public void outsideWorkingHoursOnlyOnceRemindersShowAndTheRestWaitForTheStart() throws Exception {
        pair(DAY); reminder("d", "daily", now - 1000); reminder("o", "once", now - 1000);
        synchronized (Store.class) { Store.load(app).put("hours", new JSONObject().put("enabled", true).put("start", "12:00").put("end", "18:00")); Store.save(app); }
        // The alarm fires before the 12:00 start: the once reminder shows, the daily one waits,
        // and the due alarm is armed at the window start, two hours from now.
        alarm("due");
        assertNull(note("d".hashCode())); assertNotNull(note("o".hashCode()));
        assertEquals(now + 2 * HOUR, armed("due").triggerAtTime);
    }

    @Test public void workingWindowsIncludingOvernight() throws Exception {
        JSONObject day = new JSONObject("{enabled:true,start:'09:00',end:'18:00'}"), night = new JSONObject("{enabled:true,start:'22:00',end:'06:00',days:[1]}");
        Calendar monday = Calendar.getInstance(); monday.setTimeInMillis(now);
        // Start is inclusive and end exclusive: 09:00 is inside, 18:00 is not.
        assertTrue(Routine.inside(day, at(monday, 0, 9, 0))); assertFalse(Routine.inside(day, at(monday, 0, 18, 0)));
        // The night window listed for day 1 covers 23:00 that day and 05:00 the next morning,
        // since it began the evening before, but not 05:00 on the base day or 07:00 the next.
        assertTrue(Routine.inside(night, at(monday, 0, 23, 0))); assertTrue(Routine.inside(night, at(monday, 1, 5, 0)));
        assertFalse(Routine.inside(night, at(monday, 0, 5, 0))); assertFalse(Routine.inside(night, at(monday, 1, 7, 0)));
        // effective gives the next moment inside the window: from the next morning at 07:00 that
        // is 22:00 seven days after the base.
        assertEquals(at(monday, 7, 22, 0), Routine.effective(night, at(monday, 1, 7, 0)));
    }
    /**
     * Works on a clone so the base stays reusable; seconds and milliseconds are zeroed so results
     * compare exactly with computed times.
     */
    long at(Calendar base, int days, int hour, int minute) { Calendar c = (Calendar) base.clone(); c.add(Calendar.DAY_OF_MONTH, days); c.set(Calendar.HOUR_OF_DAY, hour); c.set(Calendar.MINUTE, minute); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0); return c.getTimeInMillis(); }
}
