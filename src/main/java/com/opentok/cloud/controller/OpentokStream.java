/*
 * Holds what is known of one published stream: its session and connection, creation time in epoch
 * milliseconds, name, id, video size and whether it carries audio and video. Everything is fixed
 * at construction except the audio and video flags. Those have setters, so a modification can be
 * applied to the stream object already held.
 */
package com.opentok.cloud.controller;

import com.opentok.cloud.controller.connection.Connection;
import com.opentok.cloud.controller.stream.Stream;

import java.util.Date;

/**
 * A stream published in a session, as reported by the state server.
 */
public class OpentokStream implements Stream {

	private Session session;
	private Connection connection;
	private long creationTime;
	private boolean hasAudio;
	private boolean hasVideo;
	private String name;
	private String id;
	private int videoWidth;
	private int videoHeight;

	public OpentokStream(Session session, Connection connection, long creationTime, boolean hasAudio,
			boolean hasVideo, String name, String id, int videoWidth, int videoHeight) {
		this.session = session;
		this.connection = connection;
		this.creationTime = creationTime;
		this.hasAudio = hasAudio;
		this.hasVideo = hasVideo;
		this.name = name;
		this.id = id;
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
	}

	@Override
	public Session getSession() {
		return session;
	}

	@Override
	public Connection getConnection() {
		return connection;
	}

	@Override
	public Date getCreationTime() {
		// Builds a new Date from the stored milliseconds on each call, so a caller that changes
		// the result cannot alter the stream.
		return new Date(creationTime);
	}

	@Override
	public boolean hasAudio() {
		return hasAudio;
	}

	/**
	 * Mutable so that an audio change can be applied in place instead of rebuilding the stream.
	 */
	public void setAudio(boolean hasAudio) {
		this.hasAudio = hasAudio;
	}

	@Override
	public boolean hasVideo() {
		return hasVideo;
	}

	public void setVideo(boolean hasVideo) {
		this.hasVideo = hasVideo;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getId() {
		return id;
	}

	@Override
	public int getVideoWidth() {
		return videoWidth;
	}

	@Override
	public int getVideoHeight() {
		return videoHeight;
	}
}
