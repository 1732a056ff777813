package com.apptimize;

public class SnapshotProvider implements SnapshotSupplier {
    final ExperimentEngine manager;

    public SnapshotProvider(ExperimentEngine manager) {
        this.manager = manager;
    }

    @Override // com.apptimize.SnapshotSupplier
    public ClientInfo getSnapshot() {
        return manager.buildSnapshot();
    }
}
