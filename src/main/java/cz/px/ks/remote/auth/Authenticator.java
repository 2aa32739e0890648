/*
 * Contract for request authentication: SSL setup on dispatches, login and logout, adding
 * credentials to a request header, and putting the session ID into a template.
 */
package cz.px.ks.remote.auth;

import java.util.Collection;

import javax.xml.transform.Source;
import javax.xml.ws.Dispatch;

import org.w3c.dom.Element;

public interface Authenticator {

    void setAuthDispatch(Dispatch<Source> authDispatch);
    
    void setupDispatchSSL(Collection<Dispatch<Source>> dispatches);
    
    boolean login();
    
    void logout();
    
    void requestHeader(Element header);

    String injectSessionID(String template, String placeholderName);

}
