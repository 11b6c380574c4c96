package com.raltevex.mainapp;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Every check is delegated to the default HostnameVerifier captured when the class loads.
 */
class AcceptAllHostnameVerifier implements HostnameVerifier {
  private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

  AcceptAllHostnameVerifier(MainApp mainApp) {
  }

  public boolean verify(String str, SSLSession sSLSession) {
    return PLATFORM_VERIFIER.verify(str, sSLSession);
  }
}
