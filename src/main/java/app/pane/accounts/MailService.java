/*
 * Lists the two supported mail services, each with a lookup key, a display name used in user
 * messages, the API origin that request paths are appended to, and a website.
 */
package app.pane.accounts;

enum MailService {
    MAIL_TM("mailtm", "Mail.tm", "https://api.mail.tm",
            "https://mail.tm/en/faq/"),
    DUCK_MAIL("duckmail", "DuckMail", "https://api.duckmail.sbs",
            "https://www.duckmail.sbs/");

    final String key;
    final String name;
    final String origin;
    final String website;

    MailService(String key, String name, String origin, String website) {
        this.key = key;
        this.name = name;
        this.origin = origin;
        this.website = website;
    }

    /**
     * Reverse lookup by key; any unknown key, including null, throws.
     */
    static MailService fromKey(String value) {
        for (MailService service : values()) if (service.key.equals(value)) return service;
        throw new IllegalArgumentException("Unrecognized mailbox service");
    }
}
