/*
 * Connects to a Rumor server over a MINA NIO socket on port 5560, tries the listed hosts in turn,
 * and passes connection events and messages to a RumorClientHandler. initRumor must run before
 * connect, since it stores the handler and server list and builds the connector. connect loops
 * over attempts while MINA callbacks on I/O threads update connectionStatus and connection;
 * sessionOpened sets them and wakes the waiting connect. sessionClosed either reports a requested
 * disconnect or moves to the next server, builds a new connector and connects again.
 * validDisconnect, set by disconnect, decides between those two cases.
 */
package com.galtavik.rumor.client.connection;

import com.galtavik.rumor.message.Message;
import com.galtavik.rumor.message.MessageCodecFactory;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import org.apache.mina.core.RuntimeIoException;
import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandler;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IdleStatus;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.transport.socket.SocketConnector;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

public class BaseRumorClient extends IoHandlerAdapter implements IoHandler, RumorClient {
    /**
     * Failed marks a failed attempt; the next attempt then moves to Reconnecting, and a session
     * opened from Reconnecting is reported as Reconnected instead of Connected.
     */
    public enum RumorClientConnectionStatus {
        RumorClientConnectionStatusDisconnected,
        RumorClientConnectionStatusConnecting,
        RumorClientConnectionStatusConnected,
        RumorClientConnectionStatusFailed,
        RumorClientConnectionStatusReconnecting,
        RumorClientConnectionStatusReconnected;
    };
    
    private static final Logger log = LoggerFactory.getLogger(BaseRumorClient.class);
    
    /**
     * Serves both as the connect timeout and as the back-off base: attempt n sleeps 3000 * n ms
     * after failing, so the tenth failure sleeps 30 s.
     */
    private static final int CONNECT_TIMEOUT = 3000;    //3 seconds;
    private static final int PORT = 5560;

    private SocketConnector connector;
    private IoSession connection;
    /**
     * Volatile because sessionOpened resets it on a MINA thread while connect reads it in its
     * loop.
     */
    private volatile int connectionAttempt;

    private List<String> messagingServerList;
    /**
     * Wraps to 0 after the last entry, so with three servers the order is 0, 1, 2, 0.
     */
    private volatile int currentServerIndex = 0;
    
    private RumorClientHandler handler;
    
    /**
     * Cleared by each connect attempt and set by disconnect; sessionClosed reads it to choose
     * between reporting a disconnect and failing over.
     */
    private boolean validDisconnect = false;
    public volatile RumorClientConnectionStatus connectionStatus;

    protected BaseRumorClient() {}
    
    /**
     * A reconnected session counts as connected too.
     */
    public boolean isConnected() {
    	return (connectionStatus == RumorClientConnectionStatus.RumorClientConnectionStatusConnected || 
    			connectionStatus == RumorClientConnectionStatus.RumorClientConnectionStatusReconnected);
    }
    
    public void initRumor(RumorClientHandler handler, List<String> messagingServers) {
    	this.handler = handler;
    		
    	this.messagingServerList = messagingServers;
		this.setupConnector();

    }

