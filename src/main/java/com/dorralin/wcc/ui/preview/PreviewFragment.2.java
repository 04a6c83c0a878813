package com.dorralin.wcc.ui.preview;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.SharedPreferences;
import android.hardware.SensorEventListener;
import android.hardware.usb.UsbDevice;
import android.os.Handler;
import android.util.Log;
import android.view.Surface;
import android.view.View;
import com.dorralin.wcc.R;
import com.dorralin.wcc.cameracommon.callback.ITextureViewAutoGainStateCallback;
import com.dorralin.wcc.cameracommon.callback.PhotoCallback;
import com.dorralin.wcc.cameracommon.usbcameracommon.UVCCameraHandler;
import com.dorralin.wcc.cameracommon.widget.CameraViewInterface;
import com.dorralin.wcc.common.base.BaseFragment;
import com.dorralin.wcc.common.widget.NumberPickerView;
import com.dorralin.wcc.common.widget.dragView.ModePreviewListener;
import com.dorralin.wcc.constans.DYTApplication;
import com.dorralin.wcc.constans.DYTRobotSingle;
import com.dorralin.wcc.databinding.FragmentPreviewBinding;
import com.serenegiant.usb.DYDeviceType;
import com.serenegiant.usb.IDecodeStateUICallback;
import com.serenegiant.usb.IUVCStatusCallBack;
import com.serenegiant.usb.USBMonitor;

