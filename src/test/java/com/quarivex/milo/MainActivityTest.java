/*
 * Drives the main screen, the QR scanner, the routine notice and the settings dialogs, then checks
 * what each user action leaves behind: values in Store.snapshot, armed alarms, posted
 * notifications and started system pages. Each test builds state through Fixture's pair, reminder
 * and alarm, acts through tap and type, and calls settle after anything that completes later.
 * Assertions read the same stored keys and fake server the app uses, so renaming a stored key
 * breaks these tests.
 */
package com.quarivex.milo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends Fixture {
    MainActivity main() { return start(MainActivity.class, new Intent()); }
    /**
     * Fields are picked by their order among all EditText views in the window, so index 0 is the
     * first field of whatever screen is showing; adding a field above it shifts every index.
     */
    void type(Activity a, int field, String s) { all(a.getWindow().getDecorView(), EditText.class).get(field).setText(s); }

    @Test public void pairsByTypingTheCodeAfterRefusingBadOnes() throws Exception {
        MainActivity main = main();
        // A five-character code is refused as incomplete. The next one has the full shape, 32 hex
        // characters, a dot and 32 more, but the server never minted it, so it fails lookup and
        // nothing is stored under pair.
        type(main, 0, "12345"); tap(main, "Pair");
        assertTrue(text(main).contains("Enter the whole pairing code shown on your desktop."));
        type(main, 0, "0123456789abcdef0123456789abcdef.0123456789abcdef0123456789abcdef"); tap(main, "Pair");
        assertTrue(text(main).contains("That pairing code is not known."));
        assertFalse(Store.snapshot(app).has("pair"));
        // The first 32 characters of a minted code are the pairing id: the server is entitled
        // under that id for a day, and the app stores it under pair.
        code = server.mint(); server.entitle(code.substring(0, 32), now + DAY);
        type(main, 0, code); tap(main, "Pair");
        assertTrue(text(main).contains("Next reminder"));
        assertEquals(code.substring(0, 32), Store.snapshot(app).getString("pair"));
    }

    @Test public void pairsWithTheScannedQrCode() throws Exception {
        code = server.mint(); server.entitle(code.substring(0, 32), now + DAY);
        MainActivity main = main(); tap(main, "Scan QR code");
        // The scanner is started for a result, so this intent later pairs its result with the
        // request when it is handed back to the main screen.
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        ScanActivity scanner = start(ScanActivity.class, scan);
        Camera camera = Camera.open(); Camera.Parameters p = camera.getParameters(); p.setPreviewSize(240, 240); camera.setParameters(p);
        BitMatrix qr = new QRCodeWriter().encode("milo://pair/" + code, BarcodeFormat.QR_CODE, 240, 240);
        // A 240×240 frame in the camera's NV21 preview layout takes 240*240*3/2 = 86400 bytes:
        // 57600 luma bytes, one per pixel, then 28800 chroma bytes left at 128, meaning no colour.
        // Dark QR modules become luma 0 and light ones 255.
        byte[] frame = new byte[240 * 240 * 3 / 2]; Arrays.fill(frame, (byte) 128);
        for (int y = 0; y < 240; y++) for (int x = 0; x < 240; x++) frame[y * 240 + x] = qr.get(x, y) ? 0 : (byte) 255;
        camera.setPreviewCallback(scanner); shadowOf(camera).invokePreviewCallback(frame); settle();
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, shadowOf(scanner).getResultIntent()); settle();
        assertEquals(code.substring(0, 32), Store.snapshot(app).getString("pair"));
        assertTrue(text(main).contains("Next reminder"));
    }

    @Test public void addsAReminderAndListsItButRefusesAnEmptyMessage() throws Exception {
        pair(DAY); MainActivity main = main(); tap(main, "Reminders"); tap(main, "＋ Add a reminder");
        // Saving with the message still empty must only raise a toast.
        tap(main, "Save reminder");
        assertEquals("Enter a reminder message.", ShadowToast.getTextOfLatestToast());
        type(main, 0, "Stand up and stretch"); tap(main, "Save reminder");
        assertTrue(text(main).contains("Stand up and stretch"));
        // The reminder key is generated, so the test takes the only key in the stored map.
        JSONObject reminders = Store.snapshot(app).getJSONObject("reminders"); JSONObject value = reminders.getJSONObject(reminders.keys().next()).getJSONObject("value");
        // A new reminder defaults to one hour from now, repeating once; the due alarm is armed for
        // that time and one change waits in the sync queue.
        assertEquals(now + HOUR, value.getLong("next")); assertEquals("once", value.getString("repeat"));
        assertEquals(now + HOUR, armed("due").triggerAtTime);
        assertTrue(Store.snapshot(app).getJSONObject("queue").getJSONObject("reminders").length() == 1);
    }

    @Test public void theNoticesYesOpensTheAddForm() throws Exception {
        pair(DAY); Alerts.routine(app, false);
        ReminderActivity notice = start(ReminderActivity.class, shadowOf(note(260).contentIntent).getSavedIntent());
        tap(notice, "Yes, add reminder");
        assertTrue(text(start(MainActivity.class, shadowOf(notice).getNextStartedActivity())).contains("New reminder"));
    }

    @Test public void voiceSettingsSaveSpeakingTheCompanionVoiceAndTheLockScreenChoice() throws Exception {
        pair(DAY); MainActivity main = main(); tap(main, "Settings");
        // The voices are registered first; the dialog appears only after onInit reports SUCCESS,
        // which the shadow engine never calls by itself.
        for (String name : new String[] { "milo-a", "milo-b" }) ShadowTextToSpeech.addVoice(new Voice(name, Locale.US, Voice.QUALITY_HIGH, Voice.LATENCY_LOW, false, null));
        tap(main, "Voice"); shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS); settle();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Checking the first box and clearing the second, then picking index 1 in both spinners,
        // must end with enabled true, locked false, milo-b under female and female as the gender.
        CheckBox speak = all(dialog.getWindow().getDecorView(), CheckBox.class).get(0), locked = all(dialog.getWindow().getDecorView(), CheckBox.class).get(1);
        speak.setChecked(true); locked.setChecked(false);
        all(dialog.getWindow().getDecorView(), Spinner.class).get(0).setSelection(1); all(dialog.getWindow().getDecorView(), Spinner.class).get(1).setSelection(1);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); settle();
        SharedPreferences voices = app.getSharedPreferences("voices", Context.MODE_PRIVATE);
        assertTrue(voices.getBoolean("enabled", false)); assertFalse(voices.getBoolean("locked", true)); assertEquals("milo-b", voices.getString("female", null));
        assertEquals("female", voices.getString("gender", null));
    }

    @Test public void testButtonsPostThePreviewNowAndInAMinute() throws Exception {
        pair(DAY); MainActivity main = main();
        tap(main, "Test reminder");
        Notification preview = note("milo-test".hashCode());
        assertEquals("Milo reminder preview", preview.extras.getCharSequence(Notification.EXTRA_TITLE).toString()); assertNull(preview.actions);
        // Cancelling everything makes the next lookup under the same id find the delayed notice,
        // not the earlier preview.
        app.getSystemService(NotificationManager.class).cancelAll();
        // The clock is read just before the tap, so the test alarm must trigger exactly one minute
        // after it.
        long tapped = ShadowSystem.currentTimeMillis(); tap(main, "Test in 1 minute");
        ShadowAlarmManager.ScheduledAlarm later = armed("test");
        assertEquals(tapped + MIN, later.triggerAtTime);
        alarms().fireAlarm(later); settle();
        assertEquals("Time to drink some water", note("milo-test".hashCode()).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test public void fullScreenSwitchMakesTheNextReminderFullScreenAndOffChecksOpenAndroidsPages() throws Exception {
        // Exact alarms are reported as not allowed, which makes the precise-timing row read off
        // with a tap prompt.
        pair(DAY); ShadowAlarmManager.setCanScheduleExactAlarms(false);
        MainActivity main = main(); tap(main, "Settings");
        // Turning on the first switch of Settings saves full_screen and opens Android's
        // full-screen intent page.
        all(main.getWindow().getDecorView(), Switch.class).get(0).performClick();
        assertTrue(app.getSharedPreferences("reminder_display", Context.MODE_PRIVATE).getBoolean("full_screen", false));
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(main).getNextStartedActivity().getAction());
        tap(main, "Precise timing: off · tap to allow");
        assertEquals(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, shadowOf(main).getNextStartedActivity().getAction());
        // With the grant faked through PhoneShadows.FullScreen, the overdue reminder shown by the
        // due alarm uses one pending intent as both its content and full-screen intent.
        PhoneShadows.FullScreen.granted = true; reminder("a", "once", now - 1000); alarm("due");
        assertEquals(note("a".hashCode()).contentIntent, note("a".hashCode()).fullScreenIntent);
    }
}
