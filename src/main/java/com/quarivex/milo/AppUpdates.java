/*
 * Checks a remote update endpoint and offers newer releases, either as a dialog in a running
 * Activity (check) or as a notification from background code (background). Both paths call fetch,
 * which returns the parsed "release" object or null. They then compare its version_code with the
 * installed build through UpdatePolicy.newer. Static fields hold the in-flight flag, the last
 * check time and the open dialog, and they are shared by every Activity that calls check.
 */
package com.quarivex.milo;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

public final class AppUpdates {
    /**
     * Set before the worker thread starts and cleared on the UI thread, so overlapping calls
     * return early.
     */
    static boolean checking;
    /**
     * Start time in ms of the last check; automatic checks wait 15 minutes after it.
     */
    static long lastCheck;
    /**
     * The update dialog currently on screen, or null once it has been dismissed; it stops a second
     * dialog from stacking.
     */
    static AlertDialog prompt;

    /**
     * Android 9 added the long version code; older versions fall back to the int versionCode.
     */
    static long code(PackageInfo pi) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? pi.getLongVersionCode() : pi.versionCode;
    }

    static JSONObject fetch() throws Exception {
        HttpURLConnection c = (HttpURLConnection)
                new URL("https://updates.example/android-update.php").openConnection();
        // Redirects are not followed, so any 3xx reply fails the HTTP_OK check below.
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(15000);
        c.setReadTimeout(20000);
        c.setRequestProperty("Cache-Control", "no-cache");
        try {
            if(c.getResponseCode() != HttpURLConnection.HTTP_OK)
                throw new IOException("Could not check for updates. Try again later.");
            try(InputStream in = c.getInputStream();
                ByteArrayOutputStream body = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                // Reading stops with an error once the body passes 32768 bytes, so at most one
                // 4096-byte buffer beyond that limit is held.
                for(int n; (n = in.read(buffer)) != -1;){
                    body.write(buffer, 0, n);
                    if(body.size() > 32768)
                        throw new IOException("Invalid update response.");
                }
                // A reply without a release object yields null, meaning no update. One that has a
                // release must pass UpdatePolicy.valid on its version_code, size, sha256 and url,
                // or the whole check fails.
                JSONObject release = new JSONObject(body.toString("UTF-8"))
                        .optJSONObject("release");
                if(release != null && !UpdatePolicy.valid(release.optLong("version_code"),
                        release.optLong("size"), release.optString("sha256"), release.optString("url")))
                    throw new IOException("Invalid update details. Contact support.");
                return release;
            }
        } finally {
            c.disconnect();
        }
    }

    static void check(final Activity activity, final boolean manual) {
        long now = System.currentTimeMillis();
        // Automatic checks run at most every 900000 ms. For example, with lastCheck 1000000 and
        // now 1600000 the call returns early. Manual checks skip the interval but not an in-flight
        // check.
        if(checking || !(manual || now - lastCheck >= 15L * 60L * 1000L)) return;
        checking = true;
        lastCheck = now;
        new Thread(() -> {
            JSONObject release = null;
            String error = null;
            try {
                release = fetch();
                // A release no newer than the installed build is treated like no release. A
                // missing version_code throws, and the exception text becomes the error message.
                if(release != null && !UpdatePolicy.newer(code(activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0)), release.getLong("version_code")))
                    release = null;
            } catch(Exception e) { error = e.getMessage(); }
            final JSONObject offered = release;
            final String message = error;
            activity.runOnUiThread(() -> {
                // The flag is cleared before the activity checks, so a later call can run even
                // when this result is dropped.
                checking = false;
                if(activity.isFinishing() || activity.isDestroyed() || !activity.hasWindowFocus())
                    return;
                if(offered == null) {
                    // Automatic checks stay silent when nothing is offered; manual ones show
                    // either the error or the up-to-date message.
                    if(manual)
                        new AlertDialog.Builder(activity)
                                .setTitle("Milo updates")
                                .setMessage(message == null ? "You have the latest published version." : message)
                                .setPositiveButton("OK", null).show();
                    return;
                }
                if(prompt != null && prompt.isShowing()) return;
                // A required update makes the dialog non-cancelable and replaces Later with a
                // button that finishes the activity.
                boolean required = offered.optBoolean("required");
                AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                        .setTitle("Milo update available")
                        .setMessage("Version " + offered.optString("version") + " · "
                                + String.format(Locale.US, "%.1f MB",
                                offered.optLong("size") / 1_000_000.0)
                                + "\n\n" + offered.optString("notes")
                                + "\n\nDownload the update, then confirm installation. Your pairing and reminders stay saved.")
                        .setPositiveButton("Download update", (d, w) ->
                                activity.startActivity(new Intent(activity, UpdateActivity.class)))
                        .setCancelable(!required);
                if(!required) dialog.setNegativeButton("Later", null);
                else dialog.setNegativeButton("Close app", (d, w) -> activity.finish());
                prompt = dialog.create();
                // Clearing prompt on dismiss lets the next check show a dialog again.
                prompt.setOnDismissListener(d -> prompt = null);
                prompt.show();
            });
        }).start();
    }

    // Posts an update notification once per new version; failures are silently ignored.
    static void background(Context context) {
        // fetch runs synchronously on the calling thread. Network access on the main thread
        // throws, and like every other error here that exception is swallowed.
        try {
            JSONObject release = fetch();
            long current = code(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
            NotificationManager manager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            // When nothing newer is published, any earlier update notification with id 274 is
            // withdrawn.
            if(release == null || !UpdatePolicy.newer(current, release.optLong("version_code"))){
                manager.cancel(274);
                return;
            }
            SharedPreferences prefs = context.getSharedPreferences("app_updates", Context.MODE_PRIVATE);
            long version = release.optLong("version_code");
            // The stored version stops repeats. It is written only after notify, so a run stopped
            // by the permission check leaves it unchanged and a later run tries again.
            if(prefs.getLong("notified", 0) == version) return;
            // From Android 13 on, posting needs the runtime POST_NOTIFICATIONS permission.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                            != PackageManager.PERMISSION_GRANTED) return;
            manager.createNotificationChannel(new NotificationChannel("milo_updates",
                    "Milo app updates", NotificationManager.IMPORTANCE_DEFAULT));
            PendingIntent page = PendingIntent.getActivity(context, 274,
                    new Intent(context, UpdateActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The small icon is looked up by its resource name at runtime.
            int icon = context.getResources().getIdentifier("milo", "drawable",
                    context.getPackageName());
            manager.notify(274, new Notification.Builder(context, "milo_updates")
                    .setSmallIcon(icon).setContentTitle("Milo update available")
                    .setContentText("Version " + release.optString("version")
                            + " · Tap to download and update")
                    .setContentIntent(page).setAutoCancel(true).build());
            prefs.edit().putLong("notified", version).apply();
        } catch(Exception ignored) {
        }
    }
}
