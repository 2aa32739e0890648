// Stand-in for the market's PSE API, used because the real one can't be had here.
package standin.market;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

import standin.market.MarketApi.Event;
import standin.market.MarketApi.Result;
import standin.market.Xml.El;

/** The PSE API at path /api: login, service calls, API definition and the two long-polled feeds. */
final class Pse {

    static final String NS = "http://www.market.example/market-ws";
    static final String INVALID_SESSION = "SEC9001";
    private static final long FEED_WAIT_MS = 3000;

    private final MarketApi api;
    /** Interrupt counts per "caller|feed": a feed wait ends when the count of its key changes. */
    private final Map<String, Long> interrupts = new HashMap<>();

    Pse(MarketApi api) {
        this.api = api;
    }

    El handle(Element payload, String cert) throws InterruptedException {
        String op = Xml.local(payload);
        return switch (op) {
            case "login" -> response("loginResponse")
                    .field("return", api.login(Xml.childText(payload, "username"), Xml.childText(payload, "password")));
            case "loginGSS" -> response("loginResponse").field("return", api.loginGss(Xml.childText(payload, "token")));
            case "logout" -> {
                api.logout(Xml.childText(payload, "sessionid"));
                yield response("logoutResponse");
            }
            case "getFeed", "getFeedPrivate" -> feed(payload, op, op.equals("getFeed") ? "general" : "private", cert);
            case "interruptFeed", "interruptFeedPrivate" ->
                    interrupt(payload, op, op.equals("interruptFeed") ? "general" : "private", cert);
            default -> service(payload, op, cert);
        };
    }

    private static El response(String name) {
        return new El(name).attr("xmlns", NS);
    }

    private static El header(El response, String nako, String text, int count) {
        response.child("header").attr("nako", nako).attr("text", text).attr("count", count)
                .attr("ks-casbur", MarketStandIn.now("yyyy-MM-dd'T'HH:mm:ss"));
        return response;
    }

    private String caller(Element payload, String cert) {
        return api.caller(cert, Xml.attr(Xml.child(payload, "header"), "sessionid"));
    }

    private static El invalidSession(String responseName) {
        El r = response(responseName);
        r.child("return");
        return header(r, INVALID_SESSION, "Invalid session", 0);
    }

    private El service(Element payload, String ws, String cert) {
        if (caller(payload, cert) == null) {
            return invalidSession(ws + "Response");
        }
        Result res = api.call(ws, Xml.fields(Xml.child(payload, "dataIn")));
        El r = response(ws + "Response");
        El ret = r.child("return").text(res.scalar());
        res.records().forEach(rec -> ret.child("rec").fields(rec));
        return header(r, res.nako(), res.text(), res.count());
    }

    private El feed(Element payload, String op, String feed, String cert) throws InterruptedException {
        String caller = caller(payload, cert);
        if (caller == null) {
            return invalidSession(op + "Response");
        }
        List<Event> found = api.events(feed, MarketApi.parseLong(Xml.attr(Xml.child(payload, "header"), "cisprik")));
        if (found.isEmpty()) {
            await(caller + "|" + feed);
        }
        El r = response(op + "Response");
        El ret = r.child("return");
        for (Event e : found) {
            ret.child("data").attr("service", e.service()).attr("cisprik", e.cisprik())
                    .attr("created", e.created()).attr("subjectId", e.subject()).child("rec").fields(e.fields());
        }
        return header(r, MarketApi.OK, "OK", found.size());
    }

    /** Ends the caller's wait on the feed at once; with a client certificate the sessionid is ignored. */
    private El interrupt(Element payload, String op, String feed, String cert) {
        String caller = api.caller(cert, Xml.childText(payload, "sessionid"));
        if (caller == null) {
            return header(response(op + "Response"), INVALID_SESSION, "Invalid session", 0);
        }
        synchronized (interrupts) {
            interrupts.merge(caller + "|" + feed, 1L, Long::sum);
            interrupts.notifyAll();
        }
        return response(op + "Response");
    }

    /** Waits up to FEED_WAIT_MS, or until the feed of this key is interrupted. */
    private void await(String key) throws InterruptedException {
        synchronized (interrupts) {
            long seen = interrupts.getOrDefault(key, 0L);
            long end = System.currentTimeMillis() + FEED_WAIT_MS;
            long left;
            while (interrupts.getOrDefault(key, 0L) == seen && (left = end - System.currentTimeMillis()) > 0) {
                interrupts.wait(left);
            }
        }
    }
}
