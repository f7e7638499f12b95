// Stand-in for the host platform's string serializer: converts values of one type to and from text.
package com.garnolor.dqc.commons.serialize;

public interface IStringSerializer {
    String serialize(Object value);

    /** Parses text; throws IllegalArgumentException when it is not a value of the type. */
    Object deserialize(String text);
}
