package com.dorralin.wcc.ui.preview;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.PopupWindow;
import androidx.databinding.DataBindingUtil;
import com.dorralin.wcc.R;
import com.dorralin.wcc.cameracommon.callback.ITextureViewAutoGainStateCallback;
import com.dorralin.wcc.cameracommon.callback.PhotoCallback;
import com.dorralin.wcc.cameracommon.usbcameracommon.AbstractUVCCameraHandler;
import com.dorralin.wcc.cameracommon.usbcameracommon.UVCCameraHandler;
import com.dorralin.wcc.cameracommon.widget.CameraViewInterface;
import com.dorralin.wcc.common.base.BaseFragment;
import com.dorralin.wcc.common.utils.DensityUtil;
import com.dorralin.wcc.common.widget.NumberPickerView;
import com.dorralin.wcc.common.widget.dragView.ModePreviewListener;
import com.dorralin.wcc.constans.DYTApplication;
import com.dorralin.wcc.customize.LanguageFactory;
import com.dorralin.wcc.databinding.FragmentPreviewBinding;
import com.dorralin.wcc.databinding.PopSettingBinding;
import com.dorralin.wcc.databinding.PopTempModeChoiceBinding;
import com.dorralin.wcc.widget.MyNumberPicker;
import com.dorralin.wcc.widget.MyPrivacyDialog;
import com.huantansheng.easyphotos.ui.dialog.LoadingDialog;
import com.serenegiant.usb.DYDeviceType;
import com.serenegiant.usb.IDecodeStateUICallback;
import com.serenegiant.usb.IUVCStatusCallBack;
import com.serenegiant.usb.USBMonitor;
import java.util.Map;

public class PreviewFragment extends BaseFragment<FragmentPreviewBinding> implements SensorEventListener, IDecodeStateUICallback, IUVCStatusCallBack, ITextureViewAutoGainStateCallback, CameraViewInterface.Callback, ModePreviewListener, NumberPickerView.OnValueChangeListener, PhotoCallback {
    /**
     * The countdown lasts 4 s in total and ticks once every 1 s.
     */
    private static final long COUNTDOWN_DURATION = 4000;
    private static final long COUNTDOWN_INTERVAL = 1000;
    /**
     * handleMessage switches on these codes, so they must stay distinct. A code with no case falls
     * to default and does nothing.
     */
    private static final int MSG_CAMERA_PARAMS = 2;
    private static final int MSG_CHANGE_LANGUAGE = 3;
    private static final int MSG_CHECK_UPDATE = 1;
    /**
     * This is static, so every instance of this fragment shares one value and it outlives each
     * instance.
     */
    public static long startTime = 0;
    //默认旋转角度 0
    private int originalOritation = 0;

    private USBMonitor mUsbMonitor;
    private UVCCameraHandler mUvcCameraHandler;
    private AbstractUVCCameraHandler.CameraCallback cameraCallback;
    private Map<String, Float> cameraParams;
    private SendCommand mSendCommand;
    private SharedPreferences sp;
    private Surface stt;
    private PopTempModeChoiceBinding tempModeChoiceBinding;
    private int screenWidth;
    private int screenHeight;
    private int mFontSize;
    private MyNumberPicker myNumberPicker;
    private MyNumberPicker myNumberPickerMax;
    private MyNumberPicker myNumberPickerMin;
    private Bitmap highTempBt;
    private Bitmap lowTempBt;
    private Bitmap centerTempBt;

