package com.dorralin.wcc.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.dorralin.wcc.R;

/** Hand-written binding of layout/pop_temp_mode_choice.xml (no data-binding compiler). */
public class PopTempModeChoiceBinding extends ViewDataBinding {
    public final LinearLayout clTempModeContainer;
    public final TextView ivTempModePoint;
    public final TextView ivTempModeLine;
    public final TextView ivTempModeRectangle;

    public PopTempModeChoiceBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        clTempModeContainer = root.findViewById(R.id.cl_temp_mode_container);
        ivTempModePoint = root.findViewById(R.id.iv_temp_mode_point);
        ivTempModeLine = root.findViewById(R.id.iv_temp_mode_line);
        ivTempModeRectangle = root.findViewById(R.id.iv_temp_mode_rectangle);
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
        return false;
    }
}
