/*
 * Metadata group of the earlier format. It holds a version and a read-only list of ConditionItem,
 * and reports no batches, no upload targets and no children, so a tree walk finds nothing below
 * it.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

/**
 * Metadata of the earlier format: its experiments, without a tree.
 */
public class ConditionGroup extends ExperimentGroup {
    private final int version;
    private final List<ConditionItem> items;

    ConditionGroup(int version, List<ConditionItem> items) {
        this.version = version;
        this.items = Collections.unmodifiableList(items);
    }

    List<ConditionItem> getItems() {
        return items;
    }

    @Override
    public int getVersion() {
        return version;
    }

    @Override
    public List<Batch> getBatches() {
        return Collections.emptyList();
    }

    @Override
    public List<String> getUploadTargets() {
        return Collections.emptyList();
    }

    @Override
    public List<Node> getChildren() {
        return Collections.emptyList();
    }
}
