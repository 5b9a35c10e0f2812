/*
 * Wraps calls to a remote session, token and archive service. Each call is a GET or POST built on
 * the inherited makeRequestAsWowza or makeRequestWithToken, and the XML reply becomes a Session, a
 * Token, an endpoint list or raw GaltaVikXML. Most methods note the start time and, once the
 * request returns, pass the elapsed milliseconds to recordTime, which feeds one static
 * StatisticsManager shared by all instances. The session, stream and token lookups copy connection
 * and widget ids from clientObj into X-TB headers, and several re-send the request with the extra
 * flag set to true when the first reply has no XML. Some methods catch failures, log them and
 * return null or -1; the rest let exceptions from the request propagate.
 */
package com.galtavik.api;

import com.galtavik.api.exception.InvalidTokenException;
import com.galtavik.api.parser.GaltaVikXML;
import com.galtavik.statistics.IntegerValue;
import com.galtavik.statistics.MovingAverage;
import com.galtavik.statistics.StatisticsManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.xpath.XPathConstants;

import org.apache.log4j.Logger;
import org.w3c.dom.NodeList;

public class GaltaVikAPI extends BaseAPI {

	/**
	 * Key of the counter that every recordTime call bumps, whatever base name it gets.
	 */
	private static final String TOTAL_API_CALLS = "totalApiCalls";
	/**
	 * Number of recent samples each per-method MovingAverage keeps.
	 */
	private static final int MOVING_AVERAGE_WINDOW = 50;
	public static final String POST_CREATE_ARCHIVE  = "/archive/start";

	private static final Logger log = Logger.getLogger(GaltaVikAPI.class);
	
	/**
	 * Static, so statistics from every instance land in this one manager.
	 */
	private final static StatisticsManager apiStats = new StatisticsManager();
	
	static {
		// Registered up front because recordTime casts get(TOTAL_API_CALLS) to IntegerValue
		// without a null check.
		apiStats.add(new IntegerValue(TOTAL_API_CALLS));
	}
	
	public GaltaVikAPI(String primaryUrl, String secondaryUrl, String secret) {
		super(primaryUrl, secondaryUrl, secret);
	}

	public GaltaVikAPI(HashMap<String,String> configProperties) {
		super(configProperties);
	}

	/**
	 * On first use of a base name, creates a counter named baseName + ".count" and a moving
	 * average named baseName + ".time". It then bumps the global and per-name counters and appends
	 * time. For example, recordTime("getManifest", 120) adds "getManifest.count" and
	 * "getManifest.time" on the first call and feeds 120 into that average. The counts and average
	 * read back here are used only for the debug log line.
	 */
	public static void recordTime(String baseName, long time) {

		if(apiStats.get(baseName + ".count") == null) {
			apiStats.add(new IntegerValue(baseName + ".count"));
		}
		
		if(apiStats.get(baseName + ".time") == null) {
			apiStats.add(new MovingAverage(baseName + ".time", MOVING_AVERAGE_WINDOW));
		}
		
		int callCount = ((IntegerValue) apiStats.get(TOTAL_API_CALLS)).increment();
		int totalCount = ((IntegerValue) apiStats.get(baseName + ".count")).increment();
		((MovingAverage) apiStats.get(baseName + ".time")).appendValue(time);
		double avgTime = ((MovingAverage) apiStats.get(baseName + ".time")).getValue(); 
		
		log.debug("recordTime: " + baseName + " cnt: " + callCount + " avg:" + avgTime + " total:" + totalCount);
	}
	
	/**
	 * Returns the live shared manager rather than a copy, so callers see later updates.
	 */
	public static StatisticsManager getApiStats() {
		return apiStats;
	}
	
	/**
	 * Fetches the session as the server identity and reads partner_id from the reply. A
	 * non-numeric or empty partner_id gives -1 and records no time; NumberFormatException is the
	 * only exception caught.
	 */
	public int getSessionPartnerId(String sessionId) {
		long startTime = System.currentTimeMillis();
		GaltaVikXML xmlResponse = super.makeRequestAsWowza("GET", "/session/" + sessionId, null, null);
		
		try {
			int result = Integer.parseInt(xmlResponse.xpathQuery("//partner_id"));
			recordTime("getSessionPartnerId", System.currentTimeMillis() - startTime);
			return result;
		} catch(NumberFormatException e) {
			log.info("Unable to parse the partner_id from havelock, returning -1, xml:" + xmlResponse.toXMLString(), e);
			return -1;
		}
	}

