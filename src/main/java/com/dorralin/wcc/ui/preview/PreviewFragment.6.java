package com.dorralin.wcc.ui.preview;

import android.animation.ValueAnimator;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.SensorEventListener;
import android.os.Handler;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.bumptech.glide.Glide;
import com.dorralin.wcc.R;
import com.dorralin.wcc.cameracommon.callback.ITextureViewAutoGainStateCallback;
import com.dorralin.wcc.cameracommon.callback.PhotoCallback;
import com.dorralin.wcc.cameracommon.usbcameracommon.AbstractUVCCameraHandler;
import com.dorralin.wcc.cameracommon.usbcameracommon.UVCCameraHandler;
import com.dorralin.wcc.cameracommon.utils.ByteUtil;
import com.dorralin.wcc.cameracommon.widget.CameraViewInterface;
import com.dorralin.wcc.common.base.BaseFragment;
import com.dorralin.wcc.common.utils.DensityUtil;
import com.dorralin.wcc.common.widget.MyCustomRangeSeekBar;
import com.dorralin.wcc.common.widget.NumberPickerView;
import com.dorralin.wcc.common.widget.dragView.ModePreviewListener;
import com.dorralin.wcc.constans.DYTApplication;
import com.dorralin.wcc.constans.DYTRobotSingle;
import com.dorralin.wcc.databinding.FragmentPreviewBinding;
import com.dorralin.wcc.databinding.PopOvertempAlarmMinBinding;
import com.serenegiant.usb.DYDeviceType;
import com.serenegiant.usb.IDecodeStateUICallback;
import com.serenegiant.usb.IUVCStatusCallBack;
import java.util.Locale;

/**
 * Preview screen for the USB thermal and visible cameras. It is the sink for the camera's decode,
 * status, auto-gain, photo and picker callbacks.
 */
public class PreviewFragment extends BaseFragment<FragmentPreviewBinding> implements SensorEventListener, IDecodeStateUICallback, IUVCStatusCallBack, ITextureViewAutoGainStateCallback, CameraViewInterface.Callback, ModePreviewListener, NumberPickerView.OnValueChangeListener, PhotoCallback {
    private UVCCameraHandler mUvcCameraHandler;
    private SharedPreferences sp;
    private PopupWindow mSetMaxMinTempWindows;
    private Bitmap highTempBt;
    private Bitmap lowTempBt;
    private Bitmap centerTempBt;
    private Bitmap normalPointBt;
    private int mFontSize;
    private float mValue;
    private String palettePath;
    private Surface stt;
    private ValueAnimator animator;
    private AbstractUVCCameraHandler.CameraCallback cameraCallback;
    /**
     * Static, so the double-click window is shared by every instance and caller of doubleClick.
     */
    public static long startTime;
    private SendCommand mSendCommand;
    private DYDeviceType mCurrentDeviceType = DYDeviceType.NONE;


    private void setCoefficient(int i) {
        if (mUvcCameraHandler != null && mUvcCameraHandler.isPreviewing()) {
            // Indices 0..3 step X down, X up, Y down and Y up by one. Any other index, or a panel
            // that is not fully opaque, does nothing.
            if (i < 4 && mDataBinding.popCoefficientRegulation.getAlpha() == 1.0f) {
                final Toast toast = Toast.makeText(mContext.get(), R.string.coefficient_regulation, Toast.LENGTH_SHORT);
                Handler handler = new Handler();
                // Restarting the timer on every step keeps the coefficient panel's countdown
                // measured from the last adjustment.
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
                // Both axes must stay within -40..40. For example, stored x = 40 with i = 1 gives
                // 41, which is rejected. Nothing is saved or sent, and only the toast shows for
                // 500 ms.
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
                // The seek bar is redrawn on every accepted step, including when the new value was
                // rejected.
                mDataBinding.customSeekbarPreviewFragment.invalidate();
            }
        }
    }

