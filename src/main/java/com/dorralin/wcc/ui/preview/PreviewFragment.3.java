package com.dorralin.wcc.ui.preview;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.SensorEventListener;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.PopupWindow;
import com.dorralin.wcc.R;
import com.dorralin.wcc.cameracommon.callback.ITextureViewAutoGainStateCallback;
import com.dorralin.wcc.cameracommon.callback.PhotoCallback;
import com.dorralin.wcc.cameracommon.usbcameracommon.UVCCameraHandler;
import com.dorralin.wcc.cameracommon.widget.CameraViewInterface;
import com.dorralin.wcc.common.base.BaseFragment;
import com.dorralin.wcc.common.utils.DensityUtil;
import com.dorralin.wcc.common.widget.NumberPickerView;
import com.dorralin.wcc.common.widget.dragView.ModePreviewListener;
import com.dorralin.wcc.constans.DYConstants;
import com.dorralin.wcc.constans.DYTApplication;
import com.dorralin.wcc.constans.DYTRobotSingle;
import com.dorralin.wcc.customize.LanguageFactory;
import com.dorralin.wcc.databinding.FragmentPreviewBinding;
import com.dorralin.wcc.databinding.PopSettingBinding;
import com.huantansheng.easyphotos.ui.dialog.LoadingDialog;
import com.serenegiant.usb.DYDeviceType;
import com.serenegiant.usb.IDecodeStateUICallback;
import com.serenegiant.usb.IUVCStatusCallBack;
import java.util.Locale;

