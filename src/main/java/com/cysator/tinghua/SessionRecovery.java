/*
 * Runs session recovery as a small phase machine guarded by tickets. begin issues a ticket tagged
 * with the auth epoch and a new revision. confirmed, failed and noStoredSession act only for that
 * current ticket and set the next phase. invalidate bumps the revision, so every outstanding
 * ticket is refused.
 */
package com.cysator.tinghua;

final class SessionRecovery {
    enum Phase { IDLE, RECOVERING, RETRY, AUTHENTICATED }

    static final class Ticket {
        final long authEpoch;
        final long revision;

        Ticket(long authEpoch, long revision) {
            this.authEpoch = authEpoch;
            this.revision = revision;
        }
    }

    private long revision;
    private Ticket active;
    private Phase phase = Phase.IDLE;

    synchronized Ticket begin(long authEpoch) {
        // Only one recovery runs per auth epoch; stale completions are
        // rejected by ticket comparison below.
        if (phase == Phase.RECOVERING && active != null
                && active.authEpoch == authEpoch) {
            return null;
        }
        // A new begin replaces any earlier ticket, so a recovery for another epoch, or one left in
        // RETRY or AUTHENTICATED, stops being current.
        active = new Ticket(authEpoch, ++revision);
        phase = Phase.RECOVERING;
        return active;
    }

    synchronized boolean current(Ticket ticket, long authEpoch) {
        return ticket != null && active == ticket && ticket.authEpoch == authEpoch
                && ticket.revision == revision;
    }

    synchronized boolean confirmed(Ticket ticket, long authEpoch) {
        if (!current(ticket, authEpoch)) return false;
        phase = Phase.AUTHENTICATED;
        return true;
    }

    synchronized boolean failed(Ticket ticket, long authEpoch,
                                int statusCode, boolean temporary) {
        // A refused ticket leaves the phase unchanged; otherwise, e.g., a temporary 503 moves to
        // RETRY and a temporary 401 moves to IDLE.
        if (!current(ticket, authEpoch)) return false;
        // Only a temporary non-401 failure is retried; a 401 or a permanent
        // failure ends recovery.
        phase = statusCode != 401 && temporary ? Phase.RETRY : Phase.IDLE;
        return true;
    }

    synchronized boolean noStoredSession(Ticket ticket, long authEpoch) {
        if (!current(ticket, authEpoch)) return false;
        phase = Phase.IDLE;
        return true;
    }

    synchronized boolean retryPending() {
        return phase == Phase.RETRY;
    }

    synchronized void invalidate() {
        ++revision;
        active = null;
        phase = Phase.IDLE;
    }
}
