package org.xvideo.videoeditor.database;

/** Addresses of the app's configuration server. */
public class ConfigServer {
    /** The setting (a Java system property) that holds the badge server's base URL. */
    public static final String BADGE_SERVER_PROPERTY = "badge.server.url";

    /**
     * The base URL of the badge query, ending in a query-string prefix: the caller appends the
     * action and its parameters. Without the setting the query fails, which the caller handles.
     */
    public static String getBadgeAppIconUrl() {
        return System.getProperty(BADGE_SERVER_PROPERTY);
    }
}
