package com.dorralin.wcc.ui.preview;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;

import androidx.appcompat.app.AlertDialog;
import com.dorralin.wcc.R;
import com.dorralin.wcc.cameracommon.callback.ITextureViewAutoGainStateCallback;
import com.dorralin.wcc.cameracommon.callback.PhotoCallback;
import com.dorralin.wcc.cameracommon.usbcameracommon.AbstractUVCCameraHandler;
import com.dorralin.wcc.cameracommon.usbcameracommon.UVCCameraHandler;
import com.dorralin.wcc.cameracommon.widget.CameraViewInterface;
import com.dorralin.wcc.common.base.BaseFragment;
import com.dorralin.wcc.common.utils.FontUtils;
import com.dorralin.wcc.common.widget.NumberPickerView;
import com.dorralin.wcc.common.widget.dragView.ModePreviewListener;
import com.dorralin.wcc.constans.DYTApplication;
import com.dorralin.wcc.customize.LanguageFactory;
import com.dorralin.wcc.databinding.FragmentPreviewBinding;
import com.dorralin.wcc.utils.AssetCopyer;
import com.dorralin.wcc.utils.CreateBitmap;
import com.dorralin.wcc.widget.MyPrivacyDialog;
import com.hjq.permissions.OnPermissionCallback;
import com.hjq.permissions.XXPermissions;
import com.huantansheng.easyphotos.ui.dialog.LoadingDialog;
import com.serenegiant.usb.IDecodeStateUICallback;
import com.serenegiant.usb.IUVCStatusCallBack;
import com.serenegiant.usb.USBMonitor;
import java.util.ArrayList;
import java.util.List;

/**
 * 热成像预览界面
 */
