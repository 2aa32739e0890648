/*
 * Polls a SOAP feed on an AS400 endpoint in a loop on its own thread and turns each response batch
 * into a PxFeed for the feed consumer. run builds each request with makeFeedRequest and
 * createFeedHeader and sends it through the dispatch. It sorts faults by their message text into
 * termination, re-login or retry, then parses the response header and records. A reply is reported
 * to the parent endpoint once, and lastReceivedCisprik and porcis carry the position from one
 * request to the next. When the loop ends, a STOPPED event is generated and the consumer is
 * terminated.
 */
package cz.px.ks.remote.as400;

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
import cz.px.ks.model.PxResponseHeader;
import cz.px.ks.remote.ApiEndpoint;
import cz.px.ks.remote.FeedReader;
import cz.px.ks.remote.LoginManager;
import cz.px.ks.remote.auth.Authenticator;
import cz.px.ks.ui.EventAction;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.ws.Dispatch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Feed Reader/Listener for AS400 server API.
 */
public class As400FeedReader extends FeedReader implements Runnable {
    
    private static final Logger LOG = LogManager.getLogger(As400FeedReader.class);
    
    /**
     * The request root element name, the response record tag and the start parameter name, all
     * chosen per feed kind in the constructor.
     */
    private final String reqName;
    private final String respName;
    private final String paramName;
    /**
     * Used only for re-login after an "Invalid sessionID" fault; the authenticator still adds its
     * data to the header of each request.
     */
    private final LoginManager loginManager;
    
    public As400FeedReader(FeedID feedID, Authenticator authenticator, Dispatch<Source> dispatch, ApiEndpoint parentEndpoint, 
            FeedConsumer feedConsumer, LoginManager loginManager) 
    {
        super(feedID, authenticator, dispatch, parentEndpoint, feedConsumer);
        
        // GENERAL_FEED uses the od request and record names and the DSPCIS start parameter; every
        // other kind uses pd and PSPCIS.
        if (feedID.kind == FeedKind.GENERAL_FEED) {
            reqName = "PSE:od";
            respName = "od";
            paramName = "DSPCIS";
        } else {
            reqName = "PSE:pd";
            respName = "pd";
            paramName = "PSPCIS";
        }
        this.loginManager = loginManager;
        
    }
    

    @Override
    protected Thread processingThread() {
        // The returned thread executes this reader's run method when started.
        return new Thread(this);
    }

