/*
 * Shows a dialog for choosing offline text-to-speech voices for a male and a female companion,
 * kept in the "voices" SharedPreferences. open starts a TextToSpeech engine. Its init callback
 * either releases the engine on failure or, on the UI thread, gathers offline voices, builds the
 * controls from the saved preferences and shows the dialog. The same engine speaks previews and is
 * stopped and shut down when the dialog is dismissed.
 */
package com.quarivex.milo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

public class VoiceSettings {
    static void open(Activity activity) {
        // A one-element array lets the init lambda reach the engine being constructed, since a
        // local variable cannot be used inside its own initializer.
        final TextToSpeech[] tts = new TextToSpeech[1];
        tts[0] = new TextToSpeech(activity, status -> {
            if (status != TextToSpeech.SUCCESS) {
                // The slot stays empty until the constructor returns, so the check avoids a null
                // call if the callback runs before that.
                if (tts[0] != null) tts[0].shutdown();
                Toast.makeText(activity, "No speech engine available", Toast.LENGTH_LONG).show();
                return;
            }
            // The callback's thread is not guaranteed, and the widgets and dialog below must be
            // created on the UI thread.
            activity.runOnUiThread(() -> {
                TextToSpeech speech = tts[0];
                ArrayList<Voice> voices = new ArrayList<>();
                if (speech.getVoices() != null)
                    for (Voice v : speech.getVoices())
                        if (!v.isNetworkConnectionRequired()) voices.add(v);
                // Sorting fixes one order, so position i in the voice spinner, in labels and in
                // voices refers to the same voice.
                voices.sort((left, right) -> left.getName().compareTo(right.getName()));
                // With no offline voice there is nothing to choose, so the engine is released and
                // no dialog is shown.
                if (voices.isEmpty()) {
                    speech.shutdown();
                    Toast.makeText(activity, "Install offline speech voices in Android settings",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                String[] labels = new String[voices.size()];
                for (int i = 0; i < voices.size(); i++)
                    labels[i] = voices.get(i).getLocale() + " · " + voices.get(i).getName();
                LinearLayout panel = new LinearLayout(activity);
                panel.setOrientation(LinearLayout.VERTICAL);
                panel.setPadding(24, 16, 24, 16);
                TextView note = new TextView(activity);
                note.setText("Preview and assign voices. Android engines do not reliably label voice gender. Spoken alerts use your selected companion voice when supported.");
                panel.addView(note);
                SharedPreferences prefs = activity.getSharedPreferences("voices", Context.MODE_PRIVATE);
                CheckBox speak = new CheckBox(activity);
                speak.setText("Speak reminders");
                speak.setChecked(prefs.getBoolean("enabled", false));
                panel.addView(speak);
                CheckBox locked = new CheckBox(activity);
                locked.setText("Speak while the phone is locked");
                locked.setChecked(prefs.getBoolean("locked", true));
                panel.addView(locked);
                Spinner gender = new Spinner(activity);
                gender.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item,
                        new String[]{"Male companion", "Female companion"}));
                // Any stored value other than "female", including the default "male", selects
                // position 0.
                gender.setSelection(prefs.getString("gender", "male").equals("female") ? 1 : 0);
                panel.addView(gender);
                Spinner voice = new Spinner(activity);
                voice.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, labels));
                panel.addView(voice);
                // Show the voice already saved for the chosen companion
                gender.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    public void onItemSelected(AdapterView<?> p, View v, int pos, long id) {
                        // Looks up the voice name saved under the chosen companion's key. If it is
                        // missing (empty default) or no longer installed, nothing matches and the
                        // voice spinner keeps its current position.
                        String saved = prefs.getString(pos == 1 ? "female" : "male", "");
                        for (int i = 0; i < voices.size(); i++) if (voices.get(i).getName().equals(saved)) {
                            voice.setSelection(i);
                            break;
                        }
                    }
                    public void onNothingSelected(AdapterView<?> p) {}
                });
                Button preview = new Button(activity);
                preview.setText("Preview selected voice");
                preview.setOnClickListener(v -> {
                    // The spinner position indexes voices directly because labels were built in
                    // the same order. QUEUE_FLUSH cuts off any preview still playing.
                    speech.setVoice(voices.get(voice.getSelectedItemPosition()));
                    speech.speak("Hello! I'm Milo, your reminder companion.", TextToSpeech.QUEUE_FLUSH, null, "preview");
                });
                panel.addView(preview);
                // The dismiss listener runs after Save, Cancel or back alike, so the engine is
                // released on every exit.
                new AlertDialog.Builder(activity).setTitle("Your companion’s voice").setView(panel)
                        .setPositiveButton("Save", (d, w) -> {
                            // Only the selected companion's key gets the voice name; the other
                            // companion's saved voice is left unchanged.
                            String key = gender.getSelectedItemPosition() == 1 ? "female" : "male";
                            prefs.edit().putBoolean("enabled", speak.isChecked()).putBoolean("locked", locked.isChecked())
                                    .putString("gender", key).putString(key, voices.get(voice.getSelectedItemPosition()).getName()).apply();
                        })
                        .setNegativeButton("Cancel", null)
                        .setOnDismissListener(d -> { speech.stop(); speech.shutdown(); })
                        .show();
            });
        });
    }
}
