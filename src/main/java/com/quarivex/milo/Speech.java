/*
 * Starts spoken reminders. say checks the "enabled" flag in the "voices" preferences, then either
 * records that speaking is off or starts SpeechService in the foreground with the text. result
 * stores the latest status and its time in the same preferences. SpeechService reports its outcome
 * the same way.
 */
package com.quarivex.milo;

import android.content.Context;
import android.content.Intent;

/** Starts a short foreground service to read one scheduled reminder. */
public final class Speech {
    static void result(Context context, String status) {
        context.getSharedPreferences("voices", Context.MODE_PRIVATE).edit()
                .putString("last_status", status)
                .putLong("last_voice_at", System.currentTimeMillis()).apply();
    }
    static void say(Context c, String text) {
        Context app = c.getApplicationContext();
        if (!app.getSharedPreferences("voices", Context.MODE_PRIVATE).getBoolean("enabled", false)) {
            result(app, "Speak reminders is off");
            return;
        }
        try {
            app.startForegroundService(new Intent(app, SpeechService.class)
                    .putExtra("text", text));
        } catch (RuntimeException ignored) {
            result(app, "Background voice blocked. Enable precise timing and test again.");
        }
    }
}
