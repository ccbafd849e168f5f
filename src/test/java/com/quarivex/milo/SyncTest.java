/*
 * Checks how phone and fake server keep reminders, the routine and events in step: routine
 * revisions with conflict recovery, the background sync job, the answer queue, re-arming after
 * boot and what lost access switches off. Another device is played by passing a sync request to
 * server.handle; the phone syncs through Store.sync, the SyncJob service or the boot broadcast.
 */
package com.quarivex.milo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

public class SyncTest extends Fixture {
    /** Opens the routine dialog from the main screen, saves it as it stands and returns what it showed. */
    String saveRoutine(MainActivity main) throws Exception {
        // The dialog text is read before the positive button dismisses it.
        tap(main, "Routine"); AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog(); String shown = text(dialog.getWindow().getDecorView());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); settle(); return shown;
    }

    @Test public void routineSavedReachesTheServerAndAConflictEndsInRecovery() throws Exception {
        pair(DAY); MainActivity main = start(MainActivity.class, new Intent());
        saveRoutine(main);
        JSONObject shared = server.pairings.get(pairId);
        // The first save reaches the server as revision 1 with the default 09:00 start.
        assertEquals(1, shared.getLong("routineRev")); assertEquals("09:00", shared.getJSONObject("hours").getString("start"));
        // Another device saves against revision 1, moving the shared start to 08:00 at revision 2.
        server.handle(device("sync").put("routine", new JSONObject().put("opId", "desk").put("baseRev", 1).put("value", new JSONObject().put("enabled", true).put("start", "08:00").put("end", "16:00"))));
        // This save still builds on revision 1 and conflicts: the phone takes the server's hours
        // and revision 2, keeps its own version under routineRecovery and leaves nothing pending.
        // The dialog opened for it had not yet learned of the conflict.
        assertFalse(saveRoutine(main).contains("Routine changed on another device"));
        JSONObject phone = Store.snapshot(app);
        assertTrue(phone.has("routineRecovery")); assertFalse(phone.has("routinePending"));
        assertEquals("08:00", phone.getJSONObject("hours").getString("start")); assertEquals(2, phone.getLong("routineRev"));
        // Only the next opening shows the conflict notice; saving from it clears recovery and
        // moves the server to revision 3.
        assertTrue(saveRoutine(main).contains("Routine changed on another device"));
        assertFalse(Store.snapshot(app).has("routineRecovery")); assertEquals(3, shared.getLong("routineRev"));
    }

    @Test public void syncJobBringsAnotherDevicesReminderArmsItAndSendsTheStatus() throws Exception {
        // Removing status first proves that the job itself sends the app's status.
        pair(DAY); server.pairings.get(pairId).remove("status");
        server.handle(device("sync").put("reminders", new JSONObject().put("desk", new JSONObject().put("value", new JSONObject().put("message", "Drink water").put("next", now + HOUR).put("enabled", true).put("repeat", "once")))));
        // onStartJob is called directly without JobParameters; settle lets sync and re-arming
        // finish.
        Robolectric.buildService(SyncJob.class).create().get().onStartJob(null); settle();
        assertEquals("Drink water", value("desk").getString("message"));
        assertEquals(now + HOUR, armed("due").triggerAtTime);
        assertEquals("1.0", server.pairings.get(pairId).getJSONObject("status").getString("version"));
    }

    @Test public void queuedAnswersAndEventsReachTheServerOnce() throws Exception {
        pair(DAY); reminder("a", "once", now - 1000); Store.changed(app, "a"); alarm("due");
        // The second sync must send nothing again, so the server keeps two care events and the
        // queue ends empty.
        Store.answer(app, "a", "Dismissed", now - 1000); Store.sync(app); Store.sync(app);
        JSONObject shared = server.pairings.get(pairId);
        assertFalse(shared.getJSONObject("reminders").getJSONObject("a").getJSONObject("value").getBoolean("enabled"));
        assertEquals(2, shared.getJSONArray("care_events").length());
        assertEquals(0, Store.snapshot(app).getJSONObject("queue").getJSONObject("reminders").length());
    }

    @Test public void bootReArmsTheAlarmsAndTheJob() throws Exception {
        pair(DAY); reminder("a", "once", now + HOUR);
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE); jobs.cancelAll();
        // With the job and routine alarm cancelled and no alarm armed, anything armed afterwards
        // can only come from the boot broadcast.
        app.getSystemService(AlarmManager.class).cancel(Routine.alarm(app)); assertNull(armed("due")); assertNull(armed("routine"));
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); settle();
        assertEquals(now + HOUR, armed("due").triggerAtTime);
        assertNotNull(armed("routine")); assertNotNull(jobs.getPendingJob(1));
    }

    @Test public void unpaidGetsNoReminderAndTheEndOfAccessIsTold() throws Exception {
        // pair(0) grants no access time: the overdue reminder is neither shown nor armed, and its
        // card closes at once.
        pair(0); reminder("a", "once", now - 1000); alarm("due");
        assertNull(note("a".hashCode())); assertNull(armed("due"));
        assertTrue(start(ReminderActivity.class, new Intent().putExtra("id", "a").putExtra("occurrence", now - 1000)).isFinishing());
        assertTrue(text(start(MainActivity.class, new Intent())).contains("Your Milo access has ended"));
        // One minute of access re-arms the due alarm after sync; two minutes later the
        // entitlement-expired alarm posts the ended notice and disarms the due and routine alarms.
        server.entitle(pairId, now + MIN); Store.sync(app);
        assertNotNull(armed("due"));
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        alarms().fireAlarm(armed("entitlement-expired")); settle();
        assertEquals("Your Milo access has ended", note(240).extras.getCharSequence("android.title").toString());
        assertNull(armed("due")); assertNull(armed("routine"));
    }
}
