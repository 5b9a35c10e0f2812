package com.galtavik.rumor.client.protocol.protobuf;

import java.util.Map;

/**
 * Interface to implement a handler of messages and events
 *
 */
public interface PrismMessageHandler
{
	
	public void onActiveEvent(PrismControl.ActiveEvent m);

	/**
	 * callingContext is the map given to sendRequest, or null when no outstanding request has the
	 * response's id.
	 */
	public void onPrismEvent(PrismControl.PrismMessage m, Map<String, Object> callingContext);

	public void onFailureEvent(Map<String, Object> callingContext);
}
