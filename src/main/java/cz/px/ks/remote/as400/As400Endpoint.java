/*
 * Talks to the CDCP SOAP service through one JAX-WS payload-mode Dispatch per Port value. init
 * must run first: it creates the dispatches, sets their timeouts and gives them to the
 * authenticator. A request is built as a DOM document with a cdhead header, routed to a dispatch
 * by its service group, and the reply is parsed into a PxResponse with one PxRecord per returned
 * element. An invalid-session reply triggers one re-login through the shared LoginManager and a
 * resend. ApiBuilder uses three listing requests to assemble the service definitions.
 */
package cz.px.ks.remote.as400;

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
import cz.px.ks.remote.LoginManager;
import cz.px.ks.remote.auth.Authenticator;
import cz.px.ks.ui.Message;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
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

public class As400Endpoint extends ApiEndpoint {
	private static final Logger LOG = LogManager.getLogger(As400Endpoint.class);

	private static final String SERVICE_NS = "http://market.example/";

	/**
	 * Constant names become part of the port name and the URL, so OD gives "Port_OD" and
	 * ".../pse/services/ODPortType"; renaming a constant changes the address it calls.
	 */
	private enum Port {
		Auth, // 0
		OD, // 1
		PD, // 2
		DL, // 3
		MI, // 4
		PU, // 5
		IN, // 6
		CS, // 7
		EV, // 8
		VN // 9
	}

	/**
	 * Empty until init fills one entry per Port; before that, every lookup returns null.
	 */
	private final Map<Port, Dispatch<Source>> dispatchMap = new EnumMap<>(Port.class);

	/**
	 * Shared with every feed reader this endpoint creates and used by sendRequest for re-login, so
	 * all of them re-login through one object.
	 */
	private final LoginManager loginManager = new LoginManager(this::login);

	public As400Endpoint() {
		super(ApiType.AS400, SERVICE_NS, EndpointPart.CDCP);
	}

	@Override
	public void init(Authenticator authenticator, String host, Config config) {
		this.authenticator = authenticator;
		QName serviceName = new QName(namespace, "PSE");
		Service service = Service.create(serviceName);

		// Timeouts are read once here; later config changes do not reach existing dispatches.
		int timeoutRequest = config.httpTimeoutRequestSeconds();
		int timeoutFeed = config.httpTimeoutFeedSeconds();

		for (Port p : Port.values()) {
			QName portName = new QName(namespace, "Port_" + p);
			service.addPort(portName, "http://schemas.xmlsoap.org/wsdl/soap/http",
					"https://" + host + "/pse/services/" + p + "PortType");
			Dispatch<Source> dispatch = service.createDispatch(portName, Source.class, Service.Mode.PAYLOAD);
			dispatchMap.put(p, dispatch);
			// The Auth port gets a fixed 30 rather than a configured value; OD and PD, the feed
			// ports, get the feed timeout, and all other ports get the request timeout.
			if (p == Port.Auth) {
				setupHttpTimeout(dispatch, 30);
			} else {
				setupHttpTimeout(dispatch, (p == Port.OD || p == Port.PD) ? timeoutFeed : timeoutRequest);
			}
		}
		// Runs after the loop so the authenticator receives the complete set of dispatches, Auth
		// included, for its SSL setup.
		authenticator.setAuthDispatch(dispatchMap.get(Port.Auth));
		authenticator.setupDispatchSSL(dispatchMap.values());
	}

	@Override
	public boolean checkLogin() {
		if (login()) {
			try {
				LinkedHashMap<String, String> params = new LinkedHashMap<>();
				params.put("LANG", "CZ");
				PxResponse resp = sendRequest(dispatchMap.get(Port.DL),
						makeRequest(new ServiceCode(40396), Cisprik.ZERO, params),
						null);
				return (resp.header.success());
			} finally {
				logout();
			}
		} else {
			return false;
		}
	}

	@Override
	public void ping() {
	}

