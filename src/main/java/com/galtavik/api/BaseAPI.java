package com.galtavik.api;

import com.galtavik.api.parser.GaltaVikXML;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;

import org.apache.log4j.Logger;

/**
 * This is a base class for requests to the GaltaVik API server.  The function makeRequest will perform the actual http
 * request to the GaltaVik API server and parse the response XML into a GaltaVikXML object.
 *
 */
public class BaseAPI {

    public final static String API_SERVER_VERSION_URL = "";

    /**
     * The Logger for this class
     */
    private final static Logger log = Logger.getLogger(BaseAPI.class);

    /**
     * Connect timeout in milliseconds: 10 * 1000 = 10000 ms. It is the starting value of
     * apiTimeout and the fallback when the configured value cannot be parsed.
     */
    private static final int DEFAULT_API_TIMEOUT = 10 * 1000;// 10 seconds
    /**
     * Read timeout in milliseconds (5 * 1000 = 5000). Unlike the connect timeout it has no config
     * key, so every connection gets this value.
     */
    private static final int DEFAULT_API_READ_TIMEOUT = 5 * 1000;// 5 seconds
    private String wowzaSecret;
    private String primaryApiUrl;
    private String secondaryApiUrl;
    /**
     * Connect timeout in milliseconds. Only the config-map constructor can replace it, through
     * remoting.api.timeout.
     */
    private int apiTimeout = DEFAULT_API_TIMEOUT;

    /**
     * Stores the given values as they are; apiTimeout keeps the 10-second default.
     */
    public BaseAPI(String primaryApiUrl, String secondaryApiUrl, String wowzaSecret) {
        this.primaryApiUrl = primaryApiUrl;
        this.secondaryApiUrl = secondaryApiUrl;
        this.wowzaSecret = wowzaSecret;
    }

    /**
     * Picks the base URL that request paths are appended to; false selects the primary.
     */
    public String getBaseApiUrl(boolean useSecondary) {
        if (!useSecondary) {
            return this.primaryApiUrl;
        } else {
            return this.secondaryApiUrl;
        }

    }

    /** Counts how many of the primary and secondary API endpoints accept a socket connection.
     * 
     * @return the number of reachable endpoints
     */
    public int getReachableEndpoints() {
        URI[] uris;
        int reachable = 0;
        try {
            // If either URL fails to parse, neither endpoint is probed and the method returns 0.
            uris = new URI[] { new URI(this.primaryApiUrl), new URI(this.secondaryApiUrl) };
        } catch (URISyntaxException e1) {
            return reachable;
        }
        
        for (URI connect : uris) {
            int port = connect.getPort();
            String server = connect.getHost();
            // getPort() returns -1 when the URL names no port, so the scheme's default port is
            // assumed in that case: 443 for https, else 80.
            if (port < 0) {
                port = "https".equalsIgnoreCase(connect.getScheme()) ? 443 : 80;
            }

            try {
                // The check is only opening and closing a TCP socket; no HTTP request is sent.
                Socket s = new Socket(server, port);
                s.close();
                reachable++;
            } catch (Exception e) {
                log.fatal("Unable to open connection to " + connect);
            }
        }
        
        // Ranges from 0 to 2, one for each reachable endpoint.
        return reachable;
    }

    /**
     * This constructor sets the configuration properties from the config file.
     *
     * @param configProperties HashMap containing key and value pairs
     */
    public BaseAPI(HashMap<String, String> configProperties ) {
        this.primaryApiUrl = configProperties.get("remoting.api.url")+"";
        this.secondaryApiUrl = configProperties.get("remoting.secondary.api.url")+"";
        this.wowzaSecret = configProperties.get("remoting.auth.secret");
        // The timeout is replaced only when the key is present. A non-numeric value falls back to
        // the 10-second default instead of failing construction.
        if( configProperties.containsKey("remoting.api.timeout")){
            try {
                this.apiTimeout = Integer.parseInt(configProperties.get("remoting.api.timeout"));
            }
            catch(NumberFormatException e){
                this.apiTimeout=DEFAULT_API_TIMEOUT;
            }
        }
    }

