/*
 * Maps the app's eight data-binding layouts to their binding classes in two steps. getLayoutId
 * turns the tag on a layout's root view into a layout id. getDataBinder then turns that id and the
 * inflated view into the matching binding object. Both switches must list the same layouts,
 * because a layout that appears in only one of them gets no binding. Unknown ids give null and
 * unknown tags give 0, which means no binding.
 */
package com.dorralin.wcc;

import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.dorralin.wcc.databinding.FragmentPreviewBinding;
import com.dorralin.wcc.databinding.PopFunctionFlipBinding;
import com.dorralin.wcc.databinding.PopHighlowcenterTraceBinding;
import com.dorralin.wcc.databinding.PopOvertempAlarmMinBinding;
import com.dorralin.wcc.databinding.PopPaletteChoiceBinding;
import com.dorralin.wcc.databinding.PopPatternTraceBinding;
import com.dorralin.wcc.databinding.PopSettingBinding;
import com.dorralin.wcc.databinding.PopTempModeChoiceBinding;

/** The app's layout-to-binding map, written by hand as the data-binding compiler would. */
public class DataBinderMapperImpl extends DataBinderMapper {

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
        // Each case wraps the single root view in a new binding built with the given component.
        switch (layoutId) {
            case R.layout.fragment_preview:
                return new FragmentPreviewBinding(component, view);
            case R.layout.pop_setting:
                return new PopSettingBinding(component, view);
            case R.layout.pop_temp_mode_choice:
                return new PopTempModeChoiceBinding(component, view);
            case R.layout.pop_overtemp_alarm_min:
                return new PopOvertempAlarmMinBinding(component, view);
            case R.layout.pop_function_flip:
                return new PopFunctionFlipBinding(component, view);
            case R.layout.pop_highlowcenter_trace:
                return new PopHighlowcenterTraceBinding(component, view);
            case R.layout.pop_palette_choice:
                return new PopPaletteChoiceBinding(component, view);
            case R.layout.pop_pattern_trace:
                return new PopPatternTraceBinding(component, view);
            // A layout id outside this list, including the 0 that an unknown tag yields, gives no
            // binding.
            default:
                return null;
        }
    }

    /**
     * The array form is for layouts whose root holds several views. None are mapped here, so this
     * always returns null.
     */
    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
        // no <merge> layouts
        return null;
    }

    /** DataBindingUtil.bind(view) finds the layout through the root's tag "layout/<name>_0". */
    @Override
    public int getLayoutId(String tag) {
        // A root view without a tag is not a bound layout, and 0 stands for no layout id.
        if (tag == null) {
            return 0;
        }
        // Each tag is the layout name with "layout/" before it and "_0" after it, so
        // "layout/pop_setting_0" resolves to R.layout.pop_setting.
        switch (tag) {
            case "layout/fragment_preview_0":
                return R.layout.fragment_preview;
            case "layout/pop_setting_0":
                return R.layout.pop_setting;
            case "layout/pop_temp_mode_choice_0":
                return R.layout.pop_temp_mode_choice;
            case "layout/pop_overtemp_alarm_min_0":
                return R.layout.pop_overtemp_alarm_min;
            case "layout/pop_function_flip_0":
                return R.layout.pop_function_flip;
            case "layout/pop_highlowcenter_trace_0":
                return R.layout.pop_highlowcenter_trace;
            case "layout/pop_palette_choice_0":
                return R.layout.pop_palette_choice;
            case "layout/pop_pattern_trace_0":
                return R.layout.pop_pattern_trace;
            default:
                return 0;
        }
    }

    /**
     * No layout declares variables, so there is no BR id to name and every id gives null.
     */
    @Override
    public String convertBrIdToString(int localId) {
        // no binding variables
        return null;
    }
}
