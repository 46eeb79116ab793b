/*
 * Implements ShieldBootstrap.RecoveryHooks with empty callbacks, so load start, failure and
 * success are all accepted and ignored.
 */
package com.garvitro.monoeye.bootstrap.shield;

import java.io.File;

public final class NoOpRecoveryHooks implements ShieldBootstrap.RecoveryHooks {
    @Override
    public void onLoadStarted(File dexFile) {
    }

    @Override
    public void onLoadFailed(Throwable throwable) {
    }

    @Override
    public void onLoadSucceeded(ClassLoader loader) {
    }
}
