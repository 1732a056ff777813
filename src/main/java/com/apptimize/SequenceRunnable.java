package com.apptimize;

import java.util.Set;

class SequenceRunnable implements Runnable
{
    final SessionTracker2 owner;
    final int sequenceNumber;
    final ExperimentState newMetaMetaData;
    final ServerResponse newMetaData;
    final ComponentSnapshot previousResultsV3;
    final Set variantsForced;
    final ClientInfo filterState;

    SequenceRunnable(
            SessionTracker2 owner,
            int sequenceNumber,
            ExperimentState newMetaMetaData,
            ServerResponse newMetaData,
            ComponentSnapshot previousResultsV3,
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
        if ((maybeCurrentState==null) || (maybeCurrentState.getMetadata().getSequenceNumber()<=sequenceNumber))
        {
            owner.currentQueue.update(newMetaMetaData);
            owner.processEvent(
                    newMetaData,
                    previousResultsV3,
                    newMetaMetaData,
                    variantsForced,
                    filterState.withSequenceNumber(sequenceNumber)
            );
        }
    }
}
