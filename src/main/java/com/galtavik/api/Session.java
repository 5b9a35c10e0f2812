package com.galtavik.api;

import com.galtavik.api.parser.GaltaVikXML;

import org.apache.log4j.Logger;

/**
 * A session is returned from the GaltaVik server when you request a new session id.  Clients that use the
 * same session ID can connect with each other.
 *
 */
public class Session {
    /**
     * The Logger
     */
    private final static Logger log = Logger.getLogger(GaltaVikAPI.class);

    /**
     * The Session ID identifies a particular session; two or more participants with the same session ID
     * can connect with each other.
     */
    private String sessionId;
    /**
     * This is the partner ID.
     */
    private int partnerId;
    /**
     * The date/time the session was created
     */
    private String createDt;
    /**
     * The status of the session
     */
    private String status;
    /**
     * The URL endpoint of the media server for this session
     */
    private String mediaServerUrl;

    /**
     * The URL endpoint of the messaging server for this session
     */
    private String messagingServerUrl;

    /**
     * The hostname of the media server for this session
     */
    private String mediaServerHostname;
    
    /**
     * Leaves every field unset; partnerId stays 0 until a setter is called.
     */
    public Session() {        
    }

    /**
     * Create a new session from the XML returned from the server
     *
     * @param xml the xml response parsed
     */
    public Session(GaltaVikXML xml) {
        // Fields are set in this order, and any failure is only logged. Fields before the failing
        // one keep their values and the rest stay unset. For example, a non-numeric partner_id
        // leaves only sessionId set.
        try {
            setSessionId(xml.xpathQuery("//session_id"));
            // partner_id must be decimal integer text; Integer.parseInt throws otherwise, and the
            // catch below stops the remaining fields from being set.
            setPartnerId(Integer.parseInt(xml.xpathQuery("//partner_id")));
            setStatus(xml.xpathQuery("//session_status"));
            setCreateDt(xml.xpathQuery("//create_dt"));
            setMediaServerUrl(xml.xpathQuery("//media_server_url"));
            setMessagingServerUrl(xml.xpathQuery("//messaging_server_url"));
            setMediaServerHostname(xml.xpathQuery("//media_server_hostname"));

        } catch (Exception e) {
            log.error("Unable to getSessionInfo: ", e);
        }
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(int partnerId) {
        this.partnerId = partnerId;
    }

    public String getCreateDt() {
        return createDt;
    }

    public void setCreateDt(String createDt) {
        this.createDt = createDt;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getMediaServerUrl() {
        return mediaServerUrl;
    }

    public void setMediaServerUrl(String mediaServerUrl) {
        System.out.println("Setting media server to: "+mediaServerUrl);
        this.mediaServerUrl = mediaServerUrl;
    }

    public String getMessagingServerUrl() {
        return messagingServerUrl;
    }

    public void setMessagingServerUrl(String messagingServerUrl) {
        this.messagingServerUrl = messagingServerUrl;
    }

    public String getMediaServerHostname() {
        return mediaServerHostname;
    }

    public void setMediaServerHostname(String mediaServerHostname) {
        this.mediaServerHostname = mediaServerHostname;
    }
}
