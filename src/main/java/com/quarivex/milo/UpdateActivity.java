/*
 * Shows a screen that checks whether a newer release of the app is published, downloads its APK
 * into app-private storage, verifies it and passes it to Android's installer. onCreate builds the
 * views and starts load(). After that, the single action button runs load, download or install,
 * depending on whether release details are known and whether an update file already exists.
 * Network and file work runs on new threads, and results return through ui(), which drops them
 * once the activity is closing. The busy flag keeps a second operation from starting while one
 * runs, and verify() must pass before a file is offered for installation.
 */
package com.quarivex.milo;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONObject;

public class UpdateActivity extends Activity {
    static final int PURPLE = 0xFF753FE8;
    TextView status;
    Button action;
    ProgressBar progress;
    /**
     * Details of a newer release from the last check. Null means no newer release is known, and
     * then the action button runs load() again.
     */
    JSONObject release;
    /**
     * Where a downloaded update ends up. Its existence is what switches the button to installing,
     * so load(), download() and install() delete it whenever verification fails.
     */
    File apk;
    /**
     * True while the user has been sent to the unknown-sources settings screen, so onResume can
     * report whether the permission was granted.
     */
    boolean waiting;
    /**
     * Set at the start of load, download or install and cleared by their UI callback or by
     * error(). The click handler ignores taps in between.
     */
    volatile boolean busy;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // UpdateApkProvider opens the same relative path, so the two must change together.
        apk = new File(getFilesDir(), "updates/update.apk");
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 24 dp to pixels, for example 48 px at density 2.0.
        int pad = (int) (24 * getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(0xFFFAF7FF);
        // Adds the system bar insets to the base padding once they arrive, so content is not drawn
        // under the status or navigation bars.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            view.setPadding(insets.getSystemWindowInsetLeft() + pad, insets.getSystemWindowInsetTop() + pad, insets.getSystemWindowInsetRight() + pad, pad + insets.getSystemWindowInsetBottom());
            return insets;
        });
        TextView title = new TextView(this);
        title.setText("Milo app updates");
        title.setTextSize(26);
        title.setTextColor(PURPLE);
        root.addView(title);
        status = new TextView(this);
        status.setText("Checking for updates…");
        status.setTextSize(16);
        status.setPadding(0, pad, 0, pad);
        root.addView(status);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        progress.setMax(100);
        progress.setVisibility(View.GONE);
        root.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        action = new Button(this);
        action.setText("Check again");
        action.setAllCaps(false);
        root.addView(action, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        // Chooses the step from state. With no release it checks again. With a release and a file
        // on disk it installs, and install() verifies the file again first. Otherwise it
        // downloads.
        action.setOnClickListener(view -> {
            if (busy) return;
            if (release == null) load();
            else if (apk.isFile()) install();
            else download();
        });
        Button back = new Button(this);
        back.setText("Back to Milo");
        back.setAllCaps(false);
        root.addView(back);
        back.setOnClickListener(view -> finish());
        setContentView(root);
        load();
    }

    /**
     * Posts work to the main thread and skips it if the activity is finishing or destroyed, so a
     * late worker result never touches the views of a closed screen.
     */
    void ui(Runnable runnable) {
        runOnUiThread(() -> {
            if (!isFinishing() && !isDestroyed()) runnable.run();
        });
    }

    /**
     * Resets the screen after any failure and picks the button label from state. A failed check
     * leaves release null and shows "Check again". A failed download keeps release but has no
     * file, so it shows "Retry download".
     */
    void error(Exception exception) {
        ui(() -> {
            busy = false;
            progress.setVisibility(View.GONE);
            status.setText(exception.getMessage() == null ? "Update failed. Please try again." : exception.getMessage());
            action.setEnabled(true);
            action.setText(apk.isFile() ? "Install update" : release == null ? "Check again" : "Retry download");
        });
    }

    /**
     * Fetches the published release on a worker thread and compares its version code with the
     * installed one. If it is not newer, it clears the state. Otherwise it keeps the details and
     * checks any cached file.
     */
    void load() {
        busy = true;
        action.setEnabled(false);
        new Thread(() -> {
            try {
                JSONObject object = AppUpdates.fetch();
                long current = AppUpdates.code(getPackageManager().getPackageInfo(getPackageName(), 0));
                // A null response is treated the same as no newer version.
                if (object == null || !UpdatePolicy.newer(current, object.optLong("version_code"))) {
                    // Removes any file left from an older or withdrawn release, so it can no
                    // longer be installed.
                    apk.delete();
                    ui(() -> {
                        busy = false;
                        release = null;
                        action.setEnabled(true);
                        action.setText("Check again");
                        status.setText("You have the latest published version.");
                    });
                    return;
                }
                // verify() reads release, so release must be assigned before the cached file is
                // checked.
                release = object;
                if (apk.isFile()) {
                    try {
                        verify();
                    } catch (Exception ignored) {
                        // A cached file that no longer matches the release is discarded, and the
                        // button then offers a download instead of an install.
                        apk.delete();
                    }
                }
                ui(() -> {
                    busy = false;
                    action.setEnabled(true);
                    action.setText(apk.isFile() ? "Install update" : "Download update");
                    // Shows the size in decimal megabytes: a size of 23,456,789 bytes is shown as
                    // "23.5 MB".
                    status.setText("Version " + object.optString("version") + "\n\n" + object.optString("notes") + "\n\n" + String.format(Locale.US, "%.1f MB", object.optLong("size") / 1_000_000.0) + " · Your pairing and reminders stay saved.");
                });
            } catch (Exception exception) {
                error(exception);
            }
        }).start();
    }

    /**
     * Streams the APK into update.part and moves it to the final name only after exactly the
     * published number of bytes has arrived. The moved file is then verified, and any failure
     * removes the partial data.
     */
    void download() {
        busy = true;
        action.setEnabled(false);
        progress.setVisibility(View.VISIBLE);
        progress.setProgress(0);
        status.setText("Downloading update… Keep this screen open.");
        new Thread(() -> {
            File part = new File(apk.getParentFile(), "update.part");
            try {
                if (!apk.getParentFile().isDirectory() && !apk.getParentFile().mkdirs()) throw new IOException("Could not create update folder.");
                JSONObject object = release;
                // The release details are checked against UpdatePolicy before any connection is
                // opened, so only URLs that pass its scheme, host and path rules are fetched.
                if (!UpdatePolicy.valid(object.optLong("version_code"), object.optLong("size"), object.optString("sha256"), object.optString("url")))
                    throw new IOException("Invalid update details.");
                HttpURLConnection connection = (HttpURLConnection) new URL(object.getString("url")).openConnection();
                // With redirects turned off, a redirect response fails the HTTP_OK check below
                // instead of being followed to another location.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                try {
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Download unavailable. Please try again later.");
                    // The content length is -1 when the server does not send one, so it is only
                    // compared with the expected size when it is known.
                    long length = connection.getContentLengthLong();
                    long expected = object.getLong("size");
                    if (length > 0 && length != expected) throw new IOException("Download size does not match the published update.");
                    try (InputStream in = connection.getInputStream(); FileOutputStream out = new FileOutputStream(part)) {
                        byte[] buffer = new byte[65536];
                        long copied = 0;
                        int last = -1;
                        while (true) {
                            int read = in.read(buffer);
                            if (read == -1) break;
                            copied += read;
                            // The download stops as soon as more bytes arrive than the published
                            // size or the policy maximum allows.
                            if (copied > expected || copied > UpdatePolicy.MAX_SIZE) throw new IOException("Update download is too large.");
                            out.write(buffer, 0, read);
                            // UpdatePolicy.valid requires a size of at least 1,000,000, so this
                            // never divides by zero. For example, 30,000,000 of 60,000,000 bytes
                            // gives 50.
                            int percent = (int) (copied * 100 / expected);
                            // The progress bar is updated only when the percentage changes, which
                            // means about one UI post per percent rather than one per 64 KB read.
                            if (percent != last) ui(() -> progress.setProgress(percent));
                            last = percent;
                        }
                        // Forces the data to storage before the length check and the rename.
                        out.getFD().sync();
                        // A stream that ends early leaves copied below expected and is rejected.
                        if (copied != expected) throw new IOException("Download was interrupted. Please retry.");
                    }
                } finally {
                    connection.disconnect();
                }
                // The old file is removed first, and if it cannot be removed the new one is not
                // put in its place.
                if (apk.exists() && !apk.delete()) throw new IOException("Could not replace old update.");
                if (!part.renameTo(apk)) throw new IOException("Could not save update.");
                try {
                    // If the renamed file fails verification, it is deleted and the exception is
                    // passed on to the outer handler, which reports it.
                    verify();
                } catch (Exception exception) {
                    apk.delete();
                    throw exception;
                }
                ui(() -> {
                    busy = false;
                    progress.setVisibility(View.GONE);
                    action.setEnabled(true);
                    action.setText("Install update");
                    status.setText("Update downloaded and verified. Tap Install update. Android will ask you to confirm installation.");
                });
            } catch (Exception exception) {
                // Removes leftover partial data. After a successful rename the part file no longer
                // exists.
                part.delete();
                error(exception);
            }
        }).start();
    }

    /**
     * Returns the lowercase SHA-256 hex of each signer certificate. On API 28 and later it reads
     * signingInfo, and before that the signatures field. A null array gives an empty set.
     */
    Set<String> signatures(PackageInfo info) throws Exception {
        Signature[] signatures = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.signingInfo.getApkContentsSigners() : info.signatures;
        Set<String> result = new HashSet<>();
        if (signatures != null) for (Signature signature : signatures) result.add(hex(MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())));
        return result;
    }

    /**
     * The & 255 turns each signed byte into 0–255, so byte -1 becomes "ff". The lowercase output
     * matches the format UpdatePolicy requires for sha256.
     */
    String hex(byte[] bytes) {
        StringBuilder out = new StringBuilder();
        for (byte value : bytes) out.append(String.format(Locale.US, "%02x", value & 255));
        return out.toString();
    }

    /**
     * Checks the file against the current release in this order: byte length, SHA-256, package
     * name, version code equal to the published one and newer than the installed one, and the same
     * signer set as the installed app. Each failure throws an IOException whose message is shown
     * to the user.
     */
    void verify() throws Exception {
        JSONObject object = release;
        if (object == null || !apk.isFile() || apk.length() != object.getLong("size"))
            throw new IOException("Update file is incomplete. Download again.");
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(apk)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) digest.update(buffer, 0, read);
        }
        if (!hex(digest.digest()).equals(object.getString("sha256")))
            throw new IOException("Update checksum failed. Download again.");
        // The flag must match the field that signatures() reads on the same API level.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo installed = getPackageManager().getPackageInfo(getPackageName(), flags);
        PackageInfo archive = getPackageManager().getPackageArchiveInfo(apk.getAbsolutePath(), flags);
        // getPackageArchiveInfo returns null when the file cannot be read as a package.
        if (archive == null
            || !getPackageName().equals(archive.packageName)
            || AppUpdates.code(archive) != object.getLong("version_code")
            || !UpdatePolicy.newer(AppUpdates.code(installed), AppUpdates.code(archive)))
            throw new IOException("This APK does not match the published Milo update. Contact support.");
        Set<String> installedSigners = signatures(installed);
        // An empty installed set is rejected, so two empty sets never count as a match.
        if (installedSigners.isEmpty() || !installedSigners.equals(signatures(archive)))
            throw new IOException("APK signing certificate does not match Milo. Contact support; do not uninstall the app.");
    }

    /**
     * Verifies the file again on a worker thread just before installing. Then, on the UI thread,
     * it either asks for install permission or opens the installer.
     */
    void install() {
        busy = true;
        action.setEnabled(false);
        new Thread(() -> {
            try {
                verify();
                ui(() -> {
                    busy = false;
                    action.setEnabled(true);
                    try {
                        // Without permission to install packages, a dialog explains the step and
                        // opens this package's settings page. The user taps Install update again
                        // after coming back.
                        if (!getPackageManager().canRequestPackageInstalls()) {
                            // Set before the dialog so onResume can report the result after the
                            // settings screen. Every way out of the dialog other than opening
                            // settings clears it.
                            waiting = true;
                            new AlertDialog.Builder(this)
                                .setTitle("Allow Milo updates")
                                .setMessage("On the next screen, allow installation from Milo, then return here and tap Install update.")
                                .setPositiveButton("Open settings", (dialog, which) -> {
                                    try {
                                        startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + getPackageName())));
                                    } catch (Exception exception) {
                                        waiting = false;
                                        error(exception);
                                    }
                                })
                                .setNegativeButton("Cancel", (dialog, which) -> waiting = false)
                                .setOnCancelListener(dialog -> waiting = false)
                                .show();
                            return;
                        }
                        // The path "/update.apk" is the only path UpdateApkProvider.check accepts.
                        Uri uri = Uri.parse("content://" + getPackageName() + ".updates/update.apk");
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setDataAndType(uri, "application/vnd.android.package-archive");
                        // Gives the installer temporary read access to the URI. The ClipData copy
                        // carries the same URI so the grant also applies through the clip.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.setClipData(ClipData.newRawUri("Milo update", uri));
                        startActivity(intent);
                        status.setText("Confirm Update in Android's installer. If you cancel, tap Install update to try again.");
                    } catch (Exception exception) {
                        error(exception);
                    }
                });
            } catch (Exception exception) {
                // A file that fails verification here is deleted, so error() then offers "Retry
                // download".
                apk.delete();
                error(exception);
            }
        }).start();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs once after returning from the settings screen opened by the dialog, then clears the
        // flag.
        if (waiting) {
            waiting = false;
            status.setText(getPackageManager().canRequestPackageInstalls()
                    ? "Installation allowed. Tap Install update to continue."
                    : "Installation permission was not granted. Tap Install update to try again.");
        }
    }
}