   /**
    * Fetches session details with the caller's token; extended adds ?extended=true to the URL. Any
    * exception inside the try is logged and turns into null, and time is recorded only once the
    * requests return without throwing.
    */
   public Session getSessionInfo(String sessionId, String token,
	   boolean extended, HashMap<Object,Object> clientObj) {

    	long startTime = System.currentTimeMillis();
 	   	HashMap<String,String> headers = new HashMap<String,String>();

 		// clientObj may be null here; its values must be Strings, since the casts sit outside the
 		// try and a ClassCastException would reach the caller.
 		if (clientObj != null) {
     	   if (clientObj.get("connectionId") != null)
     		   headers.put("X-TB-CONNECTIONID", (String) clientObj.get("connectionId"));

     	   if (clientObj.get("widgetId") != null)
     		   headers.put("X-TB-WIDGETID", (String) clientObj.get("widgetId"));
 		}

    	String url = "/session/" + sessionId;

    	if (extended)
     	   url += "?extended=true";

    	try {

    		GaltaVikXML xmlResponse = super.makeRequestWithToken("GET", url, null, token, headers);
			// A reply with no XML triggers one retry with the extra flag set to true, and the
			// retried reply is used whatever it holds.
			if (xmlResponse.getXml() == null) {
				xmlResponse = super.makeRequestWithToken("GET", url, null, token, headers, true);
			}
    		
    		recordTime("getSessionInfo", System.currentTimeMillis() - startTime);
    		
    		return new Session(xmlResponse);
    	} catch (Exception e) {
    		log.error("Unable to getSessionInfo: ", e );
    	}

    	return null;
    }    

   /**
    * Behaves like the overload above but adds an X-TB-VERSION header holding the version as a
    * decimal string, e.g. 2 becomes "2". Both overloads record under "getSessionInfo", so their
    * timings share one counter and one average.
    */
   public Session getSessionInfo(String sessionId, String token,
	   boolean extended, HashMap<Object,Object> clientObj, int version) {

    	long startTime = System.currentTimeMillis();
 	   	HashMap<String,String> headers = new HashMap<String,String>();

 		if (clientObj != null) {
     	   if (clientObj.get("connectionId") != null)
     		   headers.put("X-TB-CONNECTIONID", (String) clientObj.get("connectionId"));

     	   if (clientObj.get("widgetId") != null)
     		   headers.put("X-TB-WIDGETID", (String) clientObj.get("widgetId"));
 		}

   		headers.put("X-TB-VERSION", Integer.toString(version));     	

    	String url = "/session/" + sessionId;

    	if (extended)
     	   url += "?extended=true";

    	try {

    		GaltaVikXML xmlResponse = super.makeRequestWithToken("GET", url, null, token, headers);
			if (xmlResponse.getXml() == null) {
				xmlResponse = super.makeRequestWithToken("GET", url, null, token, headers, true);
			}
    		
    		recordTime("getSessionInfo", System.currentTimeMillis() - startTime);
    		
    		return new Session(xmlResponse);
    	} catch (Exception e) {
    		log.error("Unable to getSessionInfo: ", e );
    	}

    	return null;
    }    
	
   /**
    * Returns one map per child element of Endpoints, holding its type and URI attributes under
    * "type" and "uri". No children gives an empty list. A child missing either attribute makes
    * getNamedItem return null, the next call throws, and the method logs and returns null. Unlike
    * getSessionInfo, there is no retry when the reply has no XML.
    */
   public ArrayList<HashMap<String,String>> getStreamInfo(String sessionId, String streamId, String token, HashMap<Object,Object> clientObj) {
   	
    	long startTime = System.currentTimeMillis();
 	   	HashMap<String,String> headers = new HashMap<String,String>();

 		if (clientObj != null) {
     	   if (clientObj.get("connectionId") != null)
     		   headers.put("X-TB-CONNECTIONID", (String) clientObj.get("connectionId"));

     	   if (clientObj.get("widgetId") != null)
     		   headers.put("X-TB-WIDGETID", (String) clientObj.get("widgetId"));
 		}

    	String url = "/session/" + sessionId + "/stream/" + streamId;

    	try {
    		GaltaVikXML xmlResponse = super.makeRequestWithToken("GET", url, null, token, headers);

    		NodeList nodes = (NodeList)xmlResponse.xpathQuery("//Endpoints/*", XPathConstants.NODESET);
    		
    		ArrayList<HashMap<String,String>> endpoints = new ArrayList<HashMap<String,String>>();
    		for (int i =0; (nodes != null && i < nodes.getLength()); i++) {
    			HashMap<String,String> endpoint = new HashMap<String,String>();
    			endpoint.put("type", nodes.item(i).getAttributes().getNamedItem("type").getNodeValue());
    			endpoint.put("uri", nodes.item(i).getAttributes().getNamedItem("URI").getNodeValue());
    			endpoints.add(endpoint);
    		}

    		recordTime("getStreamInfo", System.currentTimeMillis() - startTime);
    		
    		return endpoints;
    	} catch (Exception e) {
    		log.error("Unable to getStreamInfo: ", e );
    	}

    	return null;
    }    
       
