/*
 * Measures wall-clock milliseconds from construction or start(); stop() freezes the reading, and
 * getElapsed() returns the frozen span, or the running time while stop is zero.
 */
package com.galtavik.statistics;

/**
 * Use for measuring time/elapsed time.
 *
 *
 */
public class Stopwatch {
	private long start;
	private long stop;
	
	public Stopwatch() {
		this.start();
	}
	
	public void start() {
		this.stop = 0;
		this.start = System.currentTimeMillis();
	}
	
	public long stop() {
		this.stop = System.currentTimeMillis();
		return this.stop - this.start;
	}
	
	public long getElapsed() {
		return (this.stop > 0)? (this.stop - this.start) : (System.currentTimeMillis() - this.start);
	}
}
