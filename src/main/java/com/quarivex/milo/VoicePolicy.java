/*
 * Returns the first reason spoken reminders cannot play, checking in order the setting,
 * lock-screen voice, silent or Do Not Disturb mode, and media volume, or null if nothing blocks
 * them.
 */
package com.quarivex.milo;

final class VoicePolicy {
    static String blocked(boolean enabled, boolean lockScreenEnabled, boolean locked, boolean audible, boolean interruptionsAllowed, int mediaVolume) {
        if (!enabled) return "Speak reminders is off";
        if (locked && !lockScreenEnabled) return "Lock-screen voice is off";
        if (!audible || !interruptionsAllowed) return "Phone is silent or Do Not Disturb is on";
        if (mediaVolume <= 0) return "Media volume is zero";
        return null;
    }
}
