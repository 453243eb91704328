/*
 * Installs, for the whole process, a TLS socket factory whose server checks come from
 * HttpsTrustManager, so every HttpsURLConnection opened afterwards uses it unless it is given a
 * factory of its own.
 */
package renlerel;

import java.security.GeneralSecurityException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * HTTPS set up for the REST requests.
 * 
 */
public class HttpsUtils {

	/**
	 * Makes the default socket factory of <code>HttpsURLConnection</code> a TLS one
	 * that checks the server certificates with <code>HttpsTrustManager</code>.
	 * 
	 * @throws GeneralSecurityException	if TLS can not be initialized.
	 */
	public static void initializeHttps() throws GeneralSecurityException {
		SSLContext context = SSLContext.getInstance("TLS");
		// Null key managers mean no client certificate is offered, and a null random source lets
		// the provider pick its default.
		context.init(null, new TrustManager[] { new HttpsTrustManager() }, null);
		// Only connections created after this call take the new factory.
		HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
	}
}
