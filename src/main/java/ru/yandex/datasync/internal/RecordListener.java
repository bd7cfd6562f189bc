/*
 * Callback type that hands its implementer records through a RecordIterator.
 */
package ru.yandex.datasync.internal;

import com.yandex.datasync.RecordIterator;

public interface RecordListener {
    public void onRecords(RecordIterator recordIterator);
}
