/*
 * Stand-in for the DataSync client's record (a native engine no registry serves). Fields are
 * typed: reading a missing field or one of another type throws.
 */
package com.yandex.datasync;

public interface Record {
    String recordId();
    boolean deleted();
    boolean isValid();
    boolean hasField(String name);
    String fieldAsString(String name);
    double fieldAsDouble(String name);
    AbsoluteTimestamp fieldAsTimestamp(String name);
    List fieldAsList(String name);
    void setField(String name, String value);
    void setField(String name, double value);
    void setField(String name, AbsoluteTimestamp value);
}
