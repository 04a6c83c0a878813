package com.dorralin.wcc.databinding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.dorralin.wcc.R;

/** Hand-written binding of layout/pop_highlowcenter_trace.xml (no data-binding compiler). */
public class PopHighlowcenterTraceBinding extends ViewDataBinding {
    public final LinearLayout clTempMaxMinContainer;
    public final CheckBox cbMainPreviewHighlowcenterTraceHigh;
    public final CheckBox cbMainPreviewHighlowcenterTraceLow;
    public final CheckBox cbMainPreviewHighlowcenterTraceCenter;

    public PopHighlowcenterTraceBinding(DataBindingComponent component, View root) {
        super(component, root, 0);
        clTempMaxMinContainer = root.findViewById(R.id.cl_temp_max_min_container);
        cbMainPreviewHighlowcenterTraceHigh = root.findViewById(R.id.cb_main_preview_highlowcenter_trace_high);
        cbMainPreviewHighlowcenterTraceLow = root.findViewById(R.id.cb_main_preview_highlowcenter_trace_low);
        cbMainPreviewHighlowcenterTraceCenter = root.findViewById(R.id.cb_main_preview_highlowcenter_trace_center);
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
