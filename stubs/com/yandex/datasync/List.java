/*
 * Stand-in for the DataSync client's list field (a native engine no registry serves). Edits change
 * the record it came from.
 */
package com.yandex.datasync;

public interface List {
    int size();
    String asString(int index);
    void deleteItem(int index);
}
