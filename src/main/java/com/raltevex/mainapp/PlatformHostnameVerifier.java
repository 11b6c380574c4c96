/*
 * Wraps the platform's default hostname check in its own class, so verify returns exactly what
 * that default verifier returns.
 */
package com.raltevex.mainapp;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

/**
 * Every check is delegated to the default HostnameVerifier captured when the class loads.
 */
class PlatformHostnameVerifier implements HostnameVerifier {
  /**
   * Captured once, when the class loads, so a default set later through
   * HttpsURLConnection.setDefaultHostnameVerifier is not used.
   */
  private static final HostnameVerifier PLATFORM_VERIFIER = HttpsURLConnection.getDefaultHostnameVerifier();

  PlatformHostnameVerifier(MainApp mainApp) {
  }

  public boolean verify(String hostname, SSLSession session) {
    return PLATFORM_VERIFIER.verify(hostname, session);
  }
}
