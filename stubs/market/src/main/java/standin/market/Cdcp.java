// Stand-in for the market's CDCP API, used because the real one can't be had here.
package standin.market;

import java.util.List;

import org.w3c.dom.Element;

import standin.market.MarketApi.Event;
import standin.market.MarketApi.Result;
import standin.market.MarketStandIn.Fault;
import standin.market.Xml.El;

/** The CDCP API at paths /pse/services/<Port>PortType: login, service calls, API definition, feeds. */
final class Cdcp {

    static final String NS = "http://market.example/";
    static final List<String> PORTS = List.of("Auth", "OD", "PD", "DL", "MI", "PU", "IN", "CS", "EV", "VN");
    static final String INVALID_SESSION = "Invalid sessionID";
    static final String END_OF_FEED = "No new data from MAOS line, end of data feed.";

    private final MarketApi api;

    Cdcp(MarketApi api) {
        this.api = api;
    }

    El handle(String port, Element payload, String cert) {
        String op = Xml.local(payload);
        if (port.equals("Auth")) {
            return switch (op) {
                case "login" -> response("loginResponse").field("sessionID",
                        api.login(Xml.childText(payload, "username"), Xml.childText(payload, "password")));
                case "loginGSS" -> response("loginResponse").field("sessionID", api.loginGss(Xml.childText(payload, "token")));
                case "logout" -> {
                    api.logout(Xml.childText(payload, "sessionID"));
                    yield response("logoutResponse");
                }
                default -> throw new Fault("Unknown operation " + op + " on port AuthPortType");
            };
        }
        Element head = Xml.child(payload, "cdhead");
        if (api.caller(cert, Xml.attr(head, "sessionID")) == null) {
            throw new Fault(INVALID_SESSION);
        }
        boolean feed = op.equals("od") || op.equals("pd");
        if (!feed && MarketApi.code(op) < 0) {
            throw new Fault("Unknown operation " + op);
        }
        if (!port.equalsIgnoreCase(op.substring(0, 2))) {
            throw new Fault("Operation " + op + " is not served by port " + port + "PortType");
        }
        if (feed) {
            return feed(op, head);
        }
        Result res = api.call(op, Xml.fields(Xml.child(payload, op + "In")));
        El r = response(op + "Response");
        El out = r.child(op + "Out");
        res.records().forEach(rec -> out.child("rec").fields(rec));
        return cdhead(r, res.nako(), res.text(), res.count());
    }

    /** The events after kldcspr and a heartbeat, or the end-of-feed fault when there are none. */
    private El feed(String op, Element head) {
        String last = Xml.attr(head, "kldcspr");
        List<Event> found = api.events(op.equals("od") ? "general" : "private",
                MarketApi.parseLong(last.isBlank() ? Xml.attr(head, "cisprik") : last));
        if (found.isEmpty()) {
            throw new Fault(END_OF_FEED);
        }
        El r = response(op + "Response");
        El out = r.child(op + "Out");
        for (Event e : found) {
            out.child(op).attr("kodslu", MarketApi.code(e.service())).attr("srdcspr", e.cisprik())
                    .attr("cavzds", e.created()).attr("kodadr", e.subject()).child("svc").fields(e.fields());
        }
        out.child(op).attr("kodslu", "20100").attr("srdcspr", 0)
                .attr("cavzds", MarketStandIn.now("yyyy-MM-dd'T'HH:mm:ss")).attr("kodadr", "");
        return cdhead(r, MarketApi.OK, "OK", found.size() + 1);
    }

    private static El response(String name) {
        return new El(name).attr("xmlns", NS);
    }

    private static El cdhead(El response, String nako, String text, int count) {
        response.child("cdhead").attr("caprij", MarketStandIn.now("HH:mm:ss"))
                .attr("cazpra", MarketStandIn.now("yyyy-MM-dd'T'HH:mm:ss"))
                .field("nako", nako).field("text", text).field("pocet", Integer.toString(count))
                .field("datbur", MarketStandIn.now("yyyy-MM-dd"));
        return response;
    }
}
