/*
 * Stand-in for the DataSync client's collection of records (a native engine no registry serves). 
 */
package com.yandex.datasync;

public interface Collection {
    boolean hasRecord(String recordId);
    Record record(String recordId);
    Record insertRecord(String recordId);
    void deleteRecord(String recordId);
}
