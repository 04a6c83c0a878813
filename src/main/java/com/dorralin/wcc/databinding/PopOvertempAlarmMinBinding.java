/*
 * Exposes the views of the threshold popup: five NumberPickerView wheels, a unit label, and cancel
 * and submit buttons. All are looked up by id in the constructor and kept in final public fields.
 * The class sets no values, ranges or listeners on them, so callers fill the wheels and handle
 * both buttons themselves.
 */
package com.dorralin.wcc.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import com.dorralin.wcc.common.widget.NumberPickerView;

import androidx.databinding.DataBindingComponent;

import com.dorralin.wcc.R;

/** Hand-written binding of layout/pop_overtemp_alarm_min.xml (no data-binding compiler). */
public class PopOvertempAlarmMinBinding extends LayoutBinding {
    /**
     * The five wheel fields are listed in the order symbol, hundreds, decade, unit, decimal, the
     * same order in which their ids are resolved below.
     */
    public final NumberPickerView numberPickerSymbolMainPreviewOverTempPop;
    public final NumberPickerView numberPickerHundredsMainPreviewOverTempPop;
    public final NumberPickerView numberPickerDecadeMainPreviewOverTempPop;
    public final NumberPickerView numberPickerUnitMainPreviewOverTempPop;
    public final NumberPickerView numberPickerDecimalMainPreviewOverTempPop;
    /**
     * Label beside the wheels; the binding only finds it, and its text is set by the caller.
     */
    public final TextView tvMainPreviewOvetempPopUnit;
    public final Button btCancel;
    public final Button btSubmit;

    public PopOvertempAlarmMinBinding(DataBindingComponent component, View root) {
        super(component, root);
        numberPickerSymbolMainPreviewOverTempPop = root.findViewById(R.id.numberPicker_symbol_main_preview_overTemp_pop);
        numberPickerHundredsMainPreviewOverTempPop = root.findViewById(R.id.numberPicker_hundreds_main_preview_overTemp_pop);
        numberPickerDecadeMainPreviewOverTempPop = root.findViewById(R.id.numberPicker_decade_main_preview_overTemp_pop);
        numberPickerUnitMainPreviewOverTempPop = root.findViewById(R.id.numberPicker_unit_main_preview_overTemp_pop);
        numberPickerDecimalMainPreviewOverTempPop = root.findViewById(R.id.numberPicker_decimal_main_preview_overTemp_pop);
        tvMainPreviewOvetempPopUnit = root.findViewById(R.id.tv_main_preview_ovetemp_pop_unit);
        btCancel = root.findViewById(R.id.bt_cancel);
        btSubmit = root.findViewById(R.id.bt_submit);
    }
}
