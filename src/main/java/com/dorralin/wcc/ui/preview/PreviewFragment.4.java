package com.dorralin.wcc.ui.preview;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import androidx.core.content.ContextCompat;
import com.dorralin.wcc.R;
import com.dorralin.wcc.cameracommon.callback.ITextureViewAutoGainStateCallback;
import com.dorralin.wcc.cameracommon.callback.PhotoCallback;
import com.dorralin.wcc.cameracommon.usbcameracommon.UVCCameraHandler;
import com.dorralin.wcc.cameracommon.widget.CameraViewInterface;
import com.dorralin.wcc.common.base.BaseFragment;
import com.dorralin.wcc.common.widget.NumberPickerView;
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
import com.dorralin.wcc.databinding.PopSettingBinding;
import com.serenegiant.usb.DYDeviceType;
import com.serenegiant.usb.IDecodeStateUICallback;
import com.serenegiant.usb.IUVCStatusCallBack;
import java.util.Map;

public class PreviewFragment extends BaseFragment<FragmentPreviewBinding> implements SensorEventListener, IDecodeStateUICallback,  IUVCStatusCallBack, ITextureViewAutoGainStateCallback, CameraViewInterface.Callback, ModePreviewListener, NumberPickerView.OnValueChangeListener , PhotoCallback {
    private LanguageFactory mLanguageFactory = DYTApplication.getInstance().getLanguageFactory();

    private Map<String, Float> cameraParams;
    private CountDownTimer countDownTimer;
    private UVCCameraHandler mUvcCameraHandler;

    private DYDeviceType mCurrentDeviceType = DYDeviceType.NONE;

    private SharedPreferences sp ;

