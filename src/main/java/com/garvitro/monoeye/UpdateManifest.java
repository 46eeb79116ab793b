package com.garvitro.monoeye;

/**
 * The update server's manifest: the offered build, its channel, whether it is compared by
 * version name (legacy) instead of version code, and where its APK is.
 */
public final class UpdateManifest {
    public final String versionName;
    public final long versionCode;
    public final String channel;
    public final boolean legacy;
    public final String apkUrl;

    public UpdateManifest(String versionName, long versionCode, String channel, boolean legacy, String apkUrl) {
        this.versionName = versionName;
        this.versionCode = versionCode;
        this.channel = channel;
        this.legacy = legacy;
        this.apkUrl = apkUrl;
    }
}
