/*
 * Loads the file once into Properties at construction. Every getter goes through get, which trims
 * the value and falls back to a default. Mandatory keys throw MissingConfig when absent or blank,
 * while optional ones return "" or a numeric default.
 */
package cz.px.ks.config;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Settings from conf/ks.ini in the working directory.
 */
public class Config {

    private final Properties p = new Properties();

    public Config(Path file) throws IOException {
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(r);
        }
    }

    /**
     * The default must not be null: with a missing key getProperty returns it, and trim is called
     * on it.
     */
    public String get(String key, String defaultValue) {
        return p.getProperty(key, defaultValue).trim();
    }

    /**
     * Only "true", in any letter case, gives true; "yes" or "1" give false.
     */
    public boolean flag(String key) {
        return Boolean.parseBoolean(get(key, "false"));
    }

    /**
     * A value made only of spaces is trimmed to "" and counts as missing.
     */
    private String mandatory(String key) throws MissingConfig {
        String v = get(key, "");
        if (v.isEmpty()) throw new MissingConfig(key);
        return v;
    }

    public String dbUrl() throws MissingConfig {
        return mandatory("db.url");
    }

    public String dbDriver() {
        return get("db.driver", "");
    }

    public String connectionInit() {
        return get("db.connection.init", "");
    }

    public String connectionCheck() {
        return get("db.connection.check", "");
    }

    public String dbInit() {
        return get("db.init", "");
    }

    public boolean dbNumPlus() {
        return flag("db.numplus");
    }

    public String serverMode() throws MissingConfig {
        return mandatory("server.mode");
    }

    public String serverPse() throws MissingConfig {
        return mandatory("server.pse");
    }

    public String serverCdcp() throws MissingConfig {
        return mandatory("server.cdcp");
    }

    /**
     * Parsed on each call, so a non-numeric value throws NumberFormatException here, not when the
     * file is loaded.
     */
    public int httpTimeoutRequestSeconds() {
        return Integer.parseInt(get("http.timeout.request", "60"));
    }

    public int httpTimeoutFeedSeconds() {
        return Integer.parseInt(get("http.timeout.feed", "120"));
    }
}
