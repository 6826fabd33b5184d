/*
 * Extracts the session cookie value from response headers. It returns null when no matching
 * Set-Cookie was seen and an empty string when the server cleared the cookie.
 */
package com.cysator.tinghua;

import java.util.List;
import java.util.Locale;
import java.util.Map;

final class SessionCookies {
    static String update(Map<String, List<String>> headers) {
        String value = null;
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (header.getKey() == null
                    || !header.getKey().equalsIgnoreCase("Set-Cookie")) continue;
            for (String item : header.getValue()) {
                String[] attributes = item.split(";");
                String cookie = attributes[0].trim();
                // The cookie name match is case-sensitive, while header and attribute names are
                // compared case-insensitively.
                if (!cookie.startsWith("tinghua_voice_sid=")) continue;
                String path = "";
                boolean clear = false;
                for (int index = 1; index < attributes.length; index++) {
                    String attr = attributes[index].trim();
                    if (attr.toLowerCase(Locale.ROOT).startsWith("path=")) {
                        path = attr.substring(5);
                    }
                    if (attr.equalsIgnoreCase("Max-Age=0")) clear = true;
                }
                // Only a path of exactly /api counts. For example, tinghua_voice_sid=abc;
                // Path=/api gives abc, the same cookie with Max-Age=0 gives an empty string, and a
                // later match overrides an earlier one.
                if (path.equals("/api")) {
                    value = clear
                            ? ""
                            : cookie.substring("tinghua_voice_sid=".length());
                }
            }
        }
        return value;
    }
}
