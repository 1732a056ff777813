package com.apptimize;

import java.util.List;

/**
 * Turns a Visitable into a ConditionResult
 */
public class ConditionEvaluator extends ValueConverter<Visitable, ConditionResult> {

    private final ClientInfo registry;

    public ConditionEvaluator(ClientInfo registry) {
        super(Visitable.class, ConditionResult.createDefault());
        this.registry = registry;
    }

    @Override
    protected ConditionResult convert(Visitable visitable) {
        boolean activated = anyTrue(visitable.getVisitConditions(), registry);
        boolean engaged = allTrue(visitable.getApplyConditions(), registry);

        boolean sampled = isSampled();

        sampled &= !activated;
        sampled |= !activated && !engaged;

        return new ConditionResult(
                (sampled ? SampleState.YES : SampleState.NO),
                (activated ? ActivationState.ACTIVATED : ActivationState.INACTIVE),
                (engaged ? EngagementState.ENGAGED : EngagementState.NOT_ENGAGED)
        );
    }

    /**
     * Checks any of the conditions are true
     */
    private static boolean anyTrue(List<Condition> visitConditions, ClientInfo registry) {
        for (Condition condition : visitConditions) {
            Boolean result = condition.evaluate( registry);
            if (result != null && result) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks all of the applyConditions are true
     */
    private static boolean allTrue(List<Condition> applyConditions, ClientInfo registry) {
        if (applyConditions == null) {
            return true;
        }

        for (Condition condition : applyConditions) {
            Boolean result = condition.evaluate( registry);

            if (result == null || !result) {
                return false;
            }
        }

        return true;
    }

    public boolean isSampled() {
        return getResult().sampled;
    }

    public boolean isLogged() {
        return getResult().logged;
    }

    public boolean isActive() {
        return getResult().active;
    }

}