    /**
     * This is a utility function for the sub classes (which define the various API calls), to make the actual request
     * to the API server.  This will generate the POST or GET request to the TB server and will parse the returned
     * XML file into a GaltaVikXML xml document object for parsing.  Note that the request is retried automatically
     * if it fails.
     *
     * @param method Request may be "POST" or "GET"
     * @param apiUrl a URL to access the REST api e.g. /session/create
     * @param paramList An optional set of parameters to pass as encoded form
     * @param headerList An optional set of header fields to pass
     * @return the GaltaVikXML containing any data from the server call.
     */
    protected GaltaVikXML makeRequestAsWowza( String method, String apiUrl, Map<String,String> paramList, Map<String,String> headerList ) {
        // Uses the primary URL.
        return makeRequestAsWowza(method, apiUrl, paramList, headerList, false);
    }
    
    /**
     * This is a utility function for the sub classes (which define the various API calls), to make the actual request
     * to the API server.  This will generate the POST or GET request to the TB server and will parse the returned
     * XML file into a GaltaVikXML xml document object for parsing.  Note that the request is retried automatically
     * if it fails.
     *
     * @param method Request may be "POST" or "GET"
     * @param apiUrl a URL to access the REST api e.g. /session/create
     * @param paramList An optional set of parameters to pass as encoded form
     * @param headerList An optional set of header fields to pass
     * @param useSecondary forces the API to use the secondary API URL rather than primary.  
     * @return the GaltaVikXML containing any data from the server call.
     */
    protected GaltaVikXML makeRequestAsWowza( String method, String apiUrl, Map<String,String> paramList, Map<String,String> headerList, Boolean useSecondary ) {
        // Headers go into a fresh map, so the caller's headerList is not modified here.
        Map<String,String> headers = new HashMap<String,String>();
        // The auth header is put first, so a caller header with the same name replaces it.
        headers.put("X-TB-WOWZA-AUTH", wowzaSecret);
        if( null != headerList ) {
            for (Entry<String, String> entry : headerList.entrySet()) {
                headers.put(entry.getKey(), entry.getValue());
            }
        }
        return makeRequest(method, apiUrl, paramList, headers, useSecondary);
    }

    /**
     * This is a utility function for the sub classes (which define the various API calls), to make the actual request
     * to the API server.  This may generate the POST or GET request to the TB server and the response will be the 
     * string returned by the server, which will be a JSON string.  Note that the request is retried automatically
     * if it fails, but only 1 retry will be done.
     *
     * @param method Request may be "POST" or "GET"
     * @param apiUrl a URL to access the REST api e.g. /session/create
     * @param paramList An optional set of parameters to pass as encoded form
     * @return the response is a JSON string with a format defined by the API method.
     */
    protected String makeJsonRequestAsWowza( String method, String apiUrl, Map<String,String> paramList ){
        // Uses the primary URL.
        return makeJsonRequestAsWowza(method, apiUrl, paramList, false);
    }
    
    /**
     * This is a utility function for the sub classes (which define the various API calls), to make the actual request
     * to the API server.  This may generate the POST or GET request to the TB server and the response will be the 
     * string returned by the server, which will be a JSON string.  Note that the request is retried automatically
     * if it fails, but only 1 retry will be done.
     *
     * @param method Request may be "POST" or "GET"
     * @param apiUrl a URL to access the REST api e.g. /session/create
     * @param paramList An optional set of parameters to pass as encoded form
     * @param useSecondary (optional) - force usage of Secondary API URL rather than the default primary
     * @return the response is a JSON string with a format defined by the API method.
     */
    protected String makeJsonRequestAsWowza( String method, String apiUrl, Map<String,String> paramList, Boolean useSecondary ) {
        // Unlike makeRequestAsWowza, this takes no extra headers and returns the raw response text
        // without XML parsing.
        Map<String,String> headers = new HashMap<String,String>();
        headers.put("X-TB-WOWZA-AUTH", wowzaSecret);
        return makeWebRequest(method, apiUrl, paramList, headers, useSecondary);
    }

