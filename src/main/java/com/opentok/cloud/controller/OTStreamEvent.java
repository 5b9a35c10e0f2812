/*
 * Immutable event object that pairs a source session with its list of streams.
 */
package com.opentok.cloud.controller;

import com.opentok.cloud.controller.stream.Stream;
import com.opentok.cloud.controller.stream.StreamEvent;

import java.util.List;

/**
 * The streams created in or destroyed from a session; the session is the source. A stream
 * modification carries no list.
 */
public class OTStreamEvent implements StreamEvent {

	private Session source;
	private List<Stream> streams;

	/**
	 * Leaves streams null, so getStreams returns null for events built this way and listeners must
	 * not iterate the result.
	 */
	public OTStreamEvent(Session source) {
		this.source = source;
	}

	public OTStreamEvent(Session source, List<Stream> streams) {
		this.source = source;
		this.streams = streams;
	}

	@Override
	public List<Stream> getStreams() {
		return streams;
	}

	@Override
	public Object getSource() {
		return source;
	}
}
