/*
 * Holds one saved account as immutable values, together with the URL rules used around it. website
 * turns typed input into an https origin plus raw path, rejecting other schemes, user info, bad
 * ports, queries and fragments. host reduces an address to a lowercase host, keeping only a
 * non-443 port. ownsHost and resumable decide whether a visited page belongs to the account and
 * may be stored as its resume point. The HARK and MUSE homes also accept their subdomains, and
 * mailbox accounts resume at TEMP_MAIL once the host check passes.
 */
package app.pane.accounts;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

final class Account {
    static final String HARK = "https://app.hark.com/";
    static final String MUSE = "https://muse.ai/";
    static final String TEMP_MAIL = "https://temp-mail.org/en/";
    final String id, label, home, resume, addressNote;
    final int style;
    final boolean pinned, compat, mailbox;

    /**
     * Stores the values exactly as given, with no validation; callers normalize home and label
     * first.
     */
    Account(String id, String label, String home, String resume, int style,
            boolean pinned, boolean compat, boolean mailbox, String addressNote) {
        this.id = id; this.label = label; this.home = home; this.resume = resume;
        this.style = style; this.pinned = pinned; this.compat = compat;
        this.mailbox = mailbox; this.addressNote = addressNote;
    }

    String service() {
        if (mailbox) return "Temp-Mail";
        if (home.equals(MUSE)) return "Muse";
        if (home.equals(HARK)) return "Hark";
        return host(home);
    }

    String domain() { return home.equals(HARK) ? "hark.com" : host(home); }

    /**
     * Compat accounts get a namespace equal to profileName(); all other accounts share
     * "pane_main".
     */
    String namespace() { return compat ? "pane_" + id : "pane_main"; }

    String profileName() { return "pane_" + id; }

    static String host(String value) {
        try {
            URI uri = new URI(value);
            if (uri.getHost() == null) return "";
            return uri.getHost().toLowerCase(Locale.ROOT)
                    + (uri.getPort() <= 0 || uri.getPort() == 443 ? "" : ":" + uri.getPort());
        } catch (Exception e) { return ""; }
    }

    static String website(String value) {
        String address = value.trim();
        if (address.isEmpty() || address.length() > 2048) {
            throw new IllegalArgumentException("Enter an HTTPS website address.");
        }
        if (!address.contains("://")) address = "https://" + address;
        try {
            URI uri = new URI(address);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null
                    || uri.getUserInfo() != null || uri.getPort() > 65_535
                    || uri.getPort() == 0 || uri.getRawAuthority().endsWith(":")) {
                throw new URISyntaxException(address, "Invalid website");
            }
            if (uri.getRawQuery() != null || uri.getRawFragment() != null) {
                throw new IllegalArgumentException(
                        "Use the website address without a query or sign-in token.");
            }
            String path = uri.getRawPath();
            // The host is rebuilt through host(), so it is lowercased and a default port is
            // removed; the path stays raw (percent-encoded) and defaults to "/".
            return "https://" + host(address) + (path == null || path.isEmpty() ? "/" : path);
        } catch (URISyntaxException e) {
            throw new IllegalArgumentException("Enter a valid HTTPS website address.");
        }
    }

    boolean ownsHost(String value) {
        String host = host(value);
        if (host.equals(host(home))) return true;
        if (home.equals(MUSE)) return host.endsWith(".muse.ai");
        if (home.equals(HARK)) return host.equals("hark.com") || host.endsWith(".hark.com");
        return false;
    }

    /**
     * Returns the URL to store as resume, or null when the page should not replace it. ownsHost
     * runs before the mailbox shortcut, so a mailbox account yields TEMP_MAIL only for pages on
     * its own host.
     */
    String resumable(String value) {
        if (value == null || value.length() > 2048 || !value.startsWith("https://")
                || !ownsHost(value)) {
            return null;
        }
        if (mailbox) return TEMP_MAIL;
        try {
            URI uri = new URI(value);
            // Credentials, queries and fragments cause a null result rather than being stripped.
            if (uri.getRawUserInfo() != null || uri.getRawQuery() != null
                    || uri.getRawFragment() != null) return null;
            String path = uri.getRawPath() == null ? "" : uri.getRawPath();
            // Sign-in and one-time link paths are not worth resuming.
            if (path.toLowerCase(Locale.ROOT).matches(
                    ".*(auth|login|sign[-_]?in|callback|verify|token|magic|reset|invite|"
                    + "activation|recover).*")) return null;
            // The lowercasing above affects only the pattern test; the stored path keeps its case.
            // The pattern matches substrings, so a path such as "/author" is also refused.
            return "https://" + host(value) + (path.isEmpty() ? "/" : path);
        } catch (URISyntaxException e) { return null; }
    }
}
