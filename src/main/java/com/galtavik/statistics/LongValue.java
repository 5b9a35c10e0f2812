/*
 * Named long counter: each mutator changes the value atomically, then passes an old/new "value"
 * event to GenericValue.update, which counts it, stamps the time and notifies listeners.
 */
package com.galtavik.statistics;

import java.beans.PropertyChangeEvent;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stores a value of type long.
 * 
 *
 */
public class LongValue extends GenericValue {

	private AtomicLong value;

	public LongValue(String name) {
		super(name);
		this.value = new AtomicLong();
	}

	public LongValue(String name, long value) {
		super(name);
		this.value = new AtomicLong();
		// Unlike the name-only constructor, this goes through setValue, so the statistic starts
		// with one update counted, and its event fires before any listener can be registered.
		this.setValue(value);
	}

	public synchronized long getValue() {
		return this.value.get();
	}

	public synchronized void setValue(long value) {
		long oldValue = this.value.getAndSet(value);
		super.update(new PropertyChangeEvent(this, "value", oldValue, value));
	}

	public synchronized Long increment() {
		long newValue = this.value.incrementAndGet();
		long oldValue = newValue - 1;
		super.update(new PropertyChangeEvent(this, "value", oldValue, newValue));
		return newValue;
	}

	public synchronized Long increment(long incrementBy) {
		long newValue = this.value.addAndGet(incrementBy);
		long oldValue = newValue - incrementBy;
		super.update(new PropertyChangeEvent(this, "value", oldValue, newValue));
		return newValue;
	}

	public synchronized Long decrement() {
		long newValue = this.value.decrementAndGet();
		long oldValue = newValue + 1;
		super.update(new PropertyChangeEvent(this, "value", oldValue, newValue));
		return newValue;
	}

	public synchronized Long decrement(long decrementBy) {
		// Example: value 10 and decrementBy 4 add -4 to give newValue 6, and oldValue is rebuilt
		// as 10.
		long newValue = this.value.addAndGet(-1 * decrementBy);
		long oldValue = newValue + decrementBy;
		super.update(new PropertyChangeEvent(this, "value", oldValue, newValue));
		return newValue;
	}
	
	@Override
	public synchronized void reset() {
		// Zeroes the value without firing an event; the parent then resets the count and the
		// timestamp.
		this.value.set(0);
		super.reset();
	}
}
