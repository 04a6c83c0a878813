/*
 * Exposes the temperature-mode popup: a LinearLayout container and three TextView choices for
 * point, line and rectangle, found by id once when the binding is built.
 */
package com.dorralin.wcc.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.dorralin.wcc.R;

/** Hand-written binding of layout/pop_temp_mode_choice.xml (no data-binding compiler). */
public class PopTempModeChoiceBinding extends LayoutBinding {
    public final LinearLayout clTempModeContainer;
    /**
     * Typed TextView, so the view at iv_temp_mode_point must be a TextView for this assignment to
     * succeed.
     */
    public final TextView ivTempModePoint;
    public final TextView ivTempModeLine;
    public final TextView ivTempModeRectangle;

    public PopTempModeChoiceBinding(DataBindingComponent component, View root) {
        super(component, root);
        clTempModeContainer = root.findViewById(R.id.cl_temp_mode_container);
        ivTempModePoint = root.findViewById(R.id.iv_temp_mode_point);
        ivTempModeLine = root.findViewById(R.id.iv_temp_mode_line);
        ivTempModeRectangle = root.findViewById(R.id.iv_temp_mode_rectangle);
    }
}
