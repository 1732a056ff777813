package com.apptimize;

public class SnapshotProvider implements SnapshotSupplier {
    final ExperimentManager3 manager;

    public SnapshotProvider(ExperimentManager3 manager) {
        this.manager = manager;
    }

    @Override // com.apptimize.SnapshotSupplier
    public ClientInfo getSnapshot() {
        return manager.buildSnapshot();
    }
}
