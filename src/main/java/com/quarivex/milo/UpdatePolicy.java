/*
 * Static checks applied to release details before a download starts and when a file is verified:
 * URL shape, value ranges and version order.
 */
package com.quarivex.milo;

import java.net.URI;

/** Release constraints for APK updates. */
public final class UpdatePolicy {
    /**
     * 400 × 1024 × 1024 = 419,430,400 bytes.
     */
    public static final long MAX_SIZE = 400L * 1024L * 1024L;

    /**
     * Accepts only https to one fixed host on the default port, with no user info, query or
     * fragment, and a path of /downloads/ followed by a name ending in .apk. Any parse error
     * returns false.
     */
    public static boolean allowedUrl(String value) {
        try {
            URI uri = new URI(value);
            return "https".equals(uri.getScheme())
                && "admin.updates.example".equals(uri.getHost())
                && (uri.getPort() == -1 || uri.getPort() == 443)
                && uri.getRawUserInfo() == null
                && uri.getRawQuery() == null
                && uri.getRawFragment() == null
                && uri.getRawPath().matches("/downloads/[A-Za-z0-9._-]+\\.apk");
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The 1,000,000-byte minimum also keeps the download's percentage calculation from dividing by
     * zero.
     */
    public static boolean valid(long code, long size, String sha256, String url) {
        return code > 0
            && code <= 2_100_000_000L
            && size >= 1_000_000L
            && size <= MAX_SIZE
            && sha256 != null
            && sha256.matches("[a-f0-9]{64}")
            && allowedUrl(url);
    }

    /**
     * Strictly greater, so an equal version code is not treated as an update.
     */
    public static boolean newer(long installed, long latest) {
        return latest > installed;
    }
}
