/*
 * Named int counter: each mutator changes the value atomically, then passes an old/new "value"
 * event to GenericValue.update, which counts the change, stamps the time and notifies listeners.
 */
package com.galtavik.statistics;

import java.beans.PropertyChangeEvent;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stores a value of type int.
 * 
 *
 */

public class IntegerValue extends GenericValue {

	private AtomicInteger value;
	
	public IntegerValue(String name) {
		super(name);
		this.value = new AtomicInteger();
	}

	public IntegerValue(String name, Integer value) {
		super(name);
		this.value = new AtomicInteger();
		// The starting value is stored without an event or a counted update; a null Integer fails
		// here on unboxing.
		this.value.set(value);
	}

	public synchronized Integer getValue() {
		return this.value.get();
	}

	public synchronized void setValue(Integer value) {
		int oldValue = this.value.getAndSet(value);
		super.update(new PropertyChangeEvent(this, "value", oldValue, value));
	}

	public synchronized Integer increment() {
		int newValue = this.value.incrementAndGet();
		// The old value is derived from the new one, and the method lock keeps other mutators out
		// between the two steps.
		int oldValue = newValue - 1;
		super.update(new PropertyChangeEvent(this, "value", oldValue, newValue));
		return newValue;
	}

	public synchronized Integer increment(int incrementBy) {
		int newValue = this.value.addAndGet(incrementBy);
		// Example: value 5 and incrementBy 3 give newValue 8 and oldValue 5; on int overflow both
		// numbers wrap consistently.
		int oldValue = newValue - incrementBy;
		super.update(new PropertyChangeEvent(this, "value", oldValue, newValue));
		return newValue;
	}

	public synchronized Integer decrement() {
		int newValue = this.value.decrementAndGet();
		int oldValue = newValue + 1;
		super.update(new PropertyChangeEvent(this, "value", oldValue, newValue));
		return newValue;
	}

	public synchronized Integer decrement(int decrementBy) {
		int newValue = this.value.addAndGet(-1 * decrementBy);
		int oldValue = newValue + decrementBy;
		super.update(new PropertyChangeEvent(this, "value", oldValue, newValue));
		return newValue;
	}
	
	@Override
	public synchronized void reset() {
		super.reset();
		this.value.set(0);
	}
}
