/*
 * Runs the preview screen for USB thermal and visible-light cameras, from device attach through
 * live preview, measurement tools, capture and settings, down to disconnect. A USBMonitor listener
 * creates, opens and configures a UVCCameraHandler on connect, and closes and releases it on
 * disconnect; startPreview links the texture view, the range seek bar and the feature points to
 * that handler. User settings are kept in one SharedPreferences file that the connect path, the
 * button listeners and the popups all read and write, so keys such as "Vertical", "Pattern" and
 * "palette_number" are state shared between them. Setup runs in a fixed order: initView restores
 * preferences and waits for the privacy choice, agreePolicyInit requests permissions, and only a
 * full grant builds the palettes, the listeners and the USB monitor, which onResume then
 * registers. For the S0 device type, parameter writes go through SendCommand, which splits a float
 * into four delayed register writes.
 */
package com.dorralin.wcc.ui.preview;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import android.widget.Toast;
import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.databinding.DataBindingUtil;
import androidx.lifecycle.Lifecycle;
import com.bumptech.glide.Glide;
import com.dorralin.wcc.R;
import com.dorralin.wcc.cameracommon.callback.ITextureViewAutoGainStateCallback;
import com.dorralin.wcc.cameracommon.callback.PhotoCallback;
import com.dorralin.wcc.cameracommon.encoder.MediaMuxerWrapper;
import com.dorralin.wcc.cameracommon.usbcameracommon.AbstractUVCCameraHandler;
import com.dorralin.wcc.cameracommon.usbcameracommon.UVCCameraHandler;
import com.dorralin.wcc.cameracommon.utils.ByteUtil;
import com.dorralin.wcc.cameracommon.widget.CameraViewInterface;
import com.dorralin.wcc.common.base.BaseFragment;
import com.dorralin.wcc.common.utils.DensityUtil;
import com.dorralin.wcc.common.utils.FontUtils;
import com.dorralin.wcc.common.widget.MyCustomRangeSeekBar;
import com.dorralin.wcc.common.widget.NumberPickerView;
import com.dorralin.wcc.common.widget.dragView.DrawLineRectHint;
import com.dorralin.wcc.common.widget.dragView.MeasureEntity;
import com.dorralin.wcc.common.widget.dragView.MeasureTempContainerView;
import com.dorralin.wcc.common.widget.dragView.ModePreviewListener;
import com.dorralin.wcc.constans.DYConstants;
import com.dorralin.wcc.constans.DYTApplication;
import com.dorralin.wcc.constans.DYTRobotSingle;
import com.dorralin.wcc.customize.LanguageFactory;
import com.dorralin.wcc.customize.henxtech.HenxtechUserManualActivity;
import com.dorralin.wcc.customize.maintenanceguy.MaintenanceGuyActivity;
import com.dorralin.wcc.customize.mileseey.PdfActivity;
import com.dorralin.wcc.customize.msl256i.ManualActivity;
import com.dorralin.wcc.customize.radifeel.RadiFeelPdfActivity;
import com.dorralin.wcc.databinding.FragmentPreviewBinding;
import com.dorralin.wcc.databinding.PopFunctionFlipBinding;
import com.dorralin.wcc.databinding.PopHighlowcenterTraceBinding;
import com.dorralin.wcc.databinding.PopOvertempAlarmMinBinding;
import com.dorralin.wcc.databinding.PopPaletteChoiceBinding;
import com.dorralin.wcc.databinding.PopPatternTraceBinding;
import com.dorralin.wcc.databinding.PopSettingBinding;
import com.dorralin.wcc.databinding.PopTempModeChoiceBinding;
import com.dorralin.wcc.utils.AssetCopyer;
import com.dorralin.wcc.utils.ByteUtilsCC;
import com.dorralin.wcc.utils.CreateBitmap;
import com.dorralin.wcc.utils.LanguageUtils;
import com.dorralin.wcc.widget.MyNumberPicker;
import com.dorralin.wcc.widget.MyPrivacyDialog;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.huantansheng.easyphotos.ui.dialog.LoadingDialog;
import com.serenegiant.usb.DYDeviceType;
import com.serenegiant.usb.IDecodeStateUICallback;
import com.serenegiant.usb.IUVCStatusCallBack;
import com.serenegiant.usb.USBMonitor;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

/**
 * 热成像预览界面
 * Preview screen for the USB thermal and visible cameras. It is the sink for the camera's decode,
 * status, auto-gain, photo and picker callbacks.
 */
public class PreviewFragment extends BaseFragment<FragmentPreviewBinding> implements SensorEventListener, IDecodeStateUICallback, IUVCStatusCallBack, ITextureViewAutoGainStateCallback, CameraViewInterface.Callback, ModePreviewListener, NumberPickerView.OnValueChangeListener, PhotoCallback {
    /**
     * Timing for the coefficient pad timer. Only onFinish does anything, so only the 4000 ms total
     * matters: the pad hides 4 s after the last start, and a 1000 ms tick does nothing.
     */
    private static final long COUNTDOWN_DURATION = 4000;
    private static final long COUNTDOWN_INTERVAL = 1000;
    /**
     * What codes mHandler handles: MSG_CAMERA_PARAMS shows the settings popup after the camera
     * parameters have been read, and MSG_CHANGE_LANGUAGE applies the language whose list index
     * travels in msg.obj.
     */
    private static final int MSG_CAMERA_PARAMS = 2;
    private static final int MSG_CHANGE_LANGUAGE = 3;
    private static final int MSG_CHECK_UPDATE = 1;
    /**
     * This is static, so every instance of this fragment shares one value and it outlives each
     * instance.
     * Static, so the double-click window is shared by every instance and caller of doubleClick.
     */
    public static long startTime = 0;
    //默认旋转角度 0
    /**
     * 0:竖屏，3:横屏
     */
    private int originalOritation = 0;

    /**
     * Created only after every requested permission is granted, so it is null before that.
     * onResume registers it, onDestroy unregisters it and sets it to null, and isRecording may
     * unregister it while the screen stays open.
     */
    private USBMonitor mUsbMonitor;
    /**
     * Created in onConnect when it is null or already released, and closed and released in
     * onDisconnect. Listeners test it for null and for a previewing state before using it, because
     * it can be missing or released while the buttons stay on screen.
     */
    private UVCCameraHandler mUvcCameraHandler;
    /**
     * Built once in initView and added to the handler again on every startPreview. Only
     * onStartPreview and onSavePicFinished do any work.
     */
    private AbstractUVCCameraHandler.CameraCallback cameraCallback;
    /**
     * Filled by getCameraParams or getTinyCCameraParams just before the settings popup is shown.
     * refreshSettingPageData takes emittance and humidity from it, and the other fields come from
     * preferences.
     */
    private Map<String, Float> cameraParams;
    /**
     * Created in agreePolicyInit. Until then sendS0Order returns -1 and sends nothing.
     */
    private SendCommand mSendCommand;
    private SharedPreferences sp;
    /**
     * The surface last handed to the handler. onSurfaceChanged uses it to skip a repeated surface,
     * and startPreview replaces it with a new Surface for TINY1C devices.
     */
    private Surface mPreviewSurface;
    /**
     * Rebound every time the measure-mode popup opens. tempModeCheckListener and onSelected always
     * work on the most recent binding, so onSelected needs that popup to have been opened at least
     * once.
     */
    private PopTempModeChoiceBinding tempModeChoiceBinding;
    /**
     * Screen size in pixels, read in agreePolicyInit and passed to FontUtils.adjustFontSize to get
     * mFontSize for the temperature labels.
     */
    private int screenWidth;
    private int screenHeight;
    private int mFontSize;
    /**
     * The over-temperature alarm picker. It is created on the first alarm toggle and reused after
     * that, refreshed through setmType with the stored threshold and the current unit.
     */
    private MyNumberPicker myNumberPicker;
    private MyNumberPicker myNumberPickerMax;
    private MyNumberPicker myNumberPickerMin;
    /**
     * 高低温及中心点、测温点的标记图标
     */
    private Bitmap highTempBt;
    private Bitmap lowTempBt;
    private Bitmap centerTempBt;

    /**
     * 传感器，监听横竖屏
     */
    private SensorManager mSensorManager;
    //设备数量
    private int mDeviceCount;
    /**
     * Fetched in agreePolicyInit. onResume registers both sensors for this fragment, and UnPopUp
     * unregisters them, so onPause or a disconnect stops orientation updates until the next
     * onResume.
     */
    private Sensor mMagneticSensor, mAccelerometerSensor;
    /**
     * The endless plug-in hint animation built by startAnimation. onDettach starts it again and
     * the thermal branch of startPreview ends it.
     */
    private ValueAnimator animator;
    private ObjectAnimator rotationAnimator;
    /**
     * settingPopWindows and mFlipPopWindows are built once and reused. PLRPopupWindows is replaced
     * each time the palette, measure-mode or trace popup opens, so unPLRPop can dismiss only the
     * newest one. mSetMaxMinTempWindows is rebuilt by setMaxMinTempWindows, and companyPopWindows
     * by showPopWindows.
     */
    private PopupWindow settingPopWindows, PLRPopupWindows, companyPopWindows, mSetMaxMinTempWindows,
            mFlipPopWindows;
    /**
     * The temperature being edited in the max/min picker, in the display unit.
     * setMaxMinTempWindows sets it first, onValueChange rewrites one digit at a time, and the
     * submit buttons convert it back to Celsius through getDegreeCentigrade.
     */
    private float mValue;
    /**
     * The displayed values for the four digit pickers. symbol puts "+" at index 0 and "-" at index
     * 1, matching the 0 or 1 that isNegative returns for the sign picker.
     */
    private String[]  ranges = { "0", "1", "2", "3","4", "5", "6", "7", "8", "9" };
    private String[] symbol = {"+", "-"};
    private boolean isCF = false;
    /**
     * The temp_unit index as it was when the alarm button was last pressed; it is handed to the
     * alarm picker so the picker shows the same unit.
     */
    private int alrmTempUnitIndex = 0;
    //翻转与方向锁定
    private View.OnClickListener mFlipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The selection is flipped before the switch, so each isSelected check below reads the
            // new state.
            v.setSelected(!v.isSelected());
            switch (v.getId()) {
                case R.id.cb_horizontal_mirror:
                    if (mUvcCameraHandler != null) {
                        mUvcCameraHandler.setFlipOrientation(180);
                        if (!v.isSelected()) {
                            // The horizontal-mirror button is stored under "Vertical" as 0 or 180,
                            // and the vertical-mirror button under "Horizontal" as 0 or 90. The
                            // flip popup reads the same keys to restore the buttons, so the key
                            // names and button names must stay paired this way.
                            sp.edit().putInt("Vertical", 0).apply();
                        } else {
                            sp.edit().putInt("Vertical", 180).apply();
                        }
                    }
                    break;
                case R.id.cb_orientation_lock:
                    // Locked pins the activity to one landscape direction; unlocked lets the
                    // sensor choose either landscape direction. The handler's direction lock is
                    // set to match in both cases.
                    if (v.isSelected()) {
                        sp.edit().putBoolean("FlipLock", true).apply();
                        if (mUvcCameraHandler != null) mUvcCameraHandler.setDirectionlock(true);
                        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        sp.edit().putBoolean("FlipLock", false).apply();
                        if (mUvcCameraHandler != null) mUvcCameraHandler.setDirectionlock(false);
                        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }
                    break;
                case R.id.cb_vertical_mirror:
                    if (mUvcCameraHandler != null) {
                        mUvcCameraHandler.setFlipOrientation(90);
                        if (!v.isSelected()) {
                            sp.edit().putInt("Horizontal", 0).apply();
                        } else {
                            sp.edit().putInt("Horizontal", 90).apply();
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    //高低中心点追踪开关，保存值 1 表示已关闭
    private CompoundButton.OnCheckedChangeListener highLowCenterCheckListener = (buttonView, isChecked) -> {
        switch (buttonView.getId()) {
            case R.id.cb_main_preview_highlowcenter_trace_center:
                if (sp.getInt("mSelectedTab_Middle", 0) == 1) {
                    mDataBinding.textureViewPreviewActivity.openFeaturePoints(2);
                    sp.edit().putInt("mSelectedTab_Middle", 0).apply();
                } else {
                    mDataBinding.textureViewPreviewActivity.closeFeaturePoints(2);
                    sp.edit().putInt("mSelectedTab_Middle", 1).apply();
                }
                break;
            case R.id.cb_main_preview_highlowcenter_trace_high:
                if (sp.getInt("mSelectedTab_High", 0) == 1) {
                    mDataBinding.textureViewPreviewActivity.openFeaturePoints(0);
                    sp.edit().putInt("mSelectedTab_High", 0).apply();
                } else {
                    mDataBinding.textureViewPreviewActivity.closeFeaturePoints(0);
                    sp.edit().putInt("mSelectedTab_High", 1).apply();
                }
                break;
            case R.id.cb_main_preview_highlowcenter_trace_low:
                if (sp.getInt("mSelectedTab_Low", 0) == 1) {
                    mDataBinding.textureViewPreviewActivity.openFeaturePoints(1);
                    sp.edit().putInt("mSelectedTab_Low", 0).apply();
                } else {
                    mDataBinding.textureViewPreviewActivity.closeFeaturePoints(1);
                    sp.edit().putInt("mSelectedTab_Low", 1).apply();
                }
                break;
            default:
                break;
        }
    };
    private LanguageFactory mLanguageFactory = DYTApplication.getInstance().getLanguageFactory();
    /**
     * The three drawing-mode icons act as a radio group that can also be all off. Tapping the
     * selected icon sets mode -1 (no drawing); tapping another sets mode 2 for line, 1 for point
     * or 3 for rectangle and clears the other two icons. Every tap also unselects all drawn
     * measurement shapes.
     */
    View.OnClickListener tempModeCheckListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_temp_mode_line:
                    if (tempModeChoiceBinding.ivTempModeLine.isSelected()) {
                        tempModeChoiceBinding.ivTempModeLine.setSelected(false);
                        mDataBinding.dragTempContainerPreviewActivity.setDrawTempMode(-1);
                    } else {
                        tempModeChoiceBinding.ivTempModeLine.setSelected(true);
                        mDataBinding.dragTempContainerPreviewActivity.setDrawTempMode(2);
                    }
                    mDataBinding.dragTempContainerPreviewActivity.setAllChildUnSelect();
                    tempModeChoiceBinding.ivTempModePoint.setSelected(false);
                    tempModeChoiceBinding.ivTempModeRectangle.setSelected(false);
                    break;
                case R.id.iv_temp_mode_point:
                    if (tempModeChoiceBinding.ivTempModePoint.isSelected()) {
                        tempModeChoiceBinding.ivTempModePoint.setSelected(false);
                        mDataBinding.dragTempContainerPreviewActivity.setDrawTempMode(-1);
                    } else {
                        tempModeChoiceBinding.ivTempModePoint.setSelected(true);
                        mDataBinding.dragTempContainerPreviewActivity.setDrawTempMode(1);
                    }
                    tempModeChoiceBinding.ivTempModeLine.setSelected(false);
                    tempModeChoiceBinding.ivTempModeRectangle.setSelected(false);
                    mDataBinding.dragTempContainerPreviewActivity.setAllChildUnSelect();
                    break;
                case R.id.iv_temp_mode_rectangle:
                    if (tempModeChoiceBinding.ivTempModeRectangle.isSelected()) {
                        tempModeChoiceBinding.ivTempModeRectangle.setSelected(false);
                        mDataBinding.dragTempContainerPreviewActivity.setDrawTempMode(-1);
                    } else {
                        tempModeChoiceBinding.ivTempModeRectangle.setSelected(true);
                        mDataBinding.dragTempContainerPreviewActivity.setDrawTempMode(3);
                    }
                    tempModeChoiceBinding.ivTempModePoint.setSelected(false);
                    tempModeChoiceBinding.ivTempModeLine.setSelected(false);
                    mDataBinding.dragTempContainerPreviewActivity.setAllChildUnSelect();
                    break;
                default:
                    break;
            }
        }};
    /**
     * Built lazily in initView only when the policy has not yet been accepted.
     */
    private MyPrivacyDialog mPrivacyDialog = null;   // 隐私政策
    /**
     * Retry counter for getTinyCCameraParams. It is set to 0 before each read from the settings
     * button and caps the retries at 10.
     */
    private int cycleIndex = 0;
    //色板
    View.OnClickListener paletteChoiceListener = v -> {
        switch (v.getId()) {
            case R.id.palette_layout_Tiehong:
                setPalette(0);
                break;
            case R.id.palette_layout_Caihong:
                setPalette(1);
                break;
            case R.id.palette_layout_Hongre:
                setPalette(2);
                break;
            case R.id.palette_layout_Heire:
                setPalette(3);
                break;
            case R.id.palette_layout_Baire:
                setPalette(4);
                break;
            case R.id.palette_layout_Lenglan:
                setPalette(5);
                break;
            default:
                break;
        }
    };
    //模式
    View.OnClickListener patternChoiceListener = v -> {
        switch (v.getId()) {
            case R.id.pattern_layout_visible_light:
                if (mUvcCameraHandler != null && mUvcCameraHandler.isPreviewing()) {
                    mDataBinding.toggleShowHighLowTemp
                            .setBackgroundResource(R.drawable.selector_main_preview_pattern_visible_light);
                    sp.edit().putInt("PatterBG", R.drawable.selector_main_preview_pattern_visible_light)
                            .apply();
                    setPattern(1);
                }
                break;
            case R.id.pattern_layout_infrared:
                if (mUvcCameraHandler != null && mUvcCameraHandler.isPreviewing()) {
                    mDataBinding.toggleShowHighLowTemp.setBackgroundResource(R.drawable.selector_main_preview_pattern_infrared);
                    sp.edit().putInt("PatterBG", R.drawable.selector_main_preview_pattern_infrared).apply();
                    setPattern(0);
                }
                break;
            case R.id.pattern_layout_degrees_of_fusion:
                if (mUvcCameraHandler != null && mUvcCameraHandler.isPreviewing()) {
                    mDataBinding.toggleShowHighLowTemp
                            .setBackgroundResource(R.drawable.selector_main_preview_pattern_drgees_of_fusion);
                    sp.edit().putInt("PatterBG", R.drawable.selector_main_preview_pattern_drgees_of_fusion)
                            .apply();
                    setPattern(3);
                }
                break;
            case R.id.pattern_layout_edge_blending:
                if (mUvcCameraHandler != null && mUvcCameraHandler.isPreviewing()) {
                    mDataBinding.toggleShowHighLowTemp
                            .setBackgroundResource(R.drawable.selector_main_preview_pattern_edge);
                    sp.edit().putInt("PatterBG", R.drawable.selector_main_preview_pattern_edge)
                            .apply();
                    setPattern(2);
                }
                break;
            case R.id.pattern_layout_picture_in_picturen:
                if (mUvcCameraHandler != null && mUvcCameraHandler.isPreviewing()) {
                    mDataBinding.toggleShowHighLowTemp
                            .setBackgroundResource(R.drawable.selector_main_preview_pattern_picture_in_picture);
                    sp.edit()
                            .putInt("PatterBG", R.drawable.selector_main_preview_pattern_picture_in_picture)
                            .apply();
                    setPattern(4);
                }
                break;
            case R.id.pattern_layout_edge_blending_black:
                if (mUvcCameraHandler != null && mUvcCameraHandler.isPreviewing()) {
                    mDataBinding.toggleShowHighLowTemp
                            .setBackgroundResource(R.drawable.selector_main_preview_pattern_edge_black);
                    sp.edit().putInt("PatterBG", R.drawable.selector_main_preview_pattern_edge_black)
                            .apply();
                    setPattern(5);
                }
                break;
            default:
                break;
        }
    };
    //系数调节
    View.OnClickListener coefficientChoiceListener = v -> {
        switch (v.getId()) {
            case R.id.coefficient_regulation_right:
                setCoefficient(0);
                break;
            case R.id.coefficient_regulation_left:
                setCoefficient(1);
                break;
            case R.id.coefficient_regulation_up:
                setCoefficient(3);
                break;
            case R.id.coefficient_regulation_down:
                setCoefficient(2);
                break;

            default:
                break;
        }
    };
    /**
     * Palette strip bitmaps generated from numbered .dat assets in agreePolicyInit. If generation
     * throws partway, the bitmaps not yet built stay null but are still added to the seek bar's
     * list.
     */
    private Bitmap tiehong = null;
    private Bitmap caihong = null;
    private Bitmap baire = null;
    private Bitmap heire = null;
    private Bitmap hongre = null;
    private Bitmap lenglan = null;
    /**
     * The app's external files directory; startPreview passes it to PreparePalette together with
     * the palette number.
     */
    private String palettePath;
    private Bitmap normalPointBt;
    // 拍照超时后恢复拍照按钮
    private boolean isSavePhoto = false;
    /**
     * 是否是第一次运行
     */
    private boolean isFirstRun = false;
    /**
     * Replaced by every startTimer_Coerfficient call. stopTimer_Coerfficient cancels only the
     * timer held here, which is why callers stop before they start.
     */
    private CountDownTimer countDownTimer;
    private LoadingDialog loadingDialog;
    /**
     * Written by the delayed tasks in toSettingDefault with the result of each device write; it is
     * reset to -1 at the start of each call.
     */
    private int defaultSettingReturn = -1;
    /**
     * 主线程Handler
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_CAMERA_PARAMS:
                    // settingPopWindows is null only before the first show.
                    // initSettingPageListener wires the controls once and creates
                    // settingPopWindows, which the offset code below reads. Later shows rebind the
                    // existing content view and refresh only the contact rows and the values, so
                    // listeners are never attached twice.
                    if (settingPopWindows == null) {
                        PopSettingBinding settingBinding = DataBindingUtil.bind(LayoutInflater.from(
                                mContext.get())
                                .inflate(R.layout.pop_setting, null));
                        initSettingPageListener(settingBinding);
                        refreshSettingPageData(settingBinding);
                    } else {
                        PopSettingBinding settingBinding = DataBindingUtil.bind(settingPopWindows.getContentView());
                        setCompanyLayout(settingBinding);
                        refreshSettingPageData(settingBinding);
                    }
                    // The popup sits 30 dp in from the left and ends 10 dp above the anchor's
                    // bottom. For example, with a 1000 px container at density 3 the popup is 500
                    // + 30 = 530 px tall and yOffset is -530 - 30 = -560.
                    int xOffset = DensityUtil.dp2px(mContext.get(), 30.0f);
                    int yOffset = -settingPopWindows.getHeight() - DensityUtil.dp2px(mContext.get(), 10.0f);
                    settingPopWindows.showAsDropDown(mDataBinding.clPreviewActivity, xOffset, yOffset, Gravity.CENTER);
                    break;
                case MSG_CHANGE_LANGUAGE:
                    // msg.obj carries the Integer list index that the language dialog posted, and
                    // it is turned back into a language key here.
                    toSetLanguage(mLanguageFactory.getListKeys().get((Integer) msg.obj));
                    break;
                default:
                    break;
            }
            // Returning false lets the Handler go on to its own handleMessage as well.
            return false;
        }
    });

    /**
     * Set by getDeviceType on every connect and put back to NONE on disconnect. Many branches test
     * its enum name for "S0", "TINY1C" or "VISIBLE" instead of comparing values.
     */
    private DYDeviceType mCurrentDeviceType = DYDeviceType.NONE;

