package com.quarivex.milo;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.NotificationManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import java.io.FileDescriptor;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowSigningInfo;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The phone's part that Robolectric leaves out. Incremental and Signing let getPackageArchiveInfo(path, GET_SIGNING_CERTIFICATES) verify and report an APK's real
 * signers.
 * To install the app with that signer: signers = getPackageArchiveInfo(apk,
 * GET_SIGNING_CERTIFICATES).signingInfo.getApkContentsSigners(); info = getPackageArchiveInfo(apk,
 * GET_ACTIVITIES | GET_SERVICES | GET_RECEIVERS | GET_PROVIDERS | GET_PERMISSIONS | GET_META_DATA);
 * set info.versionCode and info.setLongVersionCode(..) to the installed version; then
 * ((ShadowSigningInfo) Shadow.extract(info.signingInfo = new SigningInfo())).setSignatures(signers)
 * and shadowOf(packageManager).installPackage(info).
 */
public final class PhoneShadows {
  /** Reads APKs with pread instead of mmap. */
  @Implements(className = "android.os.incremental.IncrementalManager", isInAndroidSdk = false)
  public static class Incremental {
    @Implementation
    protected static boolean isIncrementalFileFd(FileDescriptor fd) {
      return true;
    }
  }

  /** Answers what setSignatures set, else what the real SigningInfo holds. */
  @Implements(SigningInfo.class)
  public static class Signing extends ShadowSigningInfo {
    @RealObject SigningInfo real;

    private Real real() {
      return super.getApkContentsSigners() == null ? reflector(Real.class, real) : null;
    }

    @Implementation
    protected boolean hasMultipleSigners() {
      return real() != null ? real().hasMultipleSigners() : super.hasMultipleSigners();
    }

    @Implementation
    protected boolean hasPastSigningCertificates() {
      return real() != null ? real().hasPastSigningCertificates() : super.hasPastSigningCertificates();
    }

    @Implementation
    protected Signature[] getSigningCertificateHistory() {
      return real() != null ? real().getSigningCertificateHistory() : super.getSigningCertificateHistory();
    }

    @Implementation
    protected Signature[] getApkContentsSigners() {
      return real() != null ? real().getApkContentsSigners() : super.getApkContentsSigners();
    }

    @ForType(SigningInfo.class)
    interface Real {
      @Direct boolean hasMultipleSigners();
      @Direct boolean hasPastSigningCertificates();
      @Direct Signature[] getSigningCertificateHistory();
      @Direct Signature[] getApkContentsSigners();
    }
  }

  /** Android's full-screen grant (API 34+), which Robolectric's notification service never gives. */
  @Implements(NotificationManager.class)
  public static class FullScreen extends ShadowNotificationManager {
    static boolean granted;

    @Implementation
    protected boolean canUseFullScreenIntent() {
      return granted;
    }

    @Resetter
    public static void revoke() {
      granted = false;
    }
  }
}
