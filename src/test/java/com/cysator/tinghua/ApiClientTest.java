/*
 * Unit tests of `ApiClient` against `StubServer`: the consent check, how Set-Cookie stores,
 * replaces and clears the session, when a `Failure` is current, and the 304 reply for the question
 * catalog. Consent sits in a one-element array so each test can change what the client's supplier
 * returns.
 */
package com.cysator.tinghua;

import static org.junit.Assert.*;

import android.content.Context;

import com.cysator.tinghua.stub.StubServer;

import java.io.IOException;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiClientTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * An array because the lambda can only capture effectively final variables, but its element
     * can still change.
     */
    private final boolean[] consent = {true};
    private StubServer server;
    private ApiClient api;

    @Before
    public void start() throws Exception {
        server = Harness.server();
        api = new ApiClient(context, () -> consent[0]);
    }

    @After
    public void stop() {
        server.stop();
    }

    /**
     * Reads the client's preference directly, to see what was persisted rather than what is held
     * in memory.
     */
    private String storedCookie() {
        return context.getSharedPreferences("native-session", Context.MODE_PRIVATE).getString("sid", "");
    }

    private JSONObject login() throws IOException {
        api.call("/api/auth/code", ApiClient.json("phone", "13900001111", "requestId", "r1"), null);
        // Called just before login, so the cookie set by the login reply counts as fresh.
        api.beginAuthentication();
        return api.call("/api/auth/login", ApiClient.json("phone", "13900001111",
                "code", server.lastCode("13900001111"), "consent", true, "legalVersion", "2026-10-02"), null);
    }

    @Test
    public void nothingIsSentWithoutConsent() {
        consent[0] = false;
        try {
            api.call("/api/auth/status", null, null);
            fail("sent without consent");
        } catch (IOException refused) {
            // The refusal happens before any request, so the stub saw none.
            assertEquals(0, server.requestCount());
        }
    }

    @Test
    public void setCookieKeepsReplacesAndClearsTheSession() throws Exception {
        JSONObject data = login();
        String first = storedCookie();
        assertTrue(api.hasFreshAuthenticationCookie());
        assertFalse(first.isEmpty());
        // A reply without Set-Cookie keeps the session, also for a client started later.
        String owner = data.getJSONObject("account").getString("id");
        api.call("/api/account/state", null, owner);
        // A second client on the same preferences finds the session, so it was persisted.
        assertTrue(new ApiClient(context, () -> true).hasSession());
        // A new cookie replaces it; a cleared one ends it.
        api.beginAuthentication();
        // `beginAuthentication` resets freshness while the old session stays.
        assertFalse(api.hasFreshAuthenticationCookie());
        api.call("/api/auth/password/set", ApiClient.json("password", "tinghua-2026",
                "passwordSetupToken", data.getString("passwordSetupToken"), "consent", true,
                "legalVersion", "2026-10-02"), owner);
        assertTrue(api.hasFreshAuthenticationCookie());
        // The password reply set a new cookie, replacing the stored one.
        assertNotEquals(first, storedCookie());
        api.call("/api/auth/logout", new JSONObject(), owner);
        // Logout's reply cleared the cookie, which emptied both the memory copy and the stored
        // one.
        assertFalse(api.hasSession());
        assertFalse(api.hasStoredSession());
        try {
            api.call("/api/account/state", null, owner);
            fail("an owner's call went out without a session");
        } catch (ApiClient.Failure failure) {
            // With no session, the owner's call fails locally as a 401.
            assertEquals(401, failure.status);
        }
    }

    @Test
    public void aFailureFromAClearedSessionIsNotCurrent() throws Exception {
        String owner = login().getJSONObject("account").getString("id");
        server.endSessions(owner);
        try {
            api.call("/api/account/state", null, owner);
            fail("the ended session was accepted");
        } catch (ApiClient.Failure failure) {
            assertEquals(401, failure.status);
            assertEquals("AUTH_REQUIRED", failure.code);
            assertEquals("登录已过期，请重新登录。", failure.getMessage());
            // The server's 401 carries the generation in force when it was sent, so it is current
            // until `clear` moves the generation.
            assertTrue(api.failureCurrent(failure));
            api.clear();
            assertFalse(api.failureCurrent(failure));
        }
    }

    @Test
    public void unchangedCatalogAnswersNotModified() throws Exception {
        ApiClient.CatalogReply full = api.questions("");
        assertFalse(full.notModified);
        // The stub's catalog count; the first fetch sends no tag and gets the full data.
        assertEquals(40, full.data.getInt("count"));
        ApiClient.CatalogReply same = api.questions(full.etag);
        // Sending the returned tag gets a 304: the same tag and no data.
        assertTrue(same.notModified);
        assertEquals(full.etag, same.etag);
        assertNull(same.data);
    }
}
