/*
 * Abstract experiment metadata that visitors walk: subclasses supply the version, the visual
 * change sets and the upload targets.
 */
package com.apptimize;

import java.util.List;

/**
 * The experiment metadata a state holds.
 */
public abstract class ExperimentGroup implements Node {

    public abstract int getVersion();

    /** The visual change sets of the metadata. */
    public abstract List<Batch> getBatches();

    /** Where the results are uploaded. */
    public abstract List<String> getUploadTargets();

    /**
     * Double dispatch: visit(this) selects the ExperimentGroup overload of the visitor, and its
     * result is returned unchanged.
     */
    @Override
    public boolean accept(Visitor visitor) {
        return visitor.visit(this);
    }
}
