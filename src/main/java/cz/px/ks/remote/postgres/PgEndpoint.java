/*
 * Talks to a SOAP service for one endpoint part. It builds DOM request payloads, sends them
 * through a JAX-WS Dispatch and turns the XML replies into PxResponse objects that hold records of
 * named fields. init must run first: it creates three dispatches on one port (plain requests,
 * feeds, authentication), gives each its own timeout and hands the authentication one to the
 * Authenticator. A request passes through makeRequest, then sendRequest, which retries once after
 * a fresh login when the server reports an invalid session, then sendRequestInternal, which maps
 * transport and parse problems to error codes instead of throwing. The inner ApiBuilder follows
 * the same path with three fixed calls to assemble service definitions, and feeds go to
 * PgFeedReader on the feed dispatch.
 */
package cz.px.ks.remote.postgres;

import cz.px.ks.XMLUtils;
import cz.px.ks.config.Config;
import cz.px.ks.config.Trace;
import cz.px.ks.definiton.FieldType;
import cz.px.ks.definiton.InputFieldDefinition;
import cz.px.ks.definiton.OutputFieldDefinition;
import cz.px.ks.definiton.ServiceCode;
import cz.px.ks.definiton.ServiceDefinition;
import cz.px.ks.model.Cisprik;
import cz.px.ks.model.EndpointPart;
import cz.px.ks.model.FeedConsumerFactory;
import cz.px.ks.model.FeedID;
import cz.px.ks.model.FeedKind;
import cz.px.ks.model.Nako;
import cz.px.ks.model.PxErrorHeader;
import cz.px.ks.model.PxRecord;
import cz.px.ks.model.PxRequest;
import cz.px.ks.model.PxResponse;
import cz.px.ks.remote.ApiEndpoint;
import cz.px.ks.remote.ApiType;
import cz.px.ks.remote.FeedReader;
import cz.px.ks.remote.auth.Authenticator;
import cz.px.ks.ui.Message;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;

import javax.xml.namespace.QName;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.ws.Dispatch;
import javax.xml.ws.Service;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;

public class PgEndpoint extends ApiEndpoint {

  private static final Logger LOG = LogManager.getLogger(PgEndpoint.class);

  /**
   * Used for ordinary requests and API definition calls; it stays null until init runs, so every
   * request needs init first.
   */
  private Dispatch<Source> dispatch;
  /**
   * Given to the Authenticator in init for its own calls, with a fixed timeout of 30 instead of a
   * config value.
   */
  private Dispatch<Source> dispatchAuth;
  /**
   * Passed to each PgFeedReader, so feeds use the feed timeout from config rather than the request
   * timeout.
   */
  private Dispatch<Source> dispatchFeed;

  /**
   * Local part of the service QName; the port QName appends PortType to it.
   */
  private final String localServiceName;

  public PgEndpoint(String namespace, String serviceName, EndpointPart endpointPart) {
    super(ApiType.POSTGRES, namespace, endpointPart);
    localServiceName = serviceName;
  }

  @Override
  public void init(Authenticator authenticator, String host, Config config) {
    this.authenticator = authenticator;

    QName serviceName = new QName(namespace, localServiceName);
    Service service = Service.create(serviceName);

    QName portName = new QName(namespace, localServiceName + "PortType");
    String endpointURL = "https://" + host + "/api";
    service.addPort(portName, "http://schemas.xmlsoap.org/wsdl/soap/http", endpointURL);
    // Three separate dispatches on the same port and URL let each carry its own HTTP timeout, set
    // below.
    dispatch = service.createDispatch(portName, Source.class, Service.Mode.PAYLOAD);
    dispatchFeed = service.createDispatch(portName, Source.class, Service.Mode.PAYLOAD);
    dispatchAuth = service.createDispatch(portName, Source.class, Service.Mode.PAYLOAD);
    authenticator.setAuthDispatch(dispatchAuth);
    // SSL setup is applied to all three dispatches before any of them is used.
    authenticator.setupDispatchSSL(List.of(dispatch, dispatchFeed, dispatchAuth));
    setupHttpTimeout(dispatch, config.httpTimeoutRequestSeconds());
    setupHttpTimeout(dispatchFeed, config.httpTimeoutFeedSeconds());
    setupHttpTimeout(dispatchAuth, 30);
  }

