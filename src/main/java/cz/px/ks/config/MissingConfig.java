package cz.px.ks.config;

/**
 * A mandatory value is missing in conf/ks.ini; the message names its key.
 */
public class MissingConfig extends Exception {

    public MissingConfig(String key) {
        super("Chybí hodnota '" + key + "' v konfiguraci");
    }
}
