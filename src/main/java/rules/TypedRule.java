/*
 * Rule subclass that adds an ActionTarget, which stays null until setTarget is called.
 */
package rules;

import actions.ActionTarget;

public class TypedRule extends Rule {
    private ActionTarget target;

    public TypedRule(final MetricType type) {
        super(type);
    }

    public ActionTarget getTarget() {
        return target;
    }

    public void setTarget(ActionTarget target) {
        this.target = target;
    }
}