public class PreviewFragment extends BaseFragment<FragmentPreviewBinding> implements SensorEventListener,
        IDecodeStateUICallback, IUVCStatusCallBack, ITextureViewAutoGainStateCallback,
        CameraViewInterface.Callback, ModePreviewListener, NumberPickerView.OnValueChangeListener,
        PhotoCallback {
    private ValueAnimator animator;
    private UVCCameraHandler mUvcCameraHandler;
    private int devices_PreviewFragment;
    private Surface stt;
    private USBMonitor mUsbMonitor;
    private boolean isSavePhoto = false;
    private SharedPreferences sp;
    private DYDeviceType mCurrentDeviceType = DYDeviceType.NONE;
    private final USBMonitor.OnDeviceConnectListener onDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(UsbDevice device, int size) {
            // This attach count later picks the mode in onConnect: 1 selects pattern 0, 2 selects
            // pattern 2 with the saved X/Y coefficients, and any other count leaves pattern and
            // button backgrounds unchanged.
            devices_PreviewFragment = size;
            // The permission request runs 100 ms after attach, and the monitor is checked again
            // because it may have been cleared in that time.
            new Handler().postDelayed(() -> {
                if (mUsbMonitor != null){
                    mUsbMonitor.requestPermission(device);
                }
            }, 100);
            resetUIState();
        }

        @Override
        public void onDettach(UsbDevice device) {
            Log.e(TAG, "DD  onDetach: ");
            getActivity().runOnUiThread(() -> {
                mDataBinding.dragTempContainerPreviewActivity.setBackgroundColor(getBackgroundColor());
                mDataBinding.dragTempContainerPreviewActivity.setConnect(false);
                mDataBinding.dragTempContainerPreviewActivity.invalidate();
                mDataBinding.jiaZai.setVisibility(View.VISIBLE);
                animator.start();
                mDataBinding.blackCloth.setVisibility(View.INVISIBLE);
            });
        }

        @Override
        public void onConnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock, boolean createNew) {

            getDeviceType(device.getVendorId(), device.getProductId());
            // A new handler is built only when none exists or the old one was released, which
            // onDisconnect always does, so each reconnect gets a fresh handler.
            if (mUvcCameraHandler == null || mUvcCameraHandler.isReleased()) {
                mUvcCameraHandler = UVCCameraHandler.createHandler((Activity) mContext.get(), mDataBinding.textureViewPreviewActivity, 1, 384, 292, 1, null, mDataBinding.dragTempContainerPreviewActivity,0);
            }
            // The device is opened only while surfaceStatus is 0.
            if (surfaceStatus == 0) {
                mUvcCameraHandler.open(ctrlBlock);
            }
            if (mUvcCameraHandler != null) {
                // 镜像和翻转设置
                mUvcCameraHandler.setFlipOrientation(sp.getInt("Vertical", 0));
                mUvcCameraHandler.setFlipOrientation(sp.getInt("Horizontal", 0));
                // 超分设置
                mUvcCameraHandler.isSuperResolution(sp.getBoolean("super_resolution", false));
                // View and button changes must run on the UI thread, so the mode setup that goes
                // with them runs there too.
                requireActivity().runOnUiThread(() -> {
                    mDataBinding.dragTempContainerPreviewActivity.clearAll();
                    mDataBinding.toggleShowHighLowTemp.setClickable(true);
                    mDataBinding.toggleAreaCheck.setClickable(true);
                    mDataBinding.cbFunctionFlip.setClickable(true);


                    // Each button background is saved under PatterBG or CoefficientBG as a
                    // drawable resource id, next to the device count.
                    sp.edit().putInt("Quantity_Of_Device", devices_PreviewFragment).apply();
                    if (devices_PreviewFragment == 1) {
                        mUvcCameraHandler.myPattern(0);
                        mDataBinding.toggleShowHighLowTemp.setBackgroundResource(R.drawable.selector_main_preview_highlowtrace);
                        sp.edit().putInt("PatterBG", R.drawable.selector_main_preview_highlowtrace).apply();
                        mDataBinding.toggleAreaCheck.setBackgroundResource(R.drawable.selector_main_preview_areacheck);
                        sp.edit().putInt("CoefficientBG", R.drawable.selector_main_preview_areacheck).apply();
                    } else if (devices_PreviewFragment == 2) {
                        mUvcCameraHandler.myPattern(2);
                        mDataBinding.toggleShowHighLowTemp.setBackgroundResource(R.drawable.selector_main_preview_pattern_edge);
                        sp.edit().putInt("PatterBG", R.drawable.selector_main_preview_pattern_edge).apply();
                        mDataBinding.toggleAreaCheck.setBackgroundResource(R.drawable.selector_main_preview_fusion_deviation);
                        sp.edit().putInt("CoefficientBG", R.drawable.selector_main_preview_fusion_deviation).apply();
                        // Unsaved coefficients default to 0 and 0.
                        mUvcCameraHandler.myCoefficient(sp.getInt("X_Coefficient", 0), sp.getInt("Y_Coefficient", 0));
                    }

                    //校正设置
                    mUvcCameraHandler.setAdjustedValue(sp.getFloat("setting_correction", 0));
                });

            }
            startPreview();

            // Runs once per connect, 3 s later, on mHandler.
            mHandler.postDelayed(() -> setValue(512, 32772), 3000);

        }

        @Override
        public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
            Log.e(TAG, " DD == onDisconnect: ");

            // Only the UI reset needs the fragment attached; the handler teardown below runs
            // either way.
            if (getActivity() != null) {
                requireActivity().runOnUiThread(() -> {
                    sp.edit().putInt("gain_toggle_setting", 0).apply();
                    // 清除设置
                    mDataBinding.dragTempContainerPreviewActivity.clearAll();
                    if (mDataBinding.toggleHighTempAlarm.isSelected()) {
                        mDataBinding.textureViewPreviewActivity.stopTempAlarm();
                        mDataBinding.dragTempContainerPreviewActivity.closeHighTempAlarm();
                    }

                    mDataBinding.toggleShowHighLowTemp.setClickable(false);
                    mDataBinding.toggleAreaCheck.setClickable(false);
                    mDataBinding.toggleAreaCheck.setSelected(false);
                    mDataBinding.toggleHighTempAlarm.setSelected(false);
                    mDataBinding.cbFunctionFlip.setClickable(false);
                    stopTimer_Coerfficient();

                    mDataBinding.popCoefficientRegulation.setAlpha(0);
                    mDataBinding.customSeekbarPreviewFragment.setWidgetMode(0);
                    // The saved palette number is 1-based and the seekbar index 0-based, so the
                    // default 1 becomes 0.
                    mDataBinding.customSeekbarPreviewFragment.setPalette(sp.getInt("palette_number", 1) - 1);
                    mDataBinding.customSeekbarPreviewFragment.setThumbLockState(false);
                    mDataBinding.toggleFixedTempBar.setSelected(false);

                    // Clearing stt makes the next onSurfaceChanged treat any surface as new and
                    // push it to the handler.
                    if (stt != null) {
                        stt.release();
                        stt = null;
                    }
                });

            }
            // Temperature range, fixed strip and recording are stopped while the handler is still
            // open, before close and release below.
            if (mUvcCameraHandler != null) {
                mUvcCameraHandler.renderTempRangeDisable();
                mUvcCameraHandler.fixedTempStripChange(false);
                if (checkRecording()) {
                    closeRecording();
                }
            }

            DYTApplication.setRobotSingle(DYTRobotSingle.NO_DEVICE);
            if (mUvcCameraHandler != null && !mUvcCameraHandler.isClosed()) {
                mUvcCameraHandler.close();
            }else{
                Log.d(TAG, "onDisconnect: mUvcCameraHandler is null");
            }

            if (mUvcCameraHandler != null && !mUvcCameraHandler.isReleased()) {
                // A null token removes every pending callback and message, so none run on the
                // released handler.
                mUvcCameraHandler.removeCallbacksAndMessages(null);
                mUvcCameraHandler.release();
            }

            UnPopUp();
            // Reset so the next connect sets the type again from vendor and product ids.
            mCurrentDeviceType = DYDeviceType.NONE;
        }

        @Override
        public void onCancel(UsbDevice device) {
        }
    };


    /**
     * Clears the photo-in-progress flag and makes the capture button usable again.
     */
    private final Runnable isCaptureCallback = () -> {
        isSavePhoto = false;
        mDataBinding.ivPreviewLeftTakePhoto.setClickable(true);
    };
    private int surfaceStatus = 0;
    private int intFlag = 0;
    private int oldIntFlag = 0;
    private float[] mLastAccelerometer = new float[3];
    private float[] mLastMagnetometer = new float[3];
    private boolean mLastAccelerometerSet = false;
    private boolean mLastMagnetometerSet = false;
    private float[] mR = new float[9];
    private float[] mOrientation = new float[3];

    @Override
    public void onDecodeStateUICallback(boolean isconnect) {
        // Only the connected state acts here; a false value leaves the cover view as it is.
        if (!isconnect) return;
        requireActivity().runOnUiThread(() -> {
            mDataBinding.blackCloth.setVisibility(View.INVISIBLE);
            mDataBinding.blackCloth.invalidate();
        });
    }

    @Override
    public void onGainChange(int open) {
        // open 0 sends (512, 1, 1) and any other value sends (512, 0, 0). The call runs off the UI
        // thread, and the preference is written after it returns.
        if (mUvcCameraHandler != null) {
            if (open == 0) {
                new Thread(() -> {
                    mUvcCameraHandler.setMachineSetting(512, 1, 1);
                    getActivity().runOnUiThread(() -> sp.edit().putInt("gain_toggle_setting", open).apply());
                }).start();
            } else {
                new Thread(() -> {
                    mUvcCameraHandler.setMachineSetting(512, 0, 0);
                    getActivity().runOnUiThread(() -> sp.edit().putInt("gain_toggle_setting", open).apply());
                }).start();
            }
        }
    }

    // ================================ 共用逻辑 ================================
    @Override
    public void onSurfaceChanged(CameraViewInterface view, final Surface surface, int width, int height) {
        Log.e(TAG, "onSurfaceChanged: ------------------------" + surface);

        // Surfaces are compared by identity, so the same surface twice is ignored. stt is set only
        // when a handler exists, so a surface that arrives first is applied on a later change.
        if (stt != surface) {
            if (mUvcCameraHandler != null) {
                stt = surface;
                mUvcCameraHandler.updatePreviewSurface(surface);
            }
        }
    }

    @Override
    public void onSurfaceDestroy(CameraViewInterface view, Surface surface) {
        if (isDebug) {
            Log.d(TAG, "onSurfaceDestroy: -----------------------");
        }
        // The gain callback is detached before the handler closes, so it does not fire against a
        // closing camera.
        mDataBinding.textureViewPreviewActivity.setTextureViewGainStateCallback(null);
        // Close only while previewing; otherwise the handler is left as it is.
        if (mUvcCameraHandler != null && mUvcCameraHandler.isPreviewing()) {
            mUvcCameraHandler.close();
        }
    }
}
