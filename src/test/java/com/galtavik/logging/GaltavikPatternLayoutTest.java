/*
 * Checks that the layout turns a multi-line message plus a stack trace into one output line.
 */
package com.galtavik.logging;

import static org.junit.Assert.*;

import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.log4j.WriterAppender;
import org.junit.Test;

public class GaltavikPatternLayoutTest {

    @Test
    public void eventWithExceptionIsPrintedOnOneLine() {
        StringWriter out = new StringWriter();
        GaltavikPatternLayout layout = new GaltavikPatternLayout();
        layout.setConversionPattern("%p %c{1} - %m%n");
        Logger logger = Logger.getLogger("layout.test");
        // With additivity off, the event stays out of the root appenders, so out holds only this
        // layout's output.
        logger.setAdditivity(false);
        logger.addAppender(new WriterAppender(layout, out));

        logger.error("first\nsecond", new IllegalStateException("boom"));

        String text = out.toString();
        // %c{1} prints only test, the last part of layout.test. The message's newline and the
        // exception's lines come out joined by ¶.
        assertTrue(text, text.startsWith("ERROR test - first¶second¶java.lang.IllegalStateException: boom¶"));
        assertTrue(text, text.contains("eventWithExceptionIsPrintedOnOneLine"));
        // The only newline is the final one from %n.
        assertEquals(text, text.length() - 1, text.indexOf('\n'));
    }
}
