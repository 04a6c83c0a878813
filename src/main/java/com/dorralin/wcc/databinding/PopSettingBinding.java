/*
 * Exposes every view of the settings popup: the scrolling container, the measurement inputs, the
 * mode switches, the language and version controls, and the contact and policy text rows. The
 * constructor resolves each id once and stores the result in a final public field, so callers read
 * and wire these views directly. The class itself holds no state and runs no bindings. Field order
 * matches the lookup order below, which keeps the two lists easy to compare when a view is added
 * or removed.
 */
package com.dorralin.wcc.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import com.dorralin.wcc.common.widget.SwitchMultiButton;

import androidx.databinding.DataBindingComponent;

import com.dorralin.wcc.R;

/** Hand-written binding of layout/pop_setting.xml (no data-binding compiler). */
public class PopSettingBinding extends LayoutBinding {
    /**
     * The outer container is typed ScrollView, so the layout must declare one at
     * cl_preview_setting, or the assignment throws ClassCastException.
     */
    public final ScrollView clPreviewSetting;
    /**
     * SwitchMultiButton is a project widget; this binding only finds the high, middle and low
     * switches and sets nothing on them.
     */
    public final SwitchMultiButton switchChoiceHigh;
    public final SwitchMultiButton switchChoiceMiddle;
    public final SwitchMultiButton switchChoiceLow;
    /**
     * The measurement rows below are mostly pairs of a TextView and an EditText with the same id
     * stem, such as tv_ and et_camera_setting_revise. Emittance has only its EditText here.
     */
    public final EditText etCameraSettingEmittance;
    public final TextView tvCameraSettingRevise;
    public final EditText etCameraSettingRevise;
    public final TextView tvCameraSettingReflect;
    public final EditText etCameraSettingReflect;
    public final TextView tvCameraSettingFreeAirTemp;
    public final EditText etCameraSettingFreeAirTemp;
    public final TextView tvCameraSettingHumidity;
    /**
     * Humidity has a second TextView, the range text, besides its label and its input.
     */
    public final TextView tvCameraSettingHumidityRange;
    public final EditText etCameraSettingHumidity;
    public final Button btSettingDefault;
    public final SwitchMultiButton switchChoiceTempUnit;
    public final SwitchMultiButton switchChoiceRecordAudio;
    public final TextView tvCameraSettingSuperResolution;
    /**
     * imageHint01 is a FrameLayout, while imageHint is typed as plain View, so any view type may
     * sit at image_hint.
     */
    public final FrameLayout imageHint01;
    public final View imageHint;
    public final SwitchMultiButton switchChoiceSuperResolution;
    public final TextView hintTextView;
    public final SwitchMultiButton switchGainSwitchMode;
    public final TextView tvHighLowTempGainInfo;
    public final SwitchMultiButton switchHighlowGain;
    /**
     * This class attaches no click handling to these buttons and text rows; it only finds them.
     */
    public final Button btShowChoiceLanguage;
    public final TextView tvUserManual;
    public final TextView tvCheckVersionInfo;
    public final Button btCheckVersion;
    public final TextView tvDeviceType;
    public final TextView tvCompanyName;
    public final TextView tvCompanyTel;
    /**
     * The contact rows come in label and info pairs for telephone, website and email, each
     * resolved by its own id.
     */
    public final TextView tvCompanyTelInfo;
    public final TextView tvCompanyWebsite;
    public final TextView tvCompanyWebsiteInfo;
    public final TextView tvCompanyEmail;
    public final TextView tvCompanyEmailInfo;
    public final TextView tvPrivatePolicyUserAgreement;

    public PopSettingBinding(DataBindingComponent component, View root) {
        super(component, root);
        clPreviewSetting = root.findViewById(R.id.cl_preview_setting);
        switchChoiceHigh = root.findViewById(R.id.switch_choice_high);
        switchChoiceMiddle = root.findViewById(R.id.switch_choice_middle);
        switchChoiceLow = root.findViewById(R.id.switch_choice_low);
        etCameraSettingEmittance = root.findViewById(R.id.et_camera_setting_emittance);
        tvCameraSettingRevise = root.findViewById(R.id.tv_camera_setting_revise);
        etCameraSettingRevise = root.findViewById(R.id.et_camera_setting_revise);
        tvCameraSettingReflect = root.findViewById(R.id.tv_camera_setting_reflect);
        etCameraSettingReflect = root.findViewById(R.id.et_camera_setting_reflect);
        tvCameraSettingFreeAirTemp = root.findViewById(R.id.tv_camera_setting_free_air_temp);
        etCameraSettingFreeAirTemp = root.findViewById(R.id.et_camera_setting_free_air_temp);
        tvCameraSettingHumidity = root.findViewById(R.id.tv_camera_setting_humidity);
        tvCameraSettingHumidityRange = root.findViewById(R.id.tv_camera_setting_humidity_range);
        etCameraSettingHumidity = root.findViewById(R.id.et_camera_setting_humidity);
        btSettingDefault = root.findViewById(R.id.bt_setting_default);
        switchChoiceTempUnit = root.findViewById(R.id.switch_choice_temp_unit);
        switchChoiceRecordAudio = root.findViewById(R.id.switch_choice_record_audio);
        tvCameraSettingSuperResolution = root.findViewById(R.id.tv_camera_setting_super_resolution);
        imageHint01 = root.findViewById(R.id.image_hint01);
        imageHint = root.findViewById(R.id.image_hint);
        switchChoiceSuperResolution = root.findViewById(R.id.switch_choice_super_resolution);
        hintTextView = root.findViewById(R.id.hint_text_view);
        switchGainSwitchMode = root.findViewById(R.id.switch_gain_switch_mode);
        tvHighLowTempGainInfo = root.findViewById(R.id.tv_high_low_temp_gain_info);
        switchHighlowGain = root.findViewById(R.id.switch_highlow_gain);
        btShowChoiceLanguage = root.findViewById(R.id.bt_show_choice_language);
        tvUserManual = root.findViewById(R.id.tv_user_manual);
        tvCheckVersionInfo = root.findViewById(R.id.tv_check_version_info);
        btCheckVersion = root.findViewById(R.id.bt_check_version);
        tvDeviceType = root.findViewById(R.id.tv_device_type);
        tvCompanyName = root.findViewById(R.id.tv_company_name);
        tvCompanyTel = root.findViewById(R.id.tv_company_tel);
        tvCompanyTelInfo = root.findViewById(R.id.tv_company_tel_info);
        tvCompanyWebsite = root.findViewById(R.id.tv_company_website);
        tvCompanyWebsiteInfo = root.findViewById(R.id.tv_company_website_info);
        tvCompanyEmail = root.findViewById(R.id.tv_company_email);
        tvCompanyEmailInfo = root.findViewById(R.id.tv_company_email_info);
        tvPrivatePolicyUserAgreement = root.findViewById(R.id.tv_private_policy_user_agreement);
    }
}
