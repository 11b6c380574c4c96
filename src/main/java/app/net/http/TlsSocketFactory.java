/*
 * Opens TLS sockets from one SSLContext that is built in the constructor with the platform's
 * default key managers, trust managers and random source. Every createSocket overload forwards to
 * that context's socket factory. Unconnected sockets, connects to a host or address (with or
 * without a local bind) and TLS layered over an existing socket therefore share one configuration.
 */
package app.net.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class TlsSocketFactory extends SSLSocketFactory {

    /**
     * Created once in the constructor and shared by every socket this factory makes.
     */
    SSLContext sslContext;

    public TlsSocketFactory() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {

        // Throws NoSuchAlgorithmException when no provider offers TLS.
        this.sslContext = SSLContext.getInstance("TLS");
        // Null arguments make the context use the default key managers, the default trust managers
        // and a default SecureRandom.
        this.sslContext.init(null, null, null);

    }

    @Override
    public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
        // Layers TLS over the already connected socket s; with autoClose true, closing the TLS
        // socket also closes s.
        return sslContext.getSocketFactory().createSocket(s,host,port,autoClose);
    }

    @Override
    public String[] getDefaultCipherSuites() {
        return new String[0];
    }

    @Override
    public String[] getSupportedCipherSuites() {
        return new String[0];
    }

    @Override
    public Socket createSocket() throws IOException {
        // Returns an unconnected socket that the caller connects later.
        return sslContext.getSocketFactory().createSocket();
    }

    @Override
    public Socket createSocket(InetAddress address, int port) throws IOException {
        return sslContext.getSocketFactory().createSocket(address,port);
    }

    @Override
    public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
        return sslContext.getSocketFactory().createSocket(address,port,localAddress,localPort);
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException, UnknownHostException {
        // The host name is resolved by the delegate, which throws UnknownHostException when
        // resolution fails.
        return sslContext.getSocketFactory().createSocket(host,port);
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException, UnknownHostException {
        return sslContext.getSocketFactory().createSocket(host,port,localHost,localPort);
    }

}