public class PreviewFragment extends BaseFragment<FragmentPreviewBinding> implements SensorEventListener, IDecodeStateUICallback,
        IUVCStatusCallBack, ITextureViewAutoGainStateCallback, CameraViewInterface.Callback,
        ModePreviewListener, NumberPickerView.OnValueChangeListener, PhotoCallback {

    /* UI */
    private LoadingDialog loadingDialog;
    private PopupWindow settingPopWindows;

    /* USB */
    private UVCCameraHandler mUvcCameraHandler;
    private DYDeviceType mCurrentDeviceType = DYDeviceType.NONE;

    /* Tool */
    private SharedPreferences sp;
    /**
     * Taken from the application when the fragment is created.
     */
    private LanguageFactory mLanguageFactory = DYTApplication.getInstance().getLanguageFactory();

    /**
     * Wires every control in the settings popup and builds the popup window. Each number field
     * follows the same steps on Done: ignore empty or "-"/"-." text, parse it, check the range,
     * send it in the form the current model expects, then save it and show a toast.
     */
    private void initSettingPageListener(PopSettingBinding binding) {
        setViewBackgroundColor(binding.clPreviewSetting);
        setCompanyLayout(binding);

        // mCurrentDeviceType starts as NONE, so the humidity controls stay hidden until a device
        // type containing "S0" has been set.
        if (mCurrentDeviceType.name().contains("S0")) {
            binding.tvCameraSettingHumidity.setVisibility(View.VISIBLE);
            binding.etCameraSettingHumidity.setVisibility(View.VISIBLE);
            binding.tvCameraSettingHumidityRange.setVisibility(View.VISIBLE);
            binding.etCameraSettingHumidity.setOnEditorActionListener((textView, actionId, keyEvent) -> {
                switch (actionId) {
                    case EditorInfo.IME_ACTION_DONE: {
                        if (TextUtils.isEmpty(textView.getText().toString())) {
                            return true;
                        }
                        // The typed percentage is stored and sent as a fraction, for example 45
                        // becomes 0.45. The humidity command goes only to an S0_256_196, although
                        // any device type whose name contains "S0" shows the field.
                        int rel = Integer.parseInt(textView.getText().toString());
                        if (rel <= 100 && rel >= 0) {
                            float h = rel / 100.0f;
                            if (mUvcCameraHandler != null) {
                                if (DYTApplication.getRobotSingle() == DYTRobotSingle.S0_256_196) {
                                    sendS0Order(h, 12);
                                }
                                // Writing the parsed number back normalises the field, for example
                                // "050" becomes "50". The saved value and the toast both depend on
                                // a camera handler being present.
                                binding.etCameraSettingHumidity.setText(String.format(Locale.US, "%d", rel));
                                sp.edit().putFloat("setting_humidity", h).apply();
                                showToast(R.string.toast_complete_Humidity);
                            }
                            hideInput(textView.getWindowToken());
                        } else {
                            showToast(getString(R.string.toast_range_int, 0, 100));
                        }
                    }
                }
                return true;
            });
        } else {

            binding.tvCameraSettingHumidity.setVisibility(View.GONE);
            binding.etCameraSettingHumidity.setVisibility(View.GONE);
            binding.tvCameraSettingHumidityRange.setVisibility(View.GONE);
        }

        binding.btCheckVersion.setVisibility(View.GONE);

        binding.switchChoiceHigh.setCondition(1);
        // Tab 0 turns the feature points on and any other tab turns them off. The high, middle and
        // low switches use feature point indices 0, 2 and 1, which differ from their condition
        // values.
        binding.switchChoiceHigh.setOnSwitchListener((index, tabText) -> {
            if (index == 0) {
                mDataBinding.textureViewPreviewActivity.openFeaturePoints(0);
            } else {
                mDataBinding.textureViewPreviewActivity.closeFeaturePoints(0);
            }
            binding.switchChoiceHigh.setSelectedTab(index, false);
        });
        binding.switchChoiceMiddle.setCondition(2);
        binding.switchChoiceMiddle.setOnSwitchListener((index, tabText) -> {
            if (index == 0) {
                mDataBinding.textureViewPreviewActivity.openFeaturePoints(2);
            } else {
                mDataBinding.textureViewPreviewActivity.closeFeaturePoints(2);
            }
            binding.switchChoiceMiddle.setSelectedTab(index, false);
        });
        binding.switchChoiceLow.setCondition(3);
        binding.switchChoiceLow.setOnSwitchListener((index, tabText) -> {
            if (index == 0) {
                mDataBinding.textureViewPreviewActivity.openFeaturePoints(1);
            } else {
                mDataBinding.textureViewPreviewActivity.closeFeaturePoints(1);
            }
            binding.switchChoiceLow.setSelectedTab(index, false);
        });

        binding.btShowChoiceLanguage.setOnClickListener(v -> {
            mLanguageFactory.setListener((dialog, i) -> {
                if (i != sp.getInt("language_setting_index", 0)) {
                    dialog.dismiss();
                    sp.edit().putInt("language_setting_index", i).apply();
                    sp.edit().putString("language_setting", mLanguageFactory.getListKeys().get(i)).apply();
                    if (settingPopWindows != null) {
                        settingPopWindows.dismiss();
                    }
                    if (mUvcCameraHandler != null && !mUvcCameraHandler.isClosed()) {
                        mUvcCameraHandler.close();
                    }
                    // The language index and key are saved and the camera is closed first. Message
                    // 3, carrying the chosen index, is sent 500 ms later, so the close call is
                    // made before it. Picking the language that is already stored does nothing and
                    // leaves the dialog open.
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.e(TAG, "run: " + i);
                            mHandler.sendMessage(mHandler.obtainMessage(3, i));
                        }
                    }, 500);
                }
            });
            mLanguageFactory.createDialogListener();
            mLanguageFactory.createAlertDialog(mContext.get()).show();
        });
        binding.switchChoiceRecordAudio.setCondition(2);
        // The record-audio choice is stored as the raw tab index.
        binding.switchChoiceRecordAudio.setOnSwitchListener((index, tabText) -> sp.edit().putInt("record_audio_setting", index).apply());
        binding.switchChoiceSuperResolution.setOnSwitchListener((index, tabText) -> {
            // Tab 0 means super resolution is on. The choice is saved even when no camera handler
            // exists.
            sp.edit().putBoolean("super_resolution", index == 0).apply();
            if (index == 0) {
                if (mUvcCameraHandler != null) {
                    mUvcCameraHandler.isSuperResolution(true);
                }
            } else {
                if (mUvcCameraHandler != null) {
                    mUvcCameraHandler.isSuperResolution(false);
                }
            }
        });
        binding.imageHint01.setOnClickListener(v -> {
            // INVISIBLE keeps the hint's space in the layout, so the popup does not change size
            // when it is toggled.
            if (binding.hintTextView.getVisibility() == View.VISIBLE) {
                binding.hintTextView.setVisibility(View.INVISIBLE);
            } else {
                binding.hintTextView.setVisibility(View.VISIBLE);
            }
        });
        binding.switchGainSwitchMode.setOnSwitchListener((index, tabText) -> {
            // Auto gain greys out the manual gain label and disables the manual switch. Turning
            // auto gain off restores both.
            sp.edit().putBoolean("auto_switch_gain", index == 0).apply();
            if (index == 0) {
                binding.tvHighLowTempGainInfo.setTextColor(requireActivity().getColor(R.color.bg_unused));
                binding.switchHighlowGain.setEnabled(false);
                mDataBinding.textureViewPreviewActivity.setAutoSwitchGain(true);
            } else {
                binding.tvHighLowTempGainInfo.setTextColor(Color.WHITE);
                binding.switchHighlowGain.setEnabled(true);
                mDataBinding.textureViewPreviewActivity.setAutoSwitchGain(false);
            }
        });
        binding.switchHighlowGain.setOnSwitchListener((index, tabText) -> {
            sp.edit().putInt("gain_toggle_setting", index).apply();
            if (DYTApplication.getRobotSingle() == DYTRobotSingle.S0_256_196) {
                if (index == 0) {
                    // The three S0 gain steps are posted on the same handler with rising delays of
                    // 200, 1000 and 1800 ms, so they run in this order. The gain value goes first,
                    // then 32768, then the shutter refresh; shortening the gaps may make them
                    // arrive too close together.
                    mHandler.postDelayed(() -> setValue(512, 32800), 200);
                } else {
                    mHandler.postDelayed(() -> setValue(512, 32801), 200);
                }
                mHandler.postDelayed(() -> setValue(512, 32768), 1000);
                mHandler.postDelayed(() -> mUvcCameraHandler.whenShutRefresh(), 1800);
            } else if (DYTApplication.getRobotSingle() == DYTRobotSingle.TinYC_256_192) {
                loadingDialog.show();
                if (index == 0) {
                    // The TinYC gain write runs off the UI thread. Its result is applied on the UI
                    // thread, where a failed write moves the switch back to the tab it came from.
                    // The loading dialog is dismissed whether the write succeeds or fails.
                    new Thread(() -> {
                        boolean isSuccess = mUvcCameraHandler.setMachineSetting(512, 1, 1);
                        getActivity().runOnUiThread(() -> {
                            if (!isSuccess) {
                                binding.switchHighlowGain.setSelectedTab(1, false);
                            }
                            loadingDialog.dismiss();
                            mDataBinding.textureViewPreviewActivity.setCurrentGainMode(0);
                        });
                    }).start();
                } else {
                    new Thread(() -> {
                        boolean isSuccess = mUvcCameraHandler.setMachineSetting(512, 0, 0);
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (!isSuccess) {
                                    binding.switchHighlowGain.setSelectedTab(0, false);
                                }
                                loadingDialog.dismiss();
                                mDataBinding.textureViewPreviewActivity.setCurrentGainMode(1);
                            }
                        });
                    }).start();
                }
            }
        });
        binding.etCameraSettingEmittance.addTextChangedListener(new DecimalInputTextWatcher(binding.etCameraSettingEmittance, 5, 2));
        binding.etCameraSettingEmittance.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            switch (actionId) {
                case EditorInfo.IME_ACTION_DONE: {
                    if (TextUtils.isEmpty(textView.getText().toString())) {
                        return true;
                    }
                    float emittance = Float.parseFloat(textView.getText().toString());
                    // Emittance must lie from 0.01 to 1 inclusive, so 0 is rejected.
                    if (emittance > 1f || emittance < 0.01f) {
                        showToast(getString(R.string.toast_range_float, 0.01f, 1f));
                        return true;
                    } else {
                        textView.clearFocus();
                    }
                    // Nothing is saved when there is no camera handler. The keyboard is still
                    // hidden once the value passes the range check.
                    if (mUvcCameraHandler != null) {
                        if (DYTApplication.getRobotSingle() == DYTRobotSingle.S0_256_196) {
                            sendS0Order(emittance, 16);
                        } else if (DYTApplication.getRobotSingle() == DYTRobotSingle.TinYC_256_192) {
                            mUvcCameraHandler.sendOrder(512, emittance, 3);
                        }
                        sp.edit().putFloat("setting_emittance", emittance).apply();
                        showToast(R.string.toast_complete_Emittance);
                    }
                    hideInput(textView.getWindowToken());
                }
                // The DONE case has no break and falls into default. Every editor action therefore
                // returns true and is consumed, including ones that were ignored or rejected.
                default:
                    return true;
            }
        });
        binding.btSettingDefault.setOnClickListener(v -> {
            toSettingDefault();
            if (mCurrentDeviceType.name().contains("S0")) {
                // Humidity 50 is stored as 0.5. The text fields show the defaults in the current
                // unit, while the stored values stay in the converted form used by
                // inputValue2Temp. Only the correction value is pushed to the handler here.
                binding.etCameraSettingHumidity.setText(String.format(Locale.CHINESE, "%s", 50));
                sp.edit().putFloat("setting_humidity", 0.5f).apply();
            }
            binding.etCameraSettingReflect.setText(String.format(Locale.CHINESE, "%d",
                    (int) refreshValueByTempUnit(25f)));
            binding.etCameraSettingRevise.setText(String.format(Locale.CHINESE,
                    "%s", refreshValueByTempUnit(0f)));
            binding.etCameraSettingEmittance.setText(String.format(Locale.CHINESE, "%s", 1f));
            binding.etCameraSettingFreeAirTemp.setText(String.format(Locale.CHINESE, "%d",
                    (int) refreshValueByTempUnit(25f)));
            sp.edit().putFloat("setting_environment", 25).apply();
            sp.edit().putFloat("setting_reflect", 25).apply();
            sp.edit().putFloat("setting_emittance", 1f).apply();
            sp.edit().putFloat("setting_correction", 0).apply();
            if (mUvcCameraHandler != null) {
                mUvcCameraHandler.setAdjustedValue(0f);
            }
        });
        binding.etCameraSettingRevise.addTextChangedListener(new DecimalInputTextWatcher(binding.etCameraSettingRevise, 6, 2));
        binding.etCameraSettingRevise.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            switch (actionId) {
                case EditorInfo.IME_ACTION_DONE: {
                    if (TextUtils.isEmpty(textView.getText().toString()) || "-".equals(textView.getText().toString()) ||
                            "-.".equals(textView.getText().toString())) {
                        return true;
                    }
                    // The limit of ±20 is checked after inputValue2Temp has converted the typed
                    // value. getBorderValue converts the limits back for the message, so the toast
                    // shows them in the unit the user sees.
                    float revise = inputValue2Temp(Float.parseFloat(textView.getText().toString()));
                    if (revise > 20 || revise < -20) {
                        showToast(getString(R.string.toast_range_float, getBorderValue(-20f), getBorderValue(20f)));
                        return true;
                    }
                    if (mUvcCameraHandler != null) {
                        if (DYTApplication.getRobotSingle() == DYTRobotSingle.S0_256_196) {
                        } else if (DYTApplication.getRobotSingle() == DYTRobotSingle.TinYC_256_192) {
                        }
                        mUvcCameraHandler.setAdjustedValue(revise);
                        sp.edit().putFloat("setting_correction", revise).apply();
                        showToast(R.string.toast_complete_Revise);
                    }
                    hideInput(textView.getWindowToken());
                }
                default:
                    return true;
            }
        });
        binding.etCameraSettingReflect.addTextChangedListener(new DecimalInputTextWatcher(binding.etCameraSettingReflect, 7, 2));
        binding.etCameraSettingReflect.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            switch (actionId) {
                case EditorInfo.IME_ACTION_DONE: {
                    if (TextUtils.isEmpty(textView.getText().toString()) || "-".equals(textView.getText().toString()) ||
                            "-.".equals(textView.getText().toString())) {
                        return true;
                    }
                    // the field accepts decimals, the value itself is used as a whole number
                    float reflect = inputValue2Temp((int) Float.parseFloat(textView.getText().toString()));
                    // The reflect temperature must lie from -20 to 120 inclusive after conversion.
                    // Only the TinYC command gets the value cut to a whole number.
                    if (reflect > 120 || reflect < -20) {
                        showToast(getString(R.string.toast_range_int, Math.round(getBorderValue(-20f)),
                                Math.round(getBorderValue(120f))));
                        return true;
                    }
                    if (mUvcCameraHandler != null) {
                        if (DYTApplication.getRobotSingle() == DYTRobotSingle.S0_256_196) {
                            sendS0Order(reflect, 4);
                        } else if (DYTApplication.getRobotSingle() == DYTRobotSingle.TinYC_256_192) {
                            mUvcCameraHandler.sendOrder(512, (int) reflect, 1);
                        }
                        sp.edit().putFloat("setting_reflect", reflect).apply();
                        showToast(R.string.toast_complete_Reflect);
                    }
                    hideInput(textView.getWindowToken());
                }
                default:
                    return true;
            }
        });

        binding.etCameraSettingFreeAirTemp.addTextChangedListener(new DecimalInputTextWatcher(binding.etCameraSettingFreeAirTemp, 7, 2));
        binding.etCameraSettingFreeAirTemp.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            switch (actionId) {
                case EditorInfo.IME_ACTION_DONE: {
                    if (TextUtils.isEmpty(textView.getText().toString()) || "-".equals(textView.getText().toString()) ||
                            "-.".equals(textView.getText().toString())) {
                        return true;
                    }
                    // the field accepts decimals, the value itself is used as a whole number
                    float temp = inputValue2Temp((int) Float.parseFloat(textView.getText().toString()));
                    // The free-air temperature must lie from -20 to 50 inclusive after conversion.
                    if (temp > 50 || temp < -20) {
                        showToast(getString(R.string.toast_range_int, Math.round(getBorderValue(-20f)),
                                Math.round(getBorderValue(50f))));
                        return true;
                    }
                    if (mUvcCameraHandler != null) {
                        if (DYTApplication.getRobotSingle() == DYTRobotSingle.S0_256_196) {
                            sendS0Order(temp, 8);
                        } else if (DYTApplication.getRobotSingle() == DYTRobotSingle.TinYC_256_192) {
                            mUvcCameraHandler.sendOrder(512, (int) temp, 2);
                        }
                        sp.edit().putFloat("setting_environment", temp).apply();
                        showToast(R.string.toast_complete_FreeAirTemp);
                    }
                    hideInput(textView.getWindowToken());
                }
                default:
                    return true;
            }
        });

        binding.switchChoiceTempUnit.setCondition(1);
        binding.switchChoiceTempUnit.setText(DYConstants.tempUnit).setOnSwitchListener((index, tabText) -> {
            mDataBinding.dragTempContainerPreviewActivity.setTempSuffix(index);
            sp.edit().putInt("temp_unit", index).apply();
            // apply() updates the in-memory preferences at once, so these reads already see the
            // unit saved just above. The put must stay before them.
            binding.tvCameraSettingRevise.setText(String.format(getString(R.string.SettingCameraParams_Revise), DYConstants.tempUnit[sp.getInt("temp_unit", 0)]));
            binding.tvCameraSettingReflect.setText(String.format(getString(R.string.SettingCameraParams_ReflectTemp), DYConstants.tempUnit[sp.getInt("temp_unit", 0)]));
            binding.tvCameraSettingFreeAirTemp.setText(String.format(getString(R.string.SettingCameraParams_FreeAirTemp), DYConstants.tempUnit[sp.getInt("temp_unit", 0)]));
            // The fields are refilled from the stored values, converted into the newly chosen
            // unit. Free-air and reflect temperatures are shown truncated to whole numbers.
            binding.etCameraSettingRevise.setText(String.valueOf(refreshValueByTempUnit(sp.getFloat("setting_correction", 0))));
            binding.etCameraSettingFreeAirTemp.setText(String.valueOf((int) refreshValueByTempUnit(sp.getFloat("setting_environment", 0))));
            binding.etCameraSettingReflect.setText(String.valueOf((int) refreshValueByTempUnit(sp.getFloat("setting_reflect", 0))));
        });

        settingPopWindows = new PopupWindow(binding.getRoot(), ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        settingPopWindows.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // The size is taken from clPreviewActivity, which reports 0 until it has been laid out.
        // The popup height is half the container plus 10 dp, and its width is the container minus
        // 60 dp.
        settingPopWindows.setHeight(mDataBinding.clPreviewActivity.getHeight() / 2 +
                DensityUtil.dp2px(mContext.get(), 10));
        settingPopWindows.setWidth(mDataBinding.clPreviewActivity.getWidth() - DensityUtil.dp2px(mContext.get(), 60));
        settingPopWindows.setFocusable(true);
        settingPopWindows.setOutsideTouchable(true);
        settingPopWindows.setTouchable(true);
        // On dismissal the settings are committed on a worker thread. A TinYC saves its camera
        // parameters, and an S0 receives value 33023.
        settingPopWindows.setOnDismissListener(() -> {
            if (mUvcCameraHandler != null) {
                new Thread(() -> {
                    if (DYTApplication.getRobotSingle() == DYTRobotSingle.TinYC_256_192) {
                        mUvcCameraHandler.tinySaveCameraParams();
                    }
                    if (DYTApplication.getRobotSingle() == DYTRobotSingle.S0_256_196) {
                        setValue(512, 33023);
                    }
                }).start();
            }
        });
    }

}
