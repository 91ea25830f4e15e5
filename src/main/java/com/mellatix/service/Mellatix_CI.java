package com.mellatix.service;

import com.mellatix.utils.MellatixPropertyHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URI;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonObjectBuilder;
import javax.json.JsonReader;
import javax.json.JsonValue;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.HttpClientUtils;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

/**
 * Interface for sending custom input values to Mellatix server
 * 
 *
 */
public class Mellatix_CI {
	
	private static String THIS_JAR_HOMEPATH = "";
	private static Logger LOG;
	private static HashMap<String, String> hmUserProps;
	private static LinkedBlockingDeque<String> ciTriggerEventQueue;
	public static Thread ciProcessingThread;
	
	static {
		// Log4j settings are read from the directory holding this jar, so
		// mellatix_ci_log4j.properties must sit beside it.
		File jarPath = new File(URI.create(Mellatix_CI.class.getProtectionDomain().getCodeSource().getLocation().toString()));
		THIS_JAR_HOMEPATH = jarPath.getParentFile().getAbsolutePath();
		PropertyConfigurator.configure(THIS_JAR_HOMEPATH + File.separator + "mellatix_ci_log4j.properties");
		LOG = Logger.getLogger("mellatixLogger");
		hmUserProps = new HashMap<String, String>();
		ciTriggerEventQueue = new LinkedBlockingDeque<String>();
		ciProcessingThread = null;
		
		// Loading the class starts the sender. If its constructor throws, startSender logs the
		// error and ciProcessingThread stays null; triggerEvent tries again later.
		startSender();
	}
	
	
	private static void startSender() {
		
		try {
			ciProcessingThread = new CITransactionThread(ciTriggerEventQueue);
			ciProcessingThread.start();
		} catch(Throwable e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * to store the user details in a HashMap against the given reference id
	 * @param strRefId - session id
	 * @param strUserDetails - values
	 */
	public static void setUserProps(String strRefId, String strUserDetails){
		try{
			// Entries are never removed; a repeated id keeps only its latest value.
			hmUserProps.put(strRefId, strUserDetails);
		}catch(Throwable th){
			LOG.error("Set user property error : ",th);
		}
	}
	
	/**
	 * to queue custom input values for sending to mellatix through the sender thread
	 * @param strRefId, we need to pass session id as reference.
	 * @param eventName - name of the event
	 * @param eventMethod - method name
	 * @param ciValues - Custom param values in Json form
	 */
	public static void triggerEvent(String strRefId, String eventName, String eventMethod, String ciValues){
		String SEND_DATA_TO_SERVER = null;
		String MELLATIX_CI_GUID;
		String MELLATIX_AGENT_TYPE;
		String MELLATIX_ENV;
		StringBuffer params = null;
		String userProps = null;
		
		try {
			// Check if the properties file contains instruction to send data to server.
			SEND_DATA_TO_SERVER = MellatixPropertyHandler.getInstance().getValue("SEND_DATA_TO_SERVER").toUpperCase();
			
			// If the instruction exists to post information
			if(SEND_DATA_TO_SERVER.equals("Y")) {
				// Get the values from the property file.
				MELLATIX_CI_GUID = MellatixPropertyHandler.getInstance().getValue("MELLATIX_CI_GUID");
				MELLATIX_AGENT_TYPE = MellatixPropertyHandler.getInstance().getValue("MELLATIX_AGENT_TYPE");
				MELLATIX_ENV = MellatixPropertyHandler.getInstance().getValue("MELLATIX_ENV");
				
					userProps = hmUserProps.get(strRefId);
					// An unknown or null reference id sends an empty JSON object.
					userProps = userProps == null ? "{}" : userProps;
					
					LOG.info("User Session Value : " + userProps);
					
					params = new StringBuffer("ci_params=");
					params.append(URLEncoder.encode(ciValues, "UTF-8"));
					
					params.append("&user_params=");
					params.append(URLEncoder.encode(userProps, "UTF-8"));
					
					// guid, agent_type and env are appended without URL encoding, so these
					// property values must already be form-safe.
					params.append("&guid=");
					params.append(MELLATIX_CI_GUID);
					
					params.append("&agent_type=");
					params.append(MELLATIX_AGENT_TYPE);
					
					params.append("&env=");
					params.append(MELLATIX_ENV);
					
					// Append parameters.
					params.append("&eventName=");
					params.append(URLEncoder.encode(eventName, "UTF-8"));
					
					params.append("&eventMethod=");
					params.append(URLEncoder.encode(eventMethod, "UTF-8"));
					
					// The browser, device, OS and merchant fields are always sent empty.
					params.append("&browserName=");
					params.append("");
					
					params.append("&deviceType=");
					params.append("");
					
					params.append("&OS=");
					params.append("");
					
					params.append("&devicename=");
					params.append("");
					
					params.append("&merchantname=");
					params.append("");
					
					LOG.info("Sending : " + params.toString());
					
					// The deque is unbounded, so add never blocks the caller; the sender thread
					// does the HTTP work.
					ciTriggerEventQueue.add(params.toString());
					
					// Start the sender thread if it is not alive.
					if(ciProcessingThread == null || ! ciProcessingThread.isAlive()) {
						startSender();
					}
				
			}
		} catch(Throwable th) {
			LOG.error("TriggerEvent Error..",th);
		} finally {
			SEND_DATA_TO_SERVER = null;			
			params = null;
		}
		
	}
	
	/**
	 * Start the recording of custom values from user for particular transaction.
	 * @param strRefId - reference id of the user properties
	 * @param eventName - name of the event
	 * @param eventMethod - method name
	 * @param ciValues - Custom values of string in Json form {"CI of Order Number": "123456", "Product": "XYZ", "User": "ABC"}.
	 */
	public static String startTransaction(String strRefId, String eventName, String eventMethod, String ciValues) {
		// Nothing is sent here. The returned JSON carries the start time in epoch milliseconds
		// until completeTransaction gets it. A null argument makes the builder throw, so null is
		// returned.
		String txDetails = null;
		String eventStartTime = null;
		JsonObject jsonCIData = null;
		
		try {
			eventStartTime = String.valueOf(new Date().getTime());
			
			jsonCIData = Json.createObjectBuilder()
					.add("CIParams", ciValues)
					.add("UsrPropRefId", strRefId)
					.add("EventName", eventName)
					.add("EventMethod", eventMethod)
					.add("eventStartTime", eventStartTime).build();
			
			txDetails = jsonCIData.toString();
			
		} catch(Throwable th) {
			LOG.error("StartTransaction Error..",th);
		} finally {
			eventStartTime = null;
			jsonCIData = null;
		}
		
		return txDetails;
	}
	
	/**
	 * Complete the transaction and report the values to collector
	 */
	public static void completeTransaction(String params) {
		JsonReader jsonReader = null;
		JsonObject allParams = null;
		JsonObject ciParams = null;
		JsonObjectBuilder ciParamBuilder;
		String eventEndTime = null;
		String usrPropRefKey = null;
		
		try {
			eventEndTime = String.valueOf(new Date().getTime());
			
			// A null or malformed string throws, which is logged, and no event is sent.
			jsonReader = Json.createReader(new StringReader(params));
			allParams = jsonReader.readObject();
			jsonReader.close();
			
			// CIParams was stored as a JSON string, not an object, so it is parsed a second time.
			jsonReader = Json.createReader(new StringReader(allParams.getString("CIParams")));
			ciParams = jsonReader.readObject();
			jsonReader.close();
			
			ciParamBuilder = Json.createObjectBuilder();
			
			Set<Map.Entry<String,JsonValue>> mpCiParams = ciParams.entrySet();
			Iterator<Map.Entry<String,JsonValue>> itrParams = mpCiParams.iterator();
			Map.Entry<String, JsonValue> entVal = null;
			
			while(itrParams.hasNext()) {
				entVal = itrParams.next();
				
				// A "UsrPropRefId" key inside the custom values is left out of the payload. The id
				// actually used is always the outer one, read below.
				if(entVal.getKey().equals("UsrPropRefId")) {
					usrPropRefKey = entVal.getValue().toString();
				} else {
					ciParamBuilder.add(entVal.getKey(), entVal.getValue());
				}
			}
			
			// Both times are epoch milliseconds, e.g. start 1000 and end 6000 mean 5 seconds
			// elapsed.
			ciParamBuilder.add("eventStartTime", allParams.getString("eventStartTime"));
			ciParamBuilder.add("eventEndTime", eventEndTime);
			
			JsonObject ciJsonObject = ciParamBuilder.build();
			
			String eventName = allParams.getString("EventName");
			String eventMethod = allParams.getString("EventMethod");
			usrPropRefKey = allParams.getString("UsrPropRefId");
			
			LOG.info("User Session Value : " + usrPropRefKey);
			
			triggerEvent(usrPropRefKey, eventName, eventMethod, ciJsonObject.toString());
			
		} catch(Throwable th) {
			LOG.error("Complete Transaction Error ..", th);
		} finally {
			jsonReader = null;
			allParams = null;
			ciParams = null;
		}
	}
	
	/**
	 * Create the HTTP connection for posting Mellatix data
	 * @return HttpPost - HttpPost object used to post data
	 */
	public static HttpPost createConnectivity(String mellatixURL) {
		HttpPost httpPost = null;
		
		try {
			httpPost = new HttpPost(mellatixURL);
			// The body is the form-encoded string built in triggerEvent.
			httpPost.setHeader("Content-Type", "application/x-www-form-urlencoded");
			// Add the "stream" header to indicate the response stream.
			httpPost.setHeader("X-Stream", "true");
			
		} catch(Throwable th) {
			LOG.error("Create HttpPost Connectivity Error ", th);
		}
		
		return httpPost;
	}
	
	/**
	 * Uses HttpClient library from Apache to send an HttpRequest.
	 * @param httpPost - HttpPost object to post data
	 */
	public static void executeHttpRequest(String ciParams, HttpPost httpPost) {
		HttpResponse httpResponse = null;
		String line = "";
		StringBuffer mellatixColResponse = null;
		HttpClient httpClient = null;
		BufferedReader reader = null;
		
		try {
			mellatixColResponse = new StringBuffer();
			
			// Construct the string entity to be posted to server.
			httpPost.setEntity(new StringEntity(ciParams));
			
			// Initialize the HttpClient object. 
			httpClient = HttpClientBuilder.create().build();
			// Execute the HttpRequest
			httpResponse = httpClient.execute(httpPost);
			// Get the response from the request.
			reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
			while((line = reader.readLine()) != null) {
				mellatixColResponse.append(line);
			}
			LOG.info("Response from Mellatix Collector = " + mellatixColResponse);
		} catch(Throwable th) {
			LOG.error("Execute Http Post Request Error ", th);
		} finally {
			mellatixColResponse = null;
			// Runs even when sending or reading fails, so the connection is always released
			// and the client closed.
			httpPost.releaseConnection();
			HttpClientUtils.closeQuietly(httpClient);
			httpClient = null;
			httpResponse = null;
		}
		
	}
	
	protected void finalize() throws Throwable {
		ciProcessingThread.interrupt();
		super.finalize();
	}
	
}
