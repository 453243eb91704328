/*
 * Sends an HTTP or HTTPS GET with optional Basic credentials and returns the whole body as one
 * string, or null when the request fails. sendRequest works on its own, so callers can use it
 * without starting the thread. start and stop only govern a thread whose run loop waits for the
 * stop flag.
 */
package renlerel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Class to perform the REST requests
 * 
 */
public class SendRequest_thread implements Runnable {

		Thread th;
		volatile boolean stop = false;

		public void start() {
			// Only one thread is created while th is set; stop clears th, so a later start makes a
			// new one.
			if ( th == null) {
				stop = false;
				th = new Thread(this);
				th.start();
			}
		}
		public void stop() {
			stop = true;
			th = null;
		}
		@Override
		public void run() {
		while(!stop)
		{

		}
		}
		
		/**
		 * Send a GET HTTP request to the specific url, the user and password are used on the 
		 * basic authentication
		 * @param user REST user
		 * @param password REST password
		 * @param restUrl the url to perform the request
		 * @return the response of the server, or <code>null</code> if the request failed
		 */
		public String sendRequest(String user,String password,String restUrl) {
			
			//we define the variable to store the response of the server and pass it to our iDigi application
			String response = null;
			HttpURLConnection conn = null;
	
	        try {
	        	//if the REST URL start with "https", we initialize the HTTPS  
	        	if (restUrl.toLowerCase().startsWith("https")) HttpsUtils.initializeHttps();
		        //once that the HTTPS is initialized then we can open the URL connection
	        	URL url = new URL(restUrl);
	
	        	conn = (HttpURLConnection) url.openConnection();
	        	conn.setDoOutput(true);
	        	conn.setUseCaches(false);
	        	conn.setRequestMethod("GET");
	        	
	        	// user must not be null; an empty user sends no Authorization header.
	        	if (user.length()>0)
		        		conn.setRequestProperty("Authorization", "Basic " +
		        		Base64.encodeString(user + ":" + password, false));
	        			
		        //read the response from the server and pass it to our iDigi application
		        InputStreamReader in = new InputStreamReader(conn.getInputStream());
		       
		        BufferedReader input = new BufferedReader(in);
		        String line;
		        while((line = input.readLine()) != null) response = (response == null) ? line : response + line ;

		        input.close();
	        	conn.disconnect();
	        	
	        	return response;
			}catch (Exception e) {
				//a failed or cut off request gives no response, not a part of it
				response = null;
				if (conn != null) conn.disconnect();
	        }
			
			return response;
			
		}
}
