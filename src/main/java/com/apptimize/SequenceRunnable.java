/*
 * Deferred task that applies one numbered experiment update to its ExperimentRunner. It stores the
 * new state in the runner's queue, then passes the response, previous results, forced variants and
 * client info tagged with its sequence number to processEvent.
 */
package com.apptimize;

import java.util.Set;

class SequenceRunnable implements Runnable
{
    final ExperimentRunner owner;
    final int sequenceNumber;
    final ExperimentState newMetaMetaData;
    final ServerResponse newMetaData;
    final StateChange previousResultsV3;
    final Set variantsForced;
    final ClientInfo filterState;

    SequenceRunnable(
            ExperimentRunner owner,
            int sequenceNumber,
            ExperimentState newMetaMetaData,
            ServerResponse newMetaData,
            StateChange previousResultsV3,
            Set variantsForced,
            ClientInfo filterState)
    {
        this.owner = owner;
        this.sequenceNumber = sequenceNumber;
        this.newMetaMetaData = newMetaMetaData;
        this.newMetaData = newMetaData;
        this.previousResultsV3 = previousResultsV3;
        this.variantsForced = variantsForced;
        this.filterState = filterState;
    }

    @Override
    public void run()
    {
        ExperimentState maybeCurrentState = owner.currentState();
        // skip if a newer sequence has already been applied
        if ((maybeCurrentState==null) || (maybeCurrentState.getGroup().getVersion()<=sequenceNumber))
        {
            owner.currentQueue.setState(newMetaMetaData);
            owner.processEvent(
                    newMetaData,
                    previousResultsV3,
                    newMetaMetaData,
                    variantsForced,
                    filterState.with(sequenceNumber)
            );
        }
    }
}