    private int defaultSettingReturn = -1;

    private int toSettingDefault() {
        // The no-argument Handler binds to the calling thread's looper, so this must be called on
        // a looper thread such as the UI thread.
        Handler handler = new Handler();
        defaultSettingReturn = -1;
        if (DYTApplication.getRobotSingle() == DYTRobotSingle.S0_256_196) {
            // S0 defaults go out one at a time, 150 ms apart, in this order.
            handler.postDelayed(() -> defaultSettingReturn = sendS0Order(1, 16), 150L);
            handler.postDelayed(() -> defaultSettingReturn = sendS0Order(0.5f, 12), 300L);
            handler.postDelayed(() -> defaultSettingReturn = sendS0Order(25, 8), 450L);
            handler.postDelayed(() -> defaultSettingReturn = sendS0Order(25, 4), 600L);
        } else if (DYTApplication.getRobotSingle() == DYTRobotSingle.TinYC_256_192) {
            // TinYC defaults go out at 0, 400 and 600 ms.
            handler.postDelayed(() -> defaultSettingReturn = mUvcCameraHandler.sendOrder(0x0200, 1, 3), 0L);
            handler.postDelayed(() -> defaultSettingReturn = mUvcCameraHandler.sendOrder(0x0200, 25, 2), 400L);
            handler.postDelayed(() -> defaultSettingReturn = mUvcCameraHandler.sendOrder(0x0200, 25, 1), 600L);
        }
        // The commands are posted with delays, so none of them has run when this returns. The
        // value returned is the -1 set on entry, and each later result only overwrites
        // defaultSettingReturn when its task fires.
        return defaultSettingReturn;
    }

