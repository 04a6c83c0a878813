package com.dorralin.wcc.ui.preview;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import androidx.databinding.DataBindingUtil;
import com.dorralin.wcc.R;
import com.dorralin.wcc.cameracommon.callback.ITextureViewAutoGainStateCallback;
import com.dorralin.wcc.cameracommon.callback.PhotoCallback;
import com.dorralin.wcc.cameracommon.usbcameracommon.UVCCameraHandler;
import com.dorralin.wcc.cameracommon.widget.CameraViewInterface;
import com.dorralin.wcc.common.base.BaseFragment;
import com.dorralin.wcc.common.utils.DensityUtil;
import com.dorralin.wcc.common.widget.NumberPickerView;
import com.dorralin.wcc.common.widget.dragView.MeasureTempContainerView;
import com.dorralin.wcc.common.widget.dragView.ModePreviewListener;
import com.dorralin.wcc.constans.DYTApplication;
import com.dorralin.wcc.databinding.FragmentPreviewBinding;
import com.dorralin.wcc.databinding.PopOvertempAlarmMinBinding;
import com.dorralin.wcc.databinding.PopTempModeChoiceBinding;
import com.dorralin.wcc.utils.ByteUtilsCC;
import com.dorralin.wcc.utils.LanguageUtils;
import com.serenegiant.usb.IDecodeStateUICallback;
import com.serenegiant.usb.IUVCStatusCallBack;
import com.serenegiant.usb.USBMonitor;
import java.util.Locale;
import java.util.Map;

    public class PreviewFragment extends BaseFragment<FragmentPreviewBinding> implements IDecodeStateUICallback, IUVCStatusCallBack, ModePreviewListener,
            NumberPickerView.OnValueChangeListener, SensorEventListener, PhotoCallback, ITextureViewAutoGainStateCallback, CameraViewInterface.Callback {
    private SharedPreferences sp;
    private UVCCameraHandler mUvcCameraHandler;
    private Sensor mAccelerometerSensor;
    private Sensor mMagneticSensor;
    private SensorManager mSensorManager;
    private USBMonitor mUsbMonitor;
    private PopupWindow settingPopWindows;
    private PopupWindow PLRPopupWindows;
    private PopupWindow mFlipPopWindows;
    private PopupWindow mSetMaxMinTempWindows;
    private PopupWindow companyPopWindows;
    private PopTempModeChoiceBinding tempModeChoiceBinding;
    private int originalOritation = 0;
    private float mValue;
    private String[] ranges = new String[]{"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
    private String[] symbol = new String[]{"+", "-"};
    private int intFlag = 0;
    private int oldIntFlag = 0;
    private float[] mLastAccelerometer = new float[3];
    private float[] mLastMagnetometer = new float[3];
    private boolean mLastAccelerometerSet = false;
    private boolean mLastMagnetometerSet = false;
    private float[] mR = new float[9];
    private float[] mOrientation = new float[3];

        @Override
        public void onUVCCurrentStatus(final int command, final int parameter, boolean isC, char[] userSN) {
            StringBuilder userSNString = new StringBuilder();
            // userSN must hold at least 8 chars, and only the first 8 are stored.
            for (int i = 0; i < 8; i++) {
                userSNString.append(userSN[i]);
            }
            sp.edit().putString("UserSN", String.valueOf(userSNString)).apply();
            sp.edit().putBoolean("Is_C", isC).apply();
        }

        @Override
        public void onModeChanged() {
            unPLRPop();
        }

        @Override
        public void onSelected() {
            tempModeChoiceBinding.ivTempModePoint.setSelected(false);
            tempModeChoiceBinding.ivTempModeLine.setSelected(false);
            tempModeChoiceBinding.ivTempModeRectangle.setSelected(false);
        }

        @Override
        public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
            final String[] values = picker.getDisplayedValues();
            // Displayed values are indexed from zero while picker values start at getMinValue(),
            // so the offset is subtracted before the lookup.
            String valueString = values[newVal - picker.getMinValue()];
            switch (picker.getId()) {
                case R.id.numberPicker_symbol_main_preview_overTemp_pop:
                    // Puts "+" or "-" in front of the magnitude, and Float.parseFloat accepts
                    // either sign. For example, "-" with 12.3 gives -12.3.
                    mValue = Float.parseFloat(valueString + Math.abs(mValue));
                    break;
                case R.id.numberPicker_hundreds_main_preview_overTemp_pop:
                    // Keeps everything below the hundreds and replaces the hundreds digit. For
                    // example, 123.4 with digit 5 gives 23.4 + 500 = 523.4.
                    mValue = mValue % 100 + Float.parseFloat(valueString) * 100;
                    break;
                case R.id.numberPicker_decade_main_preview_overTemp_pop:
                    // Keeps the units and decimal part (mValue % 10) and the hundreds ((int)
                    // mValue / 100 * 100), and swaps only the tens digit. For example, 123.4 with
                    // digit 5 gives 3.4 + 100 + 50 = 153.4.
                    mValue = mValue % 10 + (int) mValue / 100 * 100 + Float.parseFloat(valueString) * 10;
                    break;
                case R.id.numberPicker_unit_main_preview_overTemp_pop:
                    // Keeps tens and hundreds, swaps the units digit and adds the fraction back.
                    // For example, 123.4 with digit 7 gives 120 + 7 + 0.4 = 127.4.
                    mValue = (int) mValue / 10 * 10 + Float.parseFloat(valueString) + (mValue - (int) mValue);
                    break;
                case R.id.numberPicker_decimal_main_preview_overTemp_pop:
                    // Drops the fraction and puts in one decimal digit. For example, 123.4 with
                    // digit 8 gives 123 + 0.8 = 123.8.
                    mValue = (int) mValue + Float.parseFloat(valueString) / 10;
                    break;
            }
        }

        @Override
        public void onPhoto(String filePath) {
            if (mUvcCameraHandler != null) {
                // filePath must be non-null, and an empty path skips the media update.
                if (!filePath.isEmpty()) {
                    Log.e(TAG, "onPhoto: 更新图片库 ");
                    mUvcCameraHandler.updateMedia(filePath);
                }
            }
        }

        // **********************************  更新软件本地语言  **********************************
        private void toSetLanguage(String type) {
            Context mContext = DYTApplication.getInstance();
            Locale selectLang;
            Log.e(TAG, "toSetLanguage: type===========" + type);
            switch (type) {
                case "en-rUS":
                    selectLang = Locale.US;
                    break;
                case "ko-rKR":
                    selectLang = Locale.KOREA;
                    break;
                case "ja-rJP":
                    selectLang = Locale.JAPAN;
                    break;
                case "fr-rFR":
                    selectLang = Locale.FRANCE;
                    break;
                case "de-rDE":
                    selectLang = Locale.GERMANY;
                    break;
                case "it-rIT":
                    selectLang = Locale.ITALY;
                    break;
                case "fi-rFI":
                    selectLang = new Locale("fi", "FI");
                    break;
                case "es-rES":
                    selectLang = new Locale("es", "ES");
                    break;
                case "pt-rPT":
                    selectLang = new Locale("pt", "PT");
                    break;
                case "ru-rRU":
                    selectLang = new Locale("ru", "RU");
                    break;
                case "pl-rPL":
                    selectLang = new Locale("pl", "PL");
                    break;
                case "sv-rSE":
                    selectLang = new Locale("sv", "SE");
                    break;
                case "zh-rCN":
                // Any tag not listed falls back to simplified Chinese.
                default:
                    selectLang = Locale.SIMPLIFIED_CHINESE;
                    break;
            }
            // Choosing the current language only shows a toast: nothing is saved and the app is
            // not restarted.
            if (LanguageUtils.isSimpleLanguage(requireActivity(), selectLang)) {
                showToast(R.string.toast_select_same_language);
                return;
            }
            String language1 = selectLang.getLanguage() + "-r" + selectLang.getCountry();
            Log.e(TAG, "toSetLanguage: " + language1);
            // Only the language code is saved, so pt-rPT stores "pt" and the country is dropped.
            String language = selectLang.getLanguage();
            LanguageUtils.saveSpLocaleLanguage(requireActivity(), language);
            LanguageUtils.updateLanguage(mContext, selectLang);
            Intent intent = new Intent(mContext, MainActivity.class);
            // The activity is started from the application context, so NEW_TASK is required.
            // CLEAR_TASK drops the existing activities so every screen is rebuilt under the new
            // locale.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            mContext.startActivity(intent);
        }
        // **********************************  更新软件本地语言  **********************************

    // **********************************  请求相机参数——camera_params  **********************************
    private Map<String, Float> cameraParams;
    private int cycleIndex = 0;

        private void getCameraParams() {
                cameraParams = ByteUtilsCC.byte2Float(mUvcCameraHandler.getTemperaturePara(128));
                sp.edit().putFloat("setting_emittance", cameraParams.get("setting_emittance")).apply();
                sp.edit().putFloat("setting_distance", cameraParams.get("setting_distance")).apply();
                // Reflect and environment fall back to 0 when absent. Emittance, distance and
                // humidity must be present, or unboxing throws.
                sp.edit().putFloat("setting_reflect", cameraParams.get("setting_reflect") != null ? cameraParams.get("setting_reflect") : 0f).apply();
                sp.edit().putFloat("setting_environment", cameraParams.get("setting_environment") != null ? cameraParams.get("setting_environment") : 0f).apply();
                sp.edit().putFloat("setting_humidity", cameraParams.get("setting_humidity")).apply();

        }

        private void getTinyCCameraParams() {
            byte[] params = mUvcCameraHandler.getTinyCCameraParams(20);
            byte[] params2 = mUvcCameraHandler.getTinyCCameraParams(20);
            cameraParams = ByteUtilsCC.tinyCByte2HashMap(params);
            // The map is accepted only when two reads in a row match byte for byte and pass the
            // range checks.
            boolean cameraParamsIsRight = cameraParamsIsRight(cameraParams, params, params2);
            // Retries by recursion until cycleIndex reaches 10. This method only increments it, so
            // the count builds up across calls. After the limit, the last map is stored even if
            // the checks still fail.
            if (!cameraParamsIsRight && cycleIndex < 10) {
                cycleIndex++;
                getTinyCCameraParams();
            } else {
                if (cameraParams != null) {
                    sp.edit().putFloat("setting_emittance", cameraParams.get("setting_emittance")).apply();
                    sp.edit().putFloat("setting_distance", cameraParams.get("setting_distance")).apply();
                    sp.edit().putFloat("setting_reflect", cameraParams.get("setting_reflect") != null ? cameraParams.get("setting_reflect") : 0f).apply();
                    sp.edit().putFloat("setting_environment", cameraParams.get("setting_environment") != null ? cameraParams.get("setting_environment") : 0f).apply();
                    sp.edit().putFloat("setting_humidity", cameraParams.get("setting_humidity")).apply();
                }
            }
        }

        /**
         * Both arrays are walked by the length of params1, so params2 must be at least as long.
         * The map must contain setting_environment and setting_reflect, because a missing key
         * unboxes null and throws.
         */
        private boolean cameraParamsIsRight(Map<String,Float> cameraParamsMap, byte[] params1, byte[] params2) {
            boolean isRight = true;
            for (int i = 0; i < params1.length; i++) {
                if (params1[i] != params2[i]) {
                    isRight = false;
                }
            }
            // An environment or reflected temperature outside -50 to 500 counts as a bad read.
            if (cameraParamsMap.get("setting_environment") < -50f || cameraParamsMap.get("setting_environment") > 500f) {
                isRight = false;
            }
            if (cameraParamsMap.get("setting_reflect") < -50f || cameraParamsMap.get("setting_reflect") > 500f) {
                isRight = false;
            }
            return isRight;
        }
    // **********************************  请求相机参数——camera_params  **********************************

    @Override
    public void onResume() {
        if (isDebug) Log.d(TAG, "------------onResume: ");
        if (mSensorManager != null) {
            // Listeners for the sensors are registered in this callback and can be unregistered in onPause().
            mSensorManager.registerListener(this, mAccelerometerSensor, SensorManager.SENSOR_DELAY_UI);
            mSensorManager.registerListener(this, mMagneticSensor, SensorManager.SENSOR_DELAY_UI);
        }
        if (mUsbMonitor != null) {
            if (!mUsbMonitor.isRegistered()) {
                mUsbMonitor.register();
            }
        }
        // The display rotation is sampled on every resume, so a change made while paused is picked
        // up.
        originalOritation = requireActivity().getWindowManager().getDefaultDisplay().getRotation();
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.e(TAG, "onPause: ");
        UnPopUp();
        super.onPause();
    }

        public void UnPopUp(){
            if (settingPopWindows != null)
                settingPopWindows.dismiss();

            if (PLRPopupWindows != null)
                PLRPopupWindows.dismiss();

            if (mFlipPopWindows != null)
                mFlipPopWindows.dismiss();

            if (mSetMaxMinTempWindows != null) {
                mSetMaxMinTempWindows.dismiss();
                mDataBinding.customSeekbarPreviewFragment.StopGlint();
            }
            // This runs from onPause, so the sensor listeners registered in onResume are removed
            // here and stay off while the fragment is not resumed.
            if (mSensorManager != null) {
                mSensorManager.unregisterListener(this, mAccelerometerSensor);
                mSensorManager.unregisterListener(this, mMagneticSensor);
            }
        }

        private void unPLRPop() {
            if (PLRPopupWindows != null) {
                PLRPopupWindows.dismiss();
                // Takes effect the next time the window is shown, since it has already been
                // dismissed.
                PLRPopupWindows.setOutsideTouchable(true);
                mDataBinding.dragTempContainerPreviewActivity.setAllChildUnSelect();
            }
            if (mSetMaxMinTempWindows != null) {
                mSetMaxMinTempWindows.dismiss();
                mDataBinding.customSeekbarPreviewFragment.StopGlint();
            }
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            Log.d(TAG, "onSaveInstanceState: ");
            super.onSaveInstanceState(outState);
        }

        @Override
        public void onStop() {
            Log.d(TAG, "onStop: ");
            super.onStop();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (mUsbMonitor != null) {
                if (mUsbMonitor.isRegistered()) {
                    mUsbMonitor.unregister();
                    // The field is cleared only when the monitor was registered; an unregistered
                    // monitor stays referenced.
                    mUsbMonitor = null;
                }

            }
        }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e(TAG, "-----onDestroyView: ------------------------------" + mUvcCameraHandler);
    }

        private PopOvertempAlarmMinBinding setMaxMinTempWindows(float value) {
            mValue = value;
            View popView = LayoutInflater.from(mContext.get()).inflate(R.layout.pop_overtemp_alarm_min, null);
            PopOvertempAlarmMinBinding mBinding = DataBindingUtil.bind(popView);
            mBinding.numberPickerSymbolMainPreviewOverTempPop.refreshByNewDisplayedValues(symbol);
            mBinding.numberPickerHundredsMainPreviewOverTempPop.refreshByNewDisplayedValues(ranges);
            mBinding.numberPickerDecadeMainPreviewOverTempPop.refreshByNewDisplayedValues(ranges);
            mBinding.numberPickerUnitMainPreviewOverTempPop.refreshByNewDisplayedValues(ranges);
            mBinding.numberPickerDecimalMainPreviewOverTempPop.refreshByNewDisplayedValues(ranges);
            mBinding.numberPickerSymbolMainPreviewOverTempPop.setOnValueChangedListener(this);
            mBinding.numberPickerHundredsMainPreviewOverTempPop.setOnValueChangedListener(this);
            mBinding.numberPickerDecadeMainPreviewOverTempPop.setOnValueChangedListener(this);
            mBinding.numberPickerUnitMainPreviewOverTempPop.setOnValueChangedListener(this);
            mBinding.numberPickerDecimalMainPreviewOverTempPop.setOnValueChangedListener(this);
            // The pickers follow the digits of the absolute value. For example, -123.4 sets symbol
            // 1 ("-"), hundreds 1, tens 2, units 3 and decimal 4. With ten digits per picker, the
            // largest magnitude shown is 999.9.
            mBinding.numberPickerSymbolMainPreviewOverTempPop.setValue(isNegative(mValue));
            mBinding.numberPickerHundredsMainPreviewOverTempPop.setValue((int) Math.abs(mValue) / 100);
            mBinding.numberPickerDecadeMainPreviewOverTempPop.setValue((int) Math.abs(mValue) % 100 / 10);
            mBinding.numberPickerUnitMainPreviewOverTempPop.setValue((int) (Math.abs(mValue)) % 10);
            mBinding.numberPickerDecimalMainPreviewOverTempPop.setValue((int) (Math.abs(mValue) * 10) % 10);
            mBinding.tvMainPreviewOvetempPopUnit.setText(MeasureTempContainerView.tempSuffixList[sp.getInt("temp_unit", 0)]);
            // Dismisses any open measurement or limit popup before mSetMaxMinTempWindows is
            // replaced, so the old window is not left showing without a reference.
            unPLRPop();
            mSetMaxMinTempWindows = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            View view = mSetMaxMinTempWindows.getContentView();
            view.measure(0, 0);
            // Not focusable, so it takes no key focus. Outside-touchable, so a tap outside
            // dismisses it.
            mSetMaxMinTempWindows.setFocusable(false);
            mSetMaxMinTempWindows.setOutsideTouchable(true);
            mSetMaxMinTempWindows.setTouchable(true);
            return mBinding;
        }

    /**
     * Returns the index into symbol: 0 for "+" and 1 for "-". Zero and -0.0f count as positive.
     */
    public static int isNegative(float value) {
        if (value < 0) {
            return 1;
        } else {
            return 0;
        }
    }

        private float inputValue2Temp(float inputValue) {
            int tempUnitIndex = sp.getInt("temp_unit", 0);
            switch (tempUnitIndex) {
                case 0:
                    break;
                case 1:
                    // Converts a Fahrenheit entry back to Celsius; for example, 212 gives (212 -
                    // 32) / 1.8 = 100. Index 0 and any unknown index pass the value through.
                    inputValue = (inputValue - 32) / 1.8f;
                    break;
                case 2:
                    // Kelvin to Celsius; for example, 300 gives 26.85.
                    inputValue = inputValue - 273.15f;
                    break;
            }
            return inputValue;
        }

    /*未在预览时返回false；否则注销USB监听，正在录像时先关闭相机并返回true*/
    private boolean isRecording() {
        // Requires mUvcCameraHandler and mUsbMonitor to be non-null.
        if (!mUvcCameraHandler.snRightIsPreviewing()) {
            return false;
        } else {
            if (mDataBinding.btPreviewLeftRecord.isSelected()) {
                mUvcCameraHandler.close();
                mUsbMonitor.unregister();
                return true;
            } else {
                mUsbMonitor.unregister();
                return false;
            }
        }
    }

        private void setViewBackgroundColor(View popView) {
            int color = getBackgroundColor();
            popView.setBackgroundColor(color);
        }

        private void showPopWindows(View popView) {
            setViewBackgroundColor(popView);
            companyPopWindows = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            View measurePopView = companyPopWindows.getContentView();
            measurePopView.measure(0, 0);
            companyPopWindows.setHeight(DensityUtil.dp2px(mContext.get(), 175));
            // The width is the container's measured width minus 60dp, which leaves 30dp on each
            // side given the 30dp horizontal offset. The container must already be laid out, or
            // the width goes negative.
            companyPopWindows.setWidth(mDataBinding.clPreviewActivity.getMeasuredWidth() - DensityUtil.dp2px(mContext.get(), 60));
            companyPopWindows.setFocusable(false);
            companyPopWindows.setOutsideTouchable(true);
            companyPopWindows.setTouchable(true);
            int horizontalOffset = DensityUtil.dp2px(mContext.get(), 30);
            // Lifts the popup by its own height plus 10dp, so it sits over the preview container
            // instead of hanging below it.
            int verticalOffset = -companyPopWindows.getHeight() - DensityUtil.dp2px(mContext.get(), 10);
            companyPopWindows.showAsDropDown(mDataBinding.clPreviewActivity, horizontalOffset, verticalOffset, Gravity.CENTER);
        }

        private int getBackgroundColor() {
            return requireActivity().getColor(R.color.bg_preview_otg_unconnect);
        }

        private float refreshValueByTempUnit(float tempValue) {
            int tempUnitIndex = sp.getInt("temp_unit", 0);
            float resultTemp;
            switch (tempUnitIndex) {
                case 0:
                    resultTemp = tempValue;
                    break;
                case 1:
                    // Celsius to Fahrenheit, the inverse of inputValue2Temp; for example, 100
                    // gives 212.
                    resultTemp = 1.8f * tempValue + 32;
                    break;
                case 2:
                    resultTemp = 1.0f * tempValue + 273.15f;
                    break;
                // Unlike the other converters, an unknown unit index gives 0 rather than the
                // input.
                default:
                    resultTemp = 0;
                    break;
            }
            return resultTemp;
        }

    private void initRecord() {
    }

    private void startTimer() {
        mDataBinding.chronometerRecordTimeInfo.setVisibility(View.VISIBLE);
        // The base is set to now, so the chronometer starts from zero.
        mDataBinding.chronometerRecordTimeInfo.setBase(SystemClock.elapsedRealtime());
        mDataBinding.chronometerRecordTimeInfo.setFormat("%s");
        mDataBinding.chronometerRecordTimeInfo.start();
    }

        private float getBorderValue(float value) {
            float valueConvert = value;
            switch (sp.getInt("temp_unit", 0)) {
                case 0:
                    valueConvert = value;
                    break;
                case 1:
                    // Same conversion as refreshValueByTempUnit, except that unknown indexes keep
                    // the input.
                    valueConvert = 1.8f * value + 32;
                    break;
                case 2:
                    valueConvert = 1 * value + 273.15f;
                    break;
            }
            return valueConvert;
        }

        private float getDegreeCentigrade(float value) {
            float result = value;
            switch (sp.getInt("temp_unit", 0)) {
                case 0:
                // Index 3 is passed through as Celsius, like 0.
                case 3:
                    result = value;
                    break;
                case 1:
                    result = (value - 32) / 1.8f;
                    break;
                case 2:
                    result = value - 273.15f;
                    break;
            }
            return result;
        }

    @Override
    protected int bindingLayout() {
        return R.layout.fragment_preview;
    }

    @Override
    protected boolean isInterceptBackPress() {
        return false;
    }

    @Override
    public void onSurfaceCreated(CameraViewInterface view, Surface surface) {

    }

        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor == mAccelerometerSensor) {
                System.arraycopy(event.values, 0, mLastAccelerometer, 0, event.values.length);
                mLastAccelerometerSet = true;
            } else if (event.sensor == mMagneticSensor) {
                System.arraycopy(event.values, 0, mLastMagnetometer, 0, event.values.length);
                mLastMagnetometerSet = true;
            }
            // The orientation is computed only once both sensors have reported since the last
            // computation. Clearing the flags forces a fresh pair of readings each time.
            if (mLastAccelerometerSet && mLastMagnetometerSet) {
                SensorManager.getRotationMatrix(mR, null, mLastAccelerometer, mLastMagnetometer);
                SensorManager.getOrientation(mR, mOrientation);
                mLastAccelerometerSet = false;
                mLastMagnetometerSet = false;
                double azimuth = Math.toDegrees(mOrientation[0]);
                double pitch = Math.toDegrees(mOrientation[1]);
                double roll = Math.toDegrees(mOrientation[2]);
                // Roll is judged only while pitch is within 10 degrees; otherwise intFlag keeps
                // its previous value. Roll below -30 gives 1, above 30 gives -1, and in between
                // gives 0.
                if (Math.abs(pitch) < 10) {
                    if (roll < -30) {
                        intFlag = 1;
                    } else if (roll > 30) {
                        intFlag = -1;
                    } else {
                        intFlag = 0;
                    }
                }
                // The matrix changes only on a transition, and a flag of 0 leaves the current
                // rotation as it is. oldIntFlag is updated only when the call is made, so if the
                // handler is missing the change is tried again on the next reading.
                if (intFlag == -1) {
                    if (oldIntFlag != -1) {
                        if (mUvcCameraHandler != null) {
                            mUvcCameraHandler.setRotateMatrix_180(true);
                            oldIntFlag = intFlag;
                        }
                    }
                }

                // Unlike the -1 case, this direction also waits until the camera is previewing.
                if (intFlag == 1) {
                    if (oldIntFlag != 1) {
                        if (mUvcCameraHandler != null) {
                            if (mUvcCameraHandler != null && mUvcCameraHandler.isPreviewing()) {
                                mUvcCameraHandler.setRotateMatrix_180(false);
                                oldIntFlag = intFlag;
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {

        }

        @Override
        public void onYUVtoJava(byte[] data) {
        }

}
