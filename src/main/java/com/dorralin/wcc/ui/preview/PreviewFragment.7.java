package com.dorralin.wcc.ui.preview;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.SensorEventListener;
import android.os.Environment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.Lifecycle;
import com.dorralin.wcc.R;
import com.dorralin.wcc.cameracommon.callback.ITextureViewAutoGainStateCallback;
import com.dorralin.wcc.cameracommon.callback.PhotoCallback;
import com.dorralin.wcc.cameracommon.encoder.MediaMuxerWrapper;
import com.dorralin.wcc.cameracommon.usbcameracommon.UVCCameraHandler;
import com.dorralin.wcc.cameracommon.widget.CameraViewInterface;
import com.dorralin.wcc.common.base.BaseFragment;
import com.dorralin.wcc.common.widget.NumberPickerView;
import com.dorralin.wcc.common.widget.dragView.DrawLineRectHint;
import com.dorralin.wcc.common.widget.dragView.MeasureEntity;
import com.dorralin.wcc.common.widget.dragView.MeasureTempContainerView;
import com.dorralin.wcc.common.widget.dragView.ModePreviewListener;
import com.dorralin.wcc.databinding.FragmentPreviewBinding;
import com.dorralin.wcc.databinding.PopFunctionFlipBinding;
import com.dorralin.wcc.databinding.PopHighlowcenterTraceBinding;
import com.dorralin.wcc.databinding.PopPaletteChoiceBinding;
import com.dorralin.wcc.databinding.PopPatternTraceBinding;
import com.dorralin.wcc.databinding.PopTempModeChoiceBinding;
import com.dorralin.wcc.widget.MyNumberPicker;
import com.serenegiant.usb.DYDeviceType;
import com.serenegiant.usb.IDecodeStateUICallback;
import com.serenegiant.usb.IUVCStatusCallBack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