  @Override
  public boolean checkLogin() {
    // Returns login's result, and logout in finally runs whether login succeeds, fails or throws.
    try {
      return login();
    } finally {
      logout();
    }
  }

  @Override
  public void ping() {
    // not supported for postgres
  }

  @Override
  protected FeedReader createFeedReader(FeedKind kind, FeedConsumerFactory feedConsumerFactory) {
    // The reader gets the feed dispatch and this endpoint as its parent, which it uses to request
    // relogin and to deliver the start response.
    FeedID feedID = FeedID.of(endpointPart, kind);
    return new PgFeedReader(feedID, authenticator, dispatchFeed, this, feedConsumerFactory.create(feedID));
  }

  @Override
  public Map<ServiceCode, ServiceDefinition> getApiDefinition() throws Exception {
    // Issues three requests in a fixed order; an error header in any of them makes build throw, so
    // no partial map is returned.
    Map<ServiceCode, ServiceDefinition> api = new ApiBuilder().build();
    LOG.info("API construction done");
    return api;
  }

  /**
   * Sets the request's cisprik and ks-mode=true, then lets the Authenticator add its own data,
   * which sendRequest relies on when it refreshes a header after re-login.
   */
  private Element createHeader(Document doc, Cisprik cisprik) {
    Element header = doc.createElement("PSE:header");
    header.setAttribute("cisprik", cisprik.toString());
    header.setAttribute("ks-mode", "true");
    authenticator.requestHeader(header);
    return header;
  }

  /**
   * Convenience form for API definition calls; a null fields map means no PSE:dataIn element is
   * sent at all.
   */
  private Document makeRequest(ServiceCode serviceCode, Cisprik cisprik, LinkedHashMap<String, String> fields) {
    return makeRequest(new PxRequest(cisprik, serviceCode, null, fields == null ? null : new PxRecord(fields)));
  }

  /**
   * Builds a namespace-aware document whose root element is PSE: plus the service code's forWS
   * form, in the endpoint namespace. It then appends the header and, when params exist, a
   * PSE:dataIn element with one PSE:<name> child per field, in the record's iteration order.
   */
  private Document makeRequest(PxRequest req) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document doc = builder.newDocument();
      Element root = doc.createElementNS(namespace, "PSE:" + req.serviceCode.forWS());
      doc.appendChild(root);
      // PSE:header
      Element header = createHeader(doc, req.cisprik);
      authenticator.requestHeader(header);
      root.appendChild(header);
      if (req.params != null) {
        // PSE:dataIn
        Element params = doc.createElement("PSE:dataIn");
        root.appendChild(params);
        req.params.forEach((k, v) -> {
          XMLUtils.addFieldToElement(params, "PSE:" + k, v);
        });
      }

