/*
 * Thin wrapper that reports Folia by delegating to PlatformDetector.isFolia, which probes for the
 * region scheduler class.
 */
package com.zallara.miniboardx.compat;

public final class FoliaDetector {
    private FoliaDetector() {}

    public static boolean detected() {
        return PlatformDetector.isFolia();
    }
}
