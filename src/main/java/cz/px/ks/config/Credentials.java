/*
 * Reads the file once into three AuthHandler holders for the local database, PSE and CDCP, which
 * the getters hand out as the same instances every time. update rewrites the whole file from six
 * new values and then sets them into those same holders, so every object that kept a holder sees
 * the change. Keys absent from the file give empty strings.
 */
package cz.px.ks.config;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * User names and passwords of the local database, PSE and CDCP, kept in conf/credentials.ini.
 */
public class Credentials {

    private static final Logger LOG = LogManager.getLogger(Credentials.class);

    private final Path file;
    private final AuthHandler local;
    private final AuthHandler pse;
    private final AuthHandler cdcp;

    public Credentials(Path file) throws IOException {
        this.file = file;
        Properties p = new Properties();
        try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            p.load(r);
        }
        // A missing key gives "", never null, so holders always have a username and password
        // string.
        local = new AuthHandler(p.getProperty("local.user", ""), p.getProperty("local.password", ""));
        pse = new AuthHandler(p.getProperty("pse.user", ""), p.getProperty("pse.password", ""));
        cdcp = new AuthHandler(p.getProperty("cdcp.user", ""), p.getProperty("cdcp.password", ""));
    }

    public AuthHandler local() {
        return local;
    }

    public AuthHandler pse() {
        return pse;
    }

    public AuthHandler cdcp() {
        return cdcp;
    }

    /**
     * Saves the file first; the holders change only when that succeeded.
     */
    public boolean update(String localUser, String localPassword, String pseUser, String psePassword,
                          String cdcpUser, String cdcpPassword) {
        // A fresh Properties holds only these six keys, so any other key in the file is not
        // written back on save.
        Properties p = new Properties();
        p.setProperty("local.user", localUser);
        p.setProperty("local.password", localPassword);
        p.setProperty("pse.user", pseUser);
        p.setProperty("pse.password", psePassword);
        p.setProperty("cdcp.user", cdcpUser);
        p.setProperty("cdcp.password", cdcpPassword);
        try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            p.store(w, null);
        } catch (IOException e) {
            LOG.error("Cannot save credentials: " + e.getMessage());
            return false;
        }
        // Reached only after the write succeeded. On an IOException the method returns false and
        // the holders keep their old values.
        local.set(localUser, localPassword);
        pse.set(pseUser, psePassword);
        cdcp.set(cdcpUser, cdcpPassword);
        return true;
    }
}
