/*
 * Formats log4j events through GaltavikPatternParser, then flattens each result so that one event
 * always takes exactly one output line.
 */
package com.galtavik.logging;

import java.util.regex.Pattern;

import org.apache.log4j.EnhancedPatternLayout;
import org.apache.log4j.helpers.PatternParser;
import org.apache.log4j.spi.LoggingEvent;

/**
 * Layout used for logging. Each event is written on a single line.
 */
public class GaltavikPatternLayout extends EnhancedPatternLayout {

    private static final Pattern newLine = Pattern.compile("\n|\f|\r");


    protected PatternParser createPatternParser(String pattern) {
        return new GaltavikPatternParser(pattern);
    }

    @Override
    public String format(LoggingEvent event) {
        String toLog = super.format(event);
        // Each \n, \f or \r becomes ¶, so "a\r\nb" turns into "a¶¶b", and a single \n then ends
        // the record.
        return newLine.matcher(toLog).replaceAll("¶") + "\n";
    }

    @Override
    public boolean ignoresThrowable() {
        return false;
    }
}