    @Override
    public void run() {
        
        // firstResponse stays true until a reply has been reported to the parent endpoint;
        // restartRequired starts true so the first request carries the restart attribute.
        boolean firstResponse = true;
        boolean restartRequired = true;
        Cisprik lastReceivedCisprik = startRequest.getFeedLastCisprik();
        // porcis is the running record number; it starts from the start parameter, or 0 if that is
        // absent, and each data record takes the next value, so a parameter of 41 gives the first
        // record 42.
        long porcis = Long.parseLong(startRequest.params.getField(paramName).orElse("0"));
        // Holds the header whose nako and text form the STOPPED event message.
        PxResponseHeader replyResponse = null;
        
        main: while (!stopRequested) {
          
            // i counts attempts for the current batch; a successful batch breaks out of this loop,
            // so the count starts again at 0 for the next batch, while each continue below also
            // increments it.
            for (int i=0; ;i++) {
                
                Source response;
                try {
                    response = dispatch.invoke(
                            new DOMSource(
                            makeFeedRequest(restartRequired, lastReceivedCisprik)));
                    
                } catch (Exception e) {
                    
                    // Faults are told apart only by message text; a null message falls back to the
                    // exception's simple class name so the contains checks have a string to
                    // search.
                    String faultString = (e.getMessage() != null) ? e.getMessage() :
                        e.getClass().getSimpleName();
                    
                    if (faultString.contains("No new data from MAOS line, end of data feed.")) {
                        
                        replyResponse = new PxErrorHeader(Nako.COMM_ENDED);
                        if (firstResponse) {
                            firstResponse = false;
                            parentEndpoint.putResponse(new PxResponse(replyResponse, startRequest));
                        }
                        
                        LOG.info("End of Feed from Server: " + feedID.name());
                        break main;
                        
                    } else if (faultString.contains("SAXParseException")) {
                        
                        LOG.error(e);
                        replyResponse = new PxErrorHeader(Nako.REQUEST_ENCODING);
                        
                        if (firstResponse) {
                            firstResponse = false;
                            parentEndpoint.putResponse(new PxResponse(replyResponse, startRequest));
                        }
                        break main;
                        
                    } else if (faultString.contains("Login failed.")) {
                        
                        LOG.error("Login failed");
                        replyResponse = new PxErrorHeader(Nako.LOGIN_FAILED);
                        
                        if (firstResponse) {
                            firstResponse = false;
                            parentEndpoint.putResponse(new PxResponse(replyResponse, startRequest));
                        }
                        break main;
                        
                    } else if (faultString.contains("Invalid sessionID")) {
                        
                        LOG.warn("Invalid sesssion, re-login ...");
                        // After a successful re-login the same batch is requested again with
                        // restart set; if re-login fails the feed ends with INVALID_SESSION.
                        if (!loginManager.login()) {
                            LOG.error("Re-login failed");
                            replyResponse = new PxErrorHeader(Nako.INVALID_SESSION);
                            
                            if (firstResponse) {
                                firstResponse = false;
                                parentEndpoint.putResponse(new PxResponse(replyResponse, startRequest));
                            }
                            break main;
                        }
                        
                        LOG.info("Re-login ok");
                        restartRequired = true;
                        continue;
                        
                    } else {
                        
                        // Any other fault is retried after one second and logged only when i is 0;
                        // the failure seen at i == 10 ends the feed with GENERAL_COMM_ERROR, so at
                        // most 10 retries follow the first failure.
                        if (i==0) {
                            LOG.warn("SOAP Fault, will re-try: " + faultString);
                        }
                        if (i>=10) {
                            LOG.warn("SOAP Fault, terminating: " + faultString);
                            replyResponse = new PxErrorHeader(Nako.GENERAL_COMM_ERROR);
                            break main;                            
                        }
                        // A stop request ends the loop here instead of waiting and retrying.
                        if (stopRequested) {
                            break main;
                        }
                            
                        try {
                            Thread.sleep(1000);
                            // Every retry sends the request again with the restart attribute.
                            restartRequired = true;
                            continue;
                        } catch (InterruptedException e1) {
                            break main;
                        }
                        
                    }
                }
                
                // Expected shape: a root node, then a response element whose first child holds the
                // records and whose last child is the cdhead header.
                Node rootNode = XMLUtils.sourceToDom(response);
                if (rootNode == null) {
                    LOG.error("Terminating feed, cannot parse XML response from server");
                    replyResponse = new PxErrorHeader(Nako.RESPONSE_DECODING);
                    break main;
                }
                Node responseNode = rootNode.getFirstChild();
                if (responseNode == null) {
                    LOG.error("Terminating feed, cannot parse XML response from server, missing response node");
                    replyResponse = new PxErrorHeader(Nako.RESPONSE_DECODING);
                    break main;
                }
                Element returnNode = (Element) responseNode.getFirstChild();
                Element headerNode = (Element) responseNode.getLastChild();
                if (!headerNode.getLocalName().equals("cdhead")) {
                    LOG.error("Terminating feed, cannot parse XML, missing cdhead element for response");
                    replyResponse = new PxErrorHeader(Nako.RESPONSE_DECODING);
                    break main;
                }
                AS400ResponseHeader responseHeader = AS400ResponseHeader.fromElement(headerNode);
                // The first header is reported even if it carries an error; only a first header
                // without an error sets the status to RUNNING and raises STARTED.
                if (firstResponse) {
                    firstResponse = false;
                    parentEndpoint.putResponse(new PxResponse(responseHeader, startRequest));
                    if (responseHeader.error()) {
                        replyResponse = responseHeader;
                        break main;
                    }
                    status = Status.RUNNING;
                    generateEvent(EventAction.STARTED, null);
                }
                
                // Checked after the first-response report, so a reply that has only a header is
                // still delivered before the feed ends.
                if (returnNode == null) {
                    LOG.error("Terminating feed, cannot parse XML response from server, missing return node");
                    replyResponse = new PxErrorHeader(Nako.RESPONSE_DECODING);
                    break main;
                }
                
                PxFeed feed = new PxFeed(feedID, startRequest, responseHeader);
                
                // Records are elements named od or pd, depending on the feed kind.
                NodeList nl = returnNode.getElementsByTagName(respName);
                
                Cisprik actualCisprik = null;
                for (int k=0; k<nl.getLength(); k++) {
                    Element data = (Element) nl.item(k);
                    String attrSc = data.getAttribute("kodslu");
                    
                    if (attrSc.equals("20100")) {
                        // heart beat, ignored ...
                    } else {
                        
                        // Each record that is not a heartbeat takes the next porcis value; its
                        // service code comes from kodslu, versioned with the start request's
                        // service code.
                        PxFeedRecord record = new PxFeedRecord(
                                ServiceCode.from(attrSc).
                                      withVersion(startRequest.serviceCode),
                                new Cisprik(data.getAttribute("srdcspr")),
                                ++porcis,
                                data.getAttribute("cavzds"),
                                data.getAttribute("kodadr")
                        );
                        feed.addRecord(record);
                        
                        // Fields are the child nodes of the record's first child, stored under
                        // their local names with values passed through rtrim.
                        Element service = (Element) data.getFirstChild();
                        if (service != null) {
                            NodeList fields = service.getChildNodes();
                            for (int j=0; j<fields.getLength(); j++) {
                                Element field = (Element) fields.item(j);
                                record.putField(field.getLocalName(), rtrim(field.getTextContent()));
                            }
                        }
                        
                        // Only nonzero cisprik values move the position, so the last nonzero one
                        // in the batch wins.
                        if (record.cisprik.value() != 0) {
                            actualCisprik = record.cisprik;
                        }
                    }
                }

                if (Trace.internalFeed(feedID)) {
                    Trace.LOG.trace("Feed: " + feed.print());
                }
                
                // When the consumer returns false, the feed stops without setting an error reply.
                if (!feedConsumer.put(feed)) {
                    break main;
                }
                
                // The batch is handed to the consumer before its error header ends the feed, so
                // the consumer also receives the batch that ended it.
                if (feed.header.error()) {
                    LOG.warn("Feed terminated, NAKO: " + feed.header.nako());
                    replyResponse = responseHeader;
                    break main;
                }
                
                // The position advances only after the consumer accepted the batch and its header
                // had no error, so the next request's cisprik reflects only delivered batches.
                if (actualCisprik != null) {
                    lastReceivedCisprik = actualCisprik;
                }
            
                // A successful batch clears restart and leaves the retry loop; the outer loop then
                // requests the next batch.
                restartRequired = false;
                break;
                
            }
            

        }

        // If nothing was reported yet, for example after a stop before any reply, a decoding
        // failure or exhausted retries, the parent endpoint still gets a COMM_ENDED reply.
        if (firstResponse) {
            parentEndpoint.putResponse(new PxResponse(new PxErrorHeader(Nako.COMM_ENDED),
                    startRequest));
        }
        
        status = Status.STOPPED;
        
        String msg = null;
        if (replyResponse != null) {
            // msg stays null when the feed ended without a reply header, such as on a stop request
            // or when the consumer refused a batch.
            msg = replyResponse.nako()+ ": " + replyResponse.text();
        }
        generateEvent(EventAction.STOPPED, msg);
        feedConsumer.terminate();
        
    }


