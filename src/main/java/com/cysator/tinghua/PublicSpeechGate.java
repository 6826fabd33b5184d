/*
 * Decision helpers for whether a failed public-speech result should invalidate the cached catalog
 * and whether preparation may start.
 */
package com.cysator.tinghua;

final class PublicSpeechGate {
    static boolean invalidatesCatalog(boolean success, String code) {
        // Only a failed result carrying one of the seven listed configuration or provider codes
        // invalidates; any other code returns false.
        if (success || code == null) return false;
        switch (code) {
            case "PUBLIC_SPEECH_NOT_CONFIGURED":
            case "PROVIDER_NOT_CONFIGURED":
            case "PROVIDER_UNAVAILABLE":
            case "PROVIDER_AUTH":
            case "PROVIDER_BUSY":
            case "PROVIDER_AUDIO":
            case "PROVIDER_ERROR":
                return true;
            default:
                return false;
        }
    }

    static boolean canPrepare(boolean ready, int itemCount) {
        return ready && itemCount > 0;
    }
}
