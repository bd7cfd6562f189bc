/*
 * Listens to the extra anonymous adapter opened after a signed-in load: when its snapshot is
 * ready, builds a model from it and hands it to the owner; any failure closes that adapter without
 * reset.
 */
package ru.yandex.datasync.internal;

class SyncListener implements SnapshotAdapter.SnapshotListener {
    SyncListener(SyncedModel owner) {
        this.owner = owner;
    }

    @Override
    public void onSnapshotReady() {
        try {
            model = owner.createModel(owner.previousAdapter.getSnapshot(), owner.container);
            owner.onModelChanged(model, owner.model_);
        } catch (Exception ex) {
            owner.previousAdapter.close(false);
        }
    }

    @Override
    public void onSnapshotError() {

    }

    @Override
    public void onSnapshotReset() {

    }

    private RecordListener model;
    final SyncedModel owner;
}
