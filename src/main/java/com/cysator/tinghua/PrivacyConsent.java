/*
 * Tracks whether the current legal version has been accepted, persists acceptance through a Store,
 * and lets startup begin only after acceptance; the state methods are synchronized.
 */
package com.cysator.tinghua;

final class PrivacyConsent {
    static final String LEGAL_VERSION = "2026-10-02";

    interface Store {
        String version();
        long acceptedAt();
        boolean save(String version, long acceptedAt);
    }

    private final Store store;
    private boolean accepted;
    private boolean started;

    PrivacyConsent(Store store) {
        this.store = store;
        try {
            // Acceptance counts only when the stored version matches exactly and a positive
            // timestamp was saved; any other stored version reads as not accepted.
            this.accepted = LEGAL_VERSION.equals(store.version())
                    && store.acceptedAt() > 0L;
        } catch (RuntimeException ignored) {
            // Local consent metadata failure fails closed.
            this.accepted = false;
        }
    }

    synchronized boolean accepted() {
        return accepted;
    }

    synchronized boolean accept(long timestamp) {
        if (accepted) return true;
        if (timestamp <= 0L) return false;
        boolean saved;
        try {
            saved = store.save(LEGAL_VERSION, timestamp);
        } catch (RuntimeException ignored) {
            return false;
        }
        // A false save or a thrown exception leaves accepted unset, so a later accept call can try
        // again.
        if (!saved) return false;
        accepted = true;
        return true;
    }

    synchronized boolean beginStartup() {
        // Returns true at most once per instance, and only after acceptance.
        if (!accepted || started) return false;
        started = true;
        return true;
    }
}
