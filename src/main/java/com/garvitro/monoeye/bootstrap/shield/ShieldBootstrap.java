package com.garvitro.monoeye.bootstrap.shield;

import java.io.File;

/**
 * Loader of the shielded code; only its recovery hooks are named in the tree.
 */
public final class ShieldBootstrap {
    /**
     * Told when loading the shielded dex starts, fails or succeeds.
     */
    public interface RecoveryHooks {
        void onLoadStarted(File dexFile);

        void onLoadFailed(Throwable throwable);

        void onLoadSucceeded(ClassLoader loader);
    }
}
