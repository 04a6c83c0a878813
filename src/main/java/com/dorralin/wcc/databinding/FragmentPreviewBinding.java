/*
 * Holds typed references to the preview fragment's views, each resolved once by id in the
 * constructor. Every field is final and takes the result of root.findViewById. An id absent from
 * the inflated layout leaves its field null. A view of another class throws ClassCastException
 * when the binding is built. The overlay appears as MeasureTempContainerView and the range bar as
 * MyCustomRangeSeekBar, the same types the overlay works with.
 */
package com.dorralin.wcc.databinding;

import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.dorralin.wcc.cameracommon.widget.UVCCameraTextureView;
import com.dorralin.wcc.common.widget.MyCustomRangeSeekBar;
import com.dorralin.wcc.common.widget.dragView.MeasureTempContainerView;

import androidx.databinding.DataBindingComponent;

import com.dorralin.wcc.R;

/** Hand-written binding of layout/fragment_preview.xml (no data-binding compiler). */
public class FragmentPreviewBinding extends LayoutBinding {
    public final ConstraintLayout clPreviewActivity;
    public final ConstraintLayout clMainPreview;
    public final Button ivPreviewLeftPalette;
    public final Button ivPreviewLeftReset;
    public final Button ivPreviewLeftTakePhoto;
    public final Button btPreviewLeftRecord;
    /**
     * Typed as Chronometer so callers can start, stop and reset the record timer without a cast.
     */
    public final Chronometer chronometerRecordTimeInfo;
    public final Button ivPreviewLeftGallery;
    public final Button btTest01;
    public final View tvCutLineLeft;
    public final LinearLayout clRightFunctionContainer;
    public final Button ivPreviewRightTempMode;
    /**
     * Only this field is a ToggleButton; the other toggle fields are plain Buttons, so the code
     * that uses them has to keep any on/off state for those itself.
     */
    public final ToggleButton toggleShowHighLowTemp;
    public final Button toggleAreaCheck;
    public final Button toggleFixedTempBar;
    public final Button toggleHighTempAlarm;
    /**
     * A CheckBox, so its checked state is held by the widget itself.
     */
    public final CheckBox cbFunctionFlip;
    public final Button ivPreviewRightSetting;
    public final View tvCutLineSeekbarRight;
    public final LinearLayout llContainerPreviewSeekbar;
    /**
     * The same type that MeasureTempContainerView.setmSeekBar accepts for frame ranges and the
     * unit.
     */
    public final MyCustomRangeSeekBar customSeekbarPreviewFragment;
    public final View tvCutLineSeekbarLeft;
    public final UVCCameraTextureView textureViewPreviewActivity;
    /**
     * The measuring overlay; its touches add nothing until setConnect(true) is called on it.
     */
    public final MeasureTempContainerView dragTempContainerPreviewActivity;
    /**
     * Fields typed only as View expose just View methods unless they are cast.
     */
    public final View blackCloth;
    public final ConstraintLayout jiaZai;
    public final View jiaZaiBg;
    public final View iphone;
    public final View plugIn;
    public final ImageView jiaZaiImageView;
    public final TextView coefficientXY;
    public final ConstraintLayout popCoefficientRegulation;
    public final Button coefficientRegulationUp;
    public final Button coefficientRegulationDown;
    public final Button coefficientRegulationLeft;
    public final Button coefficientRegulationRight;
    public final ImageView ivSaveImgAnimator;

    public FragmentPreviewBinding(DataBindingComponent component, View root) {
        // super runs first. Each lookup below searches root and all its descendants.
        super(component, root);
        clPreviewActivity = root.findViewById(R.id.cl_preview_activity);
        clMainPreview = root.findViewById(R.id.cl_main_preview);
        ivPreviewLeftPalette = root.findViewById(R.id.iv_preview_left_palette);
        ivPreviewLeftReset = root.findViewById(R.id.iv_preview_left_reset);
        ivPreviewLeftTakePhoto = root.findViewById(R.id.iv_preview_left_take_photo);
        btPreviewLeftRecord = root.findViewById(R.id.bt_preview_left_record);
        chronometerRecordTimeInfo = root.findViewById(R.id.chronometer_record_time_info);
        ivPreviewLeftGallery = root.findViewById(R.id.iv_preview_left_gallery);
        btTest01 = root.findViewById(R.id.bt_test01);
        tvCutLineLeft = root.findViewById(R.id.tv_cut_line_left);
        clRightFunctionContainer = root.findViewById(R.id.cl_right_function_container);
        ivPreviewRightTempMode = root.findViewById(R.id.iv_preview_right_temp_mode);
        toggleShowHighLowTemp = root.findViewById(R.id.toggle_show_high_low_temp);
        toggleAreaCheck = root.findViewById(R.id.toggle_area_check);
        toggleFixedTempBar = root.findViewById(R.id.toggle_fixed_temp_bar);
        toggleHighTempAlarm = root.findViewById(R.id.toggle_high_temp_alarm);
        cbFunctionFlip = root.findViewById(R.id.cb_function_flip);
        ivPreviewRightSetting = root.findViewById(R.id.iv_preview_right_setting);
        tvCutLineSeekbarRight = root.findViewById(R.id.tv_cut_line_seekbar_right);
        llContainerPreviewSeekbar = root.findViewById(R.id.ll_container_preview_seekbar);
        customSeekbarPreviewFragment = root.findViewById(R.id.custom_seekbar_preview_fragment);
        tvCutLineSeekbarLeft = root.findViewById(R.id.tv_cut_line_seekbar_left);
        textureViewPreviewActivity = root.findViewById(R.id.texture_view_preview_activity);
        dragTempContainerPreviewActivity = root.findViewById(R.id.drag_temp_container_preview_activity);
        blackCloth = root.findViewById(R.id.black_cloth);
        jiaZai = root.findViewById(R.id.jia_zai);
        jiaZaiBg = root.findViewById(R.id.jia_zai_bg);
        iphone = root.findViewById(R.id.iphone);
        plugIn = root.findViewById(R.id.plug_in);
        jiaZaiImageView = root.findViewById(R.id.jia_zai_image_view);
        coefficientXY = root.findViewById(R.id.coefficientXY);
        popCoefficientRegulation = root.findViewById(R.id.pop_coefficient_regulation);
        coefficientRegulationUp = root.findViewById(R.id.coefficient_regulation_up);
        coefficientRegulationDown = root.findViewById(R.id.coefficient_regulation_down);
        coefficientRegulationLeft = root.findViewById(R.id.coefficient_regulation_left);
        coefficientRegulationRight = root.findViewById(R.id.coefficient_regulation_right);
        // The lookups are independent of one another, so their order carries no meaning; a new
        // view needs both a field and a line here.
        ivSaveImgAnimator = root.findViewById(R.id.iv_save_img_animator);
    }
}