    /**
     * Drives the device lifecycle: attach asks for permission, connect builds and starts the
     * camera, detach shows the waiting screen, disconnect tears the camera down and resets the
     * controls.
     */
    private final USBMonitor.OnDeviceConnectListener onDeviceConnectListener = new USBMonitor.OnDeviceConnectListener() {
        @Override
        public void onAttach(UsbDevice device, int size) {
            mDeviceCount = size;
            // The permission request waits 100 ms. The null check inside covers the monitor having
            // been cleared by onDestroy in the meantime.
            new Handler().postDelayed(() -> {
                if (mUsbMonitor != null){
                    mUsbMonitor.requestPermission(device);
                }
            }, 100);
            resetUIState();
        }

        @Override
        public void onDettach(UsbDevice device) {
            // The UI work is posted to the UI thread. It repaints the container in the unconnected
            // color, marks it disconnected, shows the loading view, restarts the plug-in animation
            // and hides the black cover.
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

            // Sets mCurrentDeviceType first, because the rest of this method and startPreview
            // branch on it.
            getDeviceType(device.getVendorId(), device.getProductId());
            if (mUvcCameraHandler == null || mUvcCameraHandler.isReleased()) {
                // A new handler is created only when none exists or the old one was released, so a
                // reconnect after onDisconnect always gets a fresh one. It is bound to the texture
                // view and the measurement container.
                mUvcCameraHandler = UVCCameraHandler.createHandler((Activity) mContext.get(), mDataBinding.textureViewPreviewActivity, 1, 384, 292, 1, null, mDataBinding.dragTempContainerPreviewActivity,0);
            }
            // The camera is opened only while surfaceStatus holds 0, its starting value.
            if (surfaceStatus == 0) {
                mUvcCameraHandler.open(ctrlBlock);
            }
            if (mUvcCameraHandler != null) {
                // 镜像和翻转设置
                mUvcCameraHandler.setFlipOrientation(sp.getInt("Vertical", 0));
                mUvcCameraHandler.setFlipOrientation(sp.getInt("Horizontal", 0));
                // 超分设置
                mUvcCameraHandler.isSuperResolution(sp.getBoolean("super_resolution", false));
                // The dual or single setup runs on the UI thread because it changes button
                // backgrounds. One device selects pattern 0 with the trace and area buttons. Two
                // devices select pattern 2 with the edge and fusion-offset buttons and replay the
                // saved X/Y offsets. Any other count changes neither.
                requireActivity().runOnUiThread(() -> {
                    mDataBinding.dragTempContainerPreviewActivity.clearAll();
                    mDataBinding.toggleShowHighLowTemp.setClickable(true);
                    mDataBinding.toggleAreaCheck.setClickable(true);
                    mDataBinding.cbFunctionFlip.setClickable(true);


                    // The device count is saved each time so later reads of "Quantity_Of_Device"
                    // see the latest connection.
                    sp.edit().putInt("Quantity_Of_Device", mDeviceCount).apply();
                    if (mDeviceCount == 1) {
                        mUvcCameraHandler.myPattern(0);
                        mDataBinding.toggleShowHighLowTemp.setBackgroundResource(R.drawable.selector_main_preview_highlowtrace);
                        sp.edit().putInt("PatterBG", R.drawable.selector_main_preview_highlowtrace).apply();
                        mDataBinding.toggleAreaCheck.setBackgroundResource(R.drawable.selector_main_preview_areacheck);
                        sp.edit().putInt("CoefficientBG", R.drawable.selector_main_preview_areacheck).apply();
                    } else if (mDeviceCount == 2) {
                        mUvcCameraHandler.myPattern(2);
                        mDataBinding.toggleShowHighLowTemp.setBackgroundResource(R.drawable.selector_main_preview_pattern_edge);
                        sp.edit().putInt("PatterBG", R.drawable.selector_main_preview_pattern_edge).apply();
                        mDataBinding.toggleAreaCheck.setBackgroundResource(R.drawable.selector_main_preview_fusion_deviation);
                        sp.edit().putInt("CoefficientBG", R.drawable.selector_main_preview_fusion_deviation).apply();
                        mUvcCameraHandler.myCoefficient(sp.getInt("X_Coefficient", 0), sp.getInt("Y_Coefficient", 0));
                    }

                    //校正设置
                    mUvcCameraHandler.setAdjustedValue(sp.getFloat("setting_correction", 0));
                });

            }
            // startPreview expects mUvcCameraHandler to be set, which the creation step above
            // ensures.
            startPreview();

            // Sends a fixed register write 3000 ms after connect; setValue returns 0 and sends
            // nothing if the handler is gone by then.
            mHandler.postDelayed(() -> setValue(512, 32772), 3000);

        }

        @Override
        public void onDisconnect(UsbDevice device, USBMonitor.UsbControlBlock ctrlBlock) {
            Log.e(TAG, " DD == onDisconnect: ");

            if (getActivity() != null) {
                requireActivity().runOnUiThread(() -> {
                    // gain_toggle_setting goes back to 0, so the settings popup's gain tab starts
                    // at index 0 after the next connect.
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

                    // Alpha 0 hides the coefficient pad. The seek bar returns to mode 0, unlocked,
                    // with the stored palette, which is saved 1-based and so is reduced by 1 for
                    // the widget.
                    mDataBinding.popCoefficientRegulation.setAlpha(0);
                    mDataBinding.customSeekbarPreviewFragment.setWidgetMode(0);
                    mDataBinding.customSeekbarPreviewFragment.setPalette(sp.getInt("palette_number", 1) - 1);
                    mDataBinding.customSeekbarPreviewFragment.setThumbLockState(false);
                    mDataBinding.toggleFixedTempBar.setSelected(false);

                    // Clearing mPreviewSurface makes the next onSurfaceChanged treat any surface as
                    // new and push it to the handler.
                    if (mPreviewSurface != null) {
                        mPreviewSurface.release();
                        mPreviewSurface = null;
                    }
                });

            }
            if (mUvcCameraHandler != null) {
                mUvcCameraHandler.renderTempRangeDisable();
                mUvcCameraHandler.fixedTempStripChange(false);
                if (checkRecording()) {
                    closeRecording();
                }
            }

            // With NO_DEVICE, the S0 and TinYC branches in the settings editors stop matching
            // until startPreview sets a type again.
            DYTApplication.setRobotSingle(DYTRobotSingle.NO_DEVICE);
            if (mUvcCameraHandler != null && !mUvcCameraHandler.isClosed()) {
                mUvcCameraHandler.close();
            }else{
                Log.d(TAG, "onDisconnect: mUvcCameraHandler is null");
            }

            if (mUvcCameraHandler != null && !mUvcCameraHandler.isReleased()) {
                // Queued messages and callbacks are dropped before release so that none runs
                // against a released camera.
                mUvcCameraHandler.removeCallbacksAndMessages(null);
                mUvcCameraHandler.release();
            }

            UnPopUp();
            mCurrentDeviceType = DYDeviceType.NONE;
        }

        @Override
        public void onCancel(UsbDevice device) {
        }
    };


    /**
     * Clears the photo-in-progress flag and makes the capture button usable again.
     * This is the timeout fallback and performs the same reset as the end of the save animation.
     * onSavePicFinished removes it on a successful save.
     * Posted 3000 ms after each capture attempt. It clears the capture lock and makes the photo
     * button clickable again.
     */
    private final Runnable captureTimeoutCallback = () -> {
        isSavePhoto = false;
        mDataBinding.ivPreviewLeftTakePhoto.setClickable(true);
    };
    private int surfaceStatus = 0;
    private int rollDirection = 0;
    private int oldRollDirection = 0;
    private float[] mLastAccelerometer = new float[3];
    private float[] mLastMagnetometer = new float[3];
    private boolean mLastAccelerometerSet = false;
    private boolean mLastMagnetometerSet = false;
    private float[] mR = new float[9];
    private float[] mOrientation = new float[3];

    @Override
    public void onDecodeStateUICallback(boolean isconnect) {
        if (!isconnect) return;
        requireActivity().runOnUiThread(() -> {
            mDataBinding.blackCloth.setVisibility(View.INVISIBLE);
            mDataBinding.blackCloth.invalidate();
        });
    }

    @Override
    public void onGainChange(int open) {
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

        // Surfaces are compared by identity, so the same surface twice is ignored. mPreviewSurface
        // is set only when a handler exists, so a surface that arrives first is applied on a later
        // change.
        if (mPreviewSurface != surface) {
            if (mUvcCameraHandler != null) {
                mPreviewSurface = surface;
                mUvcCameraHandler.updatePreviewSurface(surface);
            }
        }
    }

