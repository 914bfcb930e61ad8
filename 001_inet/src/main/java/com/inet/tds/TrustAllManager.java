/*
 * Provides an X509TrustManager whose checks return without inspecting any client or server chain,
 * and a helper that layers TLS over an already connected socket.
 */
package com.inet.tds;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Accepts any certificate presented by the server.
 */
final class TrustAllManager
    implements X509TrustManager {

    /**
      * Called to validate a certificate chain.
      * @see javax.net.ssl.X509TrustManager#checkClientTrusted(X509Certificate[],String)
      */
    public final void checkClientTrusted(X509Certificate[] ca,String authType) {}

    /**
      * Called to validate a certificate chain.
      * @see javax.net.ssl.X509TrustManager#checkServerTrusted(X509Certificate[],String)
      */
    public final void checkServerTrusted(X509Certificate[] ca,String authType) {}

    /**
      * Returns an empty certificate chain.
      * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers()
      */
    public final X509Certificate[] getAcceptedIssuers() {
    	// No issuers are advertised to the peer.
    	return new X509Certificate[0];
    }
    
	/**
	 * Uses the platform's default factory when the flag is set. Otherwise it builds a TLS context
	 * with this manager, default key managers and default randomness.
	 */
	static Socket createTlsSocket(Socket baseSocket,Properties props,boolean sslDefaultFactory) throws IOException, KeyManagementException, NoSuchAlgorithmException {
		SSLSocketFactory factory;
		if (sslDefaultFactory) {
			factory = (SSLSocketFactory)SSLSocketFactory.getDefault();
		} else {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null,new X509TrustManager[] { new TrustAllManager()}, null);
			factory = context.getSocketFactory();
		}
		// The host comes from the "host" property and the port is fixed at 1433; autoClose true
		// means closing the TLS socket also closes baseSocket.
		return factory.createSocket(baseSocket,props.getProperty("host"),1433,true);
	}
}
