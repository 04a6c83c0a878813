/*
 * Exposes the fusion-mode popup: a LinearLayout container and six TextView choices, all resolved
 * by id once in the constructor and stored in final fields. The binding attaches no listeners, so
 * callers handle selecting a mode through these fields.
 */
package com.dorralin.wcc.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.dorralin.wcc.R;

/** Hand-written binding of layout/pop_pattern_trace.xml (no data-binding compiler). */
public class PopPatternTraceBinding extends LayoutBinding {
    public final LinearLayout fusionMode;
    public final TextView patternLayoutInfrared;
    public final TextView patternLayoutVisibleLight;
    public final TextView patternLayoutEdgeBlending;
    public final TextView patternLayoutEdgeBlendingBlack;
    public final TextView patternLayoutDegreesOfFusion;
    public final TextView patternLayoutPictureInPicturen;

    public PopPatternTraceBinding(DataBindingComponent component, View root) {
        super(component, root);
        fusionMode = root.findViewById(R.id.fusion_mode);
        patternLayoutInfrared = root.findViewById(R.id.pattern_layout_infrared);
        patternLayoutVisibleLight = root.findViewById(R.id.pattern_layout_visible_light);
        patternLayoutEdgeBlending = root.findViewById(R.id.pattern_layout_edge_blending);
        patternLayoutEdgeBlendingBlack = root.findViewById(R.id.pattern_layout_edge_blending_black);
        patternLayoutDegreesOfFusion = root.findViewById(R.id.pattern_layout_degrees_of_fusion);
        // R.id.pattern_layout_picture_in_picturen resolves only while the layout declares an id
        // with exactly that spelling.
        patternLayoutPictureInPicturen = root.findViewById(R.id.pattern_layout_picture_in_picturen);
    }
}
