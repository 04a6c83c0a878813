/*
 * Shows a threshold held in °C on five digit wheels in the selected unit, and hands the confirmed
 * value back in °C. onCreateView fills the wheels through showValue. Confirm reads them with
 * wheelValue, converts with toCelsius, calls the listener and dismisses; cancel only notifies and
 * dismisses. setmType may run before or after the views exist, because mSymbol stays null until
 * onCreateView and is cleared again in onDestroyView.
 */
package com.dorralin.wcc.widget;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.dorralin.wcc.R;
import com.dorralin.wcc.common.widget.NumberPickerView;
import com.dorralin.wcc.constans.DYConstants;

/**
 * Alarm threshold dialog: five wheels (sign, hundreds, tens, units, tenths) show the threshold in
 * the chosen unit (0 °C, 1 °F, 2 K); confirm converts the wheels back to °C.
 */
public class MyNumberPicker extends DialogFragment {
    private static final String TAG = "MyNumberPicker";
    /**
     * Index 1 is "-", which is how showValue and wheelValue encode a negative value.
     */
    private static final String[] SYMBOL = {"+", "-"};
    /**
     * Each digit sits at its own index, so a wheel's value is the digit it shows.
     */
    private static final String[] DIGITS = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

    public interface SetCompleteListener {
        void onSetComplete(float tempC);

        void onCancelListener();
    }

    /**
     * Always kept in °C; conversion to the display unit happens only in showValue.
     */
    private float mThresholdC;
    private int mUnitIndex;
    private int mBackgroundColor = 0xFF333333;
    private SetCompleteListener mListener;

    private NumberPickerView mSymbol, mHundreds, mDecade, mUnit, mDecimal;
    private TextView mUnitText;

    /** Needed by the fragment manager when it recreates the dialog. */
    public MyNumberPicker() {
    }

    /** The context is not kept; the dialog uses its host's. */
    public MyNumberPicker(Context context, float thresholdC, int unitIndex, int backgroundColor) {
        mThresholdC = thresholdC;
        mUnitIndex = unitIndex;
        mBackgroundColor = backgroundColor;
    }

    public void setListener(SetCompleteListener listener) {
        mListener = listener;
    }

    /** New threshold (°C) and unit; refreshes the wheels if they are shown. */
    public void setmType(float thresholdC, int unitIndex) {
        mThresholdC = thresholdC;
        mUnitIndex = unitIndex;
        // mSymbol doubles as the marker that the wheels exist.
        if (mSymbol != null) showValue();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setStyle has to take effect before the dialog is built, which happens after onCreate, so
        // the dialog appears without a title bar.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_my_number_picker, container, false);
        root.setBackgroundColor(mBackgroundColor);
        mSymbol = root.findViewById(R.id.np_my_number_picker_symbol);
        mHundreds = root.findViewById(R.id.np_my_number_picker_hundreds);
        mDecade = root.findViewById(R.id.np_my_number_picker_decade);
        mUnit = root.findViewById(R.id.np_my_number_picker_unit);
        mDecimal = root.findViewById(R.id.np_my_number_picker_decimal);
        mUnitText = root.findViewById(R.id.tv_my_number_picker_unit);
        // Display values are set before showValue, so the values it sets index into these arrays.
        mSymbol.refreshByNewDisplayedValues(SYMBOL);
        mHundreds.refreshByNewDisplayedValues(DIGITS);
        mDecade.refreshByNewDisplayedValues(DIGITS);
        mUnit.refreshByNewDisplayedValues(DIGITS);
        mDecimal.refreshByNewDisplayedValues(DIGITS);
        showValue();
        root.findViewById(R.id.bt_my_number_picker_confirm).setOnClickListener(v -> {
            float tempC = toCelsius(wheelValue(), mUnitIndex);
            Log.d(TAG, "confirm: " + tempC);
            // The listener is told before dismiss, so it receives the value while the dialog is
            // still attached.
            if (mListener != null) mListener.onSetComplete(tempC);
            dismiss();
        });
        root.findViewById(R.id.bt_my_number_picker_cancel).setOnClickListener(v -> {
            if (mListener != null) mListener.onCancelListener();
            dismiss();
        });
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Only mSymbol is cleared, because setmType tests only that field.
        mSymbol = null;
    }

    /** Puts the threshold, in the chosen unit and rounded to tenths (max 999.9), on the wheels. */
    private void showValue() {
        float value = DYConstants.fromCelsius(mThresholdC, mUnitIndex);
        // For example, a value of -12.35 gives round(123.5) = 124 tenths, so the wheels show -, 0,
        // 1, 2, 4. Values of 1000 or more are clamped to 9999 tenths, shown as 999.9.
        int tenths = (int) Math.min(9999, Math.round(Math.abs((double) value) * 10));
        // A negative value that rounds to zero tenths shows "+", so -0.04 appears as +000.0 rather
        // than -000.0.
        mSymbol.setValue(value < 0 && tenths > 0 ? 1 : 0);
        mHundreds.setValue(tenths / 1000 % 10);
        mDecade.setValue(tenths / 100 % 10);
        mUnit.setValue(tenths / 10 % 10);
        mDecimal.setValue(tenths % 10);
        // An index outside tempUnit falls back to the first entry for the label only; the value
        // still comes from fromCelsius with the raw index.
        int unit = mUnitIndex >= 0 && mUnitIndex < DYConstants.tempUnit.length ? mUnitIndex : 0;
        mUnitText.setText(DYConstants.tempUnit[unit]);
    }

    /** The wheels' number, e.g. "-", 1, 2, 3, 4 gives -123.4. */
    private float wheelValue() {
        // Uses each wheel's index as its digit.
        float magnitude = mHundreds.getValue() * 100 + mDecade.getValue() * 10 + mUnit.getValue() + mDecimal.getValue() / 10f;
        return mSymbol.getValue() == 1 ? -magnitude : magnitude;
    }

    private static float toCelsius(float value, int unitIndex) {
        // For example, 98.6 °F gives (98.6 - 32) / 1.8 = 37.0 °C, and 300 K gives 26.85 °C. Any
        // other index is taken as °C unchanged.
        switch (unitIndex) {
            case 1:
                return (value - 32) / 1.8f;
            case 2:
                return value - 273.15f;
            default:
                return value;
        }
    }
}
