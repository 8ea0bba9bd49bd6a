/*
 * Keeps the time the last fullscreen ad was shown in one static field and reports how long callers
 * must still wait, using a fixed one-minute window on wall-clock time.
 */
package com.obdevia.pdfutilities.Utils;

/**
 * Global cooldown for fullscreen ads to prevent over-triggering.
 */
public final class AdCooldownManager {

    private static final long COOLDOWN_MS = 60_000L;

    private static long lastFullscreenAdShownTimestamp = 0L;

    private AdCooldownManager() {
    }

    public static boolean canShowFullscreenAd() {
        return getRemainingCooldown() <= 0L;
    }

    public static void onFullscreenAdShown() {
        lastFullscreenAdShownTimestamp = System.currentTimeMillis();
    }

    public static long getRemainingCooldown() {
        // A timestamp of 0 means nothing shown yet. Example: 20,000 ms after a show, 60,000 −
        // 20,000 = 40,000 ms remain; after 60 s it clamps to 0.
        if (lastFullscreenAdShownTimestamp <= 0L) {
            return 0L;
        }
        long elapsed = System.currentTimeMillis() - lastFullscreenAdShownTimestamp;
        return Math.max(0L, COOLDOWN_MS - elapsed);
    }

}