    private void startPreview() {
        mUvcCameraHandler.addCallback(cameraCallback);
        // Each preview start resets flip state to unflipped and unlocked, both in preferences and
        // on the handler.
        sp.edit().putInt("Horizontal", 0).apply();
        sp.edit().putInt("Vertical", 0).apply();
        sp.edit().putBoolean("FlipLock", false).apply();
        mUvcCameraHandler.setDirectionlock(false);
        // Sensor landscape lets the preview follow either landscape rotation, but never portrait.
        requireActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        mDataBinding.textureViewPreviewActivity.setTextureViewGainStateCallback(this);
        mDataBinding.textureViewPreviewActivity.setPhotoCallback(this);
        mDataBinding.textureViewPreviewActivity.setAutoSwitchGain(sp.getBoolean("auto_switch_gain", true));
        mDataBinding.customSeekbarPreviewFragment.setPercentSelectedMaxValue(1d);
        mDataBinding.customSeekbarPreviewFragment.setPercentSelectedMinValue(0d);

        // stt is only assigned for TINY1C devices. Other thermal types pass whatever stt already
        // holds to startPreview below.
        if (mCurrentDeviceType.name().contains("TINY1C")) {
            stt = new Surface(mDataBinding.textureViewPreviewActivity.getSurfaceTexture());
            int width = mDataBinding.textureViewPreviewActivity.getWidth();
            int height = mDataBinding.textureViewPreviewActivity.getHeight();
            mDataBinding.textureViewPreviewActivity.setFrameBitmap(highTempBt, lowTempBt, centerTempBt, normalPointBt, DensityUtil.dp2px(mContext.get(), 30));
            mDataBinding.textureViewPreviewActivity.iniTempBitmap(width, height);
            mDataBinding.textureViewPreviewActivity.setVidPid(mCurrentDeviceType);
            mDataBinding.textureViewPreviewActivity.initTempFontSize(mFontSize);
            mDataBinding.textureViewPreviewActivity.setDragTempContainer(mDataBinding.dragTempContainerPreviewActivity);
        }

        mDataBinding.customSeekbarPreviewFragment.setmThumbListener(new MyCustomRangeSeekBar.ThumbListener() {
            @Override
            public void onThumbLocked(boolean isMax, float percentMin, float percentMax, float tempMin, float tempMax) {
                // Any open max/min popup is closed and the bar's glint stopped before the range is
                // locked.
                if (mSetMaxMinTempWindows != null) {
                    mSetMaxMinTempWindows.dismiss();
                    mDataBinding.customSeekbarPreviewFragment.StopGlint();
                }
                // NaN temperatures are filtered here and in the move callbacks, so they never
                // reach the handler. A locked range also deselects the fixed-bar and area-check
                // toggles.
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
                // Range rendering is turned off only when the thumbs are fully collapsed, with the
                // minimum at or above 100 and the maximum at or below 0.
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
                // Rounds to one decimal before seeding the picker, e.g. 36.46 becomes 36.5.
                double tempMaxTwoByFive = Math.round(tempMin * 10.0) / 10.0;
                PopOvertempAlarmMinBinding alarmMinBinding = setMaxMinTempWindows((float) tempMaxTwoByFive);
                alarmMinBinding.btSubmit.setOnClickListener(v -> {
                    float tempMaxPopTwo = getDegreeCentigrade(mValue);
                    // A new upper bound is applied only if it is strictly above tempMax. Otherwise
                    // the bar warns, unless its warning task is already running.
                    if (tempMaxPopTwo > tempMax) {
                        onMaxMove(percentMin, percentMax, tempMaxPopTwo, tempMax);
                        mDataBinding.customSeekbarPreviewFragment.setMaxTemp(tempMaxPopTwo);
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
                // The max popup is lifted almost the full container height, to sit near the top of
                // the bar.
                int offsetY = (int) (-mDataBinding.clPreviewActivity.getHeight() * 0.97);
                mSetMaxMinTempWindows.showAsDropDown(mDataBinding.clPreviewActivity, offsetX, offsetY, Gravity.TOP);
                mSetMaxMinTempWindows.getContentView().setRotation(0);
            }

            @Override
            public void onSetMin(float percentMin, float percentMax, float tempMin, float tempMax) {
                unPLRPop();
                double tempMinTwoByFive = Math.round(tempMax * 10.0) / 10.0;
                PopOvertempAlarmMinBinding alarmMinBinding = setMaxMinTempWindows((float) tempMinTwoByFive);
                alarmMinBinding.btSubmit.setOnClickListener(v -> {
                    float tempminPopTwo = getDegreeCentigrade(mValue);
                    // A new lower bound is applied only if it is strictly below tempMin. Otherwise
                    // the bar warns, unless its warning task is already running.
                    if (tempminPopTwo < tempMin) {
                        onMinMove(percentMin, percentMax, tempMin, tempminPopTwo);
                        mDataBinding.customSeekbarPreviewFragment.setMinTemp(tempminPopTwo);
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
                // The min popup is lifted 43% of the container height and anchored with bottom
                // gravity.
                int offsetY = (int) -(mDataBinding.clPreviewActivity.getHeight() * 0.43);
                mSetMaxMinTempWindows.showAsDropDown(mDataBinding.clPreviewActivity, offsetX, offsetY, Gravity.BOTTOM);
                mSetMaxMinTempWindows.getContentView().setRotation(0);
            }
        });

        // Palette 1 is used when no palette has been chosen yet.
        int paletteNumber = sp.getInt("palette_number", 1);
        mUvcCameraHandler.PreparePalette(palettePath, paletteNumber, "configs_mileseey");
        mUvcCameraHandler.setAreaCheck(0);
        // Visible-light devices skip the temperature pipeline entirely. They register no decode or
        // status callbacks and never clear the loading view or end the plug animation.
        if (mCurrentDeviceType.name().contains("VISIBLE")) {
            mUvcCameraHandler.startPreview_visible();
        } else {
            mUvcCameraHandler.tempShowOnOff(0);
            mUvcCameraHandler.startPreview(stt);
            mUvcCameraHandler.startTemperaturing();
            // These callbacks are static on AbstractUVCCameraHandler, so they point at whichever
            // fragment started preview last.
            AbstractUVCCameraHandler.setJavaCallBack(this);
            AbstractUVCCameraHandler.setIUVCStatusCallBack(this);

            requireActivity().runOnUiThread(() -> {
                mDataBinding.dragTempContainerPreviewActivity.setBackgroundColor(requireActivity().getColor(R.color.bg_preview_otg_connect));
                mDataBinding.dragTempContainerPreviewActivity.setConnect(true);
                mDataBinding.dragTempContainerPreviewActivity.invalidate();
                mDataBinding.jiaZai.setVisibility(View.INVISIBLE);
                // Assumes startAnimation has already run. Otherwise animator is still null here.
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

    public static boolean doubleClick() {
        long nextTime = System.currentTimeMillis();
        // Clicks within 2000 ms of the last accepted click count as a double click. startTime is
        // only moved on an accepted click, so rapid repeated clicks stay inside the same window.
        if (nextTime - startTime < 2000) {
            return true;
        }
        startTime = nextTime;
        return false;
    }

    /**
     * The float is packed into four bytes from offset 0 and sent with the command type. Returns -1
     * without sending when there is no command sender or the handler reports it is not previewing.
     */
    public int sendS0Order(float distantX, int type) {
        byte[] bytes = new byte[4];
        ByteUtil.putFloat(bytes, distantX, 0);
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

    private void MTI448_relayout() {
        mDataBinding.clMainPreview.setBackgroundColor(requireActivity().getColor(R.color.base_bg_app_mti448));
        mDataBinding.blackCloth.setBackgroundColor(requireActivity().getColor(R.color.base_bg_app_mti448));
        mDataBinding.ivPreviewLeftReset.setBackgroundResource(R.drawable.selector_mti448_preview_clear);
        mDataBinding.ivPreviewLeftPalette.setBackgroundResource(R.drawable.selector_mti448_preview_palette);
        mDataBinding.ivPreviewRightTempMode.setBackgroundResource(R.drawable.selector_mti448_preview_measure_temp);
        mDataBinding.toggleHighTempAlarm.setBackgroundResource(R.drawable.selector_mti448_preview_over_alarm);
        mDataBinding.toggleFixedTempBar.setBackgroundResource(R.drawable.selector_mti448_preview_fixtempstrip);

        // The divider views are detached from clMainPreview, so they no longer draw in this
        // layout.
        mDataBinding.clMainPreview.removeView(mDataBinding.tvCutLineLeft);
        mDataBinding.clMainPreview.removeView(mDataBinding.tvCutLineSeekbarLeft);
        mDataBinding.clMainPreview.removeView(mDataBinding.tvCutLineSeekbarRight);
    }

    public void startAnimation() {
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) mDataBinding.plugIn.getLayoutParams();
        // The end margin is the phone image's right margin, less the plug's width, plus 22dp. The
        // plug's right edge therefore stops 22dp past the phone's margin.
        int toX = ((ConstraintLayout.LayoutParams) mDataBinding.iphone.getLayoutParams()).rightMargin - layoutParams.width + (int) getResources().getDimension(R.dimen.dimen_22dp);
        // Three keyframes over 3000 ms place toX at 1500 ms and again at 3000 ms. The plug slides
        // for the first half of each cycle, holds at toX for the second half, then jumps back to
        // 0.
        animator = ValueAnimator.ofInt(0, toX, toX);
        animator.addUpdateListener(animation -> {
            int rightMargin = (int) animation.getAnimatedValue();
            layoutParams.rightMargin = rightMargin;
            mDataBinding.plugIn.setLayoutParams(layoutParams);
        });
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setDuration(3000);
        animator.start();
    }

    public void startRotationAnimation() {
        Glide.with(mContext.get()).load(R.drawable.jia_zai_image_g_01).into(mDataBinding.jiaZaiImageView);
    }

}