    /**
     * This is a utility function for the sub classes (which define the various API calls), to make the actual request
     * to the API server.  This will generate the POST or GET request to the TB server and will parse the returned
     * XML file into a GaltaVikXML xml document object for parsing.  Note that the request is retried automatically
     * if it fails.
     *
     * @param method Request may be "POST" or "GET"
     * @param apiUrl a URL to access the REST api e.g. /session/create
     * @param paramList An optional set of parameters to pass as encoded form
     * @param token a token to be passed in as a header field
     * @param headerList An optional set of header fields to pass
     * @return the GaltaVikXML containing any data from the server call.
     */
    protected GaltaVikXML makeRequestWithToken( String method, String apiUrl, Map<String, String> paramList, String token, Map<String,String> headerList ) {
        // Uses the primary URL.
        return makeRequestWithToken(method, apiUrl, paramList, token, headerList, false);
    }
    
    /**
     * This is a utility function for the sub classes (which define the various API calls), to make the actual request
     * to the API server.  This will generate the POST or GET request to the TB server and will parse the returned
     * XML file into a GaltaVikXML xml document object for parsing.  Note that the request is retried automatically
     * if it fails; the secondary API URL can also be forced.
     *
     * @param method Request may be "POST" or "GET"
     * @param apiUrl a URL to access the REST api e.g. /session/create
     * @param paramList An optional set of parameters to pass as encoded form
     * @param token a token to be passed in as a header field
     * @param headerList An optional set of header fields to pass
     * @param useSecondary (optional) - force usage of Secondary API URL rather than the default primary
     * @return the GaltaVikXML containing any data from the server call.
     */
    protected GaltaVikXML makeRequestWithToken( String method, String apiUrl, Map<String, String> paramList, String token, Map<String,String> headerList, Boolean useSecondary ) {
        Map<String,String> headers = new HashMap<String,String>();
        // Put before the caller's headers, so a caller entry named X-TB-TOKEN-AUTH overrides the
        // token.
        headers.put("X-TB-TOKEN-AUTH", token);
        if( null != headerList ) {
            for (Entry<String, String> entry : headerList.entrySet()) {
                headers.put(entry.getKey(), entry.getValue());
            }
        }
        return makeRequest(method, apiUrl, paramList, headers, useSecondary);
    }


    /**
     * This is a utility function for the sub classes (which define the various API calls), to make the actual request
     * to the API server.  This will generate the POST or GET request to the TB server and will parse the returned
     * XML file into a GaltaVikXML xml document object for parsing.  Note that the request is retried automatically
     * if it fails.
     *
     * @param method Request may be "POST" or "GET"
     * @param apiUrl a URL to access the REST api e.g. /session/create
     * @param paramList An optional set of parameters to pass as encoded form
     * @param partnerId the API Key ID string e.g. 1234
     * @param partnerSecret the secret used in authentication
     * @return the GaltaVikXML containing any data from the server call.
     */
    protected GaltaVikXML makeRequestWithSecret( String method, String apiUrl, Map<String,String> paramList, String partnerId, String partnerSecret ) {
        return makeRequestWithSecret(method, apiUrl, paramList, partnerId, partnerSecret, false);
    }

    /**
     * This is a utility function for the sub classes (which define the various API calls), to make the actual request
     * to the API server.  This will generate the POST or GET request to the TB server and will parse the returned
     * XML file into a GaltaVikXML xml document object for parsing.  Note that the request is retried automatically
     * if it fails; the secondary API URL can also be forced.
     *
     * @param method Request may be "POST" or "GET"
     * @param apiUrl a URL to access the REST api e.g. /session/create
     * @param paramList An optional set of parameters to pass as encoded form
     * @param partnerId the API Key ID string e.g. 1234
     * @param partnerSecret the secret used in authentication
     * @param useSecondary (optional) - force usage of Secondary API URL rather than the default primary
     * @return the GaltaVikXML containing any data from the server call.
     */
    protected GaltaVikXML makeRequestWithSecret( String method, String apiUrl, Map<String,String> paramList, String partnerId, String partnerSecret, Boolean useSecondary ) {
        Map<String,String> headers = new HashMap<String,String>();
        // Both credentials go into one header joined by a colon, e.g. partnerId 1234 and secret
        // abc give "1234:abc".
        headers.put("X-TB-PARTNER-AUTH", partnerId+":"+partnerSecret);
        return makeRequest(method, apiUrl, paramList, headers, useSecondary);
    }