    private void refreshSettingPageData(PopSettingBinding settingBinding){
        settingBinding.tvCheckVersionInfo.setText(String.format(getString(R.string.setting_check_version_info),"3.04.17"));
        // The stored "temp_unit" value must be a valid index into DYConstants.tempUnit; it
        // defaults to 0 and also selects the unit switch tab at the end.
        settingBinding.tvCameraSettingRevise.setText(String.format(getString(R.string.SettingCameraParams_Revise),
                DYConstants.tempUnit[sp.getInt("temp_unit", 0)]));
        settingBinding.tvCameraSettingReflect.setText(String.format(getString(R.string.SettingCameraParams_ReflectTemp),
                DYConstants.tempUnit[sp.getInt("temp_unit", 0)]));
        settingBinding.tvCameraSettingFreeAirTemp.setText(String.format(getString(R.string.SettingCameraParams_FreeAirTemp),
                DYConstants.tempUnit[sp.getInt("temp_unit", 0)]));

        settingBinding.switchChoiceRecordAudio.setSelectedTab(sp.getInt("record_audio_setting", 1), false);

        String language = sp.getString("language_setting", mLanguageFactory.getListKeys().get(0));
        for (String supportedLanguage : mLanguageFactory.getListKeys()) {
            // A stored tag matches any supported key that contains it, so a short tag resolves to
            // the fuller key, and if several keys contain it the last one in list order wins.
            if (supportedLanguage.contains(language)) {
                language = supportedLanguage;
            }
        }
        int languageIndex = mLanguageFactory.getListKeys().indexOf(language);
        int saveLanguageIndex = sp.getInt("language_setting_index", 0);
        // The stored index follows the resolved tag: it is rewritten whenever the two disagree,
        // including -1 when no key matched.
        if (languageIndex != saveLanguageIndex) {
            sp.edit().putInt("language_setting_index", languageIndex).apply();
        }else {
            languageIndex = saveLanguageIndex;
        }
        // Only the displayed index is clamped; -1 becomes 0 when the list is non-empty, while a -1
        // already written above stays in preferences.
        languageIndex = languageIndex < 0 && mLanguageFactory.getListKeys().size() > 0 ? 0 : languageIndex;

        settingBinding.btShowChoiceLanguage.setText(mLanguageFactory.getListValues().get(languageIndex));


        // Humidity is held as a fraction and shown as a whole percent, truncated by the int cast;
        // 0.457 shows as 45.
        if(DYTApplication.getRobotSingle() == DYTRobotSingle.S0_256_196){
            settingBinding.etCameraSettingHumidity.setText(String.valueOf((int) (cameraParams.get("setting_humidity") * 100)));
        }
        if (cameraParams != null) {
            settingBinding.etCameraSettingEmittance.setText(String.valueOf(cameraParams.get("setting_emittance")));
            settingBinding.etCameraSettingRevise.setText(String.valueOf(refreshValueByTempUnit(sp.getFloat("setting_correction", 0))));
            // Reflected and ambient temperatures are shown truncated to whole numbers, while the
            // correction above keeps its decimals.
            settingBinding.etCameraSettingReflect.setText(String.valueOf((int) refreshValueByTempUnit(sp.getFloat("setting_reflect", 0))));
            settingBinding.etCameraSettingFreeAirTemp.setText(String.valueOf((int) refreshValueByTempUnit(sp.getFloat("setting_environment", 0))));
        }
        settingBinding.hintTextView.setVisibility(View.INVISIBLE);

        // Super resolution is offered only for a 256x384 stream; any other size forces tab 1 and
        // disables the switch whatever "super_resolution" holds.
        if (mUvcCameraHandler != null && mUvcCameraHandler.getWidth() == 256 && mUvcCameraHandler.getHeight() == 384) {
            settingBinding.tvCameraSettingSuperResolution.setTextColor(Color.WHITE);
            settingBinding.imageHint01.setEnabled(true);
            settingBinding.imageHint.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.question_mark));
            settingBinding.switchChoiceSuperResolution.setEnabled(true);
            // Tab 0 means on, tab 1 means off.
            settingBinding.switchChoiceSuperResolution.setSelectedTab(sp.getBoolean("super_resolution", false) ? 0 : 1, false);
        }else {
            settingBinding.tvCameraSettingSuperResolution.setTextColor(requireActivity().getColor(R.color.bg_unused));
            settingBinding.imageHint01.setEnabled(false);
            settingBinding.imageHint.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.question_mark_01));
            settingBinding.switchChoiceSuperResolution.setEnabled(false);
            settingBinding.switchChoiceSuperResolution.setSelectedTab(1, false);
            settingBinding.switchChoiceSuperResolution.setSelected(false);
        }
        // Auto gain defaults to on; on maps to tab 0.
        settingBinding.switchGainSwitchMode.setSelectedTab(!sp.getBoolean("auto_switch_gain",true) ? 1 : 0, false);
        Log.e(TAG, "refreshSettingPageData: -----------------------------");
        // With auto gain on, the manual high/low gain switch is disabled and the preview view
        // switches gain by itself.
        if (sp.getBoolean("auto_switch_gain",true)) {
            settingBinding.tvHighLowTempGainInfo.setTextColor(requireActivity().getColor(R.color.bg_unused));

            settingBinding.switchHighlowGain.setEnabled(false);
            ((FragmentPreviewBinding) mDataBinding).textureViewPreviewActivity.setAutoSwitchGain(true);
        }else {
            settingBinding.tvHighLowTempGainInfo.setTextColor(Color.WHITE);

            settingBinding.switchHighlowGain.setEnabled(true);
            ((FragmentPreviewBinding) mDataBinding).textureViewPreviewActivity.setAutoSwitchGain(false);
        }
        settingBinding.switchHighlowGain.setCondition(3);

        settingBinding.switchHighlowGain.setSelectedTab(sp.getInt("gain_toggle_setting", 0), false);

        int unit = sp.getInt("temp_unit", 0);
        //配置温度单位状态
        settingBinding.switchChoiceTempUnit.setSelectedTab(unit, false);
    }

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

        // Only 256x192 and 160x120 frames relabel the device; any other size keeps the text set by
        // the layout.
        if(((FragmentPreviewBinding) mDataBinding).dragTempContainerPreviewActivity.getFrameWidth() ==256 && ((FragmentPreviewBinding) mDataBinding).dragTempContainerPreviewActivity.getFrameHeight() == 192){
            settingBinding.tvDeviceType.setText("TR256i");
        }
        if(((FragmentPreviewBinding) mDataBinding).dragTempContainerPreviewActivity.getFrameWidth() ==160 && ((FragmentPreviewBinding) mDataBinding).dragTempContainerPreviewActivity.getFrameHeight() == 120){
            settingBinding.tvDeviceType.setText("TR160i");
        }

        // An active recording is stopped before the manual opens, so it does not keep running
        // behind another activity.
        settingBinding.tvUserManual.setOnClickListener(v -> {
            if (checkRecording()) {
                closeRecording();
            }
            startActivity(new Intent(requireActivity(), PdfActivity.class));
        });
    }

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

    private void openQianliPdf(View v) {
        // This manual opens only while isRecording() is false; during a recording the tap does
        // nothing.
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


    private void openVictorPdf(View v) {
        if (checkRecording()) {
            closeRecording();
        }
        // The manual opens only if isRecording() reports false after the stop attempt above.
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
        // Two product ids map to TINY1C_256.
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
     * Unlocks the seek bar thumb so it can be dragged again.
     */
    private void resetUIState() {
        ((FragmentPreviewBinding) mDataBinding).customSeekbarPreviewFragment.setThumbLockState(false);
    }

    /**
     * Recording is taken as active only when a handler exists, the right-side preview is running
     * and the record button is selected; the button's selected state serves as the recording flag.
     */
    private boolean checkRecording() {
        return mUvcCameraHandler != null && mUvcCameraHandler.snRightIsPreviewing() && ((FragmentPreviewBinding) mDataBinding).btPreviewLeftRecord.isSelected();
    }

    /**
     * Callers must have a non-null handler; every caller here checks checkRecording() first.
     */
    private void closeRecording() {
        ((FragmentPreviewBinding) mDataBinding).btPreviewLeftRecord.setSelected(false);
        stopTimer();
        mUvcCameraHandler.stopRecording();
    }

    private void stopTimer() {
        ((FragmentPreviewBinding) mDataBinding).chronometerRecordTimeInfo.stop();
        ((FragmentPreviewBinding) mDataBinding).chronometerRecordTimeInfo.setVisibility(View.INVISIBLE);
    }


    /**
     * Shows the coefficient readout, then after 4 s (4 * 1000 ms, one tick per second) fades the
     * regulation popup to fully transparent.
     */
    private void startTimer_Coerfficient() {
        ((FragmentPreviewBinding) mDataBinding).coefficientXY.setVisibility(View.VISIBLE);
        countDownTimer =new CountDownTimer(4 * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                ((FragmentPreviewBinding) mDataBinding).popCoefficientRegulation.setAlpha(0.0f);
            }
        };
        countDownTimer.start();
    }

    private void stopTimer_Coerfficient() {
        // A null timer means the coefficient readout was never started, so it is left as it is.
        if (countDownTimer != null){
            ((FragmentPreviewBinding) mDataBinding).coefficientXY.setVisibility(View.INVISIBLE);
            countDownTimer.cancel();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

}
