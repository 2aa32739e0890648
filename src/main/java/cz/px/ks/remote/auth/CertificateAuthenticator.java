package cz.px.ks.remote.auth;

import cz.px.ks.remote.ApiEndpoint;

import java.security.NoSuchAlgorithmException;
import java.util.Collection;

import javax.net.ssl.SSLContext;
import javax.xml.transform.Source;
import javax.xml.ws.Dispatch;

import org.w3c.dom.Element;

/**
 * login always returns true and requestHeader adds nothing, so requests carry no session attribute
 * and a re-login always reports success. The client certificate and the trust come from the JVM's
 * default SSL context (the javax.net.ssl key and trust store settings).
 */
public class CertificateAuthenticator implements Authenticator {

    final ApiEndpoint apiEndpoint;
    final SSLContext sslContext;
    
    public CertificateAuthenticator(ApiEndpoint apiEndpoint) throws NoSuchAlgorithmException {
        this.apiEndpoint = apiEndpoint;
        sslContext = SSLContext.getDefault();
    }
    
    @Override
    public void setAuthDispatch(Dispatch<Source> authDispatch) {
        // not needed
    }

    @Override
    public void setupDispatchSSL(Collection<Dispatch<Source>> dispatches) {
        for (Dispatch<Source> d : dispatches) {
            d.getRequestContext().put("com.sun.xml.ws.transport.https.client.SSLSocketFactory", sslContext.getSocketFactory());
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