    /**
     * This is a utility function for the sub classes (which define the various API calls), to make the actual request
     * to the API server.  This will generate the POST or GET request to the TB server and will parse the returned
     * XML file into a GaltaVikXML xml document object for parsing.  Note that the request is retried automatically
     * if it fails; the secondary API URL can also be forced.
     *
     * @param method Request may be "POST" or "GET"
     * @param apiUrl a URL to access the REST api e.g. /session/create
     * @param paramList An optional set of parameters to pass as encoded form
     * @param headers An optional set of parameters to pass as part of the header
     * @param useSecondary (optional) - force usage of Secondary API URL rather than the default primary
     * @return the GaltaVikXML containing any data from the server call.
     */
    protected GaltaVikXML makeRequest( String method, String apiUrl, Map<String,String> paramList, Map<String,String> headers, Boolean useSecondary ) {
        // makeWebRequest logs failures instead of throwing, so whatever text was read is still
        // handed to the XML parser.
        String returnString = makeWebRequest(method, apiUrl, paramList, headers, useSecondary);
        System.out.println(returnString);
        return new GaltaVikXML(returnString);
    }

    /**
     * Performs the HTTP call and returns the response body, with "\n" after every line. I/O errors
     * are logged and never thrown. useSecondary is unboxed, so it must not be null.
     */
    private String makeWebRequest(String method, String apiUrl, Map<String,String> paramList, Map<String,String> headers, Boolean useSecondary) {
        StringBuilder returnString = new StringBuilder();
        HttpURLConnection conn = null;
        BufferedReader br = null;
        String baseApiUrl = primaryApiUrl;
        // Counts tries against the limit of 2. A forced secondary starts at 1, which leaves room
        // for a single attempt.
        int connectAttempt = 0;
        if( useSecondary ){
            baseApiUrl = secondaryApiUrl;
            connectAttempt = 1;
        }
        
        // at most two attempts; a failed attempt is retried, switching to the secondary URL on a timeout
        while (connectAttempt < 2) {
            try {
                connectAttempt++;
                // each attempt starts empty, so the body returned is the last attempt's
                returnString.setLength(0);
                // apiUrl is appended with no separator added, e.g. a base ending in "/api" plus
                // "/session/create" gives ".../api/session/create".
                String reqString = baseApiUrl + apiUrl;
                conn = getConnection(headers, reqString);
                conn.setRequestMethod(method);

                // Only POST writes a form body; for any other method paramList is not sent.
                if ("POST".equals(method)) {
                    sendPostData(paramList, conn);
                } else {
                    log.debug("makeRequest: " + method + " : " + conn.toString());
                }

                // read the response from the connection
                InputStream serverStream;
                // Statuses of 400 and above are read from the error stream so that the server's
                // error body can still be collected; an error with no body reads as empty.
                if (conn.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST) {
                    serverStream = conn.getInputStream();
                } else {
                    serverStream = Objects.requireNonNullElse(conn.getErrorStream(), InputStream.nullInputStream());
                }

                br = new BufferedReader(new InputStreamReader(serverStream, "UTF8"));
                String str;
                while (null != ((str = br.readLine()))) {
                    returnString.append(str);
                    returnString.append("\n");
                }
                log.debug("makeRequest: status: " + conn.getResponseCode()
                        + " result:" + returnString.toString());

                // An error status becomes an IOException after the body is read. The body is then
                // included in the logged message and the attempt counts as failed.
                if (conn.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    throw new IOException("Server returned " + conn.getResponseCode() + " for url: " + apiUrl + " errorStream:" + returnString);
                }
                // Success leaves the loop; every exception below falls through to the next
                // attempt, if any remain.
                break;
            } catch ( SocketTimeoutException ste ) {
                // Only a timeout switches to the secondary URL; an unknown host or other I/O error
                // retries the same base URL.
                baseApiUrl = secondaryApiUrl;
            } catch ( UnknownHostException e ) {
                log.error("makeRequest: Unknown API host: " + e.getMessage(), e);
            } catch ( IOException e ) {
                log.error("makeRequest: Failed request: " + e.getMessage(), e);
            } finally {
                // Runs after every attempt, so each retry opens a new connection.
                try {
                    if (null != conn) {
                        conn.disconnect();
                    }
                    if (null != br) {
                        br.close();
                    }
                } catch ( IOException e ) {
                    log.error("makeRequest: Unable to close request, this shouldn't happen",e);
                }
            }
        }

        return returnString.toString();
    }

