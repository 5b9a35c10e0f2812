/*
 * A log4j pattern converter that hands all formatting to one BridgePatternConverter built from the
 * pattern. It adds only the throwable's lines after that output.
 */
package com.galtavik.logging;

import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.pattern.BridgePatternConverter;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Renders the whole conversion pattern with log4j's own converters, then appends the stack trace
 * of the event's throwable when the pattern does not print it, so GaltavikPatternLayout can fold
 * it into the same line.
 */
public class GaltavikPatternConverter extends PatternConverter {

    private final BridgePatternConverter converter;

    public GaltavikPatternConverter(String pattern) {
        converter = new BridgePatternConverter(pattern);
    }

    @Override
    protected String convert(LoggingEvent event) {
        StringBuffer sbuf = new StringBuffer();
        converter.format(sbuf, event);
        String[] throwable = event.getThrowableStrRep();
        // Skipped when the pattern prints the throwable itself, so a stack trace is never written
        // twice; each line gets its own newline for the layout to fold.
        if (throwable != null && converter.ignoresThrowable()) {
            for (String line : throwable) {
                sbuf.append(line).append('\n');
            }
        }
        return sbuf.toString();
    }
}
