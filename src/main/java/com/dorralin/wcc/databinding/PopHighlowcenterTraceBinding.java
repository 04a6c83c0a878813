/*
 * Exposes the popup that holds the three trace check boxes and their container, each found by id
 * once at construction. Callers read the final fields directly, because this class sets no
 * listeners and no checked state on the boxes.
 */
package com.dorralin.wcc.databinding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;

import com.dorralin.wcc.R;

/** Hand-written binding of layout/pop_highlowcenter_trace.xml (no data-binding compiler). */
public class PopHighlowcenterTraceBinding extends LayoutBinding {
    public final LinearLayout clTempMaxMinContainer;
    public final CheckBox cbMainPreviewHighlowcenterTraceHigh;
    public final CheckBox cbMainPreviewHighlowcenterTraceLow;
    public final CheckBox cbMainPreviewHighlowcenterTraceCenter;

    public PopHighlowcenterTraceBinding(DataBindingComponent component, View root) {
        super(component, root);
        // Declared as LinearLayout, so the view at this id must be one, or the assignment from
        // findViewById fails with a ClassCastException.
        clTempMaxMinContainer = root.findViewById(R.id.cl_temp_max_min_container);
        cbMainPreviewHighlowcenterTraceHigh = root.findViewById(R.id.cb_main_preview_highlowcenter_trace_high);
        cbMainPreviewHighlowcenterTraceLow = root.findViewById(R.id.cb_main_preview_highlowcenter_trace_low);
        cbMainPreviewHighlowcenterTraceCenter = root.findViewById(R.id.cb_main_preview_highlowcenter_trace_center);
    }
}