	/**
	 * Posts to "/session/{sessionId}/status/{status}" as the server identity, passing an empty
	 * header map rather than null; nothing is returned or caught.
	 */
	public void setSessionStatus(String sessionId, String status) {

    	HashMap<String,String> headers = new HashMap<String,String>();
    	long startTime = System.currentTimeMillis();
		makeRequestAsWowza("POST", "/session/" + sessionId + "/status/" + status, null, headers);
		recordTime("setSessionStatus", System.currentTimeMillis() - startTime);
    }
    
    
    /**
     * Validates the token and copies the reply's fields into a new Token. Callers must pass a
     * non-null clientObj, because it is read before the try block. Any failure inside the try,
     * including a rejected token, makes the result null, and the time is recorded either way.
     */
    public Token getTokenDetails(String token, HashMap<Object,Object> clientObj) {
    	
    	long startTime = System.currentTimeMillis();
    	
    	Token tokenObj = new Token(token);
		HashMap<String,String> headers = new HashMap<String,String>();
		if (clientObj.get("connectionId") != null)
    		headers.put("X-TB-CONNECTIONID", (String) clientObj.get("connectionId"));

		if (clientObj.get("widgetId") != null)
    		headers.put("X-TB-WIDGETID", (String) clientObj.get("widgetId"));
    	
    	try {    		
    		GaltaVikXML xmlResponse = super.makeRequestWithToken("GET", "/token/validate", null, token, headers, false);

    		if (xmlResponse.getXml() == null) {
				xmlResponse = super.makeRequestWithToken("GET", "/token/validate", null, token, headers, true);
			}
    		
   			// A non-empty //token/invalid value marks the token as rejected; the
   			// InvalidTokenException thrown here is caught below, so callers only see null.
   			String error = xmlResponse.xpathQuery("//token/invalid");
    		
   			if (error.length() > 0) {
   				throw new InvalidTokenException(error);
   			}
    		
    		// partner_id and create_time must be numeric, because an empty value makes parseInt
    		// throw and the whole result null. expire_time and connection_data are optional and
    		// stay null on the Token when empty.
    		tokenObj.setPartnerId(Integer.parseInt(xmlResponse.xpathQuery("//partner_id")));
    		tokenObj.setSessionId(xmlResponse.xpathQuery("//session_id"));
    		if (!"".equals(xmlResponse.xpathQuery("//expire_time"))) {
    			tokenObj.setExpireTime(
    					Integer.parseInt(xmlResponse.xpathQuery("//expire_time"),10));
    		}
    		tokenObj.setCreateTime(
    				Integer.parseInt(xmlResponse.xpathQuery("//create_time"),10));
    		tokenObj.setRole(xmlResponse.xpathQuery("//role"));
    		String sdkVersion = xmlResponse.xpathQuery("//sdk_version");
    		tokenObj.setSDKVersion(sdkVersion);
    		if (!"".equals(xmlResponse.xpathQuery("//connection_data"))) {
    			tokenObj.setConnectionData(xmlResponse.xpathQuery("//connection_data"));
    		}

    		// Each child element name under permissions becomes one permission name. For example,
    		// <permissions><publish/><subscribe/></permissions> yields "publish" and "subscribe",
    		// which match the Token constants.
    		NodeList nodes = (NodeList)xmlResponse.xpathQuery("//permissions/*", XPathConstants.NODESET);
    		
    		for (int i =0; (nodes != null && i < nodes.getLength()); i++) {
    			tokenObj.getPermissions().add(nodes.item(i).getNodeName());
    		}
    	} catch (Exception e) {
    		// Failures here go to standard output and a printed stack trace, not to log.
    		System.out.println("Unable to getTokenDetails: " + e);
    		e.printStackTrace();
    		tokenObj = null;
    	}
    	
		recordTime("getTokenDetails", System.currentTimeMillis() - startTime);
    	return tokenObj;
    }
      
