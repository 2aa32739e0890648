// Stand-in for the market's PSE/CDCP API, used because the real one can't be had here.
package standin.market;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * One API (PSE or CDCP) as read from the data directory (users, service catalogue, data rows, feed
 * events), with its sessions and the service call logic that both APIs share.
 */
final class MarketApi {

    record Field(String name, String ws, int order, String type, int len, int dec, boolean mandatory) {
    }

    record Service(long code, boolean simple, List<Field> in, List<Field> out) {
    }

    record Event(String feed, String service, long cisprik, String created, String subject,
                 Map<String, String> fields) {
    }

    /** The answer of a service call: a nako with its text and either records or a scalar value. */
    record Result(String nako, String text, List<Map<String, String>> records, String scalar) {
        int count() {
            return scalar != null ? 1 : records.size();
        }
    }

    static final String OK = "0000000";
    private static final Map<String, Integer> GROUPS = Map.of("od", 10, "pd", 20, "ob", 30, "dl", 40,
            "mi", 50, "pu", 65, "in", 70, "cs", 80, "ev", 85, "vn", 90);
    private static final SecureRandom RANDOM = new SecureRandom();

    private final String api;
    private final boolean pse;
    private final Map<String, String> users = new HashMap<>();
    private final Map<Integer, Service> services = new LinkedHashMap<>();
    private final Map<String, List<Map<String, String>>> rows = new HashMap<>();
    private final List<Event> events = new ArrayList<>();
    private final Map<String, String> sessionUser = new HashMap<>();
    private final Map<String, String> userSession = new HashMap<>();

    MarketApi(Path dir, String api) throws IOException {
        this.api = api;
        this.pse = api.equals("PSE");
        String p = api.toLowerCase();
        for (String[] l : lines(dir.resolve("users.txt"), "\\s+")) {
            if (l.length == 3 && l[0].equals(api)) {
                users.put(l[1], l[2]);
            }
        }
        for (String[] l : lines(dir.resolve(p + "-services.txt"), "\\|")) {
            long code = Long.parseLong(l[1]);
            Service s = services.get((int) (code % 100000));
            if (l[0].equals("S")) {
                services.put((int) (code % 100000), new Service(code, "1".equals(l[2]), new ArrayList<>(), new ArrayList<>()));
            } else if (s != null && s.code() == code) {
                (l[0].equals("I") ? s.in() : s.out()).add(new Field(l[2], l.length > 8 ? l[8] : l[2],
                        Integer.parseInt(l[3]), l[4], Integer.parseInt(l[5]), Integer.parseInt(l[6]), "M".equals(l[7])));
            } else {
                throw new IOException(p + "-services.txt: a field of the unlisted service " + code);
            }
        }
        for (String[] l : lines(dir.resolve(p + "-rows.txt"), "\\|")) {
            rows.computeIfAbsent(l[0], k -> new ArrayList<>()).add(pairs(l, 1));
        }
        for (String[] l : lines(dir.resolve(p + "-feeds.txt"), "\\|")) {
            events.add(new Event(l[0], l[1], Long.parseLong(l[2]), l[3], l[4], pairs(l, 5)));
        }
    }

