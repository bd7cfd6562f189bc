/*
 * Stand-in for the DataSync client's record iterator (a native engine no registry serves). 
 */
package com.yandex.datasync;

public interface RecordIterator {
    boolean hasNext();
    Record next();
}
