/*
 * Unit checks for the rules under the listening jobs: the bounded playback history, the
 * per-account claim ledger, the question catalog's refresh cycle, decisions about cached voices,
 * and pending trial recovery. Every case calls the class under test directly, without the app or
 * server. Robolectric supplies the application context that the ledger needs.
 */
package com.cysator.tinghua;

import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the listening jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ListeningRulesTest {
    @Test
    public void historyDropsTheForwardBranchAndEvictsByCountAndSize() {
        // Limits are 3 entries and 10 budget units, and each Integer's size is its own value.
        ListeningHistory<Integer> history = new ListeningHistory<>(3, 10, size -> size);
        history.append(1);
        history.append(2);
        history.append(3);
        history.moveTo(0);
        // Appending after moving back discards the entries past the cursor.
        assertEquals(Arrays.asList(3, 2), history.append(4));
        assertEquals(1, history.cursor());
        // 1 + 4 + 6 passes the 10 byte budget: the oldest goes and the cursor follows.
        assertEquals(Collections.singletonList(1), history.append(6));
        assertEquals(1, history.cursor());
        assertEquals(Integer.valueOf(6), history.get(history.cursor()));
        try {
            // 11 alone exceeds the budget, so it is refused outright and nothing is evicted.
            history.append(11);
            fail("an entry over the budget was kept");
        } catch (IllegalArgumentException expected) {
            assertEquals(2, history.size());
        }
    }

    /**
     * Builds a started receipt whose question id keeps the prefix the catalog checks and varies
     * only the five-digit number.
     */
    private static JSONObject receipt(String claim, int question, boolean terminal) {
        return ApiClient.json("claimId", claim, "questionId", String.format("q20261002-0d2e578c-%05d", question),
                "started", true, "terminalAuthorization", terminal);
    }

    @Test
    public void ledgerKeepsCurrentReceiptsPerAccountAndMovesTerminalOnes() {
        ClaimLedger ledger = new ClaimLedger(RuntimeEnvironment.getApplication());
        ledger.put("a", receipt("c1", 1, false));
        // Putting the same claim twice keeps one receipt.
        ledger.put("a", receipt("c1", 1, false));
        // A receipt with terminalAuthorization set goes to the terminal store rather than the
        // active one.
        ledger.put("a", receipt("c2", 2, true));
        assertEquals(1, ledger.read("a").length());
        assertEquals(1, ledger.terminal("a").length());
        assertEquals(0, ledger.read("b").length());
        ledger.remove("a", "c1");
        assertEquals(0, ledger.read("a").length());
        try {
            // A receipt whose question id fails the epoch check is rejected and leaves the store
            // unchanged.
            ledger.put("a", ApiClient.json("claimId", "c3", "questionId", "q20250101-00000000-00001"));
            fail("a receipt of an old edition was kept");
        } catch (IllegalArgumentException expected) {
            assertEquals(0, ledger.read("a").length());
        }
        // The active store is bounded: past twelve open receipts a new one is refused.
        for (int i = 1; i <= 12; i++) ledger.put("a", receipt("open" + i, i, false));
        try {
            ledger.put("a", receipt("open13", 13, false));
            fail("a thirteenth open receipt was kept");
        } catch (IllegalStateException expected) {
            assertEquals(12, ledger.read("a").length());
        }
    }

    /**
     * Catalog fields for plain string ids: validity comes from CatalogEpoch, the id is the string
     * itself, and copy returns it as is.
     */
    private static final QuestionCatalog.Fields<String> IDS = new QuestionCatalog.Fields<String>() {
        public boolean valid(String item) { return CatalogEpoch.currentQuestion(item); }
        public String id(String item) { return item; }
        public String copy(String item) { return item; }
    };

    @Test
    public void catalogRefreshesOnlyWhenStaleAndKeepsItsContext() {
        QuestionCatalog<String> catalog = new QuestionCatalog<>(IDS);
        List<String> packaged = Arrays.asList("q20261002-0d2e578c-00001", "q20261002-0d2e578c-00002");
        catalog.bootstrap(packaged, null, "", 0L);
        // A refresh starts with a ticket for a context key; a second begin while a ticket is out
        // yields null.
        QuestionCatalog.Ticket<String> ticket = catalog.begin(1_000L, "1:u");
        assertNull("one refresh at a time", catalog.begin(1_000L, "1:u"));
        QuestionCatalog.Snapshot<String> fresh = catalog.validated(packaged, "\"e1\"", 2_000L);
        // An account switch while the request ran: the result is not taken.
        assertFalse(catalog.complete(ticket, fresh, "2:v"));
        ticket = catalog.begin(3_000L, "2:v");
        assertTrue(catalog.complete(ticket, fresh, "2:v"));
        // The snapshot was validated at 2000, so at 3000 it is still fresh and no refresh begins.
        assertNull("fresh for five minutes", catalog.begin(3_000L, "2:v"));
        // Staleness is counted from the validation time of 2000, not from the completion at 3000.
        ticket = catalog.begin(2_000L + QuestionCatalog.REFRESH_MS, "2:v");
        // 304 keeps the validated rows under the same etag; another etag is refused.
        assertEquals(2, catalog.notModified(ticket, "\"e1\"", 9_000L).size());
        try {
            catalog.notModified(ticket, "\"e2\"", 9_000L);
            fail("a 304 for another etag was taken");
        } catch (IllegalArgumentException expected) {
            catalog.fail(ticket, 9_000L);
        }
        // After the failure at 9000, a begin 1000 ms later is still refused.
        assertNull("backs off after a failure", catalog.begin(9_000L + 1_000L, "2:v"));
        try {
            // Validation rejects a list that repeats an id, and the current snapshot keeps its two
            // rows.
            catalog.validated(Arrays.asList("q20261002-0d2e578c-00001", "q20261002-0d2e578c-00001"), "", 0L);
            fail("duplicate ids were taken");
        } catch (IllegalArgumentException expected) {
            assertEquals(2, catalog.snapshot().size());
        }
    }

    @Test
    public void cachedVoiceIsReusedRefreshedOrUnavailable() {
        // Differing first two arguments lead to a refresh.
        assertEquals(CachedVoiceRecovery.Decision.REFRESH,
                CachedVoiceRecovery.decide("voice_a", "voice_b", false, false, "", "", "", ""));
        assertEquals(CachedVoiceRecovery.Decision.REUSE,
                CachedVoiceRecovery.decide("voice_a", "voice_a", false, false, "", "", "", ""));
        // Equal arguments with the first flag set and the second clear give UNAVAILABLE.
        assertEquals(CachedVoiceRecovery.Decision.UNAVAILABLE,
                CachedVoiceRecovery.decide("family:o", "family:o", true, false, "v", "v", "mother", "mother"));
        // A mismatch in the last pair leads to a refresh.
        assertEquals(CachedVoiceRecovery.Decision.REFRESH,
                CachedVoiceRecovery.decide("personal", "personal", true, false, "", "", "mother", "father"));
        // With the second flag set, differing third and fourth values lead to a refresh.
        assertEquals(CachedVoiceRecovery.Decision.REFRESH,
                CachedVoiceRecovery.decide("family:o", "family:o", true, true, "v1", "v2", "mother", "mother"));
        // revoked needs the status and the code to match: 409 with VOICE_FORBIDDEN does not count.
        assertTrue(CachedVoiceRecovery.revoked(403, "VOICE_FORBIDDEN"));
        assertTrue(CachedVoiceRecovery.revoked(409, "VOICE_GRANT_EXPIRED"));
        assertFalse(CachedVoiceRecovery.revoked(409, "VOICE_FORBIDDEN"));
        // A refresh is allowed only with the flag clear and a count of 0.
        assertTrue(CachedVoiceRecovery.mayRefresh(false, 0, 409, "VOICE_TARGET_CHANGED"));
        assertFalse(CachedVoiceRecovery.mayRefresh(false, 1, 409, "VOICE_TARGET_CHANGED"));
        assertFalse(CachedVoiceRecovery.mayRefresh(true, 0, 403, "VOICE_FORBIDDEN"));
    }

    @Test
    public void pendingTrialRecoveryResumesThePreferredThenTheRestOnce() {
        // Preferred "b", candidates a to d, with d already excluded.
        PendingTrialRecovery recovery = new PendingTrialRecovery("b",
                Arrays.asList("a", "b", "c", "d"), new HashSet<>(Collections.singletonList("d")));
        // d is excluded, so 3 remain.
        assertEquals(3, recovery.remaining());
        // The preferred item comes first.
        assertEquals("b", recovery.next(Collections.emptySet()));
        // a is skipped through the passed set, so c follows.
        assertEquals("c", recovery.next(new HashSet<>(Collections.singletonList("a"))));
        // Each remaining item is offered once; after b and c nothing is left, since a was skipped.
        assertNull(recovery.next(Collections.emptySet()));
    }
}