    /** The lines of a data file that are neither blank nor comments, split and trimmed. */
    private static List<String[]> lines(Path file, String separator) throws IOException {
        List<String[]> result = new ArrayList<>();
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.strip().startsWith("#")) {
                String[] parts = line.strip().split(separator, -1);
                for (int i = 0; i < parts.length; i++) {
                    parts[i] = parts[i].strip();
                }
                result.add(parts);
            }
        }
        return result;
    }

    /** FIELD=value parts from index from on, in their order. */
    private static Map<String, String> pairs(String[] parts, int from) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = from; i < parts.length; i++) {
            int eq = parts[i].indexOf('=');
            m.put(parts[i].substring(0, eq).strip(), parts[i].substring(eq + 1).strip());
        }
        return m;
    }

    /** Password login: a new session id, or "" when refused ("-" accounts use single sign-on only). */
    String login(String user, String password) {
        String known = users.get(user);
        return known != null && !known.equals("-") && known.equals(password) ? open(user) : "";
    }

    /** Single sign-on with a base64 token "API:user" of a listed user: a session id, or "". */
    String loginGss(String token) {
        try {
            String s = new String(Base64.getDecoder().decode(token.trim()), StandardCharsets.UTF_8);
            String user = s.startsWith(api + ":") ? s.substring(api.length() + 1) : null;
            return user != null && users.containsKey(user) ? open(user) : "";
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    /** Opens a new session of the user; the user's earlier session ends. */
    private synchronized String open(String user) {
        byte[] b = new byte[18];
        RANDOM.nextBytes(b);
        String id = Base64.getUrlEncoder().withoutPadding().encodeToString(b);
        String old = userSession.put(user, id);
        if (old != null) {
            sessionUser.remove(old);
        }
        sessionUser.put(id, user);
        return id;
    }

    synchronized void logout(String id) {
        String user = sessionUser.remove(id);
        if (user != null) {
            userSession.remove(user, id);
        }
    }

    /** The caller: the client certificate identity if any, else the session's user, else null. */
    synchronized String caller(String certIdentity, String sessionId) {
        return certIdentity != null ? certIdentity : sessionUser.get(sessionId);
    }

    /** The code (group*1000 + code) of a ws code like "dl101", or -1 when it is none. */
    static int code(String ws) {
        Integer group = ws.length() == 5 ? GROUPS.get(ws.substring(0, 2)) : null;
        return group == null || !ws.substring(2).chars().allMatch(Character::isDigit) ? -1
                : group * 1000 + Integer.parseInt(ws.substring(2));
    }

    /**
     * Answers a call of a ws code with the fields given: the rows of that code whose fields equal
     * (trimmed) each non-blank field given that the row holds. PSE simple return value services
     * (VSTUPNI 1) answer the sum of their one output field over those rows.
     */
    Result call(String ws, Map<String, String> given) {
        int code = code(ws);
        if (code == 40396 || code == 40397 || code == 40399) {
            return new Result(OK, "OK", definition(code), null);
        }
        Service s = services.get(code);
        String err = pse ? "PSE" : "CDC";
        if (s == null) {
            return new Result(err + "0001", "Unknown service " + ws, List.of(), null);
        }
        for (Field f : s.in()) {
            if (f.mandatory() && given.getOrDefault(f.ws(), "").isBlank()) {
                return new Result(err + "0002", "Missing mandatory field " + f.ws(), List.of(), null);
            }
        }
        List<Map<String, String>> found = new ArrayList<>(rows.getOrDefault(ws, List.of()));
        given.forEach((k, v) -> found.removeIf(row -> !v.isBlank() && row.containsKey(k) && !row.get(k).trim().equals(v.trim())));
        return s.simple() && pse ? new Result(OK, "OK", List.of(), scalar(s, found)) : new Result(OK, "OK", found, null);
    }

    /** The sum of the first output field over the rows when it is numeric, else its first value. */
    private static String scalar(Service s, List<Map<String, String>> found) {
        if (s.out().isEmpty()) {
            return "";
        }
        Field f = s.out().get(0);
        if (!f.type().equals("N")) {
            return found.isEmpty() ? "" : found.get(0).getOrDefault(f.ws(), "");
        }
        BigDecimal sum = BigDecimal.ZERO;
        for (Map<String, String> row : found) {
            sum = sum.add(new BigDecimal(row.getOrDefault(f.ws(), "0").trim()));
        }
        return sum.setScale(f.dec(), RoundingMode.HALF_UP).toPlainString();
    }

    /** dl396 (services), dl397 (input fields), dl399 (output fields) in this API's own layout. */
    private List<Map<String, String>> definition(int code) {
        List<Map<String, String>> result = new ArrayList<>();
        for (Service s : services.values()) {
            if (code == 40396) {
                Map<String, String> r = new LinkedHashMap<>(Map.of("KODSLU", Long.toString(s.code())));
                if (pse) {
                    r.put("VSTUPNI", s.simple() ? "1" : "0");
                }
                result.add(r);
            }
            for (Field f : code == 40396 ? List.<Field>of() : code == 40397 ? s.in() : s.out()) {
                Map<String, String> r = new LinkedHashMap<>();
                r.put("KODSLU", Long.toString(s.code()));
                r.put("JMENO", f.name());
                if (!pse) {
                    r.put("JMENWS", f.ws());
                }
                r.put("PORADI", Integer.toString(f.order()));
                r.put("TYP", f.type());
                r.put("DELKA", Integer.toString(f.len()));
                r.put("DESMIS", Integer.toString(f.dec()));
                r.put("OBLIG", pse ? (f.mandatory() ? "A" : "N") : (f.mandatory() ? "1" : "0"));
                result.add(r);
            }
        }
        return result;
    }

    /** The events of a feed ("general" or "private") with a cisprik above last, in file order. */
    List<Event> events(String feed, long last) {
        return events.stream().filter(e -> e.feed().equals(feed) && e.cisprik() > last).toList();
    }

    static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