    @Override
    public void onSurfaceDestroy(CameraViewInterface view, Surface surface) {
        if (isDebug) {
            Log.d(TAG, "onSurfaceDestroy: -----------------------");
        }
        mDataBinding.textureViewPreviewActivity.setTextureViewGainStateCallback(null);
        if (mUvcCameraHandler != null && mUvcCameraHandler.isPreviewing()) {
            mUvcCameraHandler.close();
        }
    }


    /**
     * Runs once, on the first settings request, and builds settingPopWindows at its end. Every
     * control writes its value both to the camera, when one is present, and to preferences, so
     * refreshSettingPageData can show the values again the next time.
     */
    private void initSettingPageListener(PopSettingBinding binding) {
        setViewBackgroundColor(binding.clPreviewSetting);
        setCompanyLayout(binding);

        // Humidity is shown and editable only for device types whose name contains "S0"; for the
        // rest its three views are hidden.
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
                        // Accepts 0 to 100 inclusive and stores a fraction. For example, 45
                        // becomes 0.45, is sent as S0 order 12 when the S0 type is active, and is
                        // written back as "45". Out-of-range input only shows a toast, and nothing
                        // is saved or sent.
                        int rel = Integer.parseInt(textView.getText().toString());
                        if (rel <= 100 && rel >= 0) {
                            float h = rel / 100.0f;
                            if (mUvcCameraHandler != null) {
                                if (DYTApplication.getRobotSingle() == DYTRobotSingle.S0_256_196) {
                                    sendS0Order(h, 12);
                                }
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
                // Every editor action is consumed here, so the IME gets no default handling for
                // any action.
                return true;
            });
        } else {

            binding.tvCameraSettingHumidity.setVisibility(View.GONE);
            binding.etCameraSettingHumidity.setVisibility(View.GONE);
            binding.tvCameraSettingHumidityRange.setVisibility(View.GONE);
        }

        binding.btCheckVersion.setVisibility(View.GONE);

