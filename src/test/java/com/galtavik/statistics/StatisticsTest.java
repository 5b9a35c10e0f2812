/*
 * Unit tests, run directly without the router, for: the statistic values; the property-change
 * forwarding of StatisticsManager; the bounded CircularQueue; and Stopwatch.
 */
package com.galtavik.statistics;

import static org.junit.Assert.*;

import com.galtavik.util.CircularQueue;

import java.beans.PropertyChangeEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StatisticsTest {

    @Test
    public void managerForwardsChangesOfItsValues() {
        StatisticsManager manager = new StatisticsManager();
        List<PropertyChangeEvent> events = new ArrayList<PropertyChangeEvent>();
        // Every change of a registered value is expected to reach this list, with the value object
        // itself as the event source.
        manager.addPropertyChangeListener(events::add);
        manager.add(new IntegerValue("count"));
        manager.add(new LongValue("bytes"));
        manager.add(new MovingAverage("latency", 2));

        // get is generic: the result type comes from the assignment here, or from the cast on the
        // LongValue line below.
        IntegerValue count = manager.get("count");
        // The count goes 0, then +1 = 1, then +4 = 5, then -2 = 3, and decrement returns the new
        // value. With setValue(10) that makes four events, and the second records 1 to 5.
        count.increment();
        count.increment(4);
        assertEquals(Integer.valueOf(3), count.decrement(2));
        ((LongValue) manager.get("bytes")).setValue(10L);

        assertEquals(4, events.size());
        assertSame(count, events.get(0).getSource());
        assertEquals(1, events.get(1).getOldValue());
        assertEquals(5, events.get(1).getNewValue());
        assertEquals(10L, ((LongValue) manager.get("bytes")).getValue());
        assertEquals(3, manager.getAllStatisticNames().size());
    }

    @Test
    public void movingAverageKeepsOnlyItsWindow() {
        MovingAverage average = new MovingAverage("avg", 2);
        // Window of 2: (2+4)/2 = 3. Adding 10 drops the 2, giving (4+10)/2 = 7. After reset the
        // average is 0, and a single 5 averages to 5, so the divisor is the number of values held,
        // not the window size.
        average.appendValue(2);
        average.appendValue(4);
        assertEquals(3.0, average.getValue(), 1e-9);
        average.appendValue(10); // 2 leaves the window
        assertEquals(7.0, average.getValue(), 1e-9);
        average.reset();
        assertEquals(0.0, average.getValue(), 1e-9);
        average.appendValue(5);
        assertEquals(5.0, average.getValue(), 1e-9);
    }

    @Test
    public void circularQueueDropsTheOldest() {
        // Capacity 2: offering 3 to a full queue drops the oldest value instead of refusing it,
        // and iteration runs from oldest to newest.
        CircularQueue<Integer> queue = new CircularQueue<Integer>(2);
        queue.offer(1);
        queue.offer(2);
        queue.offer(3);
        assertEquals(Arrays.asList(2, 3), new ArrayList<Integer>(queue));
        assertEquals(Integer.valueOf(2), queue.poll());
        assertEquals(Integer.valueOf(3), queue.poll());
        assertNull(queue.poll());
    }

    @Test
    public void stopwatchFreezesOnStop() throws Exception {
        Stopwatch watch = new Stopwatch();
        Thread.sleep(20);
        // The watch runs from construction, and stop is expected to report at least the 20 slept.
        // Later calls to getElapsed must keep returning that same figure.
        long elapsed = watch.stop();
        assertTrue(elapsed >= 20);
        Thread.sleep(20);
        assertEquals(elapsed, watch.getElapsed());
    }
}
