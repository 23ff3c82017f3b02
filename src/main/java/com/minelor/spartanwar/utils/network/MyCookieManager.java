package com.minelor.spartanwar.utils.network;

import com.minelor.spartanwar.utils.system.DebugUtil;

import java.io.IOException;
import java.net.CookieManager;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the cookies servers set and sends them back on later requests, over an in-memory
 * java.net.CookieManager with its default policy (cookies from the original server only).
 */
public class MyCookieManager {
    private static final String TAG = "MyCookieManager";

    /**
     * Cookies live only in this instance's memory; a new MyCookieManager starts empty.
     */
    private final CookieManager manager = new CookieManager();

    /**
     * Stores the Set-Cookie headers of a connection's response. Call it after the response has
     * arrived.
     */
    public void storeCookies(URLConnection conn) throws IOException {
        URI uri = toUri(conn);
        if (uri != null) {
            // Reads the Set-Cookie headers and stores the cookies the policy accepts for this URI.
            manager.put(uri, conn.getHeaderFields());
        }
    }

    /**
     * Adds a Cookie header with the cookies held for the connection's URL. Call it before the
     * connection connects; it does nothing when no cookie matches.
     */
    public void setCookies(URLConnection conn) throws IOException {
        URI uri = toUri(conn);
        if (uri == null) {
            return;
        }
        // Empty request headers in, a map holding a "Cookie" entry for the matching cookies out.
        Map<String, List<String>> headers = manager.get(uri, new HashMap<String, List<String>>());
        List<String> cookies = headers.get("Cookie");
        if (cookies != null && !cookies.isEmpty()) {
            StringBuilder sb = new StringBuilder();
            for (String cookie : cookies) {
                // Several cookies go into one header, e.g. ["a=1", "b=2"] becomes "a=1; b=2".
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(cookie);
            }
            // Replaces any Cookie header set on the connection earlier.
            conn.setRequestProperty("Cookie", sb.toString());
        }
    }

    private static URI toUri(URLConnection conn) {
        try {
            return conn.getURL().toURI();
        } catch (URISyntaxException e) {
            // A URL that is not a valid URI is logged, and cookies are skipped for it rather than
            // failing the request.
            DebugUtil.LogException(TAG, e);
            return null;
        }
    }
}