        binding.switchChoiceHigh.setCondition(1);
        // Index 0 shows the high point and any other index hides it. Unlike
        // highLowCenterCheckListener, these settings switches do not write the mSelectedTab_*
        // keys, so startPreview's replay does not see them.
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
            // Picking the current language does nothing and leaves the dialog open. Any other
            // choice saves index and key, dismisses the settings popup, closes the camera, and 500
            // ms later posts MSG_CHANGE_LANGUAGE with the index, which leads toSetLanguage to
            // restart MainActivity.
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
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.e(TAG, "run: " + i);
                            mHandler.sendMessage(mHandler.obtainMessage(MSG_CHANGE_LANGUAGE, i));
                        }
                    }, 500);
                }
            });
            // The dialog listener is prepared before the dialog is created and shown.
            mLanguageFactory.createDialogListener();
            mLanguageFactory.createAlertDialog(mContext.get()).show();
        });
        // The stored index is what startRecording gets later, with 1 as the default when nothing
        // has been saved.
        binding.switchChoiceRecordAudio.setCondition(2);
        binding.switchChoiceRecordAudio.setOnSwitchListener((index, tabText) -> sp.edit().putInt("record_audio_setting", index).apply());
        // Tab 0 means super resolution on; the choice is saved as a boolean so onConnect can
        // replay it.
        binding.switchChoiceSuperResolution.setOnSwitchListener((index, tabText) -> {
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
            if (binding.hintTextView.getVisibility() == View.VISIBLE) {
                binding.hintTextView.setVisibility(View.INVISIBLE);
            } else {
                binding.hintTextView.setVisibility(View.VISIBLE);
            }
        });
        // Tab 0 is automatic gain. It greys out and disables the manual gain switch so both cannot
        // be used together; tab 1 enables the manual switch again.
        binding.switchGainSwitchMode.setOnSwitchListener((index, tabText) -> {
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
        // The index is saved first for every device type. S0 then sends a gain write at 200 ms, a
        // follow-up write at 1000 ms and a refresh at 1800 ms. TinYC blocks the UI with the
        // loading dialog until its write finishes. Other types only save the index.
        binding.switchHighlowGain.setOnSwitchListener((index, tabText) -> {
            sp.edit().putInt("gain_toggle_setting", index).apply();
            if (DYTApplication.getRobotSingle() == DYTRobotSingle.S0_256_196) {
                if (index == 0) {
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
                    // thread, where a failed write moves the switch, its saved index and the gain
                    // mode back to the tab it came from.
                    // The loading dialog is dismissed whether the write succeeds or fails.
                    new Thread(() -> {
                        boolean isSuccess = mUvcCameraHandler.setMachineSetting(512, 1, 1);
                        getActivity().runOnUiThread(() -> {
                            if (!isSuccess) {
                                binding.switchHighlowGain.setSelectedTab(1, false);
                                sp.edit().putInt("gain_toggle_setting", 1).apply();
                            }
                            loadingDialog.dismiss();
                            mDataBinding.textureViewPreviewActivity.setCurrentGainMode(isSuccess ? 0 : 1);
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
                                    sp.edit().putInt("gain_toggle_setting", 0).apply();
                                }
                                loadingDialog.dismiss();
                                mDataBinding.textureViewPreviewActivity.setCurrentGainMode(isSuccess ? 1 : 0);
                            }
                        });
                    }).start();
                }
            }
        });
        // The watcher limits what can be typed into the emittance field.
        binding.etCameraSettingEmittance.addTextChangedListener(new DecimalInputTextWatcher(binding.etCameraSettingEmittance, 5, 2));
        binding.etCameraSettingEmittance.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            switch (actionId) {
                case EditorInfo.IME_ACTION_DONE: {
                    if (TextUtils.isEmpty(textView.getText().toString())) {
                        return true;
                    }
                    // Valid range is 0.01 to 1 inclusive: 0.95 is accepted, 1.2 is rejected with a
                    // toast and nothing changes. S0 gets order 16 with the float, and TinYC gets
                    // sendOrder(512, value, 3). The value is saved and confirmed only when a
                    // handler exists.
                    float emittance = Float.parseFloat(textView.getText().toString());
                    if (emittance > 1f || emittance < 0.01f) {
                        showToast(getString(R.string.toast_range_float, 0.01f, 1f));
                        return true;
                    } else {
                        // Focus is cleared only for a valid value, so a rejected entry keeps the
                        // field focused for correction.
                        textView.clearFocus();
                    }
                    if (mUvcCameraHandler != null) {
                        if (DYTApplication.getRobotSingle() == DYTRobotSingle.S0_256_196) {
                            sendS0Order(emittance, 16);
                        } else if (DYTApplication.getRobotSingle() == DYTRobotSingle.TinYC_256_192) {
                            mUvcCameraHandler.sendOrder(512, emittance, 3);
                        }
                        sp.edit().putFloat("setting_emittance", emittance).apply();
                        showToast(R.string.toast_complete_Emittance);
                    }
                    // The DONE case has no break or return here, so it falls into default and
                    // returns true.
                    hideInput(textView.getWindowToken());
                }
                default:
                    return true;
            }
        });
        // toSettingDefault queues the device writes first. The fields then show the defaults in
        // the current unit, so 25 °C reads 77 in Fahrenheit, and preferences get emittance 1,
        // reflect and environment 25, correction 0, and for S0 humidity 0.5.
        binding.btSettingDefault.setOnClickListener(v -> {
            toSettingDefault();
            if (mCurrentDeviceType.name().contains("S0")) {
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
        // Text of just "-" or "-." is skipped, because Float.parseFloat would throw on it. The
        // entry is turned into Celsius and must lie within ±20 °C. In Fahrenheit the toast shows
        // -4 to 36, and entering 50 gives 10 °C, which is accepted and applied through
        // setAdjustedValue.
        binding.etCameraSettingRevise.setOnEditorActionListener((textView, actionId, keyEvent) -> {
            switch (actionId) {
                case EditorInfo.IME_ACTION_DONE: {
                    if (TextUtils.isEmpty(textView.getText().toString()) || "-".equals(textView.getText().toString()) ||
                            "-.".equals(textView.getText().toString())) {
                        return true;
                    }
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
        // Saves the unit index and redraws the labels and the three temperature fields from their
        // stored Celsius values. Stored values stay in Celsius, so only the display changes: a
        // reflect of 25 shows as 298 in Kelvin after the int cast of 298.15.
        binding.switchChoiceTempUnit.setText(DYConstants.tempUnit).setOnSwitchListener((index, tabText) -> {
            mDataBinding.dragTempContainerPreviewActivity.setTempSuffix(index);
            sp.edit().putInt("temp_unit", index).apply();
            binding.tvCameraSettingRevise.setText(String.format(getString(R.string.SettingCameraParams_Revise), DYConstants.tempUnit[sp.getInt("temp_unit", 0)]));
            binding.tvCameraSettingReflect.setText(String.format(getString(R.string.SettingCameraParams_ReflectTemp), DYConstants.tempUnit[sp.getInt("temp_unit", 0)]));
            binding.tvCameraSettingFreeAirTemp.setText(String.format(getString(R.string.SettingCameraParams_FreeAirTemp), DYConstants.tempUnit[sp.getInt("temp_unit", 0)]));
            binding.etCameraSettingRevise.setText(String.valueOf(refreshValueByTempUnit(sp.getFloat("setting_correction", 0))));
            binding.etCameraSettingFreeAirTemp.setText(String.valueOf((int) refreshValueByTempUnit(sp.getFloat("setting_environment", 0))));
            binding.etCameraSettingReflect.setText(String.valueOf((int) refreshValueByTempUnit(sp.getFloat("setting_reflect", 0))));
        });

        // The size does not come from the measured content: the height is half the preview
        // container plus 10 dp and the width is the container minus 60 dp. Focusable so the edit
        // texts inside can receive keyboard input.
        settingPopWindows = new PopupWindow(binding.getRoot(), ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        settingPopWindows.getContentView().measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        settingPopWindows.setHeight(mDataBinding.clPreviewActivity.getHeight() / 2 +
                DensityUtil.dp2px(mContext.get(), 10));
        settingPopWindows.setWidth(mDataBinding.clPreviewActivity.getWidth() - DensityUtil.dp2px(mContext.get(), 60));
        settingPopWindows.setFocusable(true);
        settingPopWindows.setOutsideTouchable(true);
        settingPopWindows.setTouchable(true);
        // On dismiss the device saves its parameters on a background thread: TinYC calls
        // tinySaveCameraParams, and S0 sends a fixed register write.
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


    /**
     * Runs each time the settings popup opens, so every control reflects the stored preferences
     * and the latest cameraParams read.
     */
    private void refreshSettingPageData(PopSettingBinding settingBinding){
        settingBinding.tvCheckVersionInfo.setText(String.format(getString(R.string.setting_check_version_info),"3.04.17"));
        settingBinding.tvCameraSettingRevise.setText(String.format(getString(R.string.SettingCameraParams_Revise),
                DYConstants.tempUnit[sp.getInt("temp_unit", 0)]));
        settingBinding.tvCameraSettingReflect.setText(String.format(getString(R.string.SettingCameraParams_ReflectTemp),
                DYConstants.tempUnit[sp.getInt("temp_unit", 0)]));
        settingBinding.tvCameraSettingFreeAirTemp.setText(String.format(getString(R.string.SettingCameraParams_FreeAirTemp),
                DYConstants.tempUnit[sp.getInt("temp_unit", 0)]));

        settingBinding.switchChoiceRecordAudio.setSelectedTab(sp.getInt("record_audio_setting", 1), false);

        // Resolves the stored language key against the supported keys. The loop keeps the last
        // supported key that contains the stored text, so a stored "en" becomes "en-rUS" if that
        // key exists. A differing index is saved back to preferences.
        String language = sp.getString("language_setting", mLanguageFactory.getListKeys().get(0));
        for (String supportedLanguage : mLanguageFactory.getListKeys()) {
            if (supportedLanguage.contains(language)) {
                language = supportedLanguage;
            }
        }
        int languageIndex = mLanguageFactory.getListKeys().indexOf(language);
        int saveLanguageIndex = sp.getInt("language_setting_index", 0);
        if (languageIndex != saveLanguageIndex) {
            sp.edit().putInt("language_setting_index", languageIndex).apply();
        }else {
            languageIndex = saveLanguageIndex;
        }
        // A key not in the list gives indexOf -1, which becomes 0 whenever the list is not empty.
        languageIndex = languageIndex < 0 && mLanguageFactory.getListKeys().size() > 0 ? 0 : languageIndex;

        settingBinding.btShowChoiceLanguage.setText(mLanguageFactory.getListValues().get(languageIndex));


        if(DYTApplication.getRobotSingle() == DYTRobotSingle.S0_256_196){
            // Humidity is kept as a fraction and shown in percent, so 0.45 becomes 45.
            settingBinding.etCameraSettingHumidity.setText(String.valueOf((int) (cameraParams.get("setting_humidity") * 100)));
        }
        if (cameraParams != null) {
            // Emittance comes from the fresh device read, while correction, reflect and ambient
            // come from preferences, converted to the current unit and cut to int except the
            // correction.
            settingBinding.etCameraSettingEmittance.setText(String.valueOf(cameraParams.get("setting_emittance")));
            settingBinding.etCameraSettingRevise.setText(String.valueOf(refreshValueByTempUnit(sp.getFloat("setting_correction", 0))));
            settingBinding.etCameraSettingReflect.setText(String.valueOf((int) refreshValueByTempUnit(sp.getFloat("setting_reflect", 0))));
            settingBinding.etCameraSettingFreeAirTemp.setText(String.valueOf((int) refreshValueByTempUnit(sp.getFloat("setting_environment", 0))));
        }
        settingBinding.hintTextView.setVisibility(View.INVISIBLE);

        // Super resolution is offered only when the handler reports width 256 and height 384.
        // Otherwise the switch is disabled and forced to tab 1, the off position.
        if (mUvcCameraHandler != null && mUvcCameraHandler.getWidth() == 256 && mUvcCameraHandler.getHeight() == 384) {
            settingBinding.tvCameraSettingSuperResolution.setTextColor(Color.WHITE);
            settingBinding.imageHint01.setEnabled(true);
            settingBinding.imageHint.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.question_mark));
            settingBinding.switchChoiceSuperResolution.setEnabled(true);
            settingBinding.switchChoiceSuperResolution.setSelectedTab(sp.getBoolean("super_resolution", false) ? 0 : 1, false);
        }else {
            settingBinding.tvCameraSettingSuperResolution.setTextColor(requireActivity().getColor(R.color.bg_unused));
            settingBinding.imageHint01.setEnabled(false);
            settingBinding.imageHint.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.question_mark_01));
            settingBinding.switchChoiceSuperResolution.setEnabled(false);
            settingBinding.switchChoiceSuperResolution.setSelectedTab(1, false);
            settingBinding.switchChoiceSuperResolution.setSelected(false);
        }
        // auto_switch_gain defaults to true, which selects tab 0 and disables the manual gain
        // switch below.
        settingBinding.switchGainSwitchMode.setSelectedTab(!sp.getBoolean("auto_switch_gain",true) ? 1 : 0, false);
        Log.e(TAG, "refreshSettingPageData: -----------------------------");
        if (sp.getBoolean("auto_switch_gain",true)) {
            settingBinding.tvHighLowTempGainInfo.setTextColor(requireActivity().getColor(R.color.bg_unused));

            settingBinding.switchHighlowGain.setEnabled(false);
            mDataBinding.textureViewPreviewActivity.setAutoSwitchGain(true);
        }else {
            settingBinding.tvHighLowTempGainInfo.setTextColor(Color.WHITE);

            settingBinding.switchHighlowGain.setEnabled(true);
            mDataBinding.textureViewPreviewActivity.setAutoSwitchGain(false);
        }
        settingBinding.switchHighlowGain.setCondition(3);

        // The manual gain tab comes from gain_toggle_setting, which disconnect and each non-first
        // launch reset to 0.
        settingBinding.switchHighlowGain.setSelectedTab(sp.getInt("gain_toggle_setting", 0), false);

        //配置温度单位状态
        settingBinding.switchChoiceTempUnit.setSelectedTab(sp.getInt("temp_unit", 0), false);
    }

    /**
     * Each contact row is shown only when its string resource is non-empty, and the policy link
     * opens in the browser through an ACTION_VIEW intent.
     */
    private void setCompanyLayout(PopSettingBinding settingBinding){
        //区别用户协议和隐私政策
        if (!getString(R.string.userPrivatePolicyUrl).isEmpty()){
            settingBinding.tvPrivatePolicyUserAgreement.setVisibility(View.VISIBLE);
            settingBinding.tvPrivatePolicyUserAgreement.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
            settingBinding.tvPrivatePolicyUserAgreement.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //用隐式意图来启动浏览器
                    Uri uri = Uri.parse(getString(R.string.userPrivatePolicyUrl));
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    requireActivity().startActivity(intent);

                }
            });
        }else {
            settingBinding.tvPrivatePolicyUserAgreement.setVisibility(View.GONE);
        }
        if (!getString(R.string.company_tel).isEmpty()){
            settingBinding.tvCompanyTelInfo.setVisibility(View.VISIBLE);
            settingBinding.tvCompanyTel.setVisibility(View.VISIBLE);
        }else {
            settingBinding.tvCompanyTelInfo.setVisibility(View.GONE);
            settingBinding.tvCompanyTel.setVisibility(View.GONE);
        }

        if (!getString(R.string.company_website).isEmpty()){
            settingBinding.tvCompanyWebsite.setVisibility(View.VISIBLE);
            settingBinding.tvCompanyWebsiteInfo.setVisibility(View.VISIBLE);
        }else {
            settingBinding.tvCompanyWebsite.setVisibility(View.GONE);
            settingBinding.tvCompanyWebsiteInfo.setVisibility(View.GONE);
        }

        if (!getString(R.string.company_email).isEmpty()){
            settingBinding.tvCompanyEmail.setVisibility(View.VISIBLE);
            settingBinding.tvCompanyEmailInfo.setVisibility(View.VISIBLE);
        }else {
            settingBinding.tvCompanyEmail.setVisibility(View.GONE);
            settingBinding.tvCompanyEmailInfo.setVisibility(View.GONE);
        }

        if(!getString(R.string.company_name).isEmpty()){
            settingBinding.tvCompanyName.setVisibility(View.VISIBLE);
        }else{
            settingBinding.tvCompanyName.setVisibility(View.GONE);
        }

        // The device label is set only for frame sizes 256×192 and 160×120; any other size leaves
        // the text from the layout.
        if(mDataBinding.dragTempContainerPreviewActivity.getFrameWidth() ==256 && mDataBinding.dragTempContainerPreviewActivity.getFrameHeight() == 192){
            settingBinding.tvDeviceType.setText("TR256i");
        }
        if(mDataBinding.dragTempContainerPreviewActivity.getFrameWidth() ==160 && mDataBinding.dragTempContainerPreviewActivity.getFrameHeight() == 120){
            settingBinding.tvDeviceType.setText("TR160i");
        }

        // A running recording is stopped before the manual screen opens.
        settingBinding.tvUserManual.setOnClickListener(v -> {
            if (checkRecording()) {
                closeRecording();
            }
            startActivity(new Intent(requireActivity(), PdfActivity.class));
        });
    }

    /**
     * The manual openers take a View so they can be used as click-listener method references.
     */
    private void openHenxtechManual(View v) {
        if (checkRecording()) {
            closeRecording();
        }
        startActivity(new Intent(requireActivity(), HenxtechUserManualActivity.class));

    }

    private void openMsl256iManual(View v) {
        if (checkRecording()) {
            closeRecording();
        }
        startActivity(new Intent(requireActivity(), ManualActivity.class));
    }

    private void openMsTi256Pdf(View v) {
        if (checkRecording()) {
            closeRecording();
        }
        startActivity(new Intent(requireActivity(), com.dorralin.wcc.customize.ms_ti256.PdfActivity.class));
    }

    /**
     * The manual opens only when isRecording returns false. isRecording itself closes the camera
     * while the record button is selected, and unregisters the USB monitor whenever preview runs,
     * so this check changes state even when it lets the activity start.
     */
    private void openQianliPdf(View v) {
        if (!isRecording()) {
            if (checkRecording()) {
                closeRecording();
            }
            startActivity(new Intent(requireActivity(), com.dorralin.wcc.customize.qianli.PdfActivity.class));
        }
    }

    private void openRadiFeelPdf(View v) {
        if (checkRecording()) {
            closeRecording();
        }
        startActivity(new Intent(requireActivity(), RadiFeelPdfActivity.class));
    }


    /**
     * The recording is stopped first, so isRecording then sees the button deselected. While
     * previewing it unregisters the USB monitor and returns false, and the manual opens.
     */
    private void openVictorPdf(View v) {
        if (checkRecording()) {
            closeRecording();
        }
        if (!isRecording()) {
            startActivity(new Intent(requireActivity(), com.dorralin.wcc.customize.victor.PdfActivity.class));
        }
    }


    private void openVotinPdf(View v) {
        if (checkRecording()) {
            closeRecording();
        }
        startActivity(new Intent(requireActivity(), com.dorralin.wcc.customize.votin.PdfActivity.class));
    }


    private void openHt820Pdf(View v) {
        if (checkRecording()) {
            closeRecording();
        }
        startActivity(new Intent(requireActivity(), com.dorralin.wcc.customize.ht820.PdfActivity.class));
    }

    private void openMaintenanceGuyManual(View v) {
        if (checkRecording()) {
            closeRecording();
        }
        startActivity(new Intent(requireActivity(), MaintenanceGuyActivity.class));
    }

    private void openAixunPdf(View v) {
        if (checkRecording()) {
            closeRecording();
        }
        startActivity(new Intent(requireActivity(), com.dorralin.wcc.customize.aixun.PdfActivity.class));
    }

    private void openYoulidePdf(View v) {
        if (checkRecording()) {
            closeRecording();
        }
        startActivity(new Intent(requireActivity(), com.dorralin.wcc.customize.youlide.PdfActivity.class));

    }

    // Maps the USB vendor id / product id pair to the device type
    private void getDeviceType(int vid, int pid) {
        if (vid == 5396 && pid == 1) {
            mCurrentDeviceType = DYDeviceType.S0_256;
        }
        else if (vid == 3034 && pid == 22592) {
            mCurrentDeviceType = DYDeviceType.TINY1C_256;
        }
        else if (vid == 3034 && pid == 22576) {
            mCurrentDeviceType = DYDeviceType.TINY1C_256;
        }
        else if (vid == 12762 && pid == 22598) {
            mCurrentDeviceType = DYDeviceType.VISIBLE_CAMERA_FORMAT_1;
        }
        else if (vid == 1409 && pid == 2816) {
            mCurrentDeviceType = DYDeviceType.VISIBLE_CAMERA_FORMAT_2;
        } else {
            mCurrentDeviceType = DYDeviceType.NONE;
        }
    }


    /**
     * Unlocks the range seek bar's thumb, so a newly attached device starts with a free range.
     */
    private void resetUIState() {
        mDataBinding.customSeekbarPreviewFragment.setThumbLockState(false);
    }

    /**
     * True only while a handler is previewing and the record button is selected; the handler's own
     * recording flag is not consulted.
     */
    private boolean checkRecording() {
        return mUvcCameraHandler != null && mUvcCameraHandler.snRightIsPreviewing() && mDataBinding.btPreviewLeftRecord.isSelected();
    }

    /**
     * Callers check checkRecording first, which ensures the handler is not null before
     * stopRecording is called.
     */
    private void closeRecording() {
        mDataBinding.btPreviewLeftRecord.setSelected(false);
        stopTimer();
        mUvcCameraHandler.stopRecording();
    }

    private void stopTimer() {
        mDataBinding.chronometerRecordTimeInfo.stop();
        mDataBinding.chronometerRecordTimeInfo.setVisibility(View.INVISIBLE);
    }


    /**
     * Shows the X/Y label and starts a new 4 s timer that then sets the pad's alpha to 0. The
     * label stays visible, and setCoefficient ignores arrow taps until the pad's alpha is 1 again.
     */
    private void startTimer_Coerfficient() {
        mDataBinding.coefficientXY.setVisibility(View.VISIBLE);
        countDownTimer =new CountDownTimer(COUNTDOWN_DURATION, COUNTDOWN_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                mDataBinding.popCoefficientRegulation.setAlpha(0.0f);
            }
        };
        countDownTimer.start();
    }

    /**
     * Acts only after a timer has been made. It hides the X/Y label and cancels the timer, and it
     * does not reset the pad's alpha.
     */
    private void stopTimer_Coerfficient() {
        if (countDownTimer != null){
            mDataBinding.coefficientXY.setVisibility(View.INVISIBLE);
            countDownTimer.cancel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * The view callback and preferences are set up before the privacy branch at the end, because
     * agreePolicyInit and the listeners it installs rely on both.
     */
    @Override
    protected void initView() {
        // 绑定预览控件回调
        mDataBinding.textureViewPreviewActivity.setCallback(this);
        // 获取存储
        sp = mContext.get().getSharedPreferences("DYT_IR_SP_MILESEEY", Context.MODE_PRIVATE);

        // 友好提示
        loadingDialog = LoadingDialog.get(mContext.get());
        cameraCallback = new AbstractUVCCameraHandler.CameraCallback() {
            @Override
            public void onOpen() {
            }

            @Override
            public void onClose() {
            }

            @Override
            public void onStartRecording() {
            }

            @Override
            public void onStopRecording() {
            }

            @Override
            public void onStartPreview() {
                // originalOritation is the display rotation read in onResume. 3 is
                // Surface.ROTATION_270, which turns on the 180° matrix; any other rotation turns
                // it off.
                if (originalOritation == 3)
                    mUvcCameraHandler.setRotateMatrix_180(true);
                else
                    mUvcCameraHandler.setRotateMatrix_180(false);
            }

            @Override
            public void onStopPreview() {
            }

            @Override
            public void onError(Exception e) {
            }

            /**
             * 保存照片完成
             */
            @Override
            public void onSavePicFinished(boolean isSuccess, String savePath) {
                // On failure nothing is reset here. isSavePhoto and the disabled button are left
                // to the timeout runnable captureTimeoutCallback.
                if (isSuccess) {
                    // Only success is handled, and on the UI thread. A null path just logs, and
                    // the capture lock is left to captureTimeoutCallback.
                    getActivity().runOnUiThread(() -> {
                        if (savePath == null) {
                            Log.e(TAG, "take photo error, save path is null.");
                        } else {
                            // 取消拍照超时回调
                            mHandler.removeCallbacks(captureTimeoutCallback);
                            // 加入动画效果，等动画完成后再继续下次拍照
                            mDataBinding.ivSaveImgAnimator.setVisibility(View.VISIBLE);
                            // 根据路径加载图片
                            Bitmap bitmap = BitmapFactory.decodeFile(savePath);
                            // 显示到ImageView中央
                            mDataBinding.ivSaveImgAnimator.setImageBitmap(bitmap);
                            // 加入动画效果，将保存的照片移到左下角，并且逐渐变透明和变小
                            AnimationSet animationSet = new AnimationSet(true);
                            animationSet.setRepeatMode(Animation.RESTART);
                            animationSet.setRepeatCount(1);
                            // 透明
                            Animation alphaAnimation = new AlphaAnimation(1f, 0f);
                            alphaAnimation.setDuration(500);
                            alphaAnimation.setStartOffset(0);
                            // 缩小 + 移动( 左下角gallery)
                            float pivotXValue = mDataBinding.ivPreviewLeftGallery.getX();
                            float pivotYValue = mDataBinding.ivPreviewLeftGallery.getY() + mDataBinding.ivPreviewLeftGallery.getHeight();
                            Animation scaleAnimation = new ScaleAnimation(0.9f, 0f, 0.9f, 0f, Animation.ABSOLUTE, pivotXValue, Animation.ABSOLUTE, pivotYValue);
                            scaleAnimation.setDuration(500);
                            scaleAnimation.setStartOffset(0);
                            animationSet.addAnimation(alphaAnimation);
                            animationSet.addAnimation(scaleAnimation);
                            mDataBinding.ivSaveImgAnimator.startAnimation(animationSet);
                            animationSet.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public void onAnimationStart(Animation animation) {
                                }

                                @Override
                                public void onAnimationEnd(Animation animation) {
                                    // After the animation the view is hidden and capture is
                                    // allowed again. This is the success counterpart of
                                    // captureTimeoutCallback.
                                    mDataBinding.ivSaveImgAnimator.setVisibility(View.GONE);
                                    isSavePhoto = false;
                                    mDataBinding.ivPreviewLeftTakePhoto.setClickable(true);
                                }

                                @Override
                                public void onAnimationRepeat(Animation animation) {
                                }
                            });
                        }
                    });
                }
            }
        };
        // 判断是否是第一次运行
        if (sp.getInt("first_run", 0) == 0) {
            isFirstRun = true;
            sp.edit().putInt("first_run", 1).apply();
        }
        if (isFirstRun) {
            //是否录制语音
            sp.edit().putInt("record_audio_setting", 1).apply();
            //语言
            String currentSysLanguage = getLanguageCountryStr();
            Log.d(TAG, "currentSysLanguage: " + currentSysLanguage);
            String language_country_str;
            int language_list_index;
            if (!mLanguageFactory.getListKeys().contains(currentSysLanguage)) {
                if (mLanguageFactory.getListKeys().contains("en-rUS")) {
                    language_country_str = sp.getString("language_setting", "en-rUS");
                    language_list_index = sp.getInt("language_setting_index",
                            mLanguageFactory.getListKeys().indexOf(language_country_str));
                } else {
                    language_country_str = sp.getString("language_setting",
                            mLanguageFactory.getListKeys().get(0));
                    language_list_index = sp.getInt("language_setting_index",
                            mLanguageFactory.getListKeys().indexOf(language_country_str));
                }
                Log.e(TAG, "language_country_str: " + language_country_str + " language_list_index:" + language_list_index);
            } else {
                language_country_str = currentSysLanguage;
                language_list_index = mLanguageFactory.getListKeys().indexOf(language_country_str);
                Log.e(TAG, "language_country_str: " + language_country_str + " language_list_index:" + language_list_index);
            }
            sp.edit().putInt("language_setting_index", language_list_index).apply();
            sp.edit().putString("language_setting", language_country_str).apply();
            // First-run defaults: single-camera button backgrounds, pattern 0, zero fusion
            // offsets, all three feature points shown, no mirror and no orientation lock.
            mDataBinding.toggleShowHighLowTemp.setBackgroundResource(R.drawable.selector_main_preview_highlowtrace);
            sp.edit().putInt("PatterBG", R.drawable.selector_main_preview_highlowtrace).apply();
            mDataBinding.toggleAreaCheck.setBackgroundResource(R.drawable.selector_main_preview_areacheck);
            sp.edit().putInt("CoefficientBG", R.drawable.selector_main_preview_areacheck).apply();
            sp.edit().putInt("Pattern", 0).apply();
            sp.edit().putInt("X_Coefficient", 0).apply();
            sp.edit().putInt("Y_Coefficient", 0).apply();
            sp.edit().putInt("mSelectedTab_High", 0).apply();
            sp.edit().putInt("mSelectedTab_Middle", 0).apply();
            sp.edit().putInt("mSelectedTab_Low", 0).apply();
            sp.edit().putInt("Horizontal", 0).apply();
            sp.edit().putInt("Vertical", 0).apply();
            sp.edit().putBoolean("FlipLock", false).apply();

        }
        // 非首次运行时，恢复按钮状态并重置部分设置
        if (!isFirstRun) {
            // 根据保存的值设置按钮背景，保存的值无效时恢复默认
            if (sp.getInt("PatterBG", R.drawable.selector_main_preview_highlowtrace) != R.drawable.selector_main_preview_highlowtrace &&
                    sp.getInt("PatterBG", R.drawable.selector_main_preview_highlowtrace) != R.drawable.selector_main_preview_pattern_edge) {
                mDataBinding.toggleShowHighLowTemp.setBackgroundResource(R.drawable.selector_main_preview_highlowtrace);
                sp.edit().putInt("PatterBG", R.drawable.selector_main_preview_highlowtrace).apply();
            } else {
                mDataBinding.toggleShowHighLowTemp.setBackgroundResource(sp.getInt("PatterBG", R.drawable.selector_main_preview_highlowtrace));
            }
            if (sp.getInt("CoefficientBG", R.drawable.selector_main_preview_areacheck) != R.drawable.selector_main_preview_areacheck &&
                    sp.getInt("CoefficientBG", R.drawable.selector_main_preview_areacheck) != R.drawable.selector_main_preview_fusion_deviation) {
                mDataBinding.toggleAreaCheck.setBackgroundResource(R.drawable.selector_main_preview_areacheck);
                sp.edit().putInt("CoefficientBG", R.drawable.selector_main_preview_areacheck).apply();
            } else {
                mDataBinding.toggleAreaCheck.setBackgroundResource(sp.getInt("CoefficientBG", R.drawable.selector_main_preview_areacheck));
            }
            // 重置一些设置
            sp.edit().putInt("Vertical", 0).apply();
            sp.edit().putInt("Horizontal", 0).apply();
            sp.edit().putBoolean("FlipLock", false).apply();
            sp.edit().putInt("gain_toggle_setting", 0).apply();
        }

        // 取出保存的值，设置色号是哪个
        setPaletteBg(sp.getInt("palette_number", 1) - 1);
        // 同意政策
        if (sp.getBoolean("privatePolicy", false)) {
            // 同意政策，进行初始化
            agreePolicyInit();
        } else {
            if (mPrivacyDialog == null)
                mPrivacyDialog = new MyPrivacyDialog(requireActivity());
            // Button code 3 accepts and starts setup, 2 opens the policy URL in the browser, and 4
            // closes the activity. Other codes do nothing.
            mPrivacyDialog.setOnBtnClickListener(new MyPrivacyDialog.OnBtnClickListener() {
                @Override
                public void onClick(int which) {
                    switch (which) {
                        case 3: {
                            sp.edit().putBoolean("privatePolicy", true).apply();
                            mPrivacyDialog.dismiss();
                            agreePolicyInit();
                            break;
                        }
                        case 2: {
                            Uri uri = Uri.parse(getString(R.string.userPrivatePolicyUrl));
                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                            requireActivity().startActivity(intent);
                            break;
                        }
                        case 4: {
                            mPrivacyDialog.dismiss();
                            requireActivity().finish();
                            break;
                        }
                    }
                }
            });
            // 如果隐私协议url为空，跳过弹窗，直接初始化
            if (!getString(R.string.userPrivatePolicyUrl).isEmpty()) {
                mPrivacyDialog.show();
            } else {
                agreePolicyInit();
            }
        }
    }

    /**
     * 同意政策后，进行初始化
     */
    private void agreePolicyInit() {
        // 高低温及测温点标记图标
        highTempBt = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_higlowtemp_draw_widget_high);
        lowTempBt = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_higlowtemp_draw_widget_low);
        centerTempBt = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_higlowtemp_draw_widget_center);
        normalPointBt = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_main_preview_measuretemp_point);

        // 获取屏幕宽高
        DisplayMetrics dm = getResources().getDisplayMetrics();
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        // 初始化发送包给红外模块的工具类
        mSendCommand = new SendCommand();
        // 权限检查
        List<String> permissions = new ArrayList<>();
        // READ_MEDIA_VISUAL_USER_SELECTED is added only from API 34 upward; the media, camera and
        // audio permissions are requested on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            permissions.add(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
        }
        permissions.add(Manifest.permission.READ_MEDIA_AUDIO);
        permissions.add(Manifest.permission.READ_MEDIA_IMAGES);
        permissions.add(Manifest.permission.READ_MEDIA_VIDEO);

        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.RECORD_AUDIO);
        XXPermissions.with(this)
                .permission(permissions)
                .request(new OnPermissionCallback() {
                    @Override
                    public void onGranted(List<String> permissions, boolean allGranted) {

                        // Setup runs only on a full grant. A partial grant leads to a dialog that
                        // can open the system permission screen.
                        if (allGranted) {
                            // 根据屏幕尺寸设置拖拽文本字体大小
                            mFontSize = FontUtils.adjustFontSize(screenWidth, screenHeight);
                            // 拷贝预设脚本文件
                            AssetCopyer.copyAllAssets(DYTApplication.getInstance(), mContext.get().getExternalFilesDir(null).getAbsolutePath());
                            // 生成色带
                            try {
                                // 色带路径为数据存储目录
                                palettePath = mContext.get().getExternalFilesDir(null).getAbsolutePath();
                                CreateBitmap cb = new CreateBitmap();

                                // The file numbers give the list order below: 1 tiehong, 2
                                // caihong, 3 hongre, 4 heire, 5 baire, 6 lenglan, which are
                                // indices 0 to 5 for setPalette and setPaletteBg.
                                tiehong = cb.GenerateBitmap(mContext.get(), "1.dat");
                                caihong = cb.GenerateBitmap(mContext.get(), "2.dat");

                                hongre = cb.GenerateBitmap(mContext.get(), "3.dat");
                                heire = cb.GenerateBitmap(mContext.get(), "4.dat");
                                baire = cb.GenerateBitmap(mContext.get(), "5.dat");
                                lenglan = cb.GenerateBitmap(mContext.get(), "6.dat");

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // 设置热成像所有色带
                            List<Bitmap> palettes = new ArrayList<>();
                            palettes.add(tiehong);
                            palettes.add(caihong);
                            palettes.add(hongre);
                            palettes.add(heire);
                            palettes.add(baire);
                            palettes.add(lenglan);

                            // The seek bar gets the full strip list, then the stored palette,
                            // saved 1-based and so reduced by 1.
                            mDataBinding.customSeekbarPreviewFragment.setmProgressBarSelectBgList(palettes);  //定制常用色板
                            mDataBinding.customSeekbarPreviewFragment.setPalette(sp.getInt("palette_number", 1) - 1);  //设置当前色板
                            initListener();
                            initRecord();

                            // 给温度拖动条设置进度条对象
                            mDataBinding.dragTempContainerPreviewActivity.setmSeekBar(mDataBinding.customSeekbarPreviewFragment);
                            mDataBinding.dragTempContainerPreviewActivity.setTempSuffix(sp.getInt("temp_unit", 0));
                            // 检测到USB设备插入时，广播接收器收到消息,参数1：变量 参数2：实现usb连接时监听事件
                            mUsbMonitor = new USBMonitor(mContext.get(), onDeviceConnectListener);
                        } else {
                            // 用户可能拒绝了部分权限，提醒用户同意权限
                            new AlertDialog.Builder(requireActivity()).setMessage(R.string.toast_base_permission_explain)
                                    .setPositiveButton(R.string.confirm, (dialog, which) -> {
                                        //跳转到系统的权限设置界面
                                        XXPermissions.startPermissionActivity(requireActivity(), permissions);
                                    })
                                    .setNegativeButton(R.string.cancel, (dialog, which) -> showToast(PreviewFragment.this.getString(R.string.toast_dont_have_permission)))
                                    .show();
                        }
                    }

                    @Override
                    public void onDenied(List<String> permissions, boolean doNotAskAgain) {

                        showToast(PreviewFragment.this.getString(R.string.toast_dont_have_permission));
                    }
                });
        // 初始化传感器，进行横竖屏的切换
        mSensorManager = (SensorManager) requireActivity().getSystemService(Context.SENSOR_SERVICE);
        mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);  //加速度
        mMagneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);  //磁场
    }

    /**
     * Returns 0 without sending when there is no handler, so delayed callers need no null check of
     * their own.
     */
    private int setValue(final int cmd, final int value) {
        return mUvcCameraHandler != null ? mUvcCameraHandler.setValue(cmd, value) : 0;
    }

    /**
     * Builds "language-rCOUNTRY", the format of the LanguageFactory keys and the toSetLanguage
     * cases. Above API 24 it reads the first entry of the locale list; below that, the single
     * locale.
     */
    private String getLanguageCountryStr() {
        String language_country_str = "";
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.N) {
            language_country_str = Resources.getSystem().getConfiguration().getLocales().get(0).getLanguage() + "-r" +
                    Resources.getSystem().getConfiguration().getLocales().get(0).getCountry();

        } else {
            language_country_str = Resources.getSystem().getConfiguration().locale.getLanguage() + "-r" +
                    Resources.getSystem().getConfiguration().locale.getCountry();

        }
        return language_country_str;
    }

    /**
     * 设置色号
     * 0 ：铁红
     * 1 ：彩虹
     * 2 : 红热
     * 3 : 黑热
     * 4 : 白热
     * 5 : 冷蓝
     */
    private void setPalette(int palette) {
        // Acts only while previewing, and only below 6. The value is saved and sent 1-based but
        // given 0-based to the seek bar, so palette 2 is saved as 3 and sent as 3.
        if (mUvcCameraHandler != null && mUvcCameraHandler.isPreviewing()) {
            if (palette < 6) {
                sp.edit().putInt("palette_number", palette + 1).apply();
                setPaletteBg(palette);
                mUvcCameraHandler.setPalette(palette + 1);
                mDataBinding.customSeekbarPreviewFragment.setPalette(palette);
                mDataBinding.customSeekbarPreviewFragment.invalidate();
            }
        }
    }

    /**
     * An index outside 0 to 5 leaves the current background as it is.
     */
    private void setPaletteBg(int palette) {
        switch (palette) {
            case 0: {
                mDataBinding.ivPreviewLeftPalette.setBackgroundResource(R.mipmap.ic_palette_choice_tiehong);
                mDataBinding.ivPreviewLeftPalette.invalidate();
                break;
            }
            case 1: {
                mDataBinding.ivPreviewLeftPalette.setBackgroundResource(R.mipmap.ic_palette_choice_caihong);
                mDataBinding.ivPreviewLeftPalette.invalidate();
                break;
            }
            case 2: {
                mDataBinding.ivPreviewLeftPalette.setBackgroundResource(R.mipmap.ic_palette_choice_hongre);
                mDataBinding.ivPreviewLeftPalette.invalidate();
                break;
            }
            case 3: {
                mDataBinding.ivPreviewLeftPalette.setBackgroundResource(R.mipmap.ic_palette_choice_heire);
                mDataBinding.ivPreviewLeftPalette.invalidate();
                break;
            }
            case 4: {
                mDataBinding.ivPreviewLeftPalette.setBackgroundResource(R.mipmap.ic_palette_choice_baire);
                mDataBinding.ivPreviewLeftPalette.invalidate();
                break;
            }
            case 5: {
                mDataBinding.ivPreviewLeftPalette.setBackgroundResource(R.mipmap.ic_palette_choice_lenglan);
                mDataBinding.ivPreviewLeftPalette.invalidate();
                break;
            }
        }
    }

    /**
     * Acts only while previewing, and only below 6. The pattern is saved and sent to the handler,
     * and the seek bar is redrawn.
     */
    private void setPattern(int pattern) {
        if (mUvcCameraHandler != null && mUvcCameraHandler.isPreviewing()) {
            if (pattern < 6) {
                sp.edit().putInt("Pattern", pattern).apply();
                mUvcCameraHandler.myPattern(pattern);
                mDataBinding.customSeekbarPreviewFragment.invalidate();
            }
        }
    }


    /**
     * Arrow taps count only while the pad is fully visible, and each tap restarts the 4 s timer.
     * New X/Y come from the stored values and are saved only if both stay within -40 to 40: with X
     * at 40, a left tap gives 41, which is rejected with a toast cancelled after 500 ms.
     */
    private void setCoefficient(int i) {
        if (mUvcCameraHandler != null && mUvcCameraHandler.isPreviewing()) {
            if (i < 4 && mDataBinding.popCoefficientRegulation.getAlpha() == 1.0f) {
                final Toast toast = Toast.makeText(mContext.get(), R.string.coefficient_regulation, Toast.LENGTH_SHORT);
                Handler handler = new Handler();
                stopTimer_Coerfficient();
                startTimer_Coerfficient();
                int x = sp.getInt("X_Coefficient", 0);
                int y = sp.getInt("Y_Coefficient", 0);
                if (i == 0) {
                    x -= 1;
                } else if (i == 1) {
                    x += 1;
                } else if (i == 2) {
                    y -= 1;
                } else if (i == 3) {
                    y += 1;
                }
                if (x >= -40 && x <= 40) {
                    if (y >= -40 && y <= 40) {
                        sp.edit().putInt("X_Coefficient", x).apply();
                        sp.edit().putInt("Y_Coefficient", y).apply();
                        mUvcCameraHandler.myCoefficient(x, y);
                        mDataBinding.coefficientXY.getPaint().setStyle(Paint.Style.STROKE);
                        mDataBinding.coefficientXY.getPaint().setStrokeWidth(3);
                        mDataBinding.coefficientXY.getPaint().setColor(Color.BLACK);
                        mDataBinding.coefficientXY.getPaint().setShadowLayer(5f, 0, 0, Color.BLACK);
                        // X is displayed with its sign inverted
                        mDataBinding.coefficientXY.setText(String.format(Locale.ENGLISH, "X: %d \nY: %d ", -x, y));
                    } else {
                        toast.show();
                        handler.postDelayed(toast::cancel, 500);
                    }
                } else {
                    toast.show();
                    handler.postDelayed(toast::cancel, 500);
                }
                mDataBinding.customSeekbarPreviewFragment.invalidate();
            }
        }
    }


    /**
     * S0 defaults go out 150 ms apart: emittance 1 (16), humidity 0.5 (12), ambient 25 (8),
     * reflect 25 (4), the same codes as the editors. Each sendS0Order finishes its writes within
     * 120 ms, so the batches do not overlap. TinYC uses sendOrder types 3, 2 and 1.
     */
    private int toSettingDefault() {
        Handler handler = new Handler();
        defaultSettingReturn = -1;
        if (DYTApplication.getRobotSingle() == DYTRobotSingle.S0_256_196) {
            handler.postDelayed(() -> defaultSettingReturn = sendS0Order(1, 16), 150L);
            handler.postDelayed(() -> defaultSettingReturn = sendS0Order(0.5f, 12), 300L);
            handler.postDelayed(() -> defaultSettingReturn = sendS0Order(25, 8), 450L);
            handler.postDelayed(() -> defaultSettingReturn = sendS0Order(25, 4), 600L);
        } else if (DYTApplication.getRobotSingle() == DYTRobotSingle.TinYC_256_192) {
            handler.postDelayed(() -> defaultSettingReturn = mUvcCameraHandler.sendOrder(0x0200, 1, 3), 0L);
            handler.postDelayed(() -> defaultSettingReturn = mUvcCameraHandler.sendOrder(0x0200, 25, 2), 400L);
            handler.postDelayed(() -> defaultSettingReturn = mUvcCameraHandler.sendOrder(0x0200, 25, 1), 600L);
        }
        return defaultSettingReturn;
    }

    /**
     * Needs mUvcCameraHandler set. It resets mirror and lock, sets up the TINY1C surface and the
     * seek bar listener, prepares the palette, starts the matching preview, replays the feature
     * points, and names the active device type last, which the settings editors check.
     */
    private void startPreview() {
        mUvcCameraHandler.addCallback(cameraCallback);
        sp.edit().putInt("Horizontal", 0).apply();
        sp.edit().putInt("Vertical", 0).apply();
        sp.edit().putBoolean("FlipLock", false).apply();
        mUvcCameraHandler.setDirectionlock(false);
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        mDataBinding.textureViewPreviewActivity.setTextureViewGainStateCallback(this);
        mDataBinding.textureViewPreviewActivity.setPhotoCallback(this);
        mDataBinding.textureViewPreviewActivity.setAutoSwitchGain(sp.getBoolean("auto_switch_gain", true));
        mDataBinding.customSeekbarPreviewFragment.setPercentSelectedMaxValue(1d);
        mDataBinding.customSeekbarPreviewFragment.setPercentSelectedMinValue(0d);

        // mPreviewSurface is only assigned for TINY1C devices. Other thermal types pass whatever
        // mPreviewSurface already holds to startPreview below.
        if (mCurrentDeviceType.name().contains("TINY1C")) {
            // For TINY1C a new Surface is built from the texture view's SurfaceTexture, and the
            // view is given the marker bitmaps, its size, the device type, the font size and the
            // measurement container.
            mPreviewSurface = new Surface(mDataBinding.textureViewPreviewActivity.getSurfaceTexture());
            int width = mDataBinding.textureViewPreviewActivity.getWidth();
            int height = mDataBinding.textureViewPreviewActivity.getHeight();
            mDataBinding.textureViewPreviewActivity.setFrameBitmap(highTempBt, lowTempBt, centerTempBt, normalPointBt, DensityUtil.dp2px(mContext.get(), 30));
            mDataBinding.textureViewPreviewActivity.iniTempBitmap(width, height);
            mDataBinding.textureViewPreviewActivity.setVidPid(mCurrentDeviceType);
            mDataBinding.textureViewPreviewActivity.initTempFontSize(mFontSize);
            mDataBinding.textureViewPreviewActivity.setDragTempContainer(mDataBinding.dragTempContainerPreviewActivity);
        }

        // Every range callback ignores NaN temperatures, so a thumb with no temperature yet sends
        // nothing to the camera.
        mDataBinding.customSeekbarPreviewFragment.setmThumbListener(new MyCustomRangeSeekBar.ThumbListener() {
            @Override
            public void onThumbLocked(boolean isMax, float percentMin, float percentMax, float tempMin, float tempMax) {
                // Locking the range turns off both the fixed-bar and area-check buttons, since
                // those modes also change what the range shows.
                if (mSetMaxMinTempWindows != null) {
                    mSetMaxMinTempWindows.dismiss();
                    mDataBinding.customSeekbarPreviewFragment.StopGlint();
                }
                if (mUvcCameraHandler != null && !Float.isNaN(tempMin) && !Float.isNaN(tempMax)) {
                    mDataBinding.toggleFixedTempBar.setSelected(false);
                    mDataBinding.toggleAreaCheck.setSelected(false);
                    mUvcCameraHandler.lockRenderTempRange(isMax, percentMin, percentMax, tempMin, tempMax);
                }
            }

            @Override
            public void thumbChanged(float percentMin, float percentMax, float tempMin, float tempMax) {
                if (mUvcCameraHandler != null && !Float.isNaN(tempMin) && !Float.isNaN(tempMax)) {
                    mUvcCameraHandler.renderTempRangeChanged(percentMin, percentMax, tempMin, tempMax);
                }
            }

            @Override
            public void onUpMinThumb(float percentMin, float percentMax, float tempMin, float tempMax) {
                // The range is disabled only when percentMin is at least 100 and percentMax at
                // most 0, with an open camera.
                if (percentMin >= 100 && percentMax <= 0) {
                    if (mUvcCameraHandler != null && mUvcCameraHandler.isOpened()) {
                        mUvcCameraHandler.renderTempRangeDisable();
                    }
                }
            }

            @Override
            public void onUpMaxThumb(float percentMin, float percentMax, float tempMin, float tempMax) {
                if (percentMin >= 100 && percentMax <= 0) {
                    if (mUvcCameraHandler != null && mUvcCameraHandler.isOpened()) {
                        mUvcCameraHandler.renderTempRangeDisable();
                    }
                }
            }

            @Override
            public void onMinMove(float percentMin, float percentMax, float tempMin, float tempMax) {
                if (mUvcCameraHandler != null && !Float.isNaN(tempMin) && !Float.isNaN(tempMax)) {
                    mUvcCameraHandler.renderTempRangeChanged(percentMin, percentMax, tempMin, tempMax);
                }
            }

            @Override
            public void onMaxMove(float percentMin, float percentMax, float tempMin, float tempMax) {
                if (mUvcCameraHandler != null && !Float.isNaN(tempMin) && !Float.isNaN(tempMax)) {
                    mUvcCameraHandler.renderTempRangeChanged(percentMin, percentMax, tempMin, tempMax);
                }
            }

            @Override
            public void onSetMax(float percentMin, float percentMax, float tempMin, float tempMax) {
                unPLRPop();
                // The picker starts from the tempMin argument in the current unit, rounded to one
                // decimal: 36.57 °C shows as 36.6, or as 97.8 in Fahrenheit. Submit turns the
                // picked value into Celsius and accepts it only above tempMax, passing it as the
                // third argument of onMaxMove.
                double pickerMax = Math.round(refreshValueByTempUnit(tempMin) * 10.0) / 10.0;
                PopOvertempAlarmMinBinding alarmMinBinding = setMaxMinTempWindows((float) pickerMax);
                alarmMinBinding.btSubmit.setOnClickListener(v -> {
                    float newMax = getDegreeCentigrade(mValue);
                    if (newMax > tempMax) {
                        onMaxMove(percentMin, percentMax, newMax, tempMax);
                        mDataBinding.customSeekbarPreviewFragment.setMaxTemp(newMax);
                        mDataBinding.customSeekbarPreviewFragment.invalidate();
                        mSetMaxMinTempWindows.dismiss();
                    } else {
                        if (!mDataBinding.customSeekbarPreviewFragment.isTaskRunning) {
                            mDataBinding.customSeekbarPreviewFragment.warnSetMaxMin();
                        }
                    }
                });
                alarmMinBinding.btCancel.setOnClickListener(v -> {
                    mSetMaxMinTempWindows.dismiss();
                    mDataBinding.customSeekbarPreviewFragment.StopGlint();
                });
                // The picker sits left of the seek bar by 1.7 times the right column's width. With
                // a 2000 px container, a 200 px seek bar and a 150 px column, offsetX is 2000 -
                // 200 - 255 = 1545, and offsetY lifts it by 97% of the height.
                int offsetX = mDataBinding.clPreviewActivity.getWidth() - mDataBinding.customSeekbarPreviewFragment.getWidth() - (int) (mDataBinding.clRightFunctionContainer.getWidth() * 1.7);
                int offsetY = (int) (-mDataBinding.clPreviewActivity.getHeight() * 0.97);
                mSetMaxMinTempWindows.showAsDropDown(mDataBinding.clPreviewActivity, offsetX, offsetY, Gravity.TOP);
                mSetMaxMinTempWindows.getContentView().setRotation(0);
            }

            @Override
            public void onSetMin(float percentMin, float percentMax, float tempMin, float tempMax) {
                unPLRPop();
                // The mirror of onSetMax: the picker starts from tempMax, and the value is
                // accepted only below tempMin. It is placed 43% of the container height up, lower
                // than the max picker.
                double pickerMin = Math.round(refreshValueByTempUnit(tempMax) * 10.0) / 10.0;
                PopOvertempAlarmMinBinding alarmMinBinding = setMaxMinTempWindows((float) pickerMin);
                alarmMinBinding.btSubmit.setOnClickListener(v -> {
                    float newMin = getDegreeCentigrade(mValue);
                    if (newMin < tempMin) {
                        onMinMove(percentMin, percentMax, tempMin, newMin);
                        mDataBinding.customSeekbarPreviewFragment.setMinTemp(newMin);
                        mDataBinding.customSeekbarPreviewFragment.invalidate();
                        mSetMaxMinTempWindows.dismiss();
                    } else {
                        if (!mDataBinding.customSeekbarPreviewFragment.isTaskRunning) {
                            mDataBinding.customSeekbarPreviewFragment.warnSetMaxMin();
                        }
                    }
                });
                alarmMinBinding.btCancel.setOnClickListener(v -> {
                    mSetMaxMinTempWindows.dismiss();
                    mDataBinding.customSeekbarPreviewFragment.StopGlint();
                });
                int offsetX = mDataBinding.clPreviewActivity.getWidth() - mDataBinding.customSeekbarPreviewFragment.getWidth() - (int) (mDataBinding.clRightFunctionContainer.getWidth() * 1.7);
                int offsetY = (int) -(mDataBinding.clPreviewActivity.getHeight() * 0.43);
                mSetMaxMinTempWindows.showAsDropDown(mDataBinding.clPreviewActivity, offsetX, offsetY, Gravity.BOTTOM);
                mSetMaxMinTempWindows.getContentView().setRotation(0);
            }
        });

        // The palette number goes to the handler 1-based, as stored, and area checking starts off.
        int paletteNumber = sp.getInt("palette_number", 1);
        mUvcCameraHandler.PreparePalette(palettePath, paletteNumber, "configs_mileseey");
        mUvcCameraHandler.setAreaCheck(0);
        // Visible-light devices use their own start call. Every other type, NONE included, gets
        // temperature output, the static callbacks and the connected colors.
        if (mCurrentDeviceType.name().contains("VISIBLE")) {
            mUvcCameraHandler.startPreview_visible();
        } else {
            mUvcCameraHandler.tempShowOnOff(0);
            mUvcCameraHandler.startPreview(mPreviewSurface);
            mUvcCameraHandler.startTemperaturing();
            AbstractUVCCameraHandler.setJavaCallBack(this);
            AbstractUVCCameraHandler.setIUVCStatusCallBack(this);

            requireActivity().runOnUiThread(() -> {
                mDataBinding.dragTempContainerPreviewActivity.setBackgroundColor(requireActivity().getColor(R.color.bg_preview_otg_connect));
                mDataBinding.dragTempContainerPreviewActivity.setConnect(true);
                mDataBinding.dragTempContainerPreviewActivity.invalidate();
                mDataBinding.jiaZai.setVisibility(View.INVISIBLE);
                animator.end();
                mDataBinding.blackCloth.setVisibility(View.VISIBLE);
            });
        }
        //高低温均分开处理
        if (sp.getInt("mSelectedTab_High", 0) == 0) {
            mDataBinding.textureViewPreviewActivity.openFeaturePoints(0);
        } else {
            mDataBinding.textureViewPreviewActivity.closeFeaturePoints(0);
        }
        if (sp.getInt("mSelectedTab_Middle", 0) == 0) {
            mDataBinding.textureViewPreviewActivity.openFeaturePoints(2);
        } else {
            mDataBinding.textureViewPreviewActivity.closeFeaturePoints(2);
        }
        if (sp.getInt("mSelectedTab_Low", 0) == 0) {
            mDataBinding.textureViewPreviewActivity.openFeaturePoints(1);
        } else {
            mDataBinding.textureViewPreviewActivity.closeFeaturePoints(1);
        }
        //利用字符串来判断需要对应哪一个机器人
        if (mCurrentDeviceType.name().contains("S0")) {
            DYTApplication.setRobotSingle(DYTRobotSingle.S0_256_196);
        } else if (mCurrentDeviceType.name().contains("TINY1C")) {
            DYTApplication.setRobotSingle(DYTRobotSingle.TinYC_256_192);
        }
    }

    /**
     * Returns true for any call within 2000 ms of the last accepted one, without moving the
     * window. Calls at 0, 1500 and 2100 ms give false, true, false, because 2100 is measured from
     * 0.
     */
    public static boolean doubleClick() {
        long nextTime = System.currentTimeMillis();
        if (nextTime - startTime < 2000) {
            return true;
        }
        startTime = nextTime;
        return false;
    }

    /**
     * The float is packed into four bytes by ByteUtil.putFloat and written to registers type to
     * type+3, so code 16 uses registers 16 to 19. This is why the codes step by 4. Returns -1,
     * sending nothing, without SendCommand or a running preview.
     */
    public int sendS0Order(float value, int type) {
        byte[] bytes = new byte[4];
        ByteUtil.putFloat(bytes, value, 0);
        if (mSendCommand != null) {
            if (mUvcCameraHandler != null && mUvcCameraHandler.snRightIsPreviewing()) {
                return mSendCommand.sendFloatCommand(type, bytes[0], bytes[1], bytes[2], bytes[3], 20, 40, 60, 80, 120);
            } else {
                return -1;
            }
        } else {
            return -1;
        }
    }

    /**
     * Recolors the backgrounds, swaps five button selectors and removes three divider views from
     * the layout. The removed views do not come back for this view tree.
     */
    private void MTI448_relayout() {
        mDataBinding.clMainPreview.setBackgroundColor(requireActivity().getColor(R.color.base_bg_app_mti448));
        mDataBinding.blackCloth.setBackgroundColor(requireActivity().getColor(R.color.base_bg_app_mti448));
        mDataBinding.ivPreviewLeftReset.setBackgroundResource(R.drawable.selector_mti448_preview_clear);
        mDataBinding.ivPreviewLeftPalette.setBackgroundResource(R.drawable.selector_mti448_preview_palette);
        mDataBinding.ivPreviewRightTempMode.setBackgroundResource(R.drawable.selector_mti448_preview_measure_temp);
        mDataBinding.toggleHighTempAlarm.setBackgroundResource(R.drawable.selector_mti448_preview_over_alarm);
        mDataBinding.toggleFixedTempBar.setBackgroundResource(R.drawable.selector_mti448_preview_fixtempstrip);

        mDataBinding.clMainPreview.removeView(mDataBinding.tvCutLineLeft);
        mDataBinding.clMainPreview.removeView(mDataBinding.tvCutLineSeekbarLeft);
        mDataBinding.clMainPreview.removeView(mDataBinding.tvCutLineSeekbarRight);
    }

    /**
     * The key frames 0, toX, toX spread over 3000 ms, so the plug moves for 1500 ms, holds for
     * 1500 ms and restarts. For example, a right margin of 300, a plug width of 120 and 22 dp of
     * 66 px give toX = 246.
     */
    public void startAnimation() {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mDataBinding.plugIn.getLayoutParams();
        int toX = ((ConstraintLayout.LayoutParams) mDataBinding.iphone.getLayoutParams()).rightMargin - layoutParams.width + (int) getResources().getDimension(R.dimen.dimen_22dp);
        animator = ValueAnimator.ofInt(0, toX, toX);
        animator.addUpdateListener(animation -> {
            layoutParams.rightMargin = (int) animation.getAnimatedValue();
            mDataBinding.plugIn.setLayoutParams(layoutParams);
        });
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setDuration(3000);
        animator.start();
    }

    /**
     * Loads the loading image into its view through Glide.
     */
    public void startRotationAnimation() {
        Glide.with(mContext.get()).load(R.drawable.jia_zai_image_g_01).into(mDataBinding.jiaZaiImageView);
    }


    /**
     * Called from the permission callback after a full grant. Starts both waiting animations and
     * attaches every button and measurement listener.
     */
    private void initListener() {
        mDataBinding.jiaZaiBg.setBackgroundColor(getBackgroundColor());
        mDataBinding.blackCloth.setBackgroundColor(getBackgroundColor());
        startAnimation();
        startRotationAnimation();

        mDataBinding.btTest01.setOnClickListener(v -> {

        });

        // The selection flips first. Turning it on opens the non-cancelable alarm picker, whose
        // cancel turns the button off again and whose completion saves "overTemp" and starts the
        // alarm on both views. Turning it off stops the alarm.
        mDataBinding.toggleHighTempAlarm.setOnClickListener(v -> {
            unPLRPop();

            alrmTempUnitIndex = sp.getInt("temp_unit", 0);
            mDataBinding.toggleHighTempAlarm.setSelected(!mDataBinding.toggleHighTempAlarm.isSelected());
            if (mDataBinding.toggleHighTempAlarm.isSelected()) {
                if (myNumberPicker == null) {
                    myNumberPicker = new MyNumberPicker(mContext.get(), sp.getFloat("overTemp", 0.0F), alrmTempUnitIndex, getBackgroundColor());
                    myNumberPicker.setListener(new MyNumberPicker.SetCompleteListener() {
                        @Override
                        public void onSetComplete(float temp) {
                            mDataBinding.dragTempContainerPreviewActivity.openHighTempAlarm(temp);
                            mDataBinding.textureViewPreviewActivity.startTempAlarm(temp);
                            sp.edit().putFloat("overTemp", temp).apply();
                        }

                        @Override
                        public void onCancelListener() {
                            mDataBinding.toggleHighTempAlarm.setSelected(false);
                        }
                    });
                } else {
                    myNumberPicker.setmType(sp.getFloat("overTemp", 0.0F), alrmTempUnitIndex);
                }
                myNumberPicker.setCancelable(false);
                myNumberPicker.show(requireActivity().getSupportFragmentManager(), null);
            } else {
                mDataBinding.textureViewPreviewActivity.stopTempAlarm();
                mDataBinding.dragTempContainerPreviewActivity.closeHighTempAlarm();
            }
        });

        // A new palette popup is built on every tap. Its size matches the seek bar container, and
        // the negative height offset lays it over that container.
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
            PLRPopupWindows.showAsDropDown(mDataBinding.llContainerPreviewSeekbar, 0, -mDataBinding.llContainerPreviewSeekbar.getHeight(), Gravity.CENTER);
            PLRPopupWindows.getContentView().setRotation(0);
        });

        // Hides the coefficient pad and builds a new measure-mode popup over the seek bar
        // container. This fragment becomes the container's mode listener, which receives
        // onModeChanged and onSelected.
        mDataBinding.ivPreviewRightTempMode.setOnClickListener(v -> {
            mDataBinding.popCoefficientRegulation.setAlpha(0f);
            mDataBinding.dragTempContainerPreviewActivity.setModePreviewListener(this);
            stopTimer_Coerfficient();
            View view = LayoutInflater.from(mContext.get()).inflate(R.layout.pop_temp_mode_choice, null);
            setViewBackgroundColor(view.findViewById(R.id.cl_temp_mode_container));

            tempModeChoiceBinding = DataBindingUtil.bind(view);
            // With no device attached the mode icons get no listeners. Only then does an outside
            // touch dismiss this popup.
            if (mDeviceCount != 0) {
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
            // Outside touches dismiss this popup only when no device is attached; unPLRPop sets
            // the flag back to true when it dismisses.
            PLRPopupWindows.setOutsideTouchable((mDeviceCount == 0));
            PLRPopupWindows.setTouchable(true);
            PLRPopupWindows.showAsDropDown(mDataBinding.llContainerPreviewSeekbar, 0, -mDataBinding.llContainerPreviewSeekbar.getHeight(), Gravity.CENTER);
            PLRPopupWindows.getContentView().setRotation(0);
        });

        // Fires on every checked change. One device gets the high/low/center trace popup, two
        // devices get the fusion pattern popup.
        mDataBinding.toggleShowHighLowTemp.setOnCheckedChangeListener((buttonView, isChecked) -> {
            mDataBinding.popCoefficientRegulation.setAlpha(0f);
            stopTimer_Coerfficient();
            View view = null;
            if (mDeviceCount == 1) {
                view = LayoutInflater.from(mContext.get()).inflate(R.layout.pop_highlowcenter_trace, null);
                PopHighlowcenterTraceBinding highlowcenterTraceBinding = DataBindingUtil.bind(view);
                setViewBackgroundColor(highlowcenterTraceBinding.clTempMaxMinContainer);
                highlowcenterTraceBinding.cbMainPreviewHighlowcenterTraceHigh.setOnCheckedChangeListener(highLowCenterCheckListener);
                highlowcenterTraceBinding.cbMainPreviewHighlowcenterTraceLow.setOnCheckedChangeListener(highLowCenterCheckListener);
                highlowcenterTraceBinding.cbMainPreviewHighlowcenterTraceCenter.setOnCheckedChangeListener(highLowCenterCheckListener);
            } else if (mDeviceCount == 2) {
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
            // With no camera (or another count) there is no pop-up to show.
            if (view == null) return;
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

        // The flip popup is built once. Its three buttons are restored from preferences on every
        // open, and it is shown only while the activity is resumed, so a change while paused shows
        // nothing.
        mDataBinding.cbFunctionFlip.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                unPLRPop();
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
                // The horizontal-mirror button reads "Vertical" and the vertical-mirror button
                // reads "Horizontal", matching what mFlipClickListener saves.
                mFlipPopWindows.getContentView().findViewById(R.id.cb_horizontal_mirror).setSelected(sp.getInt("Vertical", 0) == 180);
                mFlipPopWindows.getContentView().findViewById(R.id.cb_vertical_mirror).setSelected(sp.getInt("Horizontal", 0) == 90);
                mFlipPopWindows.getContentView().findViewById(R.id.cb_orientation_lock).setSelected(sp.getBoolean("FlipLock", false));

                if (requireActivity().getLifecycle().getCurrentState() == Lifecycle.State.RESUMED) {
                    mFlipPopWindows.showAsDropDown(mDataBinding.llContainerPreviewSeekbar, 0, -mDataBinding.llContainerPreviewSeekbar.getHeight(), Gravity.CENTER);
                }
            }
        });

        // Needs an active preview. One device toggles area checking and turns off the fixed
        // temperature bar first, since the two are exclusive. Two devices toggle the fusion offset
        // pad instead.
        mDataBinding.toggleAreaCheck.setOnClickListener(v -> {
            unPLRPop();
            if (mUvcCameraHandler == null || !mUvcCameraHandler.isPreviewing()) return;
            if (mDeviceCount == 1) {
                mDataBinding.customSeekbarPreviewFragment.setThumbLockState(false);
                if (mDataBinding.toggleFixedTempBar.isSelected()) {
                    mDataBinding.toggleFixedTempBar.setSelected(false);
                    mDataBinding.customSeekbarPreviewFragment.setWidgetMode(0);
                    if (mUvcCameraHandler != null) {
                        mUvcCameraHandler.renderTempRangeDisable();
                        mUvcCameraHandler.fixedTempStripChange(false);
                    }
                }
                if (mUvcCameraHandler == null || !mUvcCameraHandler.snRightIsPreviewing())
                    return;
                if (!mDataBinding.toggleAreaCheck.isSelected()) {
                    // Opening the area sizes it to the texture view and sends its rectangle to the
                    // handler before area checking turns on.
                    mDataBinding.dragTempContainerPreviewActivity.openAreaCheck(mDataBinding.textureViewPreviewActivity.getWidth(), mDataBinding.textureViewPreviewActivity.getHeight());
                    int[] area = mDataBinding.dragTempContainerPreviewActivity.getAreaIntArray();
                    mUvcCameraHandler.setArea(area);
                    mUvcCameraHandler.setAreaCheck(1);
                } else {
                    mUvcCameraHandler.setAreaCheck(0);
                }
                mDataBinding.toggleAreaCheck.setSelected(!mDataBinding.toggleAreaCheck.isSelected());

            } else if (mDeviceCount == 2) {
                // The pad is either fully shown or hidden; showing it starts a fresh 4 s timer.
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
                mDataBinding.coefficientXY.setText(String.format("X: %d \nY: %d ", -xCoefficient, yCoefficient));
                mDataBinding.toggleShowHighLowTemp.setBackgroundResource(R.drawable.selector_main_preview_pattern_edge);
                // With two devices the area button also forces pattern 2. It persists that pattern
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

        // Needs an active preview. Fixed-bar mode and area checking are exclusive, so area
        // checking is turned off first. Widget mode 1 is the fixed bar and 0 the normal bar;
        // turning the bar off also disables the render range.
        mDataBinding.toggleFixedTempBar.setOnClickListener(v -> {
            unPLRPop();
            if (mUvcCameraHandler == null || !mUvcCameraHandler.snRightIsPreviewing()) {
                return;
            }
            mDataBinding.customSeekbarPreviewFragment.setThumbLockState(false);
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
            mUvcCameraHandler.fixedTempStripChange(mDataBinding.toggleFixedTempBar.isSelected());
        });

        // Needs an active preview. Clears shapes, area check, thumb lock, render state, mirror and
        // lock, alarm and fixed bar, and shows all three feature points. It then sends a fixed
        // register write at 200 ms and a refresh at 500 ms.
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
            sp.edit().putInt("Horizontal", 0).apply();
            sp.edit().putInt("Vertical", 0).apply();
            sp.edit().putBoolean("FlipLock", false).apply();
            mUvcCameraHandler.setDirectionlock(false);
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
            // isSavePhoto blocks a second capture until captureTimeoutCallback clears it. It is set
            // even when the file could not be created, so a failed attempt still locks capture for
            // 3000 ms.
            if (!isSavePhoto) {
                // Objects.requireNonNull throws if no capture path is returned. Opening and
                // closing a FileOutputStream creates the empty file, and its existence then
                // decides whether capturePhoto runs.
                String jpgName = Objects.requireNonNull(MediaMuxerWrapper.getCaptureFile(Environment.DIRECTORY_DCIM, ".jpg")).toString();
                Log.e(TAG, "initListener: " + jpgName);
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
                File photoFile = new File(jpgName);
                if (photoFile.exists()) {
                    Log.e(TAG, "拍照创建文件成功，调用写入数据的JNI");
                    mUvcCameraHandler.capturePhoto(jpgName, mDataBinding.textureViewPreviewActivity.getWidth(), mDataBinding.textureViewPreviewActivity.getHeight());
                } else {
                    Log.e(TAG, "拍照创建文件失败，调用删除文件");
                }

                mHandler.removeCallbacks(captureTimeoutCallback);
                mHandler.postDelayed(captureTimeoutCallback, 3000);
            }
        });

        // Starting needs both the button and the handler to be idle; stopping needs both to be
        // active. When they disagree neither branch runs and only the button flips, which brings
        // the two back into step.
        mDataBinding.btPreviewLeftRecord.setOnClickListener(v -> {
            unPLRPop();
            if (mUvcCameraHandler == null || !mUvcCameraHandler.snRightIsPreviewing()) {
                stopTimer();
                showToast(getResources().getString(R.string.toast_need_connect_camera));
                return;
            }
            mDataBinding.popCoefficientRegulation.setAlpha(0f);
            stopTimer_Coerfficient();
            if (mDataBinding.btPreviewLeftRecord.isSelected() && mUvcCameraHandler.isRecording()) {
                stopTimer();
                mUvcCameraHandler.stopRecording();
            } else if (!mDataBinding.btPreviewLeftRecord.isSelected() && !mUvcCameraHandler.isRecording()) {
                if (mUvcCameraHandler.snRightIsPreviewing()) {
                    startTimer();
                    mUvcCameraHandler.startRecording(sp.getInt("record_audio_setting", 1));
                }
            }
            mDataBinding.btPreviewLeftRecord.setSelected(!mDataBinding.btPreviewLeftRecord.isSelected());
        });

        // Stops a running recording before the album opens.
        mDataBinding.ivPreviewLeftGallery.setOnClickListener(v -> {
            mDataBinding.popCoefficientRegulation.setAlpha(0f);
            stopTimer_Coerfficient();
            if (checkRecording()) {
                closeRecording();
            }
            startActivity(new Intent(requireActivity(), AlbumActivity.class));
        });

        // Needs an open preview, and double taps within 2 s are dropped. S0 parameters are read on
        // the calling thread, while TINY1C and VISIBLE parameters are read on a new thread. Each
        // path then asks mHandler to show the popup.
        mDataBinding.ivPreviewRightSetting.setOnClickListener(v -> {
            unPLRPop();
            if (mUvcCameraHandler == null) {
                return;
            }
            if (!mUvcCameraHandler.snRightIsPreviewing())
                return;
            if (doubleClick())
                return;//避免快速点击弹出多个页面
            mDataBinding.popCoefficientRegulation.setAlpha(0f);
            stopTimer_Coerfficient();
            if (mUvcCameraHandler.isOpened()) {
                if (mCurrentDeviceType.name().contains("S0")) {
                    getCameraParams();
                    mHandler.sendEmptyMessage(MSG_CAMERA_PARAMS);
                } else if (mCurrentDeviceType.name().contains("TINY1C") || mCurrentDeviceType.name().contains("VISIBLE")) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            cycleIndex = 0;
                            getTinyCCameraParams();
                            mHandler.sendEmptyMessage(MSG_CAMERA_PARAMS);
                        }
                    }).start();
                }
            }
        });

        // A drag updates the drawing hint; release keeps the hint but marks it as not needing to
        // be drawn.
        mDataBinding.dragTempContainerPreviewActivity.setAddChildDataListener(new MeasureTempContainerView.onAddChildDataListener() {
            @Override
            public void onIsEventActionMove(DrawLineRectHint draw) {
                mDataBinding.textureViewPreviewActivity.setDrawHint(draw);
            }

            @Override
            public void onIsEventActionUp(DrawLineRectHint draw) {
                draw.setNeedDraw(false);
                mDataBinding.textureViewPreviewActivity.setDrawHint(draw);
            }
        });

        mDataBinding.dragTempContainerPreviewActivity.setChildToolsClickListener(new MeasureTempContainerView.OnChildToolsClickListener() {
            @Override
            public void onChildToolsClick(MeasureEntity entity, int action) {
                // Action 0 deletes the shape. For a type 3 shape, the same number as rectangle
                // mode, the remaining rectangles are sent again, with an empty array when none is
                // left.
                if (action == 0) {
                    mDataBinding.dragTempContainerPreviewActivity.deleteChildView(entity);
                    if (entity.getType() == 3) {
                        int[] array = mDataBinding.dragTempContainerPreviewActivity.getAreaIntArray();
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
                // Rectangle edits are sent only while a camera is open.
                if (mUvcCameraHandler == null || !mUvcCameraHandler.isOpened())
                    return;
                int[] array = mDataBinding.dragTempContainerPreviewActivity.getAreaIntArray();
                if (array == null)
                    array = new int[0];
                mUvcCameraHandler.setArea(array);
            }

            @Override
            public void onClearAllListener() {
                if (mUvcCameraHandler != null)
                    mUvcCameraHandler.setArea(new int[]{});
            }

            @Override
            public void onSetParentUnselect() {
                mDataBinding.dragTempContainerPreviewActivity.setAllChildUnSelect();
                mDataBinding.dragTempContainerPreviewActivity.setModePreviewCallBackControl(false);
            }
        });
    }


        /**
         * The first eight characters of userSN are saved, so the array must hold at least eight.
         * The Celsius flag is saved next to them.
         */
        @Override
        public void onUVCCurrentStatus(final int command, final int parameter, boolean isC, char[] userSN) {
            StringBuilder userSNString = new StringBuilder();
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

        /**
         * Clears the three mode icons in the latest popup binding, which therefore must have been
         * created before this callback arrives.
         */
        @Override
        public void onSelected() {
            tempModeChoiceBinding.ivTempModePoint.setSelected(false);
            tempModeChoiceBinding.ivTempModeLine.setSelected(false);
            tempModeChoiceBinding.ivTempModeRectangle.setSelected(false);
        }

        @Override
        public void onValueChange(NumberPickerView picker, int oldVal, int newVal) {
            final String[] values = picker.getDisplayedValues();
            // The displayed value is found by offsetting newVal by the picker's minimum. Starting
            // from 36.6, hundreds set to 1 gives 136.6, decade set to 5 gives 56.6, unit set to 2
            // gives 32.6, decimal set to 3 gives 36.3, and "-" gives -36.6. copySign keeps the
            // sign through each digit change.
            String valueString = values[newVal - picker.getMinValue()];
            switch (picker.getId()) {
                case R.id.numberPicker_symbol_main_preview_overTemp_pop:
                    mValue = Float.parseFloat(valueString + Math.abs(mValue));
                    break;
                case R.id.numberPicker_hundreds_main_preview_overTemp_pop:
                    mValue = Math.copySign(Math.abs(mValue) % 100 + Float.parseFloat(valueString) * 100, mValue);
                    break;
                case R.id.numberPicker_decade_main_preview_overTemp_pop:
                    mValue = Math.copySign(Math.abs(mValue) % 10 + (int) Math.abs(mValue) / 100 * 100 + Float.parseFloat(valueString) * 10, mValue);
                    break;
                case R.id.numberPicker_unit_main_preview_overTemp_pop:
                    mValue = Math.copySign((int) Math.abs(mValue) / 10 * 10 + Float.parseFloat(valueString) + (Math.abs(mValue) - (int) Math.abs(mValue)), mValue);
                    break;
                case R.id.numberPicker_decimal_main_preview_overTemp_pop:
                    mValue = Math.copySign((int) Math.abs(mValue) + Float.parseFloat(valueString) / 10, mValue);
                    break;
            }
        }

        /**
         * The media store is updated only for a non-empty path and while a handler exists.
         */
        @Override
        public void onPhoto(String filePath) {
            if (mUvcCameraHandler != null) {
                if (!filePath.isEmpty()) {
                    Log.e(TAG, "onPhoto: 更新图片库 ");
                    mUvcCameraHandler.updateMedia(filePath);
                }
            }
        }

        // **********************************  更新软件本地语言  **********************************
        private void toSetLanguage(String type) {
            Context appContext = DYTApplication.getInstance();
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
                default:
                    selectLang = Locale.SIMPLIFIED_CHINESE;
                    break;
            }
            if (LanguageUtils.isSimpleLanguage(requireActivity(), selectLang)) {
                showToast(R.string.toast_select_same_language);
                return;
            }
            String languageCountry = selectLang.getLanguage() + "-r" + selectLang.getCountry();
            Log.e(TAG, "toSetLanguage: " + languageCountry);
            // The language is saved and applied to the application context, then MainActivity
            // starts in a new cleared task. NEW_TASK is needed because the start comes from a
            // non-activity context.
            LanguageUtils.saveSpLocaleLanguage(requireActivity(), selectLang.getLanguage());
            LanguageUtils.updateLanguage(appContext, selectLang);
            Intent intent = new Intent(appContext, MainActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            appContext.startActivity(intent);
        }
        // **********************************  更新软件本地语言  **********************************

    // **********************************  请求相机参数——camera_params  **********************************

        private void getCameraParams() {
                // Runs on the calling thread. It parses the handler's parameter block into named
                // floats and saves them; reflect and ambient fall back to 0 when their entries are
                // missing.
                cameraParams = ByteUtilsCC.byte2Float(mUvcCameraHandler.getTemperaturePara(128));
                sp.edit().putFloat("setting_emittance", cameraParams.get("setting_emittance")).apply();
                sp.edit().putFloat("setting_distance", cameraParams.get("setting_distance")).apply();
                sp.edit().putFloat("setting_reflect", cameraParams.get("setting_reflect") != null ? cameraParams.get("setting_reflect") : 0f).apply();
                sp.edit().putFloat("setting_environment", cameraParams.get("setting_environment") != null ? cameraParams.get("setting_environment") : 0f).apply();
                sp.edit().putFloat("setting_humidity", cameraParams.get("setting_humidity")).apply();

        }

        private void getTinyCCameraParams() {
            // Each try reads the block twice and parses only the first read. A failed check
            // recurses while cycleIndex is below 10, so up to 11 tries run, and after the last one
            // the last parse is saved even if it failed.
            byte[] params = mUvcCameraHandler.getTinyCCameraParams(20);
            byte[] params2 = mUvcCameraHandler.getTinyCCameraParams(20);
            cameraParams = ByteUtilsCC.tinyCByte2HashMap(params);
            boolean cameraParamsIsRight = cameraParamsIsRight(cameraParams, params, params2);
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
         * Valid only when the two reads match byte for byte over the first read's length, and
         * ambient and reflect both lie within -50 to 500.
         */
        private boolean cameraParamsIsRight(Map<String,Float> cameraParamsMap, byte[] params1, byte[] params2) {
            boolean isRight = true;
            for (int i = 0; i < params1.length; i++) {
                if (params1[i] != params2[i]) {
                    isRight = false;
                }
            }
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
        originalOritation = requireActivity().getWindowManager().getDefaultDisplay().getRotation();
        super.onResume();
    }

    @Override
    public void onPause() {
        Log.e(TAG, "onPause: ");
        UnPopUp();
        super.onPause();
    }

        /**
         * Dismisses every popup and stops the picker's blinking. Disconnect calls it too, so
         * orientation tracking stops until the next onResume.
         */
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
            if (mSensorManager != null) {
                mSensorManager.unregisterListener(this, mAccelerometerSensor);
                mSensorManager.unregisterListener(this, mMagneticSensor);
            }
        }

        /**
         * Puts back the outside-touch flag that the measure-mode popup may have cleared, and
         * unselects drawn shapes, since that popup selects them.
         */
        private void unPLRPop() {
            if (PLRPopupWindows != null) {
                PLRPopupWindows.dismiss();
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

        /**
         * The monitor is set to null only when it was registered; an unregistered one stays set.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            if (mUsbMonitor != null) {
                if (mUsbMonitor.isRegistered()) {
                    mUsbMonitor.unregister();
                    mUsbMonitor = null;
                }

            }
        }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Log.e(TAG, "-----onDestroyView: ------------------------------" + mUvcCameraHandler);
    }

        /**
         * Seeds mValue and the five pickers from the digits of the value: -36.5 gives sign 1,
         * hundreds 0, decade 3, unit 6, decimal 5. Any earlier picker popup is dismissed before
         * the new one is made.
         */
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
            mBinding.numberPickerSymbolMainPreviewOverTempPop.setValue(isNegative(mValue));
            mBinding.numberPickerHundredsMainPreviewOverTempPop.setValue((int) Math.abs(mValue) / 100);
            mBinding.numberPickerDecadeMainPreviewOverTempPop.setValue((int) Math.abs(mValue) % 100 / 10);
            mBinding.numberPickerUnitMainPreviewOverTempPop.setValue((int) (Math.abs(mValue)) % 10);
            mBinding.numberPickerDecimalMainPreviewOverTempPop.setValue((int) (Math.abs(mValue) * 10) % 10);
            mBinding.tvMainPreviewOvetempPopUnit.setText(MeasureTempContainerView.tempSuffixList[sp.getInt("temp_unit", 0)]);
            unPLRPop();
            mSetMaxMinTempWindows = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            mSetMaxMinTempWindows.getContentView().measure(0, 0);
            mSetMaxMinTempWindows.setFocusable(false);
            mSetMaxMinTempWindows.setOutsideTouchable(true);
            mSetMaxMinTempWindows.setTouchable(true);
            return mBinding;
        }

    /**
     * Returns 1 for a negative value, the index of "-" in symbol; -0.0 is not below 0, so it
     * returns 0.
     */
    public static int isNegative(float value) {
        if (value < 0) {
            return 1;
        } else {
            return 0;
        }
    }

        /**
         * Turns a display-unit entry into Celsius: 1 is Fahrenheit and 2 is Kelvin. 212 becomes
         * 100, 300 K becomes 26.85, and any other index passes the value through.
         */
        private float inputValue2Temp(float inputValue) {
            int tempUnitIndex = sp.getInt("temp_unit", 0);
            switch (tempUnitIndex) {
                case 0:
                    break;
                case 1:
                    inputValue = (inputValue - 32) / 1.8f;
                    break;
                case 2:
                    inputValue = inputValue - 273.15f;
                    break;
            }
            return inputValue;
        }

    /*未在预览时返回false；否则注销USB监听，正在录像时先关闭相机并返回true*/
    private boolean isRecording() {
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
            // Gives every popup the unconnected preview color.
            popView.setBackgroundColor(getBackgroundColor());
        }

        /**
         * A fixed 175 dp popup placed like the settings popup: 30 dp in from the left and 10 dp
         * above the anchor's bottom.
         */
        private void showPopWindows(View popView) {
            setViewBackgroundColor(popView);
            companyPopWindows = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            companyPopWindows.getContentView().measure(0, 0);
            companyPopWindows.setHeight(DensityUtil.dp2px(mContext.get(), 175));
            companyPopWindows.setWidth(mDataBinding.clPreviewActivity.getMeasuredWidth() - DensityUtil.dp2px(mContext.get(), 60));
            companyPopWindows.setFocusable(false);
            companyPopWindows.setOutsideTouchable(true);
            companyPopWindows.setTouchable(true);
            int horizontalOffset = DensityUtil.dp2px(mContext.get(), 30);
            int verticalOffset = -companyPopWindows.getHeight() - DensityUtil.dp2px(mContext.get(), 10);
            companyPopWindows.showAsDropDown(mDataBinding.clPreviewActivity, horizontalOffset, verticalOffset, Gravity.CENTER);
        }

        /**
         * The unconnected preview color, also used for popups and the waiting screen.
         */
        private int getBackgroundColor() {
            return requireActivity().getColor(R.color.bg_preview_otg_unconnect);
        }

        /**
         * Turns stored Celsius into the display unit: 25 becomes 77 °F or 298.15 K, and an unknown
         * index gives 0.
         */
        private float refreshValueByTempUnit(float tempValue) {
            int tempUnitIndex = sp.getInt("temp_unit", 0);
            float resultTemp;
            switch (tempUnitIndex) {
                case 0:
                    resultTemp = tempValue;
                    break;
                case 1:
                    resultTemp = 1.8f * tempValue + 32;
                    break;
                case 2:
                    resultTemp = 1.0f * tempValue + 273.15f;
                    break;
                default:
                    resultTemp = 0;
                    break;
            }
            return resultTemp;
        }

    private void initRecord() {
    }

    private void startTimer() {
        // The base is now, so the chronometer counts from zero.
        mDataBinding.chronometerRecordTimeInfo.setVisibility(View.VISIBLE);
        mDataBinding.chronometerRecordTimeInfo.setBase(SystemClock.elapsedRealtime());
        mDataBinding.chronometerRecordTimeInfo.setFormat("%s");
        mDataBinding.chronometerRecordTimeInfo.start();
    }

        /**
         * The same conversion as refreshValueByTempUnit, but an unknown index keeps the value. It
         * formats range limits, so -20 °C shows as -4 °F or 253.15 K.
         */
        private float getBorderValue(float value) {
            float valueConvert = value;
            switch (sp.getInt("temp_unit", 0)) {
                case 0:
                    valueConvert = value;
                    break;
                case 1:
                    valueConvert = 1.8f * value + 32;
                    break;
                case 2:
                    valueConvert = 1 * value + 273.15f;
                    break;
            }
            return valueConvert;
        }

        /**
         * Turns the picker's display-unit value into Celsius. Indices 0 and 3 are taken as
         * Celsius, and any other unknown index keeps the value.
         */
        private float getDegreeCentigrade(float value) {
            float result = value;
            switch (sp.getInt("temp_unit", 0)) {
                case 0:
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
        // The layout inflated into mDataBinding.
        return R.layout.fragment_preview;
    }

    @Override
    protected boolean isInterceptBackPress() {
        return false;
    }

    @Override
    public void onSurfaceCreated(CameraViewInterface view, Surface surface) {

    }

        /**
         * An orientation is computed only once both sensors have reported since the last one,
         * after which both flags clear, so each computation uses one fresh reading of each.
         */
        @Override
        public void onSensorChanged(SensorEvent event) {
            if (event.sensor == mAccelerometerSensor) {
                System.arraycopy(event.values, 0, mLastAccelerometer, 0, event.values.length);
                mLastAccelerometerSet = true;
            } else if (event.sensor == mMagneticSensor) {
                System.arraycopy(event.values, 0, mLastMagnetometer, 0, event.values.length);
                mLastMagnetometerSet = true;
            }
            if (mLastAccelerometerSet && mLastMagnetometerSet) {
                SensorManager.getRotationMatrix(mR, null, mLastAccelerometer, mLastMagnetometer);
                SensorManager.getOrientation(mR, mOrientation);
                mLastAccelerometerSet = false;
                mLastMagnetometerSet = false;
                double azimuth = Math.toDegrees(mOrientation[0]);
                double pitch = Math.toDegrees(mOrientation[1]);
                double roll = Math.toDegrees(mOrientation[2]);
                // Roll is judged only while pitch is within 10 degrees; otherwise rollDirection
                // keeps its previous value. Roll below -30 gives 1, above 30 gives -1, and in
                // between gives 0.
                if (Math.abs(pitch) < 10) {
                    if (roll < -30) {
                        rollDirection = 1;
                    } else if (roll > 30) {
                        rollDirection = -1;
                    } else {
                        rollDirection = 0;
                    }
                }
                // The matrix changes only on a transition, and a flag of 0 leaves the current
                // rotation as it is. oldRollDirection is updated only when the call is made, so if
                // the handler is missing the change is tried again on the next reading.
                if (rollDirection == -1) {
                    // -1 turns on the 180° matrix whenever a handler exists.
                    if (oldRollDirection != -1) {
                        if (mUvcCameraHandler != null) {
                            mUvcCameraHandler.setRotateMatrix_180(true);
                            oldRollDirection = rollDirection;
                        }
                    }
                }

                if (rollDirection == 1) {
                    // Unlike the -1 case, turning the matrix off also needs an active preview.
                    if (oldRollDirection != 1) {
                        if (mUvcCameraHandler != null) {
                            if (mUvcCameraHandler != null && mUvcCameraHandler.isPreviewing()) {
                                mUvcCameraHandler.setRotateMatrix_180(false);
                                oldRollDirection = rollDirection;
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


    /**
     * Queues delayed register writes through the UVC camera handler. Each write packs the
     * register address into the high byte and the data byte into the low byte.
     */
    public class SendCommand {
        /**
         * The posted lambdas read these shared fields when they run, not when they are posted. A
         * new call must therefore come after the last write of the previous one (80 ms in
         * sendS0Order), or it replaces values still waiting.
         */
        int psitionAndValue0 = 0, psitionAndValue1 = 0, psitionAndValue2 = 0, psitionAndValue3 = 0;
        int result = -1;

        // The writes run later on the handler, so the returned value is the result of an earlier write.
        public int sendFloatCommand(int position, byte d1, byte d2, byte d3, byte d4, int time1, int time2, int time3, int time4, int timeAll) {
            // Packs the register into the high byte and the data byte into the low byte: register
            // 16 with byte 0x3F gives 0x103F. The four bytes go to registers position to
            // position+3 at their own delays, and a refresh follows at timeAll.
            psitionAndValue0 = (d1 & 0xFF) | position << 8;
            Handler handler = new Handler();
            handler.postDelayed(() -> {
                result = PreviewFragment.this.mUvcCameraHandler.setValue(512, psitionAndValue0);
            }, time1);

            psitionAndValue1 = (d2 & 0xFF) | (position + 1) << 8;
            handler.postDelayed(() -> {
                result = PreviewFragment.this.mUvcCameraHandler.setValue(512, psitionAndValue1);
            }, time2);

            psitionAndValue2 = ((position + 2) << 8) | (d3 & 0xFF);
            handler.postDelayed(() -> {
                result = PreviewFragment.this.mUvcCameraHandler.setValue(512, psitionAndValue2);
            }, time3);

            psitionAndValue3 = ((position + 3) << 8) | (d4 & 0xFF);
            handler.postDelayed(() -> {
                result = PreviewFragment.this.mUvcCameraHandler.setValue(512, psitionAndValue3);
            }, time4);
            handler.postDelayed(() -> {
                PreviewFragment.this.mUvcCameraHandler.whenShutRefresh();
            }, timeAll);
            return result;
        }


        /**
         * Asks the handler to apply changed temperature parameters, and does nothing without a
         * handler.
         */
        private void whenChangeTempPara() {
            if (PreviewFragment.this.mUvcCameraHandler != null) {
                PreviewFragment.this.mUvcCameraHandler.whenChangeTempPara();
            }
        }

        /**
         * Two bytes for registers position and position+1, followed by a refresh at timeAll.
         */
        public void sendShortCommand(int position, byte d1, byte d2, int time1, int time2, int timeAll) {
            psitionAndValue0 = (d1 & 0xFF) | position << 8;
            Handler handler = new Handler();
            handler.postDelayed(() -> PreviewFragment.this.mUvcCameraHandler.setValue(512, psitionAndValue0), time1);

            psitionAndValue1 = ((position + 1) << 8) | (d2 & 0xFF);
            handler.postDelayed(() -> PreviewFragment.this.mUvcCameraHandler.setValue(512, psitionAndValue1), time2);
            handler.postDelayed(() -> {
                PreviewFragment.this.mUvcCameraHandler.whenShutRefresh();
            }, timeAll);

        }

        /**
         * One byte for one register, followed by a refresh 20 ms later.
         */
        public void sendByteCommand(int position, byte d1, int time) {
            psitionAndValue0 = ((position) << 8) | (d1 & 0xFF);
            Handler handler = new Handler();
            handler.postDelayed(() -> PreviewFragment.this.mUvcCameraHandler.setValue(512, psitionAndValue0), time);
            handler.postDelayed(() -> {
                PreviewFragment.this.mUvcCameraHandler.whenShutRefresh();
            }, time + 20);
        }
    }
}