    /**
     * Validate that an archive ID was generated for a particular session.
     * @param archiveID
     * @param sessionID
     * @return the API response for the check.
     */
    public GaltaVikXML isValidArchiveForSession(String archiveID, String sessionID) {
    	
    	long startTime = System.currentTimeMillis();
    	// The URL is "/archive/isvalid/{archiveID}/{sessionID}", and the raw reply is returned
    	// without checking its content.
    	GaltaVikXML result = super.makeRequestAsWowza("GET", "/archive/isvalid/"+archiveID+"/"+sessionID, null, null, true);
		recordTime("isValidArchiveForSession", System.currentTimeMillis() - startTime);
    	return result;
    }
	
	/**
	 * Save an archive manifest.
	 * 
	 * @param manifestId
	 * @param manifestXml
	 * @return the given manifestId, or null when the request failed with an exception
	 */
	public String saveManifest(String manifestId, String manifestXml) {
		Map<String,String> paramList = new HashMap<String,String>();
		// The manifest XML travels as the "manifest" request parameter, not in the path.
		paramList.put("manifest", manifestXml);
		try {
			// The timing sits inside the try, so a failed request records no time.
			long startTime = System.currentTimeMillis();
			super.makeRequestAsWowza("POST", "/archive/manifest/save/" + manifestId, paramList, null, true);
			recordTime("saveManifest", System.currentTimeMillis() - startTime);
		} catch (Exception e) {
			log.error("saveManifest: error: ", e);
			return null;
		}
		return manifestId;
	}

  /**
   * Sends title, partner_id, session_id and type as POST parameters under the caller's token and
   * returns the raw reply; partnerId becomes its decimal string. No exception is caught here.
   */
  public GaltaVikXML createArchive( int partnerId, String type, String token,
		  String sessionId, String title) {
    	
	  HashMap<String,String> params = new HashMap<String,String>();
	  params.put("title", title);
	  params.put("partner_id", ""+partnerId);
	  params.put("session_id", sessionId);
	  params.put("type", type);

	  long startTime = System.currentTimeMillis();
	  
	  GaltaVikXML result = super.makeRequestWithToken("POST", POST_CREATE_ARCHIVE,
              params, token, null, true);

	  recordTime("createArchive", System.currentTimeMillis() - startTime);
	  
	  return result;
   	
   }
	
	public void closeArchive(String archiveID, Long archiveSize) {
		Map<String,String> paramList = new HashMap<String,String>();
		// archiveSize must not be null, since toString is called on it before the request.
		paramList.put("archive_size", archiveSize.toString());

		long startTime = System.currentTimeMillis();
		super.makeRequestAsWowza("POST", "/archive/end/" + archiveID, paramList, null, true);
		recordTime("closeArchive", System.currentTimeMillis() - startTime);
	}
	
	/**
	 * Gets an archive manifest.
	 * 
	 * @param manifestId
	 * @return GaltavikXML Archive Manifest
	 */
	public GaltaVikXML getManifest(String manifestId)  {
		long startTime = System.currentTimeMillis();
		GaltaVikXML result = super.makeRequestAsWowza("GET", "/archive/manifest/" + manifestId, null, null, true);
		recordTime("getManifest", System.currentTimeMillis() - startTime);
		return result;
	}

    /**
	 * Get the status of an archive.
	 * 
	 * @param archiveId
	 * @return GaltaVikXML response containing the status of the archive
	 */
    public GaltaVikXML getArchiveStatus(String archiveId)  {
		long startTime = System.currentTimeMillis();
		GaltaVikXML result = super.makeRequestAsWowza("GET", "/archive/status/" + archiveId, null, null, true);
		recordTime("getArchiveStatus", System.currentTimeMillis() - startTime);
		return result;
    }
	
	/**
	 * Gets the manifest info of an archive, authorized by the given token.
	 * @param archiveID
	 * @param token
	 * @return GaltaVikXML response
	 */
    public GaltaVikXML getManifestInfo(String archiveID, String token)  {
    	// The parameter map is empty, so the request is identified only by the archive id in the
    	// path and by the token.
    	Map<String,String> paramList = new HashMap<String,String>();

		long startTime = System.currentTimeMillis();
		GaltaVikXML result = super.makeRequestWithToken("POST", "/archive/get/" + archiveID, 
        paramList, token, null, true);
		recordTime("getManifestInfo", System.currentTimeMillis() - startTime);
		return result;
    }

	public GaltaVikXML getMessagingServerList()  {
		log.debug("getMessagingServerList: START --------------------");
		long startTime = System.currentTimeMillis();
		// Unlike the archive calls, this request omits the extra flag.
		GaltaVikXML result = super.makeRequestAsWowza("GET", "/serverlist/rumor", null, null);
		recordTime("getMessagingServerList", System.currentTimeMillis() - startTime);
		return result;
	}
    
}
