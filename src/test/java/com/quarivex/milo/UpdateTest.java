/*
 * Robolectric tests drive the app's update flow end to end against the shared test server.
 * `publish` offers a release and its bytes, and `install` fakes the installed app as version 1
 * with a chosen signer. Each test then drives Settings, `UpdateActivity` or `SyncJob` and checks
 * dialogs, screen text, the installer intent or notification 274. The APK named by a system
 * property serves as both the installed app's metadata and the downloaded payload.
 */
package com.quarivex.milo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSigningInfo;

public class UpdateTest extends Fixture {
    final String path = System.getProperty("milo.updateApk");

    /** Installs the app as version 1, signed by the update APK's signer or by another one. */
    void install(boolean sameSigner) throws Exception {
        PackageManager pm = app.getPackageManager();
        // The archive's components, permissions and metadata are parsed so that the faked
        // installed package resembles the real app.
        PackageInfo info = pm.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES | PackageManager.GET_SERVICES | PackageManager.GET_RECEIVERS | PackageManager.GET_PROVIDERS | PackageManager.GET_PERMISSIONS | PackageManager.GET_META_DATA);
        // Version 1 sits below the codes 2 and 3 that these tests publish.
        info.versionCode = 1; info.setLongVersionCode(1); info.versionName = "1.0";
        // With `sameSigner`, the APK's own certificates are copied; otherwise an unrelated
        // certificate is used, which the third refusal case depends on.
        Signature[] signers = sameSigner ? pm.getPackageArchiveInfo(path, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners() : new Signature[] { new Signature("0badc0de") };
        ((ShadowSigningInfo) Shadow.extract(info.signingInfo = new SigningInfo())).setSignatures(signers);
        shadowOf(pm).installPackage(info);
    }
    /** Publishes bytes as version code; sha256 is theirs unless given. */
    byte[] publish(long code, byte[] bytes, String sha256, boolean required) throws Exception {
        // A signum of 1 keeps the digest positive, and `%064x` zero-pads it, so a digest starting
        // with a zero byte still gives 64 hex digits.
        String sha = sha256 != null ? sha256 : String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(bytes)));
        // The server stores the bytes under this URL's path, `/downloads/milo-2.apk`, and the
        // version name stays "2.0" whatever code is given.
        server.publish(new JSONObject().put("version", "2.0").put("version_code", code).put("size", bytes.length).put("sha256", sha)
                .put("url", "https://admin.updates.example/downloads/milo-2.apk").put("notes", "Calmer reminders").put("required", required), bytes);
        return bytes;
    }
    /**
     * One sync pass is run directly with no job parameters, and `settle` lets its background work
     * finish before the asserts.
     */
    void job() throws Exception { Robolectric.buildService(SyncJob.class).create().get().onStartJob(null); settle(); }

    @Test public void checkForUpdatesSaysLatestThenPromptsAndARequiredOneHasNoLater() throws Exception {
        pair(DAY); ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup(); c.windowFocusChanged(true); settle();
        MainActivity main = c.get(); tap(main, "Settings"); tap(main, "Check for updates");
        // No release is published yet, so the check finds nothing newer.
        assertEquals("You have the latest published version.", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        publish(2, Files.readAllBytes(Paths.get(path)), null, false); tap(main, "Check for updates");
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Milo update available", shadowOf(prompt).getTitle().toString()); assertEquals("Later", prompt.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The prompt is dismissed first so the next latest dialog is the new one; a required
        // release replaces "Later" with "Close app".
        prompt.dismiss(); publish(2, Files.readAllBytes(Paths.get(path)), null, true); tap(main, "Check for updates");
        assertEquals("Close app", ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }

    @Test public void downloadsVerifiesAndHandsTheApkToTheInstaller() throws Exception {
        install(true); byte[] apk = publish(2, Files.readAllBytes(Paths.get(path)), null, false);
        // Without this grant, the install step could not proceed to the installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        UpdateActivity update = start(UpdateActivity.class, new Intent()); settle();
        tap(update, "Download update");
        assertTrue(text(update).contains("Update downloaded and verified."));
        tap(update, "Install update");
        Intent view = shadowOf(update).getNextStartedActivity();
        // The installer gets a content URI from the app's provider rather than a file path.
        assertEquals(Intent.ACTION_VIEW, view.getAction()); assertEquals("content://com.quarivex.milo.updates/update.apk", view.getDataString());
        try (InputStream in = app.getContentResolver().openInputStream(view.getData())) { assertArrayEquals(apk, in.readAllBytes()); }
        // The provider only serves reads; opening it for writing fails.
        assertThrows(FileNotFoundException.class, () -> app.getContentResolver().openOutputStream(view.getData()));
    }

    /** Opens the update screen, downloads and returns what it says; the file must be gone. */
    String refused() throws Exception {
        UpdateActivity update = start(UpdateActivity.class, new Intent()); settle(); tap(update, "Download update");
        // Every refused download must leave no file behind.
        assertFalse(update.apk.exists()); return text(update);
    }

    @Test public void aDownloadWhoseChecksumSignatureOrSignerDiffersIsRefusedAndDeleted() throws Exception {
        install(true); byte[] apk = Files.readAllBytes(Paths.get(path));
        // The published checksum differs from the bytes' digest, so the checksum step fails.
        publish(2, apk, "0".repeat(64), false);
        assertTrue(refused().contains("Update checksum failed. Download again."));
        // One bit at offset 500000 is flipped and a matching checksum is published, so the
        // checksum passes and the APK check fails; the APK must be longer than 500000 bytes.
        apk[500000] ^= 1; publish(2, apk, null, false);
        assertTrue(refused().contains("This APK does not match the published Milo update."));
        // The unaltered APK is reinstalled with a foreign signer, so only the certificate
        // comparison can refuse it.
        install(false); publish(2, Files.readAllBytes(Paths.get(path)), null, false);
        assertTrue(refused().contains("APK signing certificate does not match Milo."));
    }

    @Test public void syncJobNotifiesOncePerVersionAndCancelsWhenNothingIsNewer() throws Exception {
        pair(DAY); shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        publish(2, Files.readAllBytes(Paths.get(path)), null, false); job();
        assertNotNull(note(274));
        // After a cancel, a second pass over the same version posts nothing, so notices are once
        // per version.
        app.getSystemService(NotificationManager.class).cancel(274); job();
        assertNull(note(274));
        // A higher code, 3, notifies again.
        publish(3, Files.readAllBytes(Paths.get(path)), null, false); job();
        assertNotNull(note(274));
        // With no release offered, the pass removes the notification.
        server.publish(null, null); job();
        assertNull(note(274));
    }
}
