/*
 * Answers proxy questions from the running JVM. getProxyConfig reads the standard proxy system
 * properties into one string, and hasProxyConfig only tests whether that string is non-empty.
 * isDirect asks the default ProxySelector about a socket URI, and isBypassed checks a host and
 * port against a bypass list through the wildcard matcher matches. Nothing is cached, so each call
 * sees the properties and the selector as they are at that moment.
 */
package app.text;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;
import java.util.StringTokenizer;

/**
 * System proxy lookup: the JVM's proxy properties, java.net.ProxySelector, and bypass lists.
 */
public class HttpRequest {

    /** Whether the JVM names a proxy (and looking it up is enabled). */
    public static boolean hasProxyConfig(boolean enabled) {
        return enabled && getProxyConfig(true).length() > 0;
    }

    /** The JVM's proxies as "kind=host:port" entries joined with ';' (kinds: http, socks). */
    public static String getProxyConfig(boolean enabled) {
        if (!enabled) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        // Each port falls back to its default when only the host is set, so http.proxyHost=proxy
        // alone gives "http=proxy:80".
        appendEntry(out, "http", System.getProperty("http.proxyHost"), System.getProperty("http.proxyPort", "80"));
        appendEntry(out, "socks", System.getProperty("socksProxyHost"), System.getProperty("socksProxyPort", "1080"));
        return out.toString();
    }

    static void appendEntry(StringBuilder out, String kind, String host, String port) {
        // An unset or empty host adds no entry, so with neither property set the result has no
        // entries at all.
        if (host == null || host.length() == 0) {
            return;
        }
        if (out.length() > 0) {
            out.append(';');
        }
        out.append(kind).append('=').append(host).append(':').append(port.trim());
    }

    /** Whether the default ProxySelector sends a socket to host:port directly. */
    public static boolean isDirect(String host, int port, Object context) {
        try {
            ProxySelector selector = ProxySelector.getDefault();
            if (selector == null) {
                return true;
            }
            // Any proxy in the selector's answer other than DIRECT makes the connection indirect;
            // an empty answer counts as direct.
            List<Proxy> proxies = selector.select(new URI("socket", null, host, port, null, null, null));
            for (Proxy proxy : proxies) {
                if (proxy.type() != Proxy.Type.DIRECT) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            // Any failure, such as a host that cannot form a valid URI, is treated as direct.
            return true;
        }
    }

    /**
     * Whether host:port is on the bypass list: entries separated by ';', ',' or blanks, each a
     * host pattern with '*' wildcards and an optional ":port".
     */
    public static boolean isBypassed(String list, String host, int port, Object context) {
        if (list == null || host == null) {
            return false;
        }
        StringTokenizer entries = new StringTokenizer(list, ";, \t");
        while (entries.hasMoreTokens()) {
            String entry = entries.nextToken();
            int colon = entry.lastIndexOf(':');
            // A port suffix is split off only when the entry has exactly one colon and it is not
            // the first character, so an entry with several colons is matched whole. An entry
            // whose port differs is skipped, so "*.local:8080" does not cover port 443. An entry
            // with a non-numeric port is kept whole.
            if (colon > 0 && entry.indexOf(':') == colon) {
                try {
                    if (Integer.parseInt(entry.substring(colon + 1)) != port) {
                        continue;
                    }
                    entry = entry.substring(0, colon);
                } catch (NumberFormatException e) {
                }
            }
            // Both sides are lowercased, so matching ignores case.
            if (matches(entry.toLowerCase(), host.toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Glob match in which '*' stands for any run of characters, the empty run included. The text
     * must start with the part before the first star, and then the rest of the pattern is tried at
     * every later position. For "*.local" against "a.local", the empty prefix matches, ".local"
     * fails at position 0 and matches at position 1.
     */
    static boolean matches(String pattern, String text) {
        int star = pattern.indexOf('*');
        if (star < 0) {
            return pattern.equals(text);
        }
        if (!text.startsWith(pattern.substring(0, star))) {
            return false;
        }
        String rest = pattern.substring(star + 1);
        // i runs up to text.length() so that a trailing star can match an empty tail.
        for (int i = star; i <= text.length(); i++) {
            if (matches(rest, text.substring(i))) {
                return true;
            }
        }
        return false;
    }
}