public class PreviewFragment extends BaseFragment<FragmentPreviewBinding> implements SensorEventListener,
        IDecodeStateUICallback, IUVCStatusCallBack, ITextureViewAutoGainStateCallback,
        CameraViewInterface.Callback, ModePreviewListener,
        NumberPickerView.OnValueChangeListener, PhotoCallback {
    private boolean isSavePhoto = false;
    private UVCCameraHandler mUvcCameraHandler;
    private PopupWindow PLRPopupWindows;
    private SharedPreferences sp;
    private int alrmTempUnitIndex = 0;
    private PopTempModeChoiceBinding tempModeChoiceBinding;
    //设备类型
    private int devices_PreviewFragment;
    private PopupWindow mFlipPopWindows;
    private MyNumberPicker myNumberPicker;
    private int cycleIndex = 0;
    private DYDeviceType mCurrentDeviceType = DYDeviceType.NONE;

    /**
     * Posted 3000 ms after each capture attempt. It clears the capture lock and makes the photo
     * button clickable again.
     */
    private final Runnable isCaptureCallback = () -> {
        isSavePhoto = false;
        mDataBinding.ivPreviewLeftTakePhoto.setClickable(true);
    };


    private void initListener() {
        mDataBinding.jiaZaiBg.setBackgroundColor(getBackgroundColor());
        mDataBinding.blackCloth.setBackgroundColor(getBackgroundColor());
        startAnimation();
        startRotationAnimation();

        mDataBinding.btTest01.setOnClickListener(v -> {

        });

        mDataBinding.toggleHighTempAlarm.setOnClickListener(v -> {
            unPLRPop();

            // The unit is re-read on every tap, so the picker follows a unit changed since it was
            // created.
            alrmTempUnitIndex = sp.getInt("temp_unit", 0);
            mDataBinding.toggleHighTempAlarm.setSelected(!mDataBinding.toggleHighTempAlarm.isSelected());
            if (mDataBinding.toggleHighTempAlarm.isSelected()) {
                // The picker is created once. Later taps only push the stored threshold and the
                // current unit into it.
                if (myNumberPicker == null) {
                    myNumberPicker = new MyNumberPicker(mContext.get(), sp.getFloat("overTemp", 0.0F), alrmTempUnitIndex, getBackgroundColor());
                    myNumberPicker.setListener(new MyNumberPicker.SetCompleteListener() {
                        @Override
                        public void onSetComplete(float temp) {
                            mDataBinding.dragTempContainerPreviewActivity.openHighTempAlarm(temp);
                            mDataBinding.textureViewPreviewActivity.startTempAlarm(temp);
                            // The confirmed threshold is stored as overTemp and becomes the
                            // picker's starting value next time.
                            sp.edit().putFloat("overTemp", temp).apply();
                        }

                        @Override
                        public void onCancelListener() {
                            // Cancelling the picker undoes the selection made at the start of the
                            // tap, so the toggle does not stay on without a threshold.
                            mDataBinding.toggleHighTempAlarm.setSelected(false);
                        }
                    });
                } else {
                    myNumberPicker.setmType(sp.getFloat("overTemp", 0.0F), alrmTempUnitIndex);
                }
                // A non-cancelable dialog ends only through onSetComplete or onCancelListener,
                // which keeps the toggle in step with the alarm.
                myNumberPicker.setCancelable(false);
                myNumberPicker.show(requireActivity().getSupportFragmentManager(), null);
            } else {
                mDataBinding.textureViewPreviewActivity.stopTempAlarm();
                mDataBinding.dragTempContainerPreviewActivity.closeHighTempAlarm();
            }
        });

        mDataBinding.ivPreviewLeftPalette.setOnClickListener(v -> {
            View view = LayoutInflater.from(mContext.get()).inflate(R.layout.pop_palette_choice, null);
            PopPaletteChoiceBinding paletteChoiceBinding = DataBindingUtil.bind(view);
            paletteChoiceBinding.paletteLayoutTiehong.setOnClickListener(paletteChoiceListener);
            paletteChoiceBinding.paletteLayoutCaihong.setOnClickListener(paletteChoiceListener);
            paletteChoiceBinding.paletteLayoutHongre.setOnClickListener(paletteChoiceListener);
            paletteChoiceBinding.paletteLayoutHeire.setOnClickListener(paletteChoiceListener);
            paletteChoiceBinding.paletteLayoutBaire.setOnClickListener(paletteChoiceListener);
            paletteChoiceBinding.paletteLayoutLenglan.setOnClickListener(paletteChoiceListener);
            setViewBackgroundColor(paletteChoiceBinding.clPaletteContainer);
            unPLRPop();
            PLRPopupWindows = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            PLRPopupWindows.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            PLRPopupWindows.setHeight(mDataBinding.llContainerPreviewSeekbar.getHeight());
            PLRPopupWindows.setWidth(mDataBinding.llContainerPreviewSeekbar.getWidth());
            PLRPopupWindows.setFocusable(false);
            PLRPopupWindows.setOutsideTouchable(true);
            PLRPopupWindows.setTouchable(true);
            // A y offset of minus the container height places the popup exactly over the seekbar
            // container, which it matches in width and height.
            PLRPopupWindows.showAsDropDown(mDataBinding.llContainerPreviewSeekbar, 0, -mDataBinding.llContainerPreviewSeekbar.getHeight(), Gravity.CENTER);
            PLRPopupWindows.getContentView().setRotation(0);
        });

        mDataBinding.ivPreviewRightTempMode.setOnClickListener(v -> {
            mDataBinding.popCoefficientRegulation.setAlpha(0f);
            // The fragment registers as mode preview listener before the mode popup opens, so mode
            // callbacks reach it.
            mDataBinding.dragTempContainerPreviewActivity.setModePreviewListener(this);
            stopTimer_Coerfficient();
            View view = LayoutInflater.from(mContext.get()).inflate(R.layout.pop_temp_mode_choice, null);
            View constraintLayout = view.findViewById(R.id.cl_temp_mode_container);
            setViewBackgroundColor(constraintLayout);

            tempModeChoiceBinding = DataBindingUtil.bind(view);
            // Device type 0 gets no listeners on the mode icons. Only that type lets an outside
            // touch dismiss this popup.
            if (devices_PreviewFragment != 0) {
                tempModeChoiceBinding.ivTempModeLine.setOnClickListener(tempModeCheckListener);
                tempModeChoiceBinding.ivTempModePoint.setOnClickListener(tempModeCheckListener);
                tempModeChoiceBinding.ivTempModeRectangle.setOnClickListener(tempModeCheckListener);
            }
            unPLRPop();
            PLRPopupWindows = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            PLRPopupWindows.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            PLRPopupWindows.setHeight(mDataBinding.llContainerPreviewSeekbar.getHeight());
            PLRPopupWindows.setWidth(mDataBinding.llContainerPreviewSeekbar.getWidth());
            PLRPopupWindows.setFocusable(false);
            PLRPopupWindows.setOutsideTouchable((devices_PreviewFragment == 0));
            PLRPopupWindows.setTouchable(true);
            PLRPopupWindows.showAsDropDown(mDataBinding.llContainerPreviewSeekbar, 0, -mDataBinding.llContainerPreviewSeekbar.getHeight(), Gravity.CENTER);
            PLRPopupWindows.getContentView().setRotation(0);
        });

        mDataBinding.toggleShowHighLowTemp.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mDataBinding.popCoefficientRegulation.setAlpha(0f);
            stopTimer_Coerfficient();
            View view = null;
            if (devices_PreviewFragment == 1) {
                view = LayoutInflater.from(mContext.get()).inflate(R.layout.pop_highlowcenter_trace, null);
                PopHighlowcenterTraceBinding highlowcenterTraceBinding = DataBindingUtil.bind(view);
                setViewBackgroundColor(highlowcenterTraceBinding.clTempMaxMinContainer);
                highlowcenterTraceBinding.cbMainPreviewHighlowcenterTraceHigh.setOnCheckedChangeListener(highLowCenterCheckListener);
                highlowcenterTraceBinding.cbMainPreviewHighlowcenterTraceLow.setOnCheckedChangeListener(highLowCenterCheckListener);
                highlowcenterTraceBinding.cbMainPreviewHighlowcenterTraceCenter.setOnCheckedChangeListener(highLowCenterCheckListener);
            } else if (devices_PreviewFragment == 2) {
                view = LayoutInflater.from(mContext.get()).inflate(R.layout.pop_pattern_trace, null);
                PopPatternTraceBinding patternTraceBinding = DataBindingUtil.bind(view);
                setViewBackgroundColor(patternTraceBinding.fusionMode);
                patternTraceBinding.patternLayoutInfrared.setOnClickListener(patternChoiceListener);
                patternTraceBinding.patternLayoutVisibleLight.setOnClickListener(patternChoiceListener);
                patternTraceBinding.patternLayoutEdgeBlending.setOnClickListener(patternChoiceListener);
                patternTraceBinding.patternLayoutEdgeBlendingBlack.setOnClickListener(patternChoiceListener);
                patternTraceBinding.patternLayoutDegreesOfFusion.setOnClickListener(patternChoiceListener);
                patternTraceBinding.patternLayoutPictureInPicturen.setOnClickListener(patternChoiceListener);
            }
            unPLRPop();
            PLRPopupWindows = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            PLRPopupWindows.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            PLRPopupWindows.setHeight(mDataBinding.llContainerPreviewSeekbar.getHeight());
            PLRPopupWindows.setWidth(mDataBinding.llContainerPreviewSeekbar.getWidth());
            PLRPopupWindows.setFocusable(false);
            PLRPopupWindows.setOutsideTouchable(true);
            PLRPopupWindows.setTouchable(true);
            PLRPopupWindows.showAsDropDown(mDataBinding.llContainerPreviewSeekbar, 0, -mDataBinding.llContainerPreviewSeekbar.getHeight(), Gravity.CENTER);
            PLRPopupWindows.getContentView().setRotation(0);
        });

        mDataBinding.cbFunctionFlip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                unPLRPop();
                // The flip popup is built once and reused. The three checkbox states are refreshed
                // from SharedPreferences on every show, so the popup reflects values changed
                // elsewhere, for example by reset.
                if (mFlipPopWindows == null) {
                    View view = LayoutInflater.from(mContext.get()).inflate(R.layout.pop_function_flip, null);
                    PopFunctionFlipBinding flipBinding = DataBindingUtil.bind(view);
                    setViewBackgroundColor(flipBinding.previewFlip);

                    flipBinding.cbVerticalMirror.setOnClickListener(mFlipClickListener);
                    flipBinding.cbHorizontalMirror.setOnClickListener(mFlipClickListener);
                    flipBinding.cbOrientationLock.setOnClickListener(mFlipClickListener);

                    mFlipPopWindows = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    mFlipPopWindows.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
                    mFlipPopWindows.setHeight(mDataBinding.llContainerPreviewSeekbar.getHeight());
                    mFlipPopWindows.setWidth(mDataBinding.llContainerPreviewSeekbar.getWidth());
                    mFlipPopWindows.setFocusable(false);
                    mFlipPopWindows.setOutsideTouchable(true);
                    mFlipPopWindows.setTouchable(true);
                }
                ((CheckBox) mFlipPopWindows.getContentView().findViewById(R.id.cb_horizontal_mirror)).setSelected(sp.getInt("Vertical", 0) == 180);
                ((CheckBox) mFlipPopWindows.getContentView().findViewById(R.id.cb_vertical_mirror)).setSelected(sp.getInt("Horizontal", 0) == 90);
                ((CheckBox) mFlipPopWindows.getContentView().findViewById(R.id.cb_orientation_lock)).setSelected(sp.getBoolean("FlipLock", false));

                // The popup is shown only while the host activity is RESUMED. A check change
                // delivered at another time only refreshes the checkbox states.
                if (requireActivity().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                    mFlipPopWindows.showAsDropDown(mDataBinding.llContainerPreviewSeekbar, 0, -mDataBinding.llContainerPreviewSeekbar.getHeight(), Gravity.CENTER);
                }
            }
        });

        mDataBinding.toggleAreaCheck.setOnClickListener(v -> {
            unPLRPop();
            // Area check does nothing unless the camera is previewing.
            if (mUvcCameraHandler == null || !mUvcCameraHandler.isPreviewing()) return;
            if (devices_PreviewFragment == 1) {
                mDataBinding.customSeekbarPreviewFragment.setThumbLockState(false);
                // Area check and the fixed temperature bar exclude each other. Turning area check
                // on clears the fixed bar and disables the temperature range render first.
                if (mDataBinding.toggleFixedTempBar.isSelected()) {
                    mDataBinding.toggleFixedTempBar.setSelected(false);
                    mDataBinding.customSeekbarPreviewFragment.setWidgetMode(0);
                    if (mUvcCameraHandler != null) {
                        mUvcCameraHandler.renderTempRangeDisable();
                    }
                }
                // This return comes after the fixed bar may already have been cleared. That change
                // stays in effect even when area check is not applied.
                if (mUvcCameraHandler == null || !mUvcCameraHandler.snRightIsPreviewing())
                    return;
                // Selection is flipped only after the handler call. Here "not selected" means area
                // check is currently off and is being turned on.
                if (!mDataBinding.toggleAreaCheck.isSelected()) {
                    mDataBinding.dragTempContainerPreviewActivity.openAreaCheck(mDataBinding.textureViewPreviewActivity.getWidth(), mDataBinding.textureViewPreviewActivity.getHeight());
                    int[] area = mDataBinding.dragTempContainerPreviewActivity.getAreaIntArray();
                    mUvcCameraHandler.setArea(area);
                    mUvcCameraHandler.setAreaCheck(1);
                } else {
                    mUvcCameraHandler.setAreaCheck(0);
                }
                mDataBinding.toggleAreaCheck.setSelected(!mDataBinding.toggleAreaCheck.isSelected());

            } else if (devices_PreviewFragment == 2) {
                // The panel's alpha doubles as its visibility flag, 0 for hidden and 1 for shown.
                // The timer is stopped before being started, so only one timer runs.
                if (mDataBinding.popCoefficientRegulation.getAlpha() == 0f) {
                    mDataBinding.popCoefficientRegulation.setAlpha(1f);
                    stopTimer_Coerfficient();
                    startTimer_Coerfficient();
                } else {
                    mDataBinding.popCoefficientRegulation.setAlpha(0f);
                    stopTimer_Coerfficient();
                }
                mDataBinding.coefficientXY.setVisibility(View.VISIBLE);
                int xCoefficient = sp.getInt("X_Coefficient", 0);
                int yCoefficient = sp.getInt("Y_Coefficient", 0);
                mDataBinding.coefficientXY.getPaint().setStyle(Paint.Style.STROKE);
                mDataBinding.coefficientXY.getPaint().setStrokeWidth(3);
                mDataBinding.coefficientXY.getPaint().setColor(Color.BLACK);
                mDataBinding.coefficientXY.getPaint().setShadowLayer(5, 0, 0, Color.BLACK);
                // X is shown negated. A stored X_Coefficient of 5 and Y_Coefficient of 3 display
                // as "X: -5" and "Y: 3".
                mDataBinding.coefficientXY.setText(String.format("X: %d \nY: %d ", -xCoefficient, yCoefficient));
                mDataBinding.toggleShowHighLowTemp.setBackgroundResource(R.drawable.selector_main_preview_pattern_edge);
                // On device type 2 the area button also forces pattern 2. It persists that pattern
                // and its button background, so both agree the next time they are read.
                sp.edit().putInt("PatterBG", R.drawable.selector_main_preview_pattern_edge).apply();
                mUvcCameraHandler.myPattern(2);
                sp.edit().putInt("Pattern", 2).apply();

                //按钮的单击事件
                mDataBinding.coefficientRegulationUp.setOnClickListener(coefficientChoiceListener);
                mDataBinding.coefficientRegulationDown.setOnClickListener(coefficientChoiceListener);
                mDataBinding.coefficientRegulationLeft.setOnClickListener(coefficientChoiceListener);
                mDataBinding.coefficientRegulationRight.setOnClickListener(coefficientChoiceListener);
            }
        });

        mDataBinding.toggleFixedTempBar.setOnClickListener(v -> {
            unPLRPop();
            if (mUvcCameraHandler == null || !mUvcCameraHandler.snRightIsPreviewing()) {
                return;
            }
            mDataBinding.customSeekbarPreviewFragment.setThumbLockState(false);
            // Same exclusion in the other direction: enabling or toggling the fixed bar switches
            // area check off in the handler as well.
            if (mDataBinding.toggleAreaCheck.isSelected()) {
                mDataBinding.toggleAreaCheck.setSelected(false);
                if (mUvcCameraHandler == null)
                    return;
                mUvcCameraHandler.setAreaCheck(0);
            }

            mDataBinding.toggleFixedTempBar.setSelected(!mDataBinding.toggleFixedTempBar.isSelected());
            if (mDataBinding.toggleFixedTempBar.isSelected()) {
                mDataBinding.customSeekbarPreviewFragment.setWidgetMode(1);
            } else {
                mDataBinding.customSeekbarPreviewFragment.setWidgetMode(0);
                if (mUvcCameraHandler != null) {
                    mUvcCameraHandler.renderTempRangeDisable();
                }
            }
            // Called after the flip, so the handler receives the new fixed-bar state.
            mUvcCameraHandler.fixedTempStripChange(mDataBinding.toggleFixedTempBar.isSelected());
        });

        mDataBinding.ivPreviewLeftReset.setOnClickListener(v -> {
            unPLRPop();
            if (mUvcCameraHandler == null || !mUvcCameraHandler.snRightIsPreviewing()){
                return;
            }
            mDataBinding.popCoefficientRegulation.setAlpha(0f);
            stopTimer_Coerfficient();
            //清除所有框、线段、点
            mDataBinding.dragTempContainerPreviewActivity.clearAll();
            if (mDataBinding.toggleAreaCheck.isSelected()) {
                mDataBinding.toggleAreaCheck.setSelected(false);
                mUvcCameraHandler.setAreaCheck(0);
            }
            if (mDataBinding.customSeekbarPreviewFragment.getThumbLockState()) {
                mDataBinding.customSeekbarPreviewFragment.setThumbLockState(false);
            }
            mUvcCameraHandler.resetRender();
            mDataBinding.customSeekbarPreviewFragment.setPercentSelectedMaxValue(1d);
            mDataBinding.customSeekbarPreviewFragment.setPercentSelectedMinValue(0d);
            mUvcCameraHandler.resetUIState();
            // Writing 0 and false here makes the flip popup show every mirror and the lock
            // unchecked the next time it opens.
            sp.edit().putInt("Horizontal", 0).apply();
            sp.edit().putInt("Vertical", 0).apply();
            sp.edit().putBoolean("FlipLock", false).apply();
            mUvcCameraHandler.setDirectionlock(false);
            // Sensor landscape is restored because the orientation lock is cleared just above.
            requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

            mDataBinding.toggleHighTempAlarm.setSelected(false);
            mDataBinding.textureViewPreviewActivity.stopTempAlarm();
            mDataBinding.dragTempContainerPreviewActivity.closeHighTempAlarm();
            if (mDataBinding.toggleFixedTempBar.isSelected()) {
                mDataBinding.toggleFixedTempBar.setSelected(false);
                mDataBinding.customSeekbarPreviewFragment.setWidgetMode(0);
                mUvcCameraHandler.renderTempRangeDisable();
                mUvcCameraHandler.fixedTempStripChange(mDataBinding.toggleFixedTempBar.isSelected());
            }

            //TextureView
            mDataBinding.textureViewPreviewActivity.openFeaturePoints(0);
            mDataBinding.textureViewPreviewActivity.openFeaturePoints(1);
            mDataBinding.textureViewPreviewActivity.openFeaturePoints(2);

            // 清除预览区域的按钮切换状态
            sp.edit().putInt("mSelectedTab_High", 0).apply();
            sp.edit().putInt("mSelectedTab_Middle", 0).apply();
            sp.edit().putInt("mSelectedTab_Low", 0).apply();

            // Both steps run on mHandler, the first after 200 ms and the second after 500 ms, so
            // setValue always runs before whenShutRefresh. mUvcCameraHandler is read when each
            // delayed step runs, not when it is posted.
            mHandler.postDelayed(() -> {
                setValue(0x200, 0x8000);
            }, 200);
            mHandler.postDelayed(() -> {
                mUvcCameraHandler.whenShutRefresh();
            }, 500);
        });

        mDataBinding.ivPreviewLeftTakePhoto.setOnClickListener(v -> {
            unPLRPop();
            if (mUvcCameraHandler == null || !mUvcCameraHandler.snRightIsPreviewing()) {
                showToast(getResources().getString(R.string.toast_need_connect_camera));
                return;
            }
            mDataBinding.popCoefficientRegulation.setAlpha(0f);
            stopTimer_Coerfficient();
            // isSavePhoto blocks a second capture until isCaptureCallback clears it. It is set
            // even when the file could not be created, so a failed attempt still locks capture for
            // 3000 ms.
            if (!isSavePhoto) {
                // Objects.requireNonNull throws a NullPointerException here if getCaptureFile
                // returns null, so the tap ends before any file is touched.
                String jpgName = Objects.requireNonNull(MediaMuxerWrapper.getCaptureFile(Environment.DIRECTORY_DCIM, ".jpg")).toString();
                Log.e(TAG, "initListener: " + jpgName);
                // Opening and at once closing a FileOutputStream creates an empty file at jpgName.
                // The native capture is only called if that file exists afterwards; if creation
                // fails, nothing is captured.
                FileOutputStream fileOutputStream = null;
                try {
                    fileOutputStream = new FileOutputStream(jpgName);
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fileOutputStream != null) {
                        try {
                            fileOutputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                isSavePhoto = true;
                File file1 = new File(jpgName);
                if (file1.exists()) {
                    Log.e(TAG, "拍照创建文件成功，调用写入数据的JNI");
                    mUvcCameraHandler.capturePhoto(jpgName, mDataBinding.textureViewPreviewActivity.getWidth(), mDataBinding.textureViewPreviewActivity.getHeight());
                } else {
                    Log.e(TAG, "拍照创建文件失败，调用删除文件");
                }

                // Removing any pending reset before posting keeps only one reset queued, so the
                // lock always ends 3000 ms after the latest capture.
                mHandler.removeCallbacks(isCaptureCallback);
                mHandler.postDelayed(isCaptureCallback, 3000);
            }
        });

        mDataBinding.btPreviewLeftRecord.setOnClickListener(v -> {
            unPLRPop();
            if (mUvcCameraHandler == null || !mUvcCameraHandler.snRightIsPreviewing()) {
                // When no camera is previewing, the record timer is stopped so no elapsed time
                // keeps counting.
                stopTimer();
                showToast(getResources().getString(R.string.toast_need_connect_camera));
                return;
            }
            mDataBinding.popCoefficientRegulation.setAlpha(0f);
            stopTimer_Coerfficient();
            // Recording is stopped only when the button and the handler both report recording, and
            // started only when both report idle.
            if (mDataBinding.btPreviewLeftRecord.isSelected() && mUvcCameraHandler.isRecording()) {
                stopTimer();
                mUvcCameraHandler.stopRecording();
            } else if (!mDataBinding.btPreviewLeftRecord.isSelected() && !mUvcCameraHandler.isRecording()) {
                if (mUvcCameraHandler.snRightIsPreviewing()) {
                    startTimer();
                    mUvcCameraHandler.startRecording(sp.getInt("record_audio_setting", 1));
                }
            }
            // The button's selected state flips on every tap that reaches this point, whichever
            // branch ran.
            mDataBinding.btPreviewLeftRecord.setSelected(!mDataBinding.btPreviewLeftRecord.isSelected());
        });

        mDataBinding.ivPreviewLeftGallery.setOnClickListener(v -> {
            mDataBinding.popCoefficientRegulation.setAlpha(0f);
            stopTimer_Coerfficient();
            // Any running recording is stopped before the gallery opens.
            if (checkRecording()) {
                closeRecording();
            }
            startActivity(new Intent(requireActivity(), AlbumActivity.class));
        });

        mDataBinding.ivPreviewRightSetting.setOnClickListener(v -> {
            unPLRPop();
            if (mUvcCameraHandler == null) {
                return;
            }
            if (!mUvcCameraHandler.snRightIsPreviewing())
                return;
            // Fast repeated taps would otherwise open several settings pages.
            if (doubleClick())
                return;//避免快速点击弹出多个页面
            mDataBinding.popCoefficientRegulation.setAlpha(0f);
            stopTimer_Coerfficient();
            if (mUvcCameraHandler.isOpened()) {
                // The device type is matched on its enum name. S0 types fetch parameters on this
                // thread. TINY1C and VISIBLE types fetch them on a new thread. Any other type,
                // including the default NONE, does nothing.
                if (mCurrentDeviceType.name().contains("S0")) {
                    getCameraParams();
                    mHandler.sendEmptyMessage(2);
                } else if (mCurrentDeviceType.name().contains("TINY1C") || mCurrentDeviceType.name().contains("VISIBLE")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // cycleIndex is reset before each TINY1C fetch. Message 2 is sent only
                            // after the fetch returns, so the handler sees complete parameters.
                            cycleIndex = 0;
                            getTinyCCameraParams();
                            mHandler.sendEmptyMessage(2);
                        }
                    }).start();
                }
            }
        });

        mDataBinding.dragTempContainerPreviewActivity.setAddChildDataListener(new MeasureTempContainerView.onAddChildDataListener() {
            @Override
            public void onIsEventActionMove(DrawLineRectHint draw) {
                mDataBinding.textureViewPreviewActivity.setDrawHint(draw);
            }

            @Override
            public void onIsEventActionUp(DrawLineRectHint draw) {
                // On finger up the hint is marked not to draw and handed back, so the texture view
                // stops drawing it.
                draw.setNeedDraw(false);
                mDataBinding.textureViewPreviewActivity.setDrawHint(draw);
            }
        });

        mDataBinding.dragTempContainerPreviewActivity.setChildToolsClickListener(new MeasureTempContainerView.OnChildToolsClickListener() {
            @Override
            public void onChildToolsClick(MeasureEntity entity, int action) {
                if (action == 0) {
                    mDataBinding.dragTempContainerPreviewActivity.deleteChildView(entity);
                    // Deleting an entity of type 3 resends the remaining area list to the handler.
                    if (entity.getType() == 3) {
                        int[] array = mDataBinding.dragTempContainerPreviewActivity.getAreaIntArray();
                        // A null area list is sent as an empty array, so setArea always gets a
                        // non-null array.
                        if (array == null)
                            array = new int[0];
                        mUvcCameraHandler.setArea(array);
                    }
                } else {
                    if (isDebug) {
                        showToast("click position ");
                    }

                }
            }

            @Override
            public void onRectChangedListener() {
                // Rectangle changes are ignored until the camera is opened.
                if (mUvcCameraHandler == null || !mUvcCameraHandler.isOpened())
                    return;
                int[] array = mDataBinding.dragTempContainerPreviewActivity.getAreaIntArray();
                if (array == null)
                    array = new int[0];
                mUvcCameraHandler.setArea(array);
            }

            @Override
            public void onClearAllListener() {
                // Clearing all entities sends an empty area list.
                if (mUvcCameraHandler != null)
                    mUvcCameraHandler.setArea(new int[]{});
            }

            @Override
            public void onSetParentUnselect() {
                mDataBinding.dragTempContainerPreviewActivity.setAllChildUnSelect();
                // Clearing the parent selection also turns off mode preview callbacks.
                mDataBinding.dragTempContainerPreviewActivity.setModePreviewCallBackControl(false);
            }
        });
    }

}
