/*
 * Wrapper that reports a Paper-family server (Paper, Purpur or Folia) by delegating to
 * PlatformDetector.isPaperLike.
 */
package com.zallara.miniboardx.compat;

public final class PaperDetector {
    private PaperDetector() {}

    public static boolean detected() {
        return PlatformDetector.isPaperLike();
    }
}
