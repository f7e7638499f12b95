// Stand-in for the host platform's parse strategy: turns a text value into a typed value.
package com.garnolor.dqc.io.parse;

public interface IParseStrategy {

    /** @return the parsed value, or null when the text is null or cannot be parsed */
    Object parse(String value);
}