    private void setupConnector() {
        try {
            connector = new NioSocketConnector();
            
            connector.setConnectTimeoutMillis(CONNECT_TIMEOUT);
            // Requests a receive buffer of 1024 * 1024 * 1000 bytes, about 1000 MiB.
            connector.getSessionConfig().setReceiveBufferSize(1024 * 1024 * 1000);
            // The codec filter turns bytes into Message objects, which messageReceived and
            // messageSent cast to Message.
            connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(new MessageCodecFactory()));
            // Registers this object, so MINA calls sessionOpened, messageReceived and the other
            // callbacks below.
            connector.setHandler(this);
        } catch (Exception e) {
            log.error("Error: " + e);
        }
    }
    
    public void setMessagingServerList(List<String> messagingServerList) {
        this.messagingServerList = messagingServerList;
    }
    
    public String getMessagingHostName() {
        return messagingServerList.get(currentServerIndex);
    }
    
	public void connect() throws IOException {
    
        // At most 10 attempts. connectionAttempt is reset to 0 in sessionOpened and after the
        // tenth failure, so a later call starts with a fresh budget.
        while(connectionAttempt < 10) {
            try {
            	connectionAttempt++;
            	if (connectionStatus == RumorClientConnectionStatus.RumorClientConnectionStatusFailed ) {
            		connectionStatus = RumorClientConnectionStatus.RumorClientConnectionStatusReconnecting;
            	} else {
            		connectionStatus = RumorClientConnectionStatus.RumorClientConnectionStatusConnecting;
            	}
            	
            	// Cleared so that a close during this attempt counts as a failure and leads to
            	// failover in sessionClosed.
            	validDisconnect = false;
            	
            	String host = messagingServerList.get(currentServerIndex);
            	log.info("Connecting to " + host + ":" + PORT);
            	ConnectFuture future = connector.connect(new InetSocketAddress(host, PORT));
                // Returns after at most 3000 ms whether or not the connect has finished.
                future.await(CONNECT_TIMEOUT, TimeUnit.MILLISECONDS);
                
                // getSession throws when the connect has failed, which routes control to
                // retryConnectHandler. MINA can complete the future before sessionOpened has run,
                // so wait for it: the connection is usable only after registration.
                IoSession session = future.getSession();
                synchronized (this) {
                    // Waits in 100 ms steps until sessionOpened stores this session and calls
                    // notifyAll; it also stops if the session drops before that.
                    while (session != null && connection != session && session.isConnected()) {
                        wait(100);
                    }
                }
                //If we get here, our connection was successful, so break out of the loop
                break;
            } catch (RuntimeIoException e) {
            	// Each failure moves to the next server and sleeps before the loop tries again.
            	retryConnectHandler(e);
            } catch (InterruptedException e) {
            	retryConnectHandler(e);
            } catch (Exception e) {
            	retryConnectHandler(e);
            }
        }
        
		// After ten failures connectionAttempt is 10 and the status is Failed, so the counter is
		// reset and an IOException reaches the caller.
		if (connectionAttempt == 10 && connectionStatus != RumorClientConnectionStatus.RumorClientConnectionStatusConnected) {
			log.error("Catastrophic failure! Connection to Rumor failed 10 times");
			connectionAttempt = 0;
			throw new IOException("Catastrophic failure! Connection to Rumor failed 10 times");
		}
    }

	public void disconnect() {
    	// Set before closing so that sessionClosed reports rumorClientDisconnected instead of
    	// reconnecting; close(false) lets pending writes flush first.
    	validDisconnect = true;
    	log.info("Setting validDisconnect to be true");
    	if (connection != null) connection.close(false);
    }
    
  	private void retryConnectHandler(Exception e) {
  		log.error("Failed to connect: " + e.getMessage(), e);
        // Failed makes the next attempt report Reconnecting.
        connectionStatus = RumorClientConnectionStatus.RumorClientConnectionStatusFailed;
        if(currentServerIndex < messagingServerList.size() -1)currentServerIndex++;
        else currentServerIndex = 0;
        try {
            // Linear back-off: the first failure sleeps 3 s, the second 6 s.
            Thread.sleep(CONNECT_TIMEOUT * connectionAttempt);
        } catch (InterruptedException interruptedException) {
            log.debug("Interrupted while waiting to reconnect: " + interruptedException.getMessage(), interruptedException);
        }

  	}
  	
    public synchronized void sessionOpened(IoSession ioSession) throws Exception {
    	log.info("sessionOpened: Rumor is now connected to: " + messagingServerList.get(currentServerIndex));
    	
    	// Resets the budget, so a later failover gets ten fresh attempts.
    	connectionAttempt = 0;
        connection = ioSession;

        
        if (connectionStatus == RumorClientConnectionStatus.RumorClientConnectionStatusReconnecting) {
        	connectionStatus = RumorClientConnectionStatus.RumorClientConnectionStatusReconnected;
        	handler.rumorClientReconnected(this);
        } else {
        	connectionStatus = RumorClientConnectionStatus.RumorClientConnectionStatusConnected;
        	handler.rumorClientConnected(this);
        }
        // Wakes connect, which waits on this same monitor.
        notifyAll();
    }
    
  
    public void sendMessage(Message message) {
		log.debug("Client sending message: " + message);
		
    	try {
			// connection is set only by sessionOpened; a write before that throws, and the
			// exception is logged here.
			connection.write(message);
		} catch (Exception e) {
			log.error("Exception while sending Rumor message: ", e);
		}
    }
    
    public void sessionCreated(IoSession ioSession) throws Exception {
    }
    
    /**
     * Synchronized like sessionOpened, so a message cannot reach the handler while the session is
     * still being registered.
     */
    public synchronized void messageReceived(IoSession ioSession, Object o) throws Exception {
		log.debug("messageReceived: Received Message: ");
        Message incomingMessage = (Message)o;
        // A null message object casts to null and is only logged.
        if(incomingMessage != null) {
        	handler.rumorClientMessageReceived(this, incomingMessage);
        } else {
            log.error("messageReceived: Received an invalid Rumor Message");
        }
    }
    
    public void exceptionCaught(IoSession ioSession, Throwable cause) throws Exception {
    	log.error("Exception caught. " + cause.getMessage(), cause);
    	// An IOException closes the session; sessionClosed then fails over to the next server, once.
    	if(cause instanceof IOException) {
    		ioSession.closeNow();
    	}
    }
    
    public void messageSent(IoSession ioSession, Object o) throws Exception {
    	Message outgoingMessage = (Message)o;
    	handler.rumorClientMessageSent(this, outgoingMessage);
    }
    
    public void sessionClosed(IoSession ioSession) throws Exception {
        log.info("sessionClosed:  connection:" + ioSession.getId());
        // Waits up to 10 s for the close to finish before the connector is disposed.
        ioSession.getCloseFuture().await(10, TimeUnit.SECONDS);
        // The connector is disposed on every close, so the failover branch must build a new one
        // with setupConnector before connect.
        connector.dispose();
        if (validDisconnect) {
        	connectionStatus = RumorClientConnectionStatus.RumorClientConnectionStatusDisconnected;
        	handler.rumorClientDisconnected(this);
        } else {
        	handler.rumorClientConnectionFailed(this);
        	log.warn("Connection failed to  " + messagingServerList.get(currentServerIndex));
        	
        	connectionStatus = RumorClientConnectionStatus.RumorClientConnectionStatusFailed;
        	// Moves to the next server, wrapping to 0, before retrying.
        	if(currentServerIndex < messagingServerList.size() -1)currentServerIndex++;
        	else currentServerIndex = 0;
        	log.info("Retrying Rumor Connection to " + messagingServerList.get(currentServerIndex));
    		this.setupConnector();
        	// connect runs on the MINA callback thread here, and its IOException after ten
        	// failures propagates out of this callback.
        	connect();
        }
        
    }
    
    public void sessionIdle(IoSession ioSession, IdleStatus idleStatus) throws Exception {
    }
	
}
