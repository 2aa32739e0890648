package cz.px.ks.remote.auth;

import cz.px.ks.XMLUtils;
import cz.px.ks.remote.ApiEndpoint;
import cz.px.ks.remote.ApiType;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Collection;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.ws.Dispatch;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * The session ID comes from the last login, and an empty value means not logged in. Subclasses
 * supply only the login request bodies.
 */
public abstract class SessionBasedAuthenticator implements Authenticator {
    
    private static final Logger LOG = LogManager.getLogger(SessionBasedAuthenticator.class);
    
    final ApiEndpoint apiEndpoint;

    private final SSLContext sslContext;

    private Dispatch<Source> dispatch;
    
    private String sessionID;

    SessionBasedAuthenticator(ApiEndpoint apiEndpoint) {
        this.apiEndpoint = apiEndpoint;
        // The SSL context is built at construction, so a truststore that cannot be loaded stops
        // the process before any dispatch exists.
        this.sslContext = createSslContext();
    }
    
    /**
     * Create a login request XML for Postgres based API. 
     */
    abstract String makeLoginRequestForPostgres();

    /**
     * Create a login request XML for AS400 based API. 
     */
    abstract String makeLoginRequestForAs400();

    
    @Override
    public void setAuthDispatch(Dispatch<Source> authDispatch) {
        // Setting the dispatch clears the session, so login() must run again before
        // requestHeader().
        this.dispatch = authDispatch;
        this.sessionID = "";
    }

    @Override
    public void setupDispatchSSL(Collection<Dispatch<Source>> dispatches) {
        dispatches.forEach(this::setupDispatchSSL);
    }

    private void setupDispatchSSL(Dispatch<Source> dispatch) {
        dispatch.getRequestContext().put(
            "com.sun.xml.ws.transport.https.client.SSLSocketFactory", sslContext.getSocketFactory());
    }
    
    @Override
    public boolean login() {
        checkInitialization();
           
        // A false result aborts before any request is sent and leaves the session ID unchanged.
        if ( ! beforeLoginRequest()) {
            return false;
        }
        Source loginRequest = new StreamSource(new StringReader(makeLoginRequest()));
        // Exceptions from invoke are not caught and reach the caller.
        Source loginResponse = dispatch.invoke(loginRequest);
        return parseLoginResponse(loginResponse);
    }
    
    @Override
    public void logout() {
        checkInitialization();
           
        Source logoutRequest = new StreamSource(new StringReader(makeLogoutRequest()));
        dispatch.invoke(logoutRequest);
    }
    
    @Override
    public void requestHeader(Element header) {
        checkInitialization();
        // Throws IllegalStateException while the session ID is empty.
        checkLogin();

        // add @sessionid/@sessionID to header request
        switch (apiEndpoint.type) {
        case POSTGRES:
            header.setAttribute("sessionid", sessionID);
            break;
        case AS400:
            header.setAttribute("sessionID", sessionID);
            break;
        default:
            throw new AssertionError("Missing case for ApiType: " + apiEndpoint.type);
        }
    }

    
    /**
     * Template method, called before the login request is sent.
     * 
     * @return false to abort the login
     */
    boolean beforeLoginRequest() {
        return true;
    }
    
    /**
     * Select and create correct login request XML for Postgres and AS400 API-s.
     */
    private String makeLoginRequest() {
        switch (apiEndpoint.type) {
            case POSTGRES:
                return makeLoginRequestForPostgres();
            case AS400:
                return makeLoginRequestForAs400();
            default:
                throw new AssertionError("Missing case for ApiType: " + apiEndpoint.type);
        }        
    }

    /**
     * Select and create correct logout request for Postgres and AS400 API-s.
     */
    private String makeLogoutRequest() {
        switch (apiEndpoint.type) {
            case POSTGRES:
                return makeLogoutRequestForPostgres();
            case AS400:
                return makeLogoutRequestForAs400();
            default:
                throw new AssertionError("Missing case for ApiType: " + apiEndpoint.type);
        }        
    }

    /**
     * Create logout request for Postgres based API.
     */
    private String makeLogoutRequestForPostgres() {
        return "<logout xmlns='"+ apiEndpoint.namespace +"'>" +
               "<sessionid>" + sessionID + "</sessionid>" +
               "</logout>";
}

    /**
     * Create logout request for AS400 based API.
     */
    private String makeLogoutRequestForAs400() {
        return "<PSE:logout xmlns:PSE='"+ apiEndpoint.namespace +"'>" + 
               "<sessionID>" + sessionID + "</sessionID>" +
               "</PSE:logout>";
    }

    
    /**
     * Parse server login response, recognize correctly AS400 based and Postgres based API.
     * 
     * @param response server response to the login request
     * @return true if a session ID is available
     */
    private boolean parseLoginResponse(Source response) {
        
        Node rootNode = XMLUtils.sourceToDom(response);
        if (rootNode == null) {
            // An unparseable response clears the session, so requestHeader fails until the next
            // successful login.
            sessionID = "";
            return false;
        }
        
        Node responseNode = rootNode.getFirstChild();
        // A response whose name does not end in "Response" keeps the previous session ID. login()
        // then returns true if an earlier session exists.
        if (responseNode == null  ||  !responseNode.getLocalName().endsWith("Response")) {
            // Response is not there, keep the current session ID
        } else {
            Node returnNode = responseNode.getFirstChild();
            // Text nodes before the first child element are skipped.
            while (returnNode != null && returnNode.getNodeType() != Node.ELEMENT_NODE) {
                returnNode = returnNode.getNextSibling();
            }
            // The response element must have a child element. Its name must match the API type,
            // otherwise the old session ID is kept.
            String nodeName = returnNode != null ? returnNode.getLocalName() : "";
            
            if (apiEndpoint.type == ApiType.AS400 && nodeName.equals("sessionID")) {
                sessionID = returnNode.getTextContent();
            }
    
            if (apiEndpoint.type == ApiType.POSTGRES && nodeName.equals("return")) {
                sessionID = returnNode.getTextContent();
            }
     
        }
        
        if (sessionID == null) {
            sessionID = "";
        }
        
        return !sessionID.isEmpty();
    }
 
    private void checkInitialization() {
        if (dispatch == null) {
            throw new IllegalStateException("Not initialized, call init() first.");
        }
    }

    private void checkLogin() {
        if (sessionID != null && !sessionID.isEmpty()) {
            return;
        }
        throw new IllegalStateException("Not logged in, call login() first.");
    }


    private SSLContext createSslContext() {
        try {

            // Only TLSv1.3 is requested. Server trust comes solely from the bundled truststore
            // resource, and no key managers are set, so no client certificate is offered.
            SSLContext sc = SSLContext.getInstance("TLSv1.3");
            TrustManagerFactory tmf = TrustManagerFactory
                    .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyStore ks = KeyStore.getInstance("JKS");
            InputStream is = getClass().getResourceAsStream("/truststore.jks");
            ks.load(is, "changeit".toCharArray());
            tmf.init(ks);
            is.close();
            sc.init(null, tmf.getTrustManagers(), null);
            return sc;

        } catch (IOException | GeneralSecurityException e) {
            LOG.error("Critical error, cannot create SSL Context", e);
            System.exit(-1); 
            return null;
        }
    }


    @Override
    public String injectSessionID(String template, String placeholderName) {
        // Replaces every occurrence of the placeholder. Between setAuthDispatch and a successful
        // login it inserts an empty string.
        return template.replace(placeholderName, sessionID);
    }

}
