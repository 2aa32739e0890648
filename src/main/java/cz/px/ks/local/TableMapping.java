/*
 * Maps service codes to DL tables using a properties file whose keys are service codes and whose
 * values are table names. initialize must run before table is used. It keeps only codes defined in
 * the API definition whose table metadata readMetadata accepts.
 */
package cz.px.ks.local;

import cz.px.ks.definiton.ApiDefinition;
import cz.px.ks.definiton.ServiceCode;
import cz.px.ks.definiton.ServiceDefinition;

import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TableMapping {

    private static final Logger LOG = LogManager.getLogger(TableMapping.class);
    private final String configFileName;

    private Map<ServiceCode, DlTable> tableMap;

    public TableMapping(String configFileName) {
        this.configFileName = configFileName;
    }

    public void initialize(Connection con, ApiDefinition definition) throws SQLException {
        Properties names = readTableNames();
        tableMap = new HashMap<>();
        for (String sc : names.stringPropertyNames()) {
            ServiceCode serviceCode = ServiceCode.from(sc);
            Optional<ServiceDefinition> serviceDefinition = definition.get(serviceCode);
            if (serviceDefinition.isPresent()) {
                String tableName = names.getProperty(sc);
                DlTable t = new DlTable(serviceDefinition.get());
                if (t.readMetadata(con, tableName)) {
                    tableMap.put(serviceCode, t);
                }
            }
        }
    }

    /**
     * Returns null for any code without an accepted mapping.
     */
    public DlTable table(ServiceCode sc) {
        return tableMap.get(sc);
    }

    /**
     * A missing or unreadable file is only logged and yields empty properties, so initialize then
     * builds an empty map and no service gets a DL table.
     */
    public Properties readTableNames() {
        Properties p = new Properties();
        try (FileInputStream f = new FileInputStream(configFileName)) {
            p.load(f);
        } catch (IOException e) {
            LOG.warn("Cannot read table mapping file: " + e.getMessage());
        }
        return p;
    }


}
