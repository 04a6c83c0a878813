/*
 * Gives the hand-written bindings a ViewDataBinding base whose binding machinery does nothing, so
 * a subclass only has to look up its views. The constructor registers the binding on its root
 * view, and every override reports that there is nothing to bind, observe or set.
 */
package com.dorralin.wcc.databinding;

import android.view.View;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

/** Base of the hand-written bindings: their layouts hold no variables or expressions to run. */
public abstract class LayoutBinding extends ViewDataBinding {

    protected LayoutBinding(DataBindingComponent component, View root) {
        // Zero observable local fields are declared, which matches onFieldChange never having a
        // field to react to.
        super(component, root, 0);
        // Tags the root view with this binding so the data-binding library can find the binding
        // from the view.
        setRootTag(root);
    }

    @Override
    protected void executeBindings() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, Object variable) {
        // False tells callers that no variable of that id belongs to this layout.
        return false;
    }
}