    private SensorManager mSensorManager;
    private int devices_PreviewFragment;
    private Sensor mMagneticSensor, mAccelerometerSensor;
    private ValueAnimator animator;
    private ObjectAnimator rotationAnimator;
    private PopupWindow settingPopWindows, PLRPopupWindows, companyPopWindows, mSetMaxMinTempWindows,
            mFlipPopWindows;
    private float mValue;
    /**
     * Picker digits as text: the index equals the digit, so index 7 is "7".
     */
    private String[]  ranges = { "0", "1", "2", "3","4", "5", "6", "7", "8", "9" };
    /**
     * Index 0 is plus and index 1 is minus.
     */
    private String[] symbol = {"+", "-"};
    private boolean isCF = false;
    private int alrmTempUnitIndex = 0;
    //翻转与方向锁定
    private View.OnClickListener mFlipClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The selected state is flipped first, so every check below reads the new state, not
            // the state before the click.
            v.setSelected(!v.isSelected());
            switch (v.getId()) {
                case R.id.cb_horizontal_mirror:
                    if (mUvcCameraHandler != null) {
                        // The same argument is sent on select and deselect. Only the stored value
                        // records which way the mirror is set. Note that this button stores under
                        // the key "Vertical" with 0 or 180.
                        mUvcCameraHandler.setFlipOrientation(180);
                        if (!v.isSelected()) {
                            sp.edit().putInt("Vertical", 0).apply();
                        } else {
                            sp.edit().putInt("Vertical", 180).apply();
                        }
                    }
                    break;
                case R.id.cb_orientation_lock:
                    if (v.isSelected()) {
                        sp.edit().putBoolean("FlipLock", true).apply();
                        mUvcCameraHandler.setDirectionlock(true);
                        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        sp.edit().putBoolean("FlipLock", false).apply();
                        mUvcCameraHandler.setDirectionlock(false);
                        // Unlocking allows both landscape directions through the sensor, while
                        // locking pins one fixed landscape direction.
                        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    }
                    break;
                case R.id.cb_vertical_mirror:
                    if (mUvcCameraHandler != null) {
                        // This button stores under the key "Horizontal" with 0 or 90, and sends 90
                        // on every click. Code that restores the mirror must read these same keys
                        // and values.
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
    /**
     * This is read while the field initialises, so the application instance must already exist
     * when the fragment is built.
     */
    private LanguageFactory mLanguageFactory = DYTApplication.getInstance().getLanguageFactory();
    /**
     * Draw modes are 1 point, 2 line and 3 rectangle, with -1 meaning none. Tapping the selected
     * icon again turns drawing off. Each branch clears the other two icons, so at most one mode is
     * selected at a time, and it also deselects every child of the drag container.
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
    private MyPrivacyDialog mPrivacyDialog = null;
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
    private Bitmap tiehong = null;
    private Bitmap caihong = null;
    private Bitmap baire = null;
    private Bitmap heire = null;
    private Bitmap hongre = null;
    private Bitmap lenglan = null;
    private String palettePath;
    private Bitmap normalPointBt;
    private boolean isSavePhoto = false;
    /**
     * 是否是第一次运行
     */
    private boolean isFirstRun = false;
    private CountDownTimer countDownTimer;
    private LoadingDialog loadingDialog;
    private int defaultSettingReturn = -1;
    /**
     * 主线程Handler
     */
    private final Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            final int what = msg.what;
            switch (what) {
                case MSG_CAMERA_PARAMS:
                    // On first use this path only builds the binding, yet the code below reads
                    // settingPopWindows' height and shows it. So by the end of this branch the
                    // setting page setup must have assigned settingPopWindows, or the show fails.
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
                    int xOffset = DensityUtil.dp2px(mContext.get(), 30.0f);
                    // Negative y lifts the popup above the anchor by its own height plus a 10dp
                    // gap. Example: a height of 400 px at density 3 gives 400 + 30, so yOffset is
                    // -430.
                    int yOffset = -settingPopWindows.getHeight() - DensityUtil.dp2px(mContext.get(), 10.0f);
                    settingPopWindows.showAsDropDown(mDataBinding.clPreviewActivity, xOffset, yOffset, Gravity.CENTER);
                    break;
                case MSG_CHANGE_LANGUAGE:
                    // msg.obj must be a boxed Integer index into the language key list. Any other
                    // type fails the cast, and an index outside the list fails the lookup.
                    String locale = (String) mLanguageFactory.getListKeys().get((Integer) msg.obj);
                    toSetLanguage(locale);
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * The device type stays NONE until a device type is assigned.
     */
    private DYDeviceType mCurrentDeviceType = DYDeviceType.NONE;

}