	@Override
	protected FeedReader createFeedReader(FeedKind kind, FeedConsumerFactory feedConsumerFactory) {
		// GENERAL_FEED reads from the OD port; any other feed kind reads from PD.
		Dispatch<Source> dispatch = (kind == FeedKind.GENERAL_FEED) ? dispatchMap.get(Port.OD)
				: dispatchMap.get(Port.PD);
		FeedID feedID = FeedID.of(endpointPart, kind);
		return new As400FeedReader(feedID, authenticator, dispatch, this, feedConsumerFactory.create(feedID),
				loginManager);
	}

	private Element createHeader(Document doc, Cisprik cisprik) {
		Element header = doc.createElement("cdhead");
		header.setAttribute("version", As400Constants.headerVersion);
		header.setAttribute("cisprik", cisprik.toString());
		return header;
	}
	
	private Document makeRequest(ServiceCode serviceCode, Cisprik cisprik, LinkedHashMap<String, String> fields) {
		return makeRequest(new PxRequest(cisprik, serviceCode, null, new PxRecord(fields)));
	}

	/**
	 * Builds the root element PSE:<forWS> in the service namespace, then cdhead, then, if there
	 * are params, an element <forWS>In whose fields follow the map's insertion order; a request
	 * with null params has no In element.
	 */
	private Document makeRequest(PxRequest req) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			DocumentBuilder builder = factory.newDocumentBuilder();
			Document doc = builder.newDocument();
			Element root = doc.createElementNS(namespace, "PSE:" + req.serviceCode.forWS());
			doc.appendChild(root);
			final Element header = createHeader(doc, req.cisprik);
			// The authenticator may change the header before it is attached, so every request
			// carries whatever it adds.
			authenticator.requestHeader(header);
			root.appendChild(header);
			if (req.params != null) {
				Element params = doc.createElement(req.serviceCode.forWS() + "In");
				root.appendChild(params);
				req.params.forEach((k, v) -> XMLUtils.addFieldToElement(params, k, v));
			}
			return doc;
		} catch (ParserConfigurationException e) {
			// can't happen
			throw new AssertionError(e);
		}
	}

	private Dispatch<Source> selectDispatch(PxRequest req) {
		// The Auth port is never chosen here; a group with no case throws AssertionError instead
		// of sending.
		switch (req.serviceCode.wsGroup()) {
		case "od":
			return dispatchMap.get(Port.OD);
		case "pd":
			return dispatchMap.get(Port.PD);
		case "dl":
			return dispatchMap.get(Port.DL);
		case "cs":
			return dispatchMap.get(Port.CS);
		case "ev":
			return dispatchMap.get(Port.EV);
		case "in":
			return dispatchMap.get(Port.IN);
		case "mi":
			return dispatchMap.get(Port.MI);
		case "vn":
			return dispatchMap.get(Port.VN);
		case "pu":
			return dispatchMap.get(Port.PU);

		default:
			throw new AssertionError("Missing dispatch for service group: " + req.serviceCode.wsGroup());
		}
	}

	@Override
	protected PxResponse sendRequest(PxRequest req) {
		// Only one retry: if the resent request also reports an invalid session, that reply is
		// returned unchanged, and a failed re-login replaces the reply with a LOGIN_FAILED header.
		PxResponse resp = sendRequest(selectDispatch(req), makeRequest(req), req);
		if (Nako.INVALID_SESSION.code.equals(resp.header.nako())) {
			LOG.warn("Invalid sesssion, re-login ...");
			if (loginManager.login()) {
				LOG.info("Re-login ok");
				resp = sendRequest(selectDispatch(req), makeRequest(req), req);
			} else {
				LOG.warn("Re-login failed");
				resp = new PxResponse(new PxErrorHeader(Nako.LOGIN_FAILED), req);
			}
		}
		return resp;
	}

	/**
	 * req may be null for internal calls such as the probe and the API listing; it is then only
	 * attached to the response, and no info message is posted.
	 */
	PxResponse sendRequest(Dispatch<Source> dispatch, Document request, PxRequest req) {
		Source response;
		try {
			response = dispatch.invoke(new DOMSource(request));
		} catch (Exception e) {
			String msg = e.getMessage() != null ? e.getMessage() : "-no message-";
			String reqStr = req != null ? req.toString() : "-null-";
			LOG.error("Exception when sending request: " + reqStr + ", message: " + msg);
			// Exception messages are checked in this order and the first match wins, so a message
			// containing both "Login failed." and "Invalid sessionID" maps to LOGIN_FAILED.
			if (msg.contains("SAXParseException")) {
				return new PxResponse(new PxErrorHeader(Nako.REQUEST_ENCODING), req);
			} else if (msg.contains("Login failed.")) {
				return new PxResponse(new PxErrorHeader(Nako.LOGIN_FAILED), req);
			} else if (msg.contains("Invalid sessionID")) {
				return new PxResponse(new PxErrorHeader(Nako.INVALID_SESSION), req);
			} else {
				return new PxResponse(new PxErrorHeader(Nako.SEND_ERROR), req);
			}
		}
		Node rootNode = XMLUtils.sourceToDom(response);
		if (rootNode == null) {
			return new PxResponse(new PxErrorHeader(Nako.RESPONSE_DECODING), req);
		}
		// Expected shape: the root's first child is the response element, whose first child is the
		// ...Out element and whose last child is cdhead. With only cdhead present, both point to
		// cdhead, which is fine because records are read only when pocet is positive.
		Node responseNode = rootNode.getFirstChild();
		Element returnNode = (Element) responseNode.getFirstChild();
		Element headerNode = (Element) responseNode.getLastChild();
		if (!headerNode.getLocalName().equals("cdhead")) {
			LOG.error("Missing cdhead element for response with cisprik = " + (req != null ? req.cisprik : "-null-"));
			return new PxResponse(new PxErrorHeader(Nako.RESPONSE_DECODING), req);
		}
		AS400ResponseHeader responseHeader = AS400ResponseHeader.fromElement(headerNode);
		PxResponse pxResponse = new PxResponse(responseHeader, req);
		if (req != null) {
			String msg = Message.format("info_received", req.serviceCode.toShortString(), endpointPart.name(),
					req.cisprik, pxResponse.header.nako(), pxResponse.header.text());
			LOG.info(msg);
			putMessage(new Message(msg));
		}
		// The record count comes from the Out element's children, not from pocet; each child
		// becomes a record added to the response before it is filled, and each grandchild becomes
		// a field keyed by its local name.
		if (responseHeader.pocet > 0) {
			if (!returnNode.getLocalName().endsWith("Out")) {
				LOG.error("Missing .....Out element for response with cisprik = " + (req != null ? req.cisprik : "-null-"));
				return new PxResponse(new PxErrorHeader(Nako.RESPONSE_DECODING), req);
			}
			NodeList nl = returnNode.getChildNodes();
			for (int i = 0; i < nl.getLength(); i++) {
				PxRecord record = new PxRecord();
				pxResponse.addRecord(record);
				Element data = (Element) nl.item(i);
				NodeList fields = data.getChildNodes();
				for (int j = 0; j < fields.getLength(); j++) {
					Element field = (Element) fields.item(j);
					// Field text is trimmed and null becomes "", so stored values carry no
					// surrounding whitespace.
					record.putField(field.getLocalName(), trim(field.getTextContent()));
				}
			}
		}
		return pxResponse;
	}

	private static String trim(String s) {
		return (s == null) ? "" : s.trim();
	}

	@Override
	public Map<ServiceCode, ServiceDefinition> getApiDefinition() throws Exception {
		// Each call builds a new ApiBuilder and sends three requests to the server.
		return new ApiBuilder().build();
	}

	private class ApiBuilder {
		/**
		 * Keyed by the raw KODSLU string; field records are matched against these keys.
		 */
		private final Map<String, ServiceDefinition.Builder> services = new HashMap<>();

		/**
		 * Order matters: listing 40396 creates the builders, and then 40397 (input fields) and
		 * 40399 (output fields) attach to them. Field records for services that were not listed
		 * are dropped, and any error header aborts the whole build with an exception.
		 */
		private Map<ServiceCode, ServiceDefinition> build() throws Exception {
			LinkedHashMap<String, String> params = new LinkedHashMap<>();
			params.put("LANG", "CZ");
			Dispatch<Source> dlDispatch = dispatchMap.get(Port.DL);
			processServicesResponse(
					sendRequest(dlDispatch, makeRequest(new ServiceCode(40396), Cisprik.ZERO, params), null));
			processFieldsResponse(
					sendRequest(dlDispatch, makeRequest(new ServiceCode(40397), Cisprik.ZERO, params), null),
					this::inputField);
			processFieldsResponse(
					sendRequest(dlDispatch, makeRequest(new ServiceCode(40399), Cisprik.ZERO, params), null),
					this::outputField);
			return createResult();
		}

		private Map<ServiceCode, ServiceDefinition> createResult() {
			Map<ServiceCode, ServiceDefinition> result = new HashMap<>();
			for (ServiceDefinition.Builder builder : services.values()) {
				ServiceDefinition def = builder.build();
				result.put(def.serviceCode(), def);
			}
			return result;
		}

		private Optional<ServiceDefinition.Builder> findServiceBuilder(PxRecord r) {
			String kodslu = r.getMandatoryField("KODSLU");
			ServiceDefinition.Builder b = services.get(kodslu);
			if (b == null) {
				LOG.debug("Ignoring field, no matching service found: " + kodslu);
			}
			return Optional.ofNullable(b);
		}

		private void processServicesResponse(PxResponse resp) throws Exception {
			if (Trace.start) {
				Trace.LOG.trace("API CDCP: " + resp.print());
			}
			if (resp.header.error()) {
				throw new Exception(Message.getWith("error_get_api", resp.header.nako()));
			}
			for (PxRecord r : resp) {
				String kodslu = r.getMandatoryField("KODSLU");
				// A duplicate KODSLU replaces the earlier builder, so only the last one gets
				// fields.
				ServiceDefinition.Builder b = new ServiceDefinition.Builder(ServiceCode.from(kodslu), As400Endpoint.this);
				services.put(kodslu, b);
			}
		}

		private void processFieldsResponse(PxResponse resp, BiConsumer<ServiceDefinition.Builder, PxRecord> consumer)
				throws Exception {
			if (Trace.start) {
				Trace.LOG.trace("API CDCP: " + resp.print());
			}
			if (resp.header.error()) {
				throw new Exception(Message.getWith("error_get_api", resp.header.nako()));
			}
			for (PxRecord r : resp) {
				findServiceBuilder(r).ifPresent(b -> consumer.accept(b, r));
			}
		}

		private void inputField(ServiceDefinition.Builder b, PxRecord r) {
			// Because of this, fields from the input listing end up on the output side of feed
			// services.
			if (b.isFeedService()) {
				// For feed services all fields are added to the output list
				outputField(b, r);
				return;
			}
			// PORADI must be an integer or NumberFormatException aborts the build; the flag is
			// true only when OBLIG is exactly "0", and any other value, including "", gives false.
			b.addInputField(new InputFieldDefinition(getFieldName(r), Integer.parseInt(r.getMandatoryField("PORADI")),
					createFieldType(r), "0".equals(r.getMandatoryField("OBLIG"))));
		}

		private void outputField(ServiceDefinition.Builder b, PxRecord r) {
			b.addOutputField(
					new OutputFieldDefinition(getFieldName(r), Integer.parseInt(r.getMandatoryField("PORADI")),
							r.getMandatoryField("JMENO"), createFieldType(r), "0".equals(r.getMandatoryField("OBLIG"))));
		}

		private FieldType createFieldType(PxRecord r) {
			// DELKA and DESMIS must parse as ints; TYP is passed to FieldType.create as read.
			return FieldType.create(r.getMandatoryField("TYP"), Integer.parseInt(r.getMandatoryField("DELKA")),
					Integer.parseInt(r.getMandatoryField("DESMIS")));
		}

		private String getFieldName(PxRecord r) {
			// JMENWS is preferred; if it is missing or blank, JMENO is used, so JMENWS "" with
			// JMENO "ABC" gives "ABC".
			String s = r.getField("JMENWS").orElse("").trim();
			if (s.isEmpty()) {
				s = r.getMandatoryField("JMENO");
			}
			return s;
		}

	}

}