    /**
     * Encodes paramList as an application/x-www-form-urlencoded body and writes it; a null map
     * writes no pairs.
     */
    private void sendPostData(Map<String, String> paramList, HttpURLConnection conn) throws IOException {
        // now send the data
        StringBuilder dataString = new StringBuilder();
        if( null != paramList ) {
            for (Entry<String, String> keyValue : paramList.entrySet()) {
                String val = keyValue.getValue();
                String key = keyValue.getKey();
                // Entries with a null key or value are skipped with a warning rather than sent.
                if( val != null && key != null ) {
                    // URLEncoder turns spaces into "+"; these are rewritten as "%20", e.g. "a b"
                    // becomes "a%20b". A literal plus is already encoded as "%2B", so it is not
                    // affected.
                    String value = URLEncoder.encode(val, "UTF-8").replaceAll("\\+", "%20");
                    // Every pair ends with "&", so the body ends in a separator, e.g. "k=v&".
                    dataString.append(URLEncoder.encode(key, "UTF-8")).append("=").append(value).append("&");
                } else {
                    log.warn("Ignoring header due to nulls: "+key+" = "+val+" calling : "+conn.getURL());
                }
            }
        }

        // Must be set before getOutputStream, which opens the connection; request properties
        // cannot be changed after that.
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");

        OutputStreamWriter wr = null;
        try {
            wr = new OutputStreamWriter(conn.getOutputStream(), "UTF8");
            // write out the data and flush, close
            BufferedWriter bufWriter = new BufferedWriter(wr);
            bufWriter.write(dataString.toString());
            bufWriter.flush();
            bufWriter.close();
        } finally {
            if (wr != null) {
                wr.close();
            }
        }
        log.debug("sendPostData: " + conn.toString() + " data:" + dataString);
    }

    /**
     * Builds a configured connection that is not yet opened; the caller sets the method and writes
     * any body.
     */
    private HttpURLConnection getConnection(Map<String, String> headers, String requestUrl) throws IOException {
        // open a connection
        URL url = new URL(requestUrl);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();

        // The connect timeout is the configured value; the read timeout is always the 5-second
        // constant.
        conn.setConnectTimeout(this.apiTimeout);
        conn.setReadTimeout(DEFAULT_API_READ_TIMEOUT);
        conn.setDoOutput(true);
        conn.setDoInput(true);
        conn.setUseCaches(false);
        conn.setRequestProperty("Accept-Charset", "utf-8");
        // XML is listed because makeRequest parses every response as XML.
        conn.setRequestProperty("Accept", "text/html, application/xhtml+xml,application/xml");

        // add headers
        for (Entry<String, String> keyVal : headers.entrySet()) {
            String key = keyVal.getKey();
            // Headers with a null name are skipped, since setRequestProperty rejects a null key.
            if (key != null) {
                String val = keyVal.getValue();
                log.debug("getConnection: setProperty " + key);
                conn.setRequestProperty(key, val);
            }
        }
        return conn;
    }
}
