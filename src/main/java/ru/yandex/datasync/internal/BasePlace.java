/*
 * Shared base for synced places: registers change callbacks, turns a record batch from onRecords
 * into a set of ids for the subclass's applyRecords, and reads record fields. Parent, sync
 * callback and container are fixed at construction; record may be null in subclasses.
 */
package ru.yandex.datasync.internal;

import com.yandex.datasync.Record;
import com.yandex.datasync.RecordIterator;

import java.util.HashSet;
import java.util.Set;

import ru.yandex.places.api.ChangeListener;

public abstract class BasePlace implements ChangeListener, RecordListener {
	public interface SyncCallback {
		void call();
	}

	@Override
	public void onChange(ChangeCallback callback) {
		listeners.add(callback);
	}

	public boolean isRemoved() {
		// False when there is no record; otherwise removed once the record is invalid or deleted.
		return record != null && (!record.isValid() || record.deleted());
	}

	public String getRecordId() {
		// Requires a record; a null record throws NullPointerException.
		return record.recordId();
	}

	public String getTitle() {
		return record.fieldAsString(TITLE);
	}

	@Override
	public void onRecords(RecordIterator records) {
		applyRecords(collectIds(records));
	}

	protected BasePlace(FolderPlace parent, SyncCallback callback, PlacesCache container) {
		this.parent = parent;
		this.callback = callback;
		this.container = container;
	}

	protected BasePlace(FolderPlace parent, SyncCallback callback, PlacesCache container, Record aRecord) {
		this(parent, callback, container);

		this.record = aRecord;

		// Reads the title once so a record without a readable title fails here.
		this.record.fieldAsString(TITLE);
	}

	protected void fireCallback() { callback.call(); }
	protected void notifyListeners() {
		for (ChangeCallback callback: listeners.getAlive()) {
			callback.run();
		}
	}

    protected abstract void applyRecords(Set<String> recordIds);

	/// Private

	private Set<String> collectIds(RecordIterator records) {
		Set<String> result = new HashSet<>();
		while (records.hasNext()) {
			String recordId = records.next().recordId();
			result.add(recordId);
		}
		return result;
	}

	protected final SyncCallback callback;
	protected final PlacesCache container;
	protected FolderPlace parent;
	protected Record record;
	private final WeakListenerSet<ChangeCallback> listeners = new WeakListenerSet<>();
	private static final String TITLE = "title";
}
