/*
 * Shows a dialog, built in code, that edits the shared working routine: an on/off switch, start
 * and end times, a set of weekdays, a list of holiday dates and two notice switches. The fields
 * are filled from Routine.hours applied to the Store.snapshot JSON. Save is wired after the dialog
 * is shown so that a validation error only shows a toast and leaves the dialog open. A valid
 * routine is written inside a lock on Store.class. It goes into the object from Store.load as
 * "hours", together with a "routinePending" record. The code then calls Store.save, Store.schedule
 * and Store.syncSoon, and also runs Store.sync on a new thread.
 */
package com.quarivex.milo;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/** Native settings for the shared working routine used by all devices. */
final class RoutineSettings {
    static void open(Activity a) {
        try {
            JSONObject root = Store.snapshot(a);
            JSONObject h = Routine.hours(root);

            LinearLayout box = new LinearLayout(a);
            box.setOrientation(LinearLayout.VERTICAL);
            // 20 dp is converted to pixels using the screen density. At density 2.0 this gives 40
            // px on every side.
            int pad = (int) (20 * a.getResources().getDisplayMetrics().density);
            box.setPadding(pad, pad, pad, pad);
            ScrollView scroll = new ScrollView(a);
            scroll.addView(box);

            Switch enabled = new Switch(a);
            enabled.setText("Use working days and hours");
            // optBoolean gives false when "enabled" is missing, so a new routine starts switched
            // off. The times fall back to 09:00 and 18:00.
            enabled.setChecked(h.optBoolean("enabled"));
            box.addView(enabled);

            EditText start = field(a, box, "Start time · HH:mm",
                    h.optString("start", "09:00"));
            EditText end = field(a, box, "End time · HH:mm",
                    h.optString("end", "18:00"));

            TextView daysLabel = new TextView(a);
            daysLabel.setText("Working days");
            box.addView(daysLabel);
            // This array is indexed Sunday = 0 through Saturday = 6, whatever order the boxes are
            // shown in. Save reads it back by index, so stored day numbers follow the same scheme.
            CheckBox[] days = new CheckBox[7];
            JSONArray selected = h.optJSONArray("days");
            String[] names = {"Sunday", "Monday", "Tuesday", "Wednesday",
                    "Thursday", "Friday", "Saturday"};
            // Days are listed Monday first, Sunday last; indexes follow Sunday = 0.
            for (int day : new int[]{1, 2, 3, 4, 5, 6, 0}) {
                CheckBox c = new CheckBox(a);
                days[day] = c;
                c.setText(names[day]);
                // With no stored "days" array, every day starts checked. Otherwise only the days
                // whose numbers appear in the array are checked.
                boolean checked = selected == null;
                if (selected != null)
                    for (int i = 0; i < selected.length(); i++)
                        if (selected.optInt(i) == day) checked = true;
                c.setChecked(checked);
                box.addView(c);
            }

            JSONArray savedHolidays = h.optJSONArray("holidays");
            List<String> holidays = new ArrayList<>();
            if (savedHolidays != null)
                for (int i = 0; i < savedHolidays.length(); i++)
                    holidays.add(savedHolidays.optString(i));
            // Saved holidays are joined with ", " for editing. Save splits the text on commas
            // again, so the text round-trips.
            EditText holidaysText = field(a, box,
                    "Holiday dates · YYYY-MM-DD, separated by commas",
                    String.join(", ", holidays));
            holidaysText.setMinLines(2);

            Switch nudges = new Switch(a);
            nudges.setText("Ask once if no reminders today");
            // Unlike "enabled", both notice switches default to on when their keys are missing.
            nudges.setChecked(h.optBoolean("nudges", true));
            box.addView(nudges);
            Switch holidayNotice = new Switch(a);
            holidayNotice.setText("One mobile greeting on days off");
            holidayNotice.setChecked(h.optBoolean("holidayNotice", true));
            box.addView(holidayNotice);
            TextView note = new TextView(a);
            // The prefix about another device is added only while the snapshot contains a
            // "routineRecovery" key.
            note.setText((root.has("routineRecovery")
                    ? "Routine changed on another device; shared settings are loaded. Review and save your preferences. " : "")
                    + "Settings sync with your paired desktop. Days and hours "
                    + "use this device's timezone. Repeating reminders follow "
                    + "your working routine. One-time reminders use their "
                    + "chosen date and time, even on days off or outside "
                    + "working hours.");
            box.addView(note);

            // The positive button gets a null listener here and its real handler in the show
            // listener. A listener passed to the builder would dismiss the dialog on every click,
            // including clicks that fail validation.
            AlertDialog dialog = new AlertDialog.Builder(a)
                    .setTitle("Your working routine")
                    .setView(scroll)
                    .setPositiveButton("Save", null)
                    .setNegativeButton("Cancel", null)
                    .create();
            dialog.setOnShowListener(d -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(btn -> {
                try {
                    String s = start.getText().toString().trim();
                    String e = end.getText().toString().trim();
                    // The pattern accepts 00:00 through 23:59 with two-digit hours only, so "9:00"
                    // is rejected. Both times are checked even when the routine is off. Equal
                    // times are refused only when it is on.
                    if (!s.matches("([01][0-9]|2[0-3]):[0-5][0-9]")
                            || !e.matches("([01][0-9]|2[0-3]):[0-5][0-9]")
                            || (enabled.isChecked() && s.equals(e))) {
                        throw new Exception("Enter valid, different start and end times.");
                    }
                    JSONArray daySet = new JSONArray();
                    // Day numbers are written in ascending order. With Monday through Friday
                    // checked the array is [1,2,3,4,5].
                    for (int i = 0; i < 7; i++) if (days[i].isChecked()) daySet.put(i);
                    if (daySet.length() == 0)
                        throw new Exception("Select at least one working day.");

                    JSONArray holidaysSet = new JSONArray();
                    // The LinkedHashSet drops repeated dates and keeps the order they were first
                    // typed in. The 100-date limit below therefore counts distinct dates.
                    Set<String> parsedHolidays = new LinkedHashSet<>();
                    for (String part : holidaysText.getText().toString().split(",")) {
                        String holiday = part.trim();
                        // Blank pieces are skipped, so an empty field or a trailing comma is
                        // allowed. An empty field gives an empty holidays array.
                        if (holiday.isEmpty()) continue;
                        // Non-lenient parsing throws on an impossible day, such as the 30th of
                        // February. That exception reaches the catch below, and its own message is
                        // what the toast shows.
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        format.setLenient(false);
                        // Parsing and then formatting must give back the exact input. Together
                        // with the regex, this means only real dates written as four-digit year,
                        // two-digit month and two-digit day pass.
                        if (!holiday.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}")
                                || !format.format(format.parse(holiday)).equals(holiday))
                            throw new Exception("Use valid YYYY-MM-DD holiday dates.");
                        parsedHolidays.add(holiday);
                    }
                    if (parsedHolidays.size() > 100)
                        throw new Exception("Use at most 100 holiday dates.");
                    for (String holiday : parsedHolidays)
                        holidaysSet.put(holiday);

                    JSONObject nextRoutine = new JSONObject()
                            .put("enabled", enabled.isChecked())
                            .put("start", s).put("end", e)
                            .put("days", daySet)
                            .put("holidays", holidaysSet)
                            .put("nudges", nudges.isChecked())
                            .put("holidayNotice", holidayNotice.isChecked());
                    // The stored object is changed and saved while holding the lock on
                    // Store.class. Other code that locks the same class cannot interleave with
                    // this read-modify-write.
                    synchronized (Store.class) {
                        JSONObject stored = Store.load(a);
                        stored.remove("routineAttemptDay");
                        // Each save gets a new random opId. baseRev copies the stored routineRev,
                        // or 0 when that key is missing. The same routine object goes both into
                        // "hours" and into the pending record's "value".
                        stored.put("hours", nextRoutine).put("routinePending", new JSONObject()
                                .put("opId", UUID.randomUUID().toString())
                                .put("baseRev", stored.optLong("routineRev"))
                                .put("value", nextRoutine));
                        Store.save(a);
                        Store.schedule(a);
                    }
                    // The sync is asked for twice: once through syncSoon and once right away on a
                    // new thread. Any exception from the immediate attempt is dropped, and the
                    // toast only promises a later sync.
                    Store.syncSoon(a);
                    new Thread(() -> {
                        try {
                            Store.sync(a);
                        } catch (Exception ignored) {
                        }
                    }).start();
                    // The dialog is dismissed only after every check and the store update have
                    // succeeded.
                    dialog.dismiss();
                    Toast.makeText(a, "Saved. Your routine will sync when connected.",
                            Toast.LENGTH_LONG).show();
                } catch (Exception err) {
                    // Any failure in validation or storage shows that exception's message, and the
                    // dialog stays open for editing.
                    Toast.makeText(a, err.getMessage(), Toast.LENGTH_LONG).show();
                }
            }));
            dialog.show();
        } catch (Exception ignored) {
            // This catch covers building the dialog, for example if reading the snapshot or the
            // routine throws. In that case no dialog is shown.
            Toast.makeText(a, "Could not open working routine.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Adds a label, then an editable text box below it, to the given layout. It returns the box so
     * the caller can read its text on save.
     */
    static EditText field(Activity a, LinearLayout box, String label, String value) {
        TextView l = new TextView(a);
        l.setText(label);
        box.addView(l);
        EditText f = new EditText(a);
        f.setInputType(InputType.TYPE_CLASS_TEXT);
        f.setText(value);
        box.addView(f);
        return f;
    }
}
