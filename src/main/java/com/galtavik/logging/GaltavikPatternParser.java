package com.galtavik.logging;

import org.apache.log4j.helpers.PatternConverter;
import org.apache.log4j.helpers.PatternParser;

public class GaltavikPatternParser extends PatternParser  {


    public GaltavikPatternParser(String conversionPattern){
        super(conversionPattern);

    }

    public PatternConverter parse(){
        // The standard parsing is skipped, and the whole pattern is handed to
        // GaltavikPatternConverter.
        return new GaltavikPatternConverter(pattern);
    }

}
