/*
 * Keeps an immutable, validated snapshot of catalog items and coordinates refreshes through
 * tickets. bootstrap installs persisted or built data first. begin then hands out at most one
 * ticket at a time, and the caller either builds a replacement with validated or reuses the
 * ticket's base through notModified before finishing with complete or fail. Reads use the volatile
 * current field without locking, while refresh state changes under the instance lock.
 */
package com.cysator.tinghua;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class QuestionCatalog<T> {
    static final long REFRESH_MS = 5 * 60_000L;
    static final long FAILURE_BACKOFF_MS = 30_000L;

    /**
     * Supplies per-item validation, ID and copying; copy is applied on the way in and on every
     * read, so stored items are never handed to callers.
     */
    interface Fields<T> {
        boolean valid(T item);
        String id(T item);
        T copy(T item);
    }

    static final class Snapshot<T> {
        private final List<T> items;
        private final Map<String, T> byId;
        private final Fields<T> fields;
        final String etag;
        final long updatedAt;

        private Snapshot(List<T> items, Map<String, T> byId, String etag,
                         long updatedAt, Fields<T> fields) {
            this.items = Collections.unmodifiableList(items);
            this.byId = Collections.unmodifiableMap(byId);
            this.fields = fields;
            this.etag = etag;
            this.updatedAt = updatedAt;
        }

        int size() {
            return items.size();
        }

        T lookup(String id) {
            T item = byId.get(id);
            return item == null ? null : fields.copy(item);
        }

        List<T> items() {
            ArrayList<T> copy = new ArrayList<>(items.size());
            for (T item : items) copy.add(fields.copy(item));
            return Collections.unmodifiableList(copy);
        }
    }

    static final class Ticket<T> {
        final long id;
        final String context;
        final Snapshot<T> snapshot;

        Ticket(long id, String context, Snapshot<T> snapshot) {
            this.id = id;
            this.context = context;
            this.snapshot = snapshot;
        }
    }

    private final Fields<T> fields;
    private volatile Snapshot<T> current;
    private Ticket<T> active;
    private long serial;
    private boolean failed;
    private long failureAt;
    private String failureContext = "";

    QuestionCatalog(Fields<T> fields) {
        this.fields = fields;
        // Starts empty with updatedAt 0, so the freshness window never blocks the first begin.
        this.current = new Snapshot<>(new ArrayList<>(), new LinkedHashMap<>(),
                "", 0L, fields);
    }

    Snapshot<T> snapshot() {
        return current;
    }

    Snapshot<T> validated(Collection<T> raw, String etag, long observedAt) {
        // Passing the collection's own size makes the size check always agree; the -1 used for
        // null is rejected by the null check anyway.
        return validated(raw, raw == null ? -1 : raw.size(), etag, observedAt);
    }

    Snapshot<T> validated(Collection<T> raw, int declaredSize, String etag, long observedAt) {
        // declaredSize lets a caller reject a partial download, e.g. 40 items declared but 39
        // received.
        if (raw == null || raw.isEmpty() || raw.size() != declaredSize) {
            throw new IllegalArgumentException("Empty or incomplete question catalog");
        }
        ArrayList<T> items = new ArrayList<>();
        LinkedHashMap<String, T> byId = new LinkedHashMap<>();
        for (T candidate : raw) {
            if (candidate == null || !fields.valid(candidate)) {
                throw new IllegalArgumentException("Invalid question catalog entry");
            }
            T item = fields.copy(candidate);
            // The copy, not the candidate, is what gets stored, so the copy is checked again.
            if (item == null || !fields.valid(item)) {
                throw new IllegalArgumentException("Invalid question copy");
            }
            String id = fields.id(item);
            // put returns the earlier item when an ID repeats, which marks a duplicate; the
            // exception then discards the whole result.
            if (id == null || id.trim().isEmpty() || byId.put(id, item) != null) {
                throw new IllegalArgumentException("Invalid or duplicate question catalog ID");
            }
            items.add(item);
        }
        String normalizedEtag = etag == null ? "" : etag;
        if (normalizedEtag.length() > 256 || normalizedEtag.indexOf('\r') >= 0
                || normalizedEtag.indexOf('\n') >= 0) {
            throw new IllegalArgumentException("Invalid catalog ETag");
        }
        // A negative observedAt is clamped to 0, which begin treats as never refreshed.
        return new Snapshot<>(items, byId, normalizedEtag, Math.max(0L, observedAt), fields);
    }

    void bootstrap(Collection<T> built, Collection<T> persisted,
                   String persistedEtag, long persistedUpdatedAt) {
        Snapshot<T> next;
        try {
            next = validated(persisted, persistedEtag, persistedUpdatedAt);
        } catch (IllegalArgumentException malformed) {
            // Malformed persisted data falls back to the built copies without an ETag.
            next = validated(built, "", 0L);
        }
        // Validation above runs outside the lock, and an invalid built collection throws straight
        // out of the catch. bootstrap must come before any begin; otherwise it throws rather than
        // replace the snapshot under a running refresh.
        synchronized (this) {
            if (active != null) {
                throw new IllegalStateException("Catalog refresh started before bootstrap");
            }
            current = next;
        }
    }

    synchronized Ticket<T> begin(long now, String context) {
        if (active != null) return null;
        // With updatedAt 1,000,000 and now 1,200,000, the 200,000 ms gap is under REFRESH_MS
        // (300,000), so no ticket is issued; if now is earlier than updatedAt, the snapshot counts
        // as stale.
        if (current.size() > 0 && current.updatedAt > 0L
                && now >= current.updatedAt
                && now - current.updatedAt < REFRESH_MS) {
            return null;
        }
        // Backoff applies only to the context that failed; any other context may refresh at once.
        if (failed && context.equals(failureContext)
                && now >= failureAt && now - failureAt < FAILURE_BACKOFF_MS) {
            return null;
        }
        // The ticket records the snapshot current at this moment as the base for a later
        // notModified.
        active = new Ticket<>(++serial, context, current);
        return active;
    }

    synchronized boolean complete(Ticket<T> ticket, Snapshot<T> snapshot, String context) {
        // This check runs before the ticket check, so an empty result throws even for a stale
        // ticket.
        if (snapshot == null || snapshot.size() == 0) {
            throw new IllegalArgumentException("Unvalidated catalog result");
        }
        if (active != ticket) return false;
        active = null;
        // If the context changed during the refresh, the ticket is still cleared, but the result
        // is discarded and any failure backoff stays.
        if (!ticket.context.equals(context)) return false;
        current = snapshot;
        failed = false;
        return true;
    }

    Snapshot<T> notModified(Ticket<T> ticket, String etag, long observedAt) {
        Snapshot<T> base = ticket.snapshot;
        // A 304 counts only when the base had items and a non-empty ETag equal to the given one;
        // the returned snapshot still has to go through complete.
        if (base.size() == 0 || base.etag.isEmpty() || etag == null
                || !base.etag.equals(etag)) {
            throw new IllegalArgumentException("304 has no matching validated catalog");
        }
        return new Snapshot<>(base.items, base.byId, base.etag, observedAt, fields);
    }

    synchronized void fail(Ticket<T> ticket, long now) {
        // A late failure for a ticket that is no longer active is ignored and starts no backoff.
        if (active != ticket) return;
        active = null;
        failed = true;
        failureAt = now;
        failureContext = ticket.context;
    }
}
