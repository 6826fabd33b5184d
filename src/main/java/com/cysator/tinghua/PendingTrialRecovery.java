/*
 * Orders up to ten pending trial ids for recovery, preferred id first, and hands them out one at a
 * time.
 */
package com.cysator.tinghua;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

final class PendingTrialRecovery {
    private final LinkedHashSet<String> remaining = new LinkedHashSet<>();

    /**
     * The preferred id leads only if it is pending and not skipped; the rest follow in pending
     * order, with duplicates collapsed. For pending [a, b, c], preferred c and skipped {b}, the
     * order is c, a.
     */
    PendingTrialRecovery(String preferred, Collection<String> pending, Set<String> skipped) {
        if (pending.contains(preferred) && !skipped.contains(preferred)) remaining.add(preferred);
        for (String identifier : pending) {
            if (!skipped.contains(identifier) && remaining.size() < 10) remaining.add(identifier);
        }
    }

    /**
     * Consumes entries, including ones it skips because they are already cleaned, and returns null
     * once none remain.
     */
    String next(Set<String> cleaned) {
        Iterator<String> iterator = remaining.iterator();
        while (iterator.hasNext()) {
            String identifier = iterator.next();
            iterator.remove();
            if (!cleaned.contains(identifier)) return identifier;
        }
        return null;
    }

    int remaining() { return remaining.size(); }
}
