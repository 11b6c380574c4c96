/*
 * Checks a TLS session's host name by handing it to the HttpsURLConnection default verifier.
 */
package app.net.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

class DefaultHostnameVerifier implements HostnameVerifier {

    DefaultHostnameVerifier(HttpRequestTask httpRequestTask)
    {

    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        // The default is fetched on each call, so a later setDefaultHostnameVerifier change takes
        // effect here.
        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
    }

}
