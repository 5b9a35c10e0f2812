package com.galtavik.rumor.client.protocol.protobuf;

import com.google.protobuf.GeneratedMessage;
import com.galtavik.rumor.client.connection.RumorConnectionManager;
import com.galtavik.rumor.client.protocol.EventHandler;
import com.galtavik.rumor.client.protocol.protobuf.PrismControl.PrismMessage;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * This is the last handler in the chain. It matches Prism responses to their requests by id and
 * reports requests that time out.
 */
public class PrismRPCController implements EventHandler{

	/**
	 * The counter is static, so ids are unique across all controllers in the JVM. The first id is
	 * 1 because incrementAndGet runs before use.
	 */
	private static AtomicInteger idGenerator = new AtomicInteger(0);

	private static final Logger log = Logger.getLogger(PrismRPCController.class);
	/**
	 * In milliseconds. It sets the local expiry and is also handed to getRequestMessage.
	 */
	private static final long DEFAULT_TIMEOUT = 32000;

	
	/** 
	 * maps ID to an opaque context:
	 * Pair(messageSentToPrism, userContext)
	 */
	protected ConcurrentHashMap<Integer, Pair<PrismMessage, HashMap<String, Object>>> outstandingMessages = new ConcurrentHashMap<Integer, Pair<PrismMessage, HashMap<String, Object>>>();
	
	/**
	 *  based on the timeout - maps to an ID
	 */
	protected PriorityBlockingQueue<OrderedPair<Long, PrismControl.PrismMessage>> timeoutQueue = new PriorityBlockingQueue<OrderedPair<Long, PrismControl.PrismMessage>>();

	private ScheduledExecutorService executor;
	private QueueCleaner cleaner = new QueueCleaner();

    private RumorConnectionManager client;

    private PrismMessageHandler messageHandler; 

    public void setMessageHandler(PrismMessageHandler messageHandler){
    	this.messageHandler = messageHandler;
    }

	public PrismRPCController(RumorConnectionManager client){  
		
		// A single thread runs every QueueCleaner task, so cleanups never overlap each other.
		executor = Executors.newSingleThreadScheduledExecutor();

        this.client = client;
	}


	@Override
	public void addEventListener(EventHandler eventListener)
	{
		// Nothing may be chained behind this controller, so registration always throws.
		throw new RuntimeException("This is a final endpoint");
	}

	@Override
	public void removeEventListener(EventHandler eventListener)
	{
		throw new RuntimeException("This is a final endpoint");
	}

	@Override
	public void notifyEvent(String eventType, String[] addressId, Object message)
	{
		// Other event names and payload types are ignored.
		if("onPrismMessageReceived".equals(eventType) && message instanceof PrismMessage)
		{
			PrismControl.PrismMessage response = (PrismControl.PrismMessage)message;
			if (response.hasExtension(PrismControl.status))
			{
				final PrismControl.Status s = response.getExtension(PrismControl.status);
			}

			// remove lets each id claim its context at most once. A response that arrives after
			// its timeout gets a null closure.
			final Pair<PrismMessage, HashMap<String, Object>> rpcCallback = outstandingMessages.remove(response.getId());
			HashMap<String, Object> closure = null;
			if (rpcCallback != null){
				closure = rpcCallback.snd;
			}

			// The handler must be set before responses arrive. It is called even for unknown ids,
			// with a null closure.
			messageHandler.onPrismEvent(response, closure);
		}
	}

	/**
	 * Sends a protobuf request to a Prism server
	 * @param to the address of the server to send the message to
	 * @param from the address of the server sending the message
	 * @param type the extension id for the prism protobuf
	 * @param message the prism protobuf
	 * @param context any objects to transmit to the handler of the response
	 */
	public <Type extends Object> void sendRequest(
			String to, 
			String from,  
			GeneratedMessage.GeneratedExtension<PrismMessage, Type> type, 
			Type message,  
			HashMap<String, Object> context){

	
		PrismMessage prismMsg = PrismMessage.newBuilder()
			.setVersion(0)
			.setId(idGenerator.incrementAndGet())
			.setExtension(type,message)
			.build();
		
		// The context is stored before sending so that a fast response still finds it.
		outstandingMessages.put(prismMsg.getId(), new Pair<PrismMessage,HashMap<String,Object>>(prismMsg, context));
		
		long timeout = System.currentTimeMillis()+ DEFAULT_TIMEOUT;

			
		// The queue is ordered by expiry time, so its head is the request that expires first.
		timeoutQueue.add(new OrderedPair<Long, PrismMessage>(timeout, prismMsg));

        client.sendMessage(ProtobufMessageBuilder.getRequestMessage(to, prismMsg, DEFAULT_TIMEOUT, from));

		log.debug("sendRequest: prismServer:" + to + " responseTimeout:" + timeout);

		// Each request schedules one cleaner run at its own expiry. A request sent at 1000 ms
		// expires at 33000, and that run clears it along with anything older.
		executor.schedule(cleaner, DEFAULT_TIMEOUT, TimeUnit.MILLISECONDS);

	}
	
	private class QueueCleaner implements Runnable {
		public void run(){
			long timestampExpired = System.currentTimeMillis();
			
			// Only entries whose expiry has passed are drained. Later ones wait for their own
			// scheduled run.
			while(timeoutQueue.peek()!=null && timeoutQueue.peek().fst <= timestampExpired){
			    /** 
			     * Race condition:  
			     * 
			     *  Current timestamp is 'head' = 60000
			     *   But the the last ID in the queue could be time:60001
			     *   and the first ID in the queue could be time:59999
			     *   
			     *  So we can't just assume that if the head is out of date,
			     *   we can remove the head. we need to reserve the right to do things out of order
			     *   
			     *  We need to at least keep the head unless no elements have timed out.
			     *   The next elements in the queue CAN have their timeouts set at anything higher than head
			     */
				final OrderedPair<Long, PrismMessage> pair = timeoutQueue.poll();
				  if(pair.fst > timestampExpired){ 
					  timeoutQueue.add(pair);
					  continue; 	      
				  }
		      
		      
				log.debug("queuecleaner: timestampExpired: " + timestampExpired + " queue:"+ pair.fst);
				
				// This is null when the response already arrived and removed the entry.
				Pair<PrismControl.PrismMessage, HashMap<String, Object>> timedout = outstandingMessages.remove(Integer.valueOf(pair.snd.getId()));

                // A failure is reported only for contexts that carry a "controller" key. Other
                // requests time out without a callback.
                if(timedout != null && timedout.snd.containsKey("controller")) {
                    messageHandler.onFailureEvent(timedout.snd);
                }

				if(log.isDebugEnabled() && timedout!=null){
					log.debug("Request "+timedout.fst+" timed out.");
				}
				
			}

		}
	}

	
	/**
	 * A simple generic capable 2-tuple
	 * These will be used for tracking protobuf context:
	 *    message -> callbacks for responses
	 *    timestamp -> messageID for timeout management
	 */
	protected class Pair<A,B> {
		
		protected A fst;
		protected B snd;
		
		public Pair(A fst, B snd){
			this.fst = fst;
			this.snd = snd;
		}
	}
	
	/**
	 * Simple pair that also implements comparable and totally orders 
	 * pairs by their first arguments
	 */
	protected class OrderedPair<A extends Comparable<A>, B> extends Pair<A,B> implements Comparable<OrderedPair<A,B>>{
		
		public OrderedPair(A fst, B snd){
			super(fst,snd);
		}

		@Override
		public int compareTo(OrderedPair<A, B> o) {
			return fst.compareTo(o.fst);
		}

	}
}
