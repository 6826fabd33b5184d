/*
 * Keeps per-account receipt records in two persisted lists, active and terminal, each capped by
 * its own limit. Every public method first runs migrate, which moves active records that have
 * turned terminal into the terminal list, then reads or rewrites the lists through Storage. A
 * static lock serializes all journals in the process, so instances sharing storage cannot
 * interleave their read-modify-write cycles.
 */
package com.cysator.tinghua;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class ReceiptJournal<T> {
    private static final Object PROCESS_LOCK = new Object();

    interface Storage<T> {
        List<T> read(String account, boolean terminal);
        void write(String account, boolean terminal, List<T> records);
    }

    interface Metadata<T> {
        String id(T record);
        boolean terminal(T record);
    }

    private final Storage<T> storage;
    private final Metadata<T> metadata;
    private final int activeLimit;
    private final int terminalLimit;

    ReceiptJournal(Storage<T> storage, Metadata<T> metadata, int activeLimit,
                   int terminalLimit) {
        this.storage = storage;
        this.metadata = metadata;
        this.activeLimit = activeLimit;
        this.terminalLimit = terminalLimit;
    }

    private List<T> migrate(String account) {
        List<T> active = new ArrayList<>(storage.read(account, false));
        ArrayList<T> terminal = new ArrayList<>(storage.read(account, true));
        boolean changed = false;
        for (Iterator<T> iterator = active.iterator(); iterator.hasNext();) {
            T record = iterator.next();
            if (metadata.terminal(record)) {
                upsert(terminal, record, terminalLimit, true);
                iterator.remove();
                changed = true;
            }
        }
        // Terminal is written before active, so if the second write fails the record sits in both
        // lists and the next migrate dedups it by ID instead of losing it.
        if (changed) {
            storage.write(account, true, terminal);
            storage.write(account, false, active);
        }
        return active;
    }

    /**
     * Replaces any record with the same ID and appends the candidate at the end. If nothing was
     * replaced and the list is full, an unbounded list refuses with false, while a bounded one
     * evicts from index 0. For example, with limit 3, [a,b,c] plus d gives [b,c,d].
     */
    private boolean upsert(List<T> records, T candidate, int limit, boolean bounded) {
        String id = metadata.id(candidate);
        if (!records.removeIf(record -> id.equals(metadata.id(record))) && records.size() >= limit && !bounded) {
            return false;
        }
        while (records.size() >= limit) records.remove(0);
        records.add(candidate);
        return true;
    }

    List<T> active(String account) {
        synchronized (PROCESS_LOCK) {
            return new ArrayList<>(migrate(account));
        }
    }

    List<T> terminal(String account) {
        synchronized (PROCESS_LOCK) {
            // Runs here for its side effect of moving terminal records; the terminal list is then
            // read back from storage.
            migrate(account);
            return new ArrayList<>(storage.read(account, true));
        }
    }

    boolean put(String account, T candidate) {
        synchronized (PROCESS_LOCK) {
            List<T> active = migrate(account);
            String id = metadata.id(candidate);
            // A terminal candidate goes straight to the terminal list and any active record with
            // its ID is dropped, so this path always returns true.
            if (metadata.terminal(candidate)) {
                ArrayList<T> terminal = new ArrayList<>(storage.read(account, true));
                upsert(terminal, candidate, terminalLimit, true);
                storage.write(account, true, terminal);
                active.removeIf(record -> id.equals(metadata.id(record)));
                storage.write(account, false, active);
                return true;
            }
            if (!upsert(active, candidate, activeLimit, false)) return false;
            storage.write(account, false, active);
            return true;
        }
    }

    void remove(String account, String id) {
        synchronized (PROCESS_LOCK) {
            List<T> active = migrate(account);
            // Only the active list changes; terminal records with this ID remain.
            active.removeIf(record -> id.equals(metadata.id(record)));
            storage.write(account, false, active);
        }
    }

    void clear(String account) {
        synchronized (PROCESS_LOCK) {
            storage.write(account, false, new ArrayList<>());
            storage.write(account, true, new ArrayList<>());
        }
    }
}
