package com.galtavik.util;

import java.util.AbstractQueue;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * Fixed length Queue implementation.
 * <p>
 * Wraps a {@link LinkedList} object to implement a Queue of fixed capacity.
 * @param <E>
 * 
 *
 */
public class CircularQueue<E> extends AbstractQueue<E> {
	private LinkedList<E> queue;
	private int size;
	
	public CircularQueue(int capacity) {
		this.queue = new LinkedList<E>();
		this.size = capacity;
	}
	
	/* (non-Javadoc)
	 * @see java.util.AbstractQueue#offer(java.lang.Object)
	 */
	@Override
	public synchronized boolean offer(E e) {
		// Evicts the oldest entries to make room, so offer never rejects. With capacity 0 or less,
		// removeFirst on the empty list throws.
		while (this.queue.size() >= this.size) {
			this.queue.removeFirst();
		}
		return this.queue.add(e);
	}

	/* (non-Javadoc)
	 * @see java.util.AbstractQueue#poll()
	 */
	@Override
	public synchronized E poll() {
		if (this.queue.size() > 0) {
			return this.queue.removeFirst();
		} else {
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see java.util.AbstractQueue#peek()
	 */
	@Override
	public synchronized E peek() {
		if (this.queue.size() > 0) {
			return this.queue.getFirst();
		} else {
			return null;
		}
	}

	/* (non-Javadoc)
	 * @see java.util.AbstractCollection#iterator()
	 */
	@Override
	public synchronized Iterator<E> iterator() {
		// Iterates a copy, so callers never hit concurrent modification, and removing through the
		// iterator leaves the queue untouched.
		return new LinkedList<E>(this.queue).iterator();
	}

	/* (non-Javadoc)
	 * @see java.util.AbstractCollection#size()
	 */
	@Override
	public synchronized int size() {
		return this.queue.size();
	}
}
