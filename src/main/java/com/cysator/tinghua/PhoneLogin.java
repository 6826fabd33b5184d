/*
 * Stateless format checks for phone and review-account login: identifiers, six-digit codes,
 * passwords and confirmations, plus checks on reply values for authentication state, account ID,
 * auth mode and setup token. Each check returns false rather than throwing on null or wrongly
 * typed input.
 */
package com.cysator.tinghua;

import java.nio.charset.StandardCharsets;

final class PhoneLogin {
    private PhoneLogin() {}

    /**
     * Only a Boolean true passes; the string "true", null or any other object gives false.
     */
    static boolean strictTrue(Object value) {
        return Boolean.TRUE.equals(value);
    }

    /**
     * Eleven digits: a 1, then 3 to 9, then nine more, e.g. 13900000000 passes while 12900000000
     * fails.
     */
    static boolean phone(String value) {
        return value != null && value.matches("1[3-9][0-9]{9}");
    }

    static boolean reviewAccount(String value) {
        return value != null && value.matches("review_[a-z0-9][a-z0-9_]{5,39}");
    }

    /**
     * Phone numbers are checked first; being all digits they can never match the review pattern,
     * so a value is judged by at most one of the two flags.
     */
    static boolean passwordIdentity(String value, boolean phoneEnabled, boolean reviewEnabled) {
        if (phone(value)) {
            return phoneEnabled;
        }
        return reviewAccount(value) && reviewEnabled;
    }

    static boolean code(String value) {
        return value != null && value.matches("[0-9]{6}");
    }

    /**
     * Counts Unicode code points, rejecting any unpaired high or low surrogate, then requires 8 to
     * 128 code points and at most 512 bytes in UTF-8.
     */
    static boolean password(String value) {
        if (value == null) {
            return false;
        }
        int codePoints = 0;
        for (int index = 0; index < value.length(); index++) {
            char ch = value.charAt(index);
            if (Character.isHighSurrogate(ch)) {
                index++;
                if (index >= value.length() || !Character.isLowSurrogate(value.charAt(index))) {
                    return false;
                }
            } else if (Character.isLowSurrogate(ch)) {
                return false;
            }
            codePoints++;
        }
        return codePoints >= 8 && codePoints <= 128
                && value.getBytes(StandardCharsets.UTF_8).length <= 512;
    }

    static boolean confirmation(String password, String confirmation) {
        return password(password) && password.equals(confirmation);
    }

    /**
     * Lowercase hex in the 8-4-4-4-12 UUID layout; uppercase hex fails.
     */
    static boolean accountId(Object value) {
        return value instanceof String
                && ((String) value).matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}");
    }

    static boolean authMode(Object value) {
        return "sms".equals(value) || "test".equals(value) || "review".equals(value);
    }

    static boolean authenticated(Object authenticated, Object id, boolean authority) {
        return strictTrue(authenticated) && accountId(id) && authority;
    }

    static boolean replyAccepted(Object authenticated, Object id,
                                 String requestedToken, Object requestedAuthenticated,
                                 boolean staleTokenRequested) {
        // When a stale token was sent, the reply must also report that token as authenticated and
        // equal to the returned ID.
        return authenticated(authenticated, id, true)
                && (!staleTokenRequested
                    || (strictTrue(requestedAuthenticated)
                        && requestedToken != null && requestedToken.equals(id)));
    }

    static boolean setupToken(Object value) {
        // Exactly 43 characters of the URL-safe Base64 alphabet, the length of 32 bytes encoded
        // without padding.
        return value instanceof String && ((String) value).matches("[A-Za-z0-9_-]{43}");
    }
}
