/*
 * Unit checks for the sign-in rules: the format checks, password identity, password length, the
 * authenticated test, and privacy consent stored through a pluggable store. The consent cases use
 * an in-memory Store whose writes can be made to fail.
 */
package com.cysator.tinghua;

import static org.junit.Assert.*;

import org.junit.Test;

/** PhoneLogin and PrivacyConsent, the rules the sign-in jobs rest on. */
public class LoginRulesTest {
    @Test
    public void phoneAccountIdAndSetupTokenFormats() {
        // An 11-digit number is accepted, while another second digit or a 10-digit number is not.
        assertTrue(PhoneLogin.phone("13812345678"));
        assertFalse(PhoneLogin.phone("12812345678"));
        assertFalse(PhoneLogin.phone("1381234567"));
        assertTrue(PhoneLogin.accountId("0b4f7c2e-8d1a-4c3b-9e5f-123456789abc"));
        assertFalse(PhoneLogin.accountId("u1"));
        // Both tokens are 43 characters long. The second differs in holding '+', so the character
        // set alone decides.
        assertTrue(PhoneLogin.setupToken("abcdefghijklmnopqrstuvwxyzABCDEFGHIJ-_01234"));
        assertFalse(PhoneLogin.setupToken("abc+defghijklmnopqrstuvwxyzABCDEFGHIJ_01234"));
        assertFalse(PhoneLogin.setupToken("short"));
    }

    @Test
    public void passwordIdentityFollowsTheServerStatus() {
        // A phone number passes only with the first flag set, a username only with the second.
        assertTrue(PhoneLogin.passwordIdentity("13812345678", true, false));
        assertFalse(PhoneLogin.passwordIdentity("13812345678", false, true));
        assertTrue(PhoneLogin.passwordIdentity("review_tester01", false, true));
        assertFalse(PhoneLogin.passwordIdentity("review_tester01", true, false));
    }

    @Test
    public void passwordCountsCodePointsAndRejectsBrokenSurrogates() {
        assertFalse(PhoneLogin.password("1234567"));
        assertTrue(PhoneLogin.password("12345678"));
        // Eight emoji are sixteen UTF-16 units but count as eight code points, so they pass.
        assertTrue(PhoneLogin.password("\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00\uD83D\uDE00"));
        // Eight chars ending in a lone high surrogate are refused even though the length would
        // pass.
        assertFalse(PhoneLogin.password("1234567\uD83D"));
        assertFalse(PhoneLogin.confirmation("12345678", "12345679"));
    }

    @Test
    public void authenticationNeedsATrueFlagAnAccountIdAndTheCookie() {
        String id = "0b4f7c2e-8d1a-4c3b-9e5f-123456789abc";
        assertTrue(PhoneLogin.authenticated(true, id, true));
        // Only a boolean true counts; the string "true" does not.
        assertFalse(PhoneLogin.authenticated("true", id, true));
        assertFalse(PhoneLogin.authenticated(true, id, false));
    }

    /**
     * In-memory consent store; writable=false makes save report failure and leaves the stored
     * values untouched.
     */
    private static final class Store implements PrivacyConsent.Store {
        String version = "";
        long at;
        boolean writable = true;

        public String version() { return version; }
        public long acceptedAt() { return at; }
        public boolean save(String v, long t) {
            if (!writable) return false;
            version = v;
            at = t;
            return true;
        }
    }

    @Test
    public void consentIsStoredUnderTheLegalVersionAndStartsOnce() {
        Store store = new Store();
        PrivacyConsent consent = new PrivacyConsent(store);
        assertFalse(consent.accepted());
        // Startup is refused before consent.
        assertFalse(consent.beginStartup());
        assertTrue(consent.accept(1000L));
        assertEquals("2026-10-02", store.version);
        // A new PrivacyConsent over the same store sees the saved version as accepted.
        assertTrue(new PrivacyConsent(store).accepted());
        assertTrue(consent.beginStartup());
        // beginStartup succeeds once per PrivacyConsent and then returns false.
        assertFalse(consent.beginStartup());
    }

    @Test
    public void anOlderVersionOrAFailedWriteIsNoConsent() {
        Store store = new Store();
        store.version = "2025-01-01";
        store.at = 5L;
        // A stored version other than the current one counts as no consent.
        assertFalse(new PrivacyConsent(store).accepted());
        store.writable = false;
        // accept fails when the store cannot save.
        assertFalse(new PrivacyConsent(store).accept(1000L));
    }
}
