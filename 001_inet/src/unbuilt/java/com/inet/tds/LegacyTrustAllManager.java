package com.inet.tds;

import com.sun.net.ssl.SSLContext;
import com.sun.net.ssl.TrustManager;
import com.sun.net.ssl.X509TrustManager;
import com.sun.net.ssl.internal.ssl.Provider;

import java.net.Socket;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.SSLSocketFactory;

/**
 * Accepts any certificate presented by the server, using the com.sun.net.ssl API.
 */
final class LegacyTrustAllManager
    implements X509TrustManager {

	/**
	 * Called to validate a certificate chain.
	 * @see com.sun.net.ssl.X509TrustManager#isClientTrusted(X509Certificate[])
	 */
	public final boolean isClientTrusted(final X509Certificate[] ca) {

		return true;
	}

	/**
	 * Called to validate a certificate chain.
	 * @see com.sun.net.ssl.X509TrustManager#isServerTrusted(X509Certificate[])
	 */
	public final boolean isServerTrusted(final X509Certificate[] ca) {

		return true;
	}

	/**
	 * Returns an empty certificate chain.
	 * @see com.sun.net.ssl.X509TrustManager#getAcceptedIssuers()
	 */
	public final X509Certificate[] getAcceptedIssuers() {

		return new X509Certificate[0];
	}

	static Socket createTlsSocket(Socket baseSocket,Properties props,boolean sslDefaultFactory)  {
		try {
		    Security.addProvider(new Provider());
		    final SSLSocketFactory factory;
		    if (sslDefaultFactory) {
		    	factory = (SSLSocketFactory) SSLSocketFactory.getDefault();
		    } else {
			    SSLContext ctx = SSLContext.getInstance("TLS");
			    X509TrustManager tm = new LegacyTrustAllManager();
			    TrustManager trustManagers[] = { tm};
			    ctx.init(null, trustManagers,null);
			    factory = ctx.getSocketFactory();
		    }
		    return factory.createSocket(baseSocket,props.getProperty("host"),1433,true);
		} catch (Throwable e) {
			throw rethrowUnchecked(e);
		}
	}

	// Rethrows any throwable without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
