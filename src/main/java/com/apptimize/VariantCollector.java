/*
 * Appends every record it receives to the list passed in, so the caller sees each one in that same
 * list, and always returns true.
 */
package com.apptimize;

import java.util.List;

class VariantCollector extends EventHandlerBase {
    final List variants;
    final ServerResponse owner;

    VariantCollector(ServerResponse response, List variants) {
        this.owner = response;
        this.variants = variants;
    }

    @Override
    public boolean onEvent(ExperimentRecord i) {
        this.variants.add(i);
        return true;
    }
}
