/*
 * Holds the views of the flip popup, a container and three check boxes, each found once by id in
 * the constructor and kept in a final field. An id that the inflated view does not contain leaves
 * its field null, because findViewById returns null when nothing matches.
 */
package com.dorralin.wcc.databinding;

import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.databinding.DataBindingComponent;

import com.dorralin.wcc.R;

/** Hand-written binding of layout/pop_function_flip.xml (no data-binding compiler). */
public class PopFunctionFlipBinding extends LayoutBinding {
    public final LinearLayout previewFlip;
    public final CheckBox cbHorizontalMirror;
    public final CheckBox cbVerticalMirror;
    public final CheckBox cbOrientationLock;

    public PopFunctionFlipBinding(DataBindingComponent component, View root) {
        // The base constructor tags the root with this binding before any lookup runs.
        super(component, root);
        previewFlip = root.findViewById(R.id.preview_flip);
        cbHorizontalMirror = root.findViewById(R.id.cb_horizontal_mirror);
        cbVerticalMirror = root.findViewById(R.id.cb_vertical_mirror);
        cbOrientationLock = root.findViewById(R.id.cb_orientation_lock);
    }
}
