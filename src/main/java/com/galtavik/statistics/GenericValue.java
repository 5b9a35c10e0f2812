/*
 * Abstract base for named statistics that records when it last changed, counts its changes and
 * relays change events to its listeners. Subclasses call update() after each change to their
 * value; the overload that takes an event also notifies listeners. reset() zeroes the count and
 * restamps the time but fires no event.
 */
package com.galtavik.statistics;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base class for all Stats, providing timestamp for last operation and total number of operations
 * called.
 * 
 *
 */
public abstract class GenericValue {
	private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	public void addPropertyChangeListener(PropertyChangeListener pcl) {
		pcs.addPropertyChangeListener(pcl);
	}
	public void removePropertyChangeListener(PropertyChangeListener pcl) {
		pcs.removePropertyChangeListener(pcl);
	}
	
	private String name;
	private Date lastUpdated;
	private AtomicInteger totalUpdates;
	
	public GenericValue(String name) {
		this.name = name;
		this.lastUpdated = new Date();
		this.totalUpdates = new AtomicInteger();
	}

	public String getName() {
		return this.name;
	}

	public synchronized long getLastUpdatedMillis() {
		return this.lastUpdated.getTime();
	}

	protected synchronized void update() {
		this.lastUpdated = new Date();
		this.totalUpdates.incrementAndGet();
	}
	
	protected synchronized void update(PropertyChangeEvent evt) {
		this.lastUpdated = new Date();
		this.totalUpdates.incrementAndGet();
		// Listeners run on the updating thread while this lock is held; PropertyChangeSupport
		// drops the event when old and new values are equal and non-null.
		pcs.firePropertyChange(evt);
	}

	public synchronized void reset() {
		this.lastUpdated = new Date();
		this.totalUpdates.set(0);
	}
	
}
