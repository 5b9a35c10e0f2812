package com.galtavik.statistics;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stores statistics. A statistic is an instance of a class that extends {@link GenericValue}
 * <p>
 * A statistic can be retrieved by name.
 * 
 *
 */
public class StatisticsManager implements PropertyChangeListener {
	private PropertyChangeSupport pcs = new PropertyChangeSupport(this);
	public void addPropertyChangeListener(PropertyChangeListener pcl) {
		pcs.addPropertyChangeListener(pcl);
	}
	public void removePropertyChangeListener(PropertyChangeListener pcl) {
		pcs.removePropertyChangeListener(pcl);
	}
	
	private ConcurrentHashMap<String, GenericValue> statistics;
	
	public StatisticsManager() {
		this.statistics = new ConcurrentHashMap<String, GenericValue>();
	}

	/**
	 * @return {@link Collection} of {@link GenericValue}
	 */
	public Collection<GenericValue> getAllStatistics() {
		// This is a live view of the map: later adds show up, and it tolerates concurrent changes.
		return this.statistics.values();
	}

	/**
	 * @return {@link Set} of the Strings of the names of the statistics
	 */
	public Set<String> getAllStatisticNames() {
		return this.statistics.keySet();
	}

	/**
	 * Add a passed {@link GenericValue} to the internal map
	 * 
	 * @param statistic
	 */
	public void add(GenericValue statistic) {
		// A null name throws. A second statistic with the same name replaces the first in the map,
		// yet the old one stays subscribed and still forwards its events.
		this.statistics.put(statistic.getName(), statistic);
		statistic.addPropertyChangeListener(this);
	}

	/**
	 * Retrieve a {@link GenericValue} by name
	 * 
	 * @param name
	 * @return {@link GenericValue}
	 */
	@SuppressWarnings("unchecked")
	public <T extends GenericValue> T get(String name) {
		return (T)this.statistics.get(name);
	}

	/**
	 * Forwarded events keep the statistic as their source, so listeners can tell which one
	 * changed.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent evt) {
		// update() called on contained statistic, chain the event
		pcs.firePropertyChange(evt);
	}
}
