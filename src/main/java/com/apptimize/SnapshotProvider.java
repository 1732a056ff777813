/*
 * Supplies client snapshots by calling buildSnapshot on the wrapped ExperimentEngine for each
 * request.
 */
package com.apptimize;

public class SnapshotProvider implements SnapshotSupplier {
    final ExperimentEngine engine;

    public SnapshotProvider(ExperimentEngine engine) {
        this.engine = engine;
    }

    @Override // com.apptimize.SnapshotSupplier
    public ClientInfo getSnapshot() {
        return engine.buildSnapshot();
    }
}
