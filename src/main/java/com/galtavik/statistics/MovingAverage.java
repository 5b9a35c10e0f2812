package com.galtavik.statistics;

import com.galtavik.util.CircularQueue;

import java.beans.PropertyChangeEvent;

/**
 * Computes a moving average over a fixed length buffer.
 * <p>
 * A {@link CircularQueue} holds the values over which the moving average is computed.
 * 
 * 
 */
public class MovingAverage extends GenericValue {
	private CircularQueue<Double> buffer;
	private int bufferLength;
	private double currentValue;

	public MovingAverage(String name, int window) {
		super(name);
		this.bufferLength = window;
		this.buffer = new CircularQueue<Double>(bufferLength);
		this.currentValue = 0.0;
	}

	/**
	 * Append a value. Pushes the value onto the queue and computes the new moving average.
	 * 
	 * @param value
	 */
	public synchronized void appendValue(double value) {
		double oldValue = this.currentValue;
		int initial = this.buffer.size();
		// Read the oldest value before offer, which may evict it.
		double front = initial > 0 ? this.buffer.peek().doubleValue() : 0.0;

		this.buffer.offer(value);

		int finalsize = this.buffer.size();

		if (initial == 0) {
			currentValue = value;
		} else {
			if (initial == finalsize) {
				// The buffer is full and the oldest value dropped out, so swap its share for the
				// new one. Window 3 holding 3,6,9 averages 6; adding 12 gives 6-1+4=9.
				currentValue = currentValue - (front / initial) + (value / finalsize);
			} else {
				// Still filling: rescale to the larger count. Average 4 over 2 values, plus 7,
				// gives 8/3+7/3=5.
				currentValue = currentValue * ((double) initial / finalsize);
				currentValue = currentValue + (value / finalsize);
			}
		}
		super.update(new PropertyChangeEvent(this, "value", oldValue, this.currentValue));
	}

	/**
	 * Get the latest value for the current average.
	 * 
	 * @return current average.
	 */
	public synchronized double getValue() {
		return this.currentValue;
	}

	/**
	 * Reset the average. Clears queue and sets current value to 0.0
	 */
	@Override
	public synchronized void reset() {
		super.reset();
		// This fires an event and counts it as an update, so the count is 1 afterwards, not 0.
		this.buffer = new CircularQueue<Double>(this.bufferLength);
		double oldValue = this.currentValue;
		this.currentValue = 0.0;
		super.update(new PropertyChangeEvent(this, "value", oldValue, this.currentValue));
	}
}
