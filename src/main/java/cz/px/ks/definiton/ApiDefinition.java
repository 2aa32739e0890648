/*
 * Holds service definitions keyed by service code, merged from any number of maps, and looks them
 * up or renders a DDL script for them. createCreateScript walks the definitions in service code
 * order and emits a script only for those that the table map names.
 */
package cz.px.ks.definiton;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

/**
 * Definitions of all api services
 */
public class ApiDefinition {

    private final Map<ServiceCode, ServiceDefinition> services = new HashMap<>();

    /**
     * The extra maps arguments allow merging multiple EndpointDefinitions into one
     */
    public ApiDefinition(Map<ServiceCode, ServiceDefinition>... extra) {
        // Maps are applied in argument order, so for a code present in several maps the last one
        // wins.
        for (final Map<ServiceCode, ServiceDefinition> map : extra) {
            services.putAll(map);
        }
    }

    public Optional<ServiceDefinition> get(ServiceCode serviceCode) {
        return Optional.ofNullable(services.get(serviceCode));
    }

    /**
     * Provides a new list of all included service definitions
     */
    public List<ServiceDefinition> getAll() {
        return new ArrayList<>(services.values());
    }

    public String createCreateScript(Properties tablemap, boolean tablesUpperCase, boolean columnsUpperCase) {
        final List<ServiceDefinition> all = getAll();
        all.sort(Comparator.comparing(ServiceDefinition::serviceCode));
        final StringBuilder b = new StringBuilder();
        for (ServiceDefinition d : all) {
            // The key is the full code text, version included, so a table map entry must use that
            // form.
            final String name = tablemap.getProperty(d.serviceCode().toString());
            if (name == null) continue;
            final String s = d.makeCreateScript(name, tablesUpperCase, columnsUpperCase);
            if (s != null) {
                b.append(s).append("\n");
            }
        }
        return b.toString();
    }
}