public class PreviewFragment extends BaseFragment<FragmentPreviewBinding>
        implements SensorEventListener, IDecodeStateUICallback, IUVCStatusCallBack, ITextureViewAutoGainStateCallback, CameraViewInterface.Callback, ModePreviewListener, NumberPickerView.OnValueChangeListener, PhotoCallback {

    /**
     * 高低温及中心点、测温点的标记图标
     */
    private Bitmap centerTempBt, highTempBt, lowTempBt;
    private Bitmap normalPointBt;

    private LanguageFactory mLanguageFactory = DYTApplication.getInstance().getLanguageFactory();
    private LoadingDialog loadingDialog;
    private Sensor mAccelerometerSensor;
    private Sensor mMagneticSensor;

    private int screenWidth, screenHeight;

    private Bitmap tiehong = null, caihong = null, baire = null, heire = null, hongre = null, lenglan = null;

    private int mFontSize;
    private USBMonitor mUsbMonitor;
    private UVCCameraHandler mUvcCameraHandler;
    private SendCommand mSendCommand;
    private SharedPreferences sp;
    private String palettePath;

    /**
     * 传感器，监听横竖屏
     */
    private SensorManager mSensorManager;
    private AbstractUVCCameraHandler.CameraCallback cameraCallback;
    /**
     * 0:竖屏，3:横屏
     */
    private int originalOritation = 0;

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
                // originalOritation 3 means landscape per the field comment. The flip is applied
                // each time preview starts, so the orientation must be set before that.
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
                // to the timeout runnable isCaptureCallback.
                if (isSuccess) {
                    getActivity().runOnUiThread(() -> {
                        // A null path on success is only logged, and the button then waits for the
                        // timeout to be re-enabled.
                        if (savePath == null) {
                            Log.e(TAG, "take photo error, save path is null.");
                        } else {
                            // 取消拍照超时回调
                            mHandler.removeCallbacks(isCaptureCallback);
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
                            // The pivot uses the gallery icon's bottom-left position in its
                            // parent. Animation.ABSOLUTE measures it from the animated view's own
                            // left and top, so the two line up only while both views share an
                            // origin.
                            float pivotYValue = mDataBinding.ivPreviewLeftGallery.getY() + mDataBinding.ivPreviewLeftGallery.getHeight();
                            // The image shrinks from 90 percent to nothing over 500 ms while
                            // fading from opaque to transparent.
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
                                    // isCaptureCallback.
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
            // The flag is written immediately, so the defaults below are applied only on the first
            // launch after install. isFirstRun stays true for the lifetime of this fragment.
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
            // If the system locale is not in the language list, fall back to a saved choice, then
            // to en-rUS, then to the first key. The index comes from the saved index or from the
            // chosen key's position.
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
                // The system locale matched, for example "zh-rCN", so its position in the key list
                // becomes the index.
                language_country_str = currentSysLanguage;
                language_list_index = mLanguageFactory.getListKeys().indexOf(language_country_str);
                Log.e(TAG, "language_country_str: " + language_country_str + " language_list_index:" + language_list_index);
            }
            // The index and the key are saved together so they always refer to the same entry.
            sp.edit().putInt("language_setting_index", language_list_index).apply();
            sp.edit().putString("language_setting", language_country_str).apply();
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
        final boolean isAgreePolicy = sp.getBoolean("privatePolicy", false);
        if (isAgreePolicy) {
            // 同意政策，进行初始化
            agreePolicyInit();
        } else {
            // The dialog is created once and reused on later calls.
            if (mPrivacyDialog == null)
                mPrivacyDialog = new MyPrivacyDialog(requireActivity());
            mPrivacyDialog.setOnBtnClickListener(new MyPrivacyDialog.OnBtnClickListener() {
                @Override
                public void onClick(int which) {
                    // Button codes: 3 stores consent and initialises, 2 opens the policy URL and
                    // leaves the dialog open, 4 dismisses it and closes the activity.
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
        // READ_MEDIA_VISUAL_USER_SELECTED exists only from API 34, so it is added only there. The
        // other permissions are requested on every version.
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

                        // When allGranted is false, some permissions were granted and others were
                        // not. The user is then sent to the system settings instead of being asked
                        // again.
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
                            List<Bitmap> whole = new ArrayList<>();
                            whole.add(tiehong);
                            whole.add(caihong);
                            whole.add(hongre);
                            whole.add(heire);
                            whole.add(baire);
                            whole.add(lenglan);

                            mDataBinding.customSeekbarPreviewFragment.setmProgressBarSelectBgList(whole);  //定制常用色板
                            // This uses the same 1-based to 0-based conversion as setPaletteBg, so
                            // the seek bar and the palette icon show the same entry.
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
        // The permission request returns at once and its result arrives later, so the sensors are
        // looked up whether or not permission is granted.
        mAccelerometerSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);  //加速度
        mMagneticSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);  //磁场
    }

    private int setValue(final int brightness, final int value) {
        // This returns 0 when there is no camera handler, without calling into the camera.
        return mUvcCameraHandler != null ? mUvcCameraHandler.setValue(brightness, value) : 0;
    }

    /**
     * Builds a key such as "en-rUS" from language, "-r" and country, the same form as the language
     * list keys. Above API N the first entry of the locale list is used.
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
        // Palette changes are dropped unless a handler exists and is previewing, so nothing is
        // saved or redrawn before the preview has started.
        if (mUvcCameraHandler != null && mUvcCameraHandler.isPreviewing()) {
            // Only indices 0 to 5 are handled, matching the six bitmaps in the seek bar list and
            // the six cases of setPaletteBg. A value of 6 or more is ignored.
            if (palette < 6) {
                // "palette_number" is stored 1-based while this method takes a 0-based index, so
                // palette 2 (hongre) is saved and sent to the camera as 3. Every reader subtracts
                // 1 again.
                sp.edit().putInt("palette_number", palette + 1).apply();
                setPaletteBg(palette);
                mUvcCameraHandler.setPalette(palette + 1);
                mDataBinding.customSeekbarPreviewFragment.setPalette(palette);
                mDataBinding.customSeekbarPreviewFragment.invalidate();
            }
        }
    }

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

    // 拍照超时后恢复拍照按钮
    private boolean isSavePhoto = false;
    /**
     * This is the timeout fallback and performs the same reset as the end of the save animation.
     * onSavePicFinished removes it on a successful save.
     */
    private final Runnable isCaptureCallback = () -> {
        isSavePhoto = false;
        mDataBinding.ivPreviewLeftTakePhoto.setClickable(true);
    };

    private void setPattern(int pattern) {
        if (mUvcCameraHandler != null && mUvcCameraHandler.isPreviewing()) {
            // Only 0 to 5 are accepted, and only during preview. The raw value is stored, unlike
            // the palette, which is stored plus one.
            if (pattern < 6) {
                sp.edit().putInt("Pattern", pattern).apply();
                mUvcCameraHandler.myPattern(pattern);
                mDataBinding.customSeekbarPreviewFragment.invalidate();
            }
        }
    }

    private boolean isFirstRun = false;
    private MyPrivacyDialog mPrivacyDialog = null;   // 隐私政策

}
