/*
 * Polls a REST URL for a tank status document and pushes its values into the form. run loops until
 * stop: it calls refreshStatus when form.active is set, then waits the number of seconds typed in
 * form.jTextField1 in 100 ms steps. On each step it updates a busy-icon countdown and calls
 * form.checkAlert. refreshStatus rereads the credentials, URL and device ID from the form on every
 * call, fetches through the shared SendRequest_thread, and shows failures through
 * form.showCloseWindow.
 */
package renlerel;

import java.io.StringReader;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/*
 * this class is a thread used to update the temperature level every time
 * a time expire
 * */

public class  TimerStatusRequest_thread implements Runnable {

	// Variables

	Thread th;
	
	/**
	 * volatile so that a stop called from another thread is seen by the loop on its next pass.
	 */
	volatile boolean stop   = false;
	String user      = "";
	String password = "";
	String url    	= "";
	/**
	 * These constructor values hold only until the first refreshStatus, which overwrites them from
	 * the form.
	 */
	String deviceid = "";
	
	renleRelView form;
	SendRequest_thread sender;
	
	/**
	 * Create a new TimerStatusRequest_thread with the user and password of our 
	 * iDigi account and the iDigi's REST server URL
	 * @param user REST account user
	 * @param password REST account password
	 * @param restUrl URL of our REST server
	 */
	public  TimerStatusRequest_thread(renleRelView form, SendRequest_thread sender,String user,String password,String restUrl,String device) {
		this.user = user;
		this.password = password;
		this.url    	= restUrl;
		this.deviceid =device;
		this.form = form;
		this.sender = sender;
	}

	/**
	 * Start the thread
	 */
	public void start() {
		if ( th == null) {
			stop = false;
			th = new Thread(this);
			th.start();
		}
	}

	/**
	 * Stop the thread
	 */
	public void stop() {
		stop = true;
		th = null;
	}
	
	/**
	 * Sends a GET request an gets the response of the REST server, then read the 
	 * xml response and refresh the status of the sensors on our iDigi application
	 */
	public void refreshStatus()  {
		
		//we update the values first
		user=form.user;
		password=form.password;
		url=form.url;
		deviceid=form.deviceid;
		
		//the server response is saved on the variable response
		String response = sender.sendRequest(user,password,url);
		
		//we create the variables to save the parameters of the xml document
		String date_text = "";
		String time_text = "";
		String level_text = "";
		String temperature_text = "";
		String scale_text = "";
		String idvalve = "";
        // Fields missing from the document reach the form as these empty strings.
        String status = "";
        
		// The reply is cut from "<tank>" through "</tank>". The 7 is the length of "</tank>", so
		// the end index falls just past the closing tag and text around the element is dropped. A
		// reply missing either tag makes substring throw, which lands in the catch below.
		try {
			//if the data is not null then we process it
			if (response!=null) {
					
				//we refresh the xml tag in order to let only the xml document
				response	=	response.substring(response.indexOf("<tank>"),response.indexOf("</tank>")+7);
				
			    SAXBuilder parser = new SAXBuilder();
			    //external entities are not resolved
			    parser.setFeature("http://xml.org/sax/features/external-general-entities", false);
			    parser.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			    //first, we get the string and process it to be converted to an object (could be writen to a file and then do reading)
				StringReader sr = new StringReader(response);
				
			    Document doc = parser.build(sr);

			    //Read now the root, then get the date of the file
			    Element root = doc.getRootElement();
			    
			    //with the JDOM library, we get and save the date param of the document
				List<Element> list = root.getChildren("date");
				if (!list.isEmpty())
				{
				// Only the first element of each name is read.
				date_text=list.get(0).getValue();}
	
				//we get the time hour
				list = root.getChildren("time");
				if (!list.isEmpty())
				{
				time_text=list.get(0).getValue();}
				
				//we get the level
				list = root.getChildren("level");
				if (!list.isEmpty())
				{
				level_text=list.get(0).getValue();}
				
				
				//and then we get the temperature value
				Element temperature;
				list = root.getChildren("temperature");
				if (!list.isEmpty())
				{
				temperature=list.get(0);
				temperature_text=temperature.getValue();
				// scale is null when the temperature element has no scale attribute.
				scale_text=temperature.getAttributeValue("scale");}
				
				//now get the status of each valve
				Element valve;
				list = root.getChildren("valve");
				if (!list.isEmpty())
				{
				
				for (Iterator<Element> it=list.iterator(); it.hasNext();) {

		            valve=it.next(); // Get the Valve element.
		            idvalve=valve.getAttributeValue("id");
		            status=valve.getValue();
		            form.changeStatusValve(idvalve,status);
		        
					}}
				
				form.changeValues(date_text,time_text,temperature_text,scale_text,level_text);
				
			}else{
				// A null reply covers both a failed request and an empty body.
				form.showCloseWindow("A problem occurred getting the file from iDigi, make sure the file is correctly stored.");
			}
			
		} catch (Exception e) {
			form.showCloseWindow("There was a problem processing the file, verify that the file has a valid structure.");
		} 

	}
	

	/**
	 * Thread to force the update of the REST configuration data every given time, 
	 * no matter the alerts configurations
	 */
	@Override
	public void run() {
		while(!stop) {
			
			// When the form is inactive no request is made, but the countdown still runs.
			if (form.active) refreshStatus();

			int sleep_times=3;
			
			try{
				
				sleep_times=Integer.parseInt(form.jTextField1.getText());

				//a negative number resets the field
				if (sleep_times<0)
				{
					// A negative wait becomes no wait for this round and the field is reset to 3.
					// Text that is not a number does the same below.
					sleep_times=0;
					form.jTextField1.setText("3");					
				}
			}
			catch (Exception e ){
				sleep_times=0;
				form.jTextField1.setText("3");
			}
			
			int index=0;
			int seconds=sleep_times;
			// sleep_times*10 steps of 100 ms give about sleep_times seconds. seconds drops at
			// every tenth step and is shown plus one, so for 3, steps 0–9 show 3, steps 10–19 show
			// 2 and steps 20–29 show 1. index adds j each time, so with j = 0, 1, 2, 3 it runs 0,
			// 1, 3, 6, each modulo the icon count.
			for (int j=0;j<sleep_times*10;j++)
			{	try {
					
					index=(index+j)%form.busyIcons.length;
					if (j%10==0) seconds=seconds-1;
					form.changeStatusBusyIcon(index,seconds+1);
					form.checkAlert();
					Thread.sleep(100);
			}
			catch (Exception e ){}
			}
		// Runs after every countdown, including a zero-length one.
		form.changeStatusBusyIcon(-1,0);
		}
	}
}
