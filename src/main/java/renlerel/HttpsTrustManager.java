/*
 * Validates X.509 certificate chains for TLS by handing every check to a trust manager built from
 * a "SunX509" TrustManagerFactory that is set up with the platform's default trusted certificates.
 * The constructor prepares that delegate once. The three interface methods then only forward to
 * it, and server failures are rewrapped under a fixed message.
 */
package renlerel;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager that validates certificate chains against the platform's
 * default trusted certificates.
 * 
 */
public class HttpsTrustManager implements X509TrustManager {

	KeyStore keyStore = null;
	/**
	 * Delegate for all three checks. It is set only by initSunX509TrustManager and stays null if
	 * building it failed.
	 */
	X509TrustManager sunX509TrustManager = null;

	public HttpsTrustManager() {
		try {
			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
			keyStore.load(null, null);
			// Passing null instead of keyStore makes the factory read the platform's default trust
			// store.
			initSunX509TrustManager(null);	    
		}
		catch (Exception ex) {
			// Failures are printed, not thrown, so the object is still created.
			ex.printStackTrace();
		}
	}

	/**
	 * Checks whether the client's certificate chain is to be trusted.
	 * 
	 * @param certs					an array of X509Certificate objects.
	 * @param authType				the authorization type.
	 * 
	 * @throws CertificateException	if the certificate is not trusted.
	 * 
	 * @see 						javax.net.ssl.X509TrustManager#checkClientTrusted(java.security.cert.X509Certificate[], java.lang.String)
	 */
	@Override
	public void checkClientTrusted(X509Certificate[] certs, String authType)
	throws CertificateException {	  
		sunX509TrustManager.checkClientTrusted(certs, authType); 
	}

	/**
	 * Checks whether the server's certificate chain is to be trusted.
	 * 
	 * @param certs					an array of X509Certificate objects.
	 * @param authType				the authorization type.
	 * 
	 * @throws CertificateException	if the certificate is not trusted.
	 * 
	 * @see 						javax.net.ssl.X509TrustManager#checkServerTrusted(java.security.cert.X509Certificate[], java.lang.String)
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] certs, String authType)
	throws CertificateException {
		try {
			sunX509TrustManager.checkServerTrusted(certs, authType);
		}
		catch (CertificateException excep) {
			// The original exception stays as the cause, so its detail still reaches callers
			// beneath the fixed message.
			throw new CertificateException("Server certificate validation error.", excep);
		}
	}

	/**
	 * Returns a list of acceptable authority certificates.
	 * 
	 * @see javax.net.ssl.X509TrustManager#getAcceptedIssuers().
	 */
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return sunX509TrustManager.getAcceptedIssuers();
	}

	/**
	 * Retrieves the SunX509 trust manager object from the key store.
	 * 
	 * @param keystore	the keystore object to be read, or <code>null</code> for the platform default.
	 */
	private void initSunX509TrustManager(KeyStore keystore) {
		try {
			TrustManagerFactory	tmf = TrustManagerFactory.getInstance("SunX509");
			tmf.init(keystore);
			TrustManager[] mgrs = tmf.getTrustManagers();
			// The first manager is taken and cast, relying on the factory's list starting with an
			// X509TrustManager.
			sunX509TrustManager = (X509TrustManager) mgrs[0];
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	
}
