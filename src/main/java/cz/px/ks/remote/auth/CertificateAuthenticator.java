package cz.px.ks.remote.auth;

import cz.px.ks.remote.ApiEndpoint;

import java.util.Collection;

import javax.net.ssl.SSLContext;
import javax.xml.transform.Source;
import javax.xml.ws.Dispatch;

import org.w3c.dom.Element;

/**
 * login always returns true and requestHeader adds nothing, so requests carry no session attribute
 * and a re-login always reports success.
 */
public class CertificateAuthenticator implements Authenticator {

    final ApiEndpoint apiEndpoint;
    final SSLContext sslContext;
    
    public CertificateAuthenticator(ApiEndpoint apiEndpoint) {
        this.apiEndpoint = apiEndpoint;
        sslContext = null;
    }
    
    @Override
    public void setAuthDispatch(Dispatch<Source> authDispatch) {
        // not needed
    }

    @Override
    public void setupDispatchSSL(Collection<Dispatch<Source>> dispatches) {
        for (Dispatch d : dispatches) {
            d.getRequestContext().put("com.sun.xml.ws.transport.https.client.SSLSocketFactory", sslContext);
        }
    }

    @Override
    public boolean login() {
        return true;
    }

    @Override
    public void logout() {
        // nothing to do here
    }

    @Override
    public void requestHeader(Element header) {
        // certificate authentication adds nothing to the header
    }

    @Override
    public String injectSessionID(String template, String placeholderName) {
        // no id needed
        return template;
    }

}