    @Override
    protected void interruptFeedOnServer() {
        // not supported in As400 API
    }


    /**
     * Builds a namespace-aware DOM with a root named reqName in the endpoint namespace holding one
     * cdhead header; the authenticator adds to that header after it is attached to the root.
     */
    private Document makeFeedRequest(boolean restartRequired, Cisprik lastReceivedCisprik) {

        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            Document doc = builder.newDocument();
            Element root = doc.createElementNS(parentEndpoint.namespace, reqName);
            doc.appendChild(root);
            
            Element header = createFeedHeader(doc, restartRequired, lastReceivedCisprik);
            root.appendChild(header);
            authenticator.requestHeader(header);
            return doc;
    
        } catch (ParserConfigurationException e) {
            // Thrown as an Error, so the Exception handler around dispatch.invoke in run does not
            // catch it.
            throw new AssertionError(e);
        }
    }


    /**
     * Both cisprik and kldcspr carry the last received position; restart is added only when
     * restartRequired is set, which happens on the first request and after a retry or re-login.
     */
    private Element createFeedHeader(Document doc, boolean restartRequired, Cisprik lastReceivedCisprik) {
        Element header = doc.createElement("cdhead");
        
        header.setAttribute("version", As400Constants.headerVersion);
        header.setAttribute("cisprik", lastReceivedCisprik.toString());
        header.setAttribute("feeddayid", "true");
        header.setAttribute("recid", "true");
        header.setAttribute("kldcspr", lastReceivedCisprik.toString());

        if (restartRequired) {
            header.setAttribute("restart", "true");
        }
        
        return header;
    }

}
