/*
 * Evaluates a Visitable's two condition lists against ClientInfo and combines the outcome with the
 * current sampled flag into a ConditionResult with three states. The StackVisitor base starts from
 * ConditionResult.createDefault(), and transform reads current() through isSampled.
 */
package com.apptimize;

import java.util.List;

/**
 * Turns a Visitable into a ConditionResult
 */
public class ConditionEvaluator extends StackVisitor<Visitable, ConditionResult> {

    private final ClientInfo registry;

    public ConditionEvaluator(ClientInfo registry) {
        super(Visitable.class, ConditionResult.createDefault());
        this.registry = registry;
    }

    @Override
    protected ConditionResult transform(Visitable visitable) {
        boolean activated = anyTrue(visitable.getAnyConditions(), registry);
        boolean engaged = allTrue(visitable.getAllConditions(), registry);

        boolean sampled = isSampled();

        // Once a visit is activated it is never sampled. Otherwise it stays sampled if it already
        // was, or becomes sampled when it is not engaged. Example: current sampled false,
        // activated false and engaged false give YES; with engaged true instead, the result is NO.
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
    private static boolean anyTrue(List<Event> visitConditions, ClientInfo registry) {
        // A null evaluation counts as false, and an empty list returns false.
        for (Event condition : visitConditions) {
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
    private static boolean allTrue(List<Event> applyConditions, ClientInfo registry) {
        // A null list counts as met and so does an empty one, while any null evaluation fails the
        // check.
        if (applyConditions == null) {
            return true;
        }

        for (Event condition : applyConditions) {
            Boolean result = condition.evaluate( registry);

            if (result == null || !result) {
                return false;
            }
        }

        return true;
    }

    public boolean isSampled() {
        return current().sampled;
    }

    public boolean isLogged() {
        return current().logged;
    }

    public boolean isActive() {
        return current().active;
    }

}