      return doc;
    } catch (ParserConfigurationException e) {
      // A default factory with only namespace awareness set is not expected to fail configuration,
      // so this case is treated as impossible.
      throw new AssertionError(e);
    }
  }

  @Override
  protected PxResponse sendRequest(PxRequest req) {
    // The PxRequest travels with the document so that a re-login can rebuild the header and the
    // response can refer back to it.
    return sendRequest(makeRequest(req), req);
  }

  /**
   * Retries at most once. If the resent request also reports an invalid session, that reply is
   * returned unchanged. Example: the first reply is INVALID_SESSION, login succeeds and the second
   * reply is fine, so the caller sees only the second reply.
   */
  private PxResponse sendRequest(Document request, PxRequest req) {
    PxResponse resp = sendRequestInternal(request, req);
    if (Nako.INVALID_SESSION.code.equals(resp.header.nako())) {
      LOG.warn("Invalid sesssion, re-login ...");
      if (!login()) {
        LOG.warn("Re-login failed");
        // A failed re-login is reported as LOGIN_FAILED instead of the original invalid-session
        // reply.
        resp = new PxResponse(new PxErrorHeader(Nako.LOGIN_FAILED), req);
      } else {
        LOG.info("Re-login ok");
        // re-create the request because sessionid is part of header; an API definition call has
        // no req, so its own header (the root's first child) gets the new session instead
        if (req == null) {
          authenticator.requestHeader((Element) request.getDocumentElement().getFirstChild());
        } else {
          // Rebuilding from req makes createHeader pick up the state obtained by the new login.
          request = makeRequest(req);
        }
        resp = sendRequestInternal(request, req);
      }
    }
    return resp;
  }

  private PxResponse sendRequestInternal(Document request, PxRequest req) {
    Source response;
    // Nothing thrown by invoke escapes: it becomes SEND_ERROR by default, or REQUEST_ENCODING when
    // the message mentions SAXParseException.
    try {
      response = dispatch.invoke(new DOMSource(request));
    } catch (Exception e) {
      String msg = e.getMessage() != null ? e.getMessage() : "-no message-";
      String reqStr = req != null ? req.toString() : "-null-";
      LOG.error("Exception when sending request: " + reqStr + ", message: " + msg);
      if (msg.contains("SAXParseException")) {
        return new PxResponse(new PxErrorHeader(Nako.REQUEST_ENCODING), req);
      }
      return new PxResponse(new PxErrorHeader(Nako.SEND_ERROR), req);
    }

    // A null result from sourceToDom means the reply could not be decoded.
    Node rootNode = XMLUtils.sourceToDom(response);
    if (rootNode == null) {
      // decoding error
      return new PxResponse(new PxErrorHeader(Nako.RESPONSE_DECODING), req);
    }
    Node responseNode = rootNode.getFirstChild();
    if (responseNode == null) {
      LOG.error("XML error - response node is missing");
      return new PxResponse(new PxErrorHeader(Nako.RESPONSE_DECODING), req);
    }
    // The reply element is expected to hold the return element first and the header element last,
    // and both are cast to Element. With a single child both names point to it, and the local-name
    // check below accepts that child only if it is the header.
    Element returnNode = (Element) responseNode.getFirstChild();
    Element headerNode = (Element) responseNode.getLastChild();
    if (headerNode == null || !headerNode.getLocalName().equals("header")) {
      LOG.error("XML error - header node is missing");
      return new PxResponse(new PxErrorHeader(Nako.RESPONSE_DECODING), req);
    }
    PgResponseHeader responseHeader = PgResponseHeader.fromElement(headerNode);
    PxResponse pxResponse = new PxResponse(responseHeader, req);
    // Only real service requests are logged and posted through putMessage; API definition calls
    // pass null and produce no message.
    if (req != null) {
      String msg = Message.format("info_received", req.serviceCode.toShortString(), endpointPart.name(),
        req.cisprik, pxResponse.header.nako(), pxResponse.header.text());
      LOG.info(msg);
      putMessage(new Message(msg));
    }
    // The return element is read only when the header count is positive, so a count of 0 yields a
    // response with no records even if the return element has content.
    if (responseHeader.count() > 0) {
      if (returnNode == null) {
        LOG.error("XML error - return node is missing");
        return new PxResponse(new PxErrorHeader(Nako.RESPONSE_DECODING), req);
      }
      // Each child of the return element becomes one record, and each child of that becomes a
      // field keyed by its local name, holding its trimmed text.
      NodeList nl = returnNode.getChildNodes();
      for (int i = 0; i < nl.getLength(); i++) {
        PxRecord record = new PxRecord();
        pxResponse.addRecord(record);
        // Scalar result: exactly one child, a count of 1, and that child is text. Example: a
        // return element containing just ' 42 ' gives one record whose field, named by the empty
        // string, is 42. The record was already added above, so break leaves exactly one record.
        if (nl.getLength() == 1 && responseHeader.count() == 1 && (nl.item(0) instanceof Text)) {
          record.putField("", trim(nl.item(0).getTextContent()));
          break;
        }
        Element data = (Element) nl.item(i);
        NodeList fields = data.getChildNodes();
        for (int j = 0; j < fields.getLength(); j++) {
          Element field = (Element) fields.item(j);
          record.putField(field.getLocalName(), trim(field.getTextContent()));
        }
      }
    }
    return pxResponse;
  }

  /**
   * Null text becomes an empty string, so fields set by this class hold no null.
   */
  private static String trim(String s) {
    return s == null ? "" : s.trim();
  }

  /**
   * Collects ServiceDefinition builders keyed by the raw KODSLU string. The first call must run
   * before the field calls, because field records are matched only against builders it created.
   */
  private class ApiBuilder {

    private final Map<String, ServiceDefinition.Builder> services = new HashMap<>();

    private Map<ServiceCode, ServiceDefinition> build() throws Exception {
      var params = new LinkedHashMap<String, String>();
      // Each of the three calls sends LANG=CZ as its only input field and Cisprik.ZERO in the
      // header.
      params.put("LANG", "CZ");
      // Records of the first reply create the builders; records of the second reply go to
      // inputField and those of the third to outputField, matched by KODSLU.
      processServicesResponse(sendRequest(
          makeRequest(new ServiceCode(40396L), Cisprik.ZERO, params),
          null));
      processFieldsResponse(sendRequest(
          makeRequest(new ServiceCode(40397L), Cisprik.ZERO, params),
          null),
        this::inputField);
      processFieldsResponse(sendRequest(
          makeRequest(new ServiceCode(40399L), Cisprik.ZERO, params),
          null),
        this::outputField);
      return createResult();
    }

    /**
     * Keys the result by each built definition's service code; if two builders yield the same
     * code, the one iterated later replaces the other.
     */
    private Map<ServiceCode, ServiceDefinition> createResult() {
      Map<ServiceCode, ServiceDefinition> result = new HashMap<>();
      for (ServiceDefinition.Builder builder : services.values()) {
        var def = builder.build();
        result.put(def.serviceCode(), def);
      }
      return result;
    }

    /**
     * Field records whose KODSLU has no builder are logged at debug level and skipped instead of
     * failing the build.
     */
    private Optional<ServiceDefinition.Builder> findServiceBuilder(PxRecord r) {
      String kodslu = r.getMandatoryField("KODSLU");
      var b = services.get(kodslu);
      if (b == null) {
        LOG.debug("Ignoring field, no matching service found: " + kodslu);
      }
      return Optional.ofNullable(b);
    }

    private void processServicesResponse(PxResponse resp) throws Exception {
      if (Trace.start) {
        Trace.LOG.trace("API PSE: " + resp.print());
      }
      // An error header aborts the whole build with an exception that carries the header's nako
      // code.
      if (resp.header.error()) {
        throw new Exception(Message.getWith("error_get_api", resp.header.nako()));
      }
      for (PxRecord r : resp) {
        String kodslu = r.getMandatoryField("KODSLU");
        // A repeated KODSLU replaces the earlier builder in the map.
        var b = new ServiceDefinition.Builder(ServiceCode.from(kodslu), PgEndpoint.this);
        b.setSimpleReturnValue("1".equals(r.getMandatoryField("VSTUPNI")));
        // The simple-return flag is true only when VSTUPNI is exactly 1.
        services.put(kodslu, b);
      }
    }

    private void processFieldsResponse(PxResponse resp, BiConsumer<ServiceDefinition.Builder, PxRecord> consumer)
      throws Exception {
      if (Trace.start) {
        Trace.LOG.trace("API PSE: " + resp.print());
      }
      // Same abort rule as for the first call; only records with a matching builder reach the
      // consumer.
      if (resp.header.error()) {
        throw new Exception(Message.getWith("error_get_api", resp.header.nako()));
      }
      for (PxRecord r : resp) {
        findServiceBuilder(r).ifPresent(b -> consumer.accept(b, r));
      }
    }

    private void inputField(ServiceDefinition.Builder b, PxRecord r) {
      // Sending input records to outputField means that for such services both field calls end up
      // as output fields.
      if (b.isFeedService()) {
        // feed services have outputs only
        outputField(b, r);
        return;
      }
      // PORADI must parse as an int, or NumberFormatException ends the build; the last argument is
      // true only when OBLIG is exactly N.
      b.addInputField(new InputFieldDefinition(
        r.getMandatoryField("JMENO"),
        Integer.parseInt(r.getMandatoryField("PORADI")),
        createFieldType(r),
        "N".equals(r.getMandatoryField("OBLIG"))
      ));
    }

    private void outputField(ServiceDefinition.Builder b, PxRecord r) {
      // JMENO is passed as both the first and the third argument; the last argument is true only
      // when OBLIG is exactly N.
      b.addOutputField(new OutputFieldDefinition(
        r.getMandatoryField("JMENO"),
        Integer.parseInt(r.getMandatoryField("PORADI")),
        r.getMandatoryField("JMENO"),
        createFieldType(r),
        "N".equals(r.getMandatoryField("OBLIG"))
      ));
    }

    /**
     * DELKA and DESMIS are parsed as ints, so non-numeric values throw NumberFormatException.
     */
    private FieldType createFieldType(PxRecord r) {
      return FieldType.create(
        r.getMandatoryField("TYP"),
        Integer.parseInt(r.getMandatoryField("DELKA")),
        Integer.parseInt(r.getMandatoryField("DESMIS"))
      );
    }

  }

}
