/*
 * Pairs a cookie name with a path, and enumerates the three framework cookie kinds, each with its
 * Type attribute value in the configuration file, a default name and a default path.
 */
package com.telmerex.ambientdata;

/**
 Class to hold the type and configuration values of all Ambient Data Framework cookies
 */
public class CookieConfig {

    private String cookieName;

    private String path;

    public CookieConfig(String cookieName, String path) {
        this.cookieName = cookieName;
        this.path = path;
    }

    public String getCookieName() {
        return cookieName;
    }

    public String getPath() {
        return path;
    }

    /**
     * All three default paths are empty, so a cookie configured without a Path attribute gets an
     * empty path.
     */
    public enum CookieType {
        ADF ("ADF", "TAFContext", ""),
        TRACKING ("Tracking", "TAFTrackingId", ""),
        SESSION ("Session", "TAFSessionId", "");

        private String attribute;
        private String defaultName;
        private String defaultPath;

        private CookieType(String xmlAttribute, String defaultName, String defaultPath) {
            this.attribute = xmlAttribute;
            this.defaultName = defaultName;
            this.defaultPath = defaultPath;
        }

        public String getXmlAttribute() { 
            return this.attribute; 
        }

        public String getDefaultName() {
            return this.defaultName;
        }

        public String getDefaultPath() {
            return this.defaultPath;
        }
    }
}
