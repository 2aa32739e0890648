/*
 * Runs one feed subscription on its own thread. It repeatedly sends a getFeed or getFeedPrivate
 * request carrying the last received cisprik, turns each reply into a PxFeed batch of PxFeedRecord
 * objects and hands the batch to the FeedConsumer. The feed kind picks the request name, the start
 * parameter and the interrupt operation once, in the constructor. Transport failures are retried
 * with a one-second pause, invalid sessions trigger relogin on the parent endpoint, and the first
 * usable reply goes to the parent as the answer to the start request. When the loop is left by
 * break or by stopRequested, the status becomes STOPPED, a STOPPED event is generated and the
 * consumer is terminated.
 */
package cz.px.ks.remote.postgres;

import cz.px.ks.XMLUtils;
import cz.px.ks.config.Trace;
import cz.px.ks.definiton.ServiceCode;
import cz.px.ks.model.Cisprik;
import cz.px.ks.model.FeedConsumer;
import cz.px.ks.model.FeedID;
import cz.px.ks.model.FeedKind;
import cz.px.ks.model.Nako;
import cz.px.ks.model.PxErrorHeader;
import cz.px.ks.model.PxFeed;
import cz.px.ks.model.PxFeedRecord;
import cz.px.ks.model.PxResponse;
import cz.px.ks.remote.ApiEndpoint;
import cz.px.ks.remote.FeedReader;
import cz.px.ks.remote.auth.Authenticator;
import cz.px.ks.ui.EventAction;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.soap.SOAPFault;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Dispatch;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PgFeedReader extends FeedReader implements Runnable {

  private static final Logger LOG = LogManager.getLogger(PgFeedReader.class);

  private final String reqName;
  private final String paramName;
  private final String interruptOperationName;

  public PgFeedReader(FeedID feedID, Authenticator authenticator, Dispatch<Source> dispatch,
                      ApiEndpoint parentEndpoint, FeedConsumer feedConsumer) {
    super(feedID, authenticator, dispatch, parentEndpoint, feedConsumer);
    // GENERAL_FEED uses the getFeed operation and DSPCIS; every other kind uses the private
    // operation and PSPCIS.
    if (feedID.kind == FeedKind.GENERAL_FEED) {
      reqName = "PSE:getFeed";
      paramName = "DSPCIS";
      interruptOperationName = "interruptFeed";
    } else {
      reqName = "PSE:getFeedPrivate";
      paramName = "PSPCIS";
      interruptOperationName = "interruptFeedPrivate";
    }
  }

  @Override
  protected Thread processingThread() {
    return new Thread(this);
  }

  @Override
  protected void interruptFeedOnServer() {
    // The raw XML carries a placeholder token that is passed to injectSessionID together with the
    // text. Only SOAP faults are caught here; other exceptions reach the caller.
    String req = authenticator.injectSessionID("<" + interruptOperationName + " xmlns='" + parentEndpoint.namespace + "'>" +
        "<sessionid>$SESSION$</sessionid></" + interruptOperationName + ">", "$SESSION$");
    try {
      dispatch.invoke(new StreamSource(new StringReader(req)));
    } catch (SOAPFaultException e) {
      LOG.warn("SOAP Fault when interrupting feed on server: " + e.getMessage());
    }
  }

  @Override
  public void run() {
    boolean firstResponse = true;

    // porcis continues the numbering from the start request's DSPCIS or PSPCIS field, or from 0 if
    // that field is absent; each record takes the next number.
    Cisprik lastReceivedCisprik = startRequest.getFeedLastCisprik();
    long porcis = Long.parseLong(startRequest.params.getField(paramName)
        .orElse("0"));

    // Time of the last reply that was not an invalid-session reply; it limits how long relogin
    // attempts may go on.
    long lastSuccessTm = System.currentTimeMillis();

    mainLoop:
    while (!stopRequested) {
      // Rebuilt each round so that the header carries the latest cisprik and the authenticator's
      // current data.
      Document req = makeFeedRequest(lastReceivedCisprik);
      Source response;
      int i = 0;
      // Retry loop in which i counts failed attempts. The first failure logs a re-try warning,
      // each failure then waits 1000 ms, and a failure with i at 10 ends the feed. So at most 11
      // attempts are made, with 10 pauses between them. stopRequested, or an interrupt during a
      // pause, also ends the feed.
      while (true) {
        try {
          response = dispatch.invoke(new DOMSource(req));
          break;
        } catch (SOAPFaultException e) {
          if (i == 0) {
            SOAPFault f = e.getFault();
            String msg = f != null ? f.getFaultString() : e.getMessage();
            LOG.warn("SOAP Fault, will re-try: " + msg);
          }
          if (i >= 10) {
            SOAPFault f = e.getFault();
            String msg = f != null ? f.getFaultString() : e.getMessage();
            LOG.warn("SOAP Fault, terminating: " + msg);
            break mainLoop;
          }
        } catch (Exception e) {
          String msg = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
          if (i == 0) {
            LOG.warn("SOAP Fault, will re-try: " + msg);
          }
          if (i >= 10) {
            LOG.warn("SOAP Fault, terminating: " + msg);
            break mainLoop;
          }
        }
        if (stopRequested) {
          break mainLoop;
        }
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          break mainLoop;
        }
        ++i;
      }
      // Same reply layout as in PgEndpoint: return element first, header element last, except that
      // the header's name is not checked here.
      Node rootNode = XMLUtils.sourceToDom(response);
      if (rootNode == null) {
        LOG.error("Terminating feed, cannot parse XML response from server");
        break;
      }
      Node responseNode = rootNode.getFirstChild();
      if (responseNode == null) {
        LOG.error("Terminating feed, cannot parse XML response from server, missing response node");
        break;
      }
      Element returnNode = (Element) responseNode.getFirstChild();
      Element headerNode = (Element) responseNode.getLastChild();
      if (headerNode == null) {
        LOG.error("Terminating feed, cannot parse XML response from server, missing header node");
        break;
      }
      PgResponseHeader responseHeader = PgResponseHeader.fromElement(headerNode);
      long actualTm = System.currentTimeMillis();

      // Example: with the last success at time 0, invalid-session replies keep requesting relogin
      // with a 5000 ms pause, until one arrives more than 60000 ms later and ends the feed. Each
      // round requests the same cisprik again.
      if (Nako.INVALID_SESSION.code.equals(responseHeader.nako())) {
        if (actualTm - lastSuccessTm > 60000L) {
          LOG.error("Terminating feed, cannot get valid session");
          break;
        }
        parentEndpoint.reloginRequested();
        try {
          Thread.sleep(5000);
        } catch (InterruptedException e) {
          break;
        }
        continue;
      }

      lastSuccessTm = actualTm;

      // Only the first usable reply answers the start request; an error in it ends the feed before
      // any batch is delivered or STARTED is signalled.
      if (firstResponse) {
        firstResponse = false;
        parentEndpoint.putResponse(new PxResponse(responseHeader, startRequest));
        if (responseHeader.error()) {
          break;
        }
        status = Status.RUNNING;
        generateEvent(EventAction.STARTED, null);
      }
      if (returnNode == null) {
        LOG.error("Terminating feed, cannot parse XML response from server, missing return node");
        break;
      }
      PxFeed feed = new PxFeed(feedID, startRequest, responseHeader);
      // Records come from every data element below the return element, at any depth; each one's
      // first child, if present, holds the fields as element children.
      NodeList nl = returnNode.getElementsByTagName("data");
      Cisprik actualCisprik = null;
      for (int k = 0; k < nl.getLength(); k++) {
        Element data = (Element) nl.item(k);
        // Numbers run on from porcis: with 41 from the start request, the first two data elements
        // get 42 and 43.
        var record = new PxFeedRecord(
          ServiceCode.fromWS(data.getAttribute("service")).withVersion(startRequest.serviceCode),
          new Cisprik(data.getAttribute("cisprik")),
          ++porcis,
          data.getAttribute("created"),
          data.getAttribute("subjectId")
        );
        feed.addRecord(record);
        Element service = (Element) data.getFirstChild();
        if (service != null) {
          NodeList fields = service.getChildNodes();
          for (int j = 0; j < fields.getLength(); j++) {
            Element field = (Element) fields.item(j);
            record.putField(field.getLocalName(), rtrim(field.getTextContent()));
          }
        }
        // Records with cisprik 0 do not move the position, and the last non-zero cisprik in the
        // batch wins.
        if (record.cisprik.value() != 0) {
          actualCisprik = record.cisprik;
        }
      }
      if (Trace.internalFeed(feedID)) {
        Trace.LOG.trace("Feed: " + feed.print());
      }
      // A refused batch ends the feed, and lastReceivedCisprik advances only after the consumer
      // has accepted the batch.
      if (!feedConsumer.put(feed)) {
        break;
      }
      if (actualCisprik != null) {
        lastReceivedCisprik = actualCisprik;
      }
    }

    // If no usable reply ever came, the start request still gets a COMM_ENDED error response.
    if (firstResponse) {
      parentEndpoint.putResponse(new PxResponse(new PxErrorHeader(Nako.COMM_ENDED), startRequest));
    }
    status = Status.STOPPED;
    generateEvent(EventAction.STOPPED, null);
    feedConsumer.terminate();
  }

  /**
   * The request carries only the root element and the header, with the last received cisprik and
   * ks-mode=true; no field elements are added.
   */
  private Document makeFeedRequest(Cisprik lastReceivedCisprik) {
    try {
      DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
      factory.setNamespaceAware(true);
      DocumentBuilder builder = factory.newDocumentBuilder();
      Document doc = builder.newDocument();
      Element root = doc.createElementNS(parentEndpoint.namespace, reqName);
      doc.appendChild(root);
      Element header = createHeader(doc, lastReceivedCisprik);
      root.appendChild(header);
      authenticator.requestHeader(header);

      return doc;
    } catch (ParserConfigurationException e) {
      throw new AssertionError(e);
    }
  }

  private Element createHeader(Document doc, Cisprik cisprik) {
    Element header = doc.createElement("PSE:header");
    header.setAttribute("cisprik", cisprik.toString());
    header.setAttribute("ks-mode", "true");
    authenticator.requestHeader(header);
    return header;
  }

}
