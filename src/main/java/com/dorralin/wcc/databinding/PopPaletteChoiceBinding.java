/*
 * Exposes the palette popup: a LinearLayout container and six TextView entries, each resolved once
 * by its id in the constructor. Field names follow the ids, so the entries are reached as
 * paletteLayoutTiehong through paletteLayoutLenglan.
 */
package com.dorralin.wcc.databinding;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.databinding.DataBindingComponent;

import com.dorralin.wcc.R;

/** Hand-written binding of layout/pop_palette_choice.xml (no data-binding compiler). */
public class PopPaletteChoiceBinding extends LayoutBinding {
    /**
     * Typed LinearLayout, so the view at cl_palette_container must be a LinearLayout, or the cast
     * in the assignment fails.
     */
    public final LinearLayout clPaletteContainer;
    public final TextView paletteLayoutTiehong;
    public final TextView paletteLayoutCaihong;
    public final TextView paletteLayoutHongre;
    public final TextView paletteLayoutHeire;
    public final TextView paletteLayoutBaire;
    public final TextView paletteLayoutLenglan;

    public PopPaletteChoiceBinding(DataBindingComponent component, View root) {
        super(component, root);
        clPaletteContainer = root.findViewById(R.id.cl_palette_container);
        paletteLayoutTiehong = root.findViewById(R.id.palette_layout_Tiehong);
        paletteLayoutCaihong = root.findViewById(R.id.palette_layout_Caihong);
        paletteLayoutHongre = root.findViewById(R.id.palette_layout_Hongre);
        paletteLayoutHeire = root.findViewById(R.id.palette_layout_Heire);
        paletteLayoutBaire = root.findViewById(R.id.palette_layout_Baire);
        paletteLayoutLenglan = root.findViewById(R.id.palette_layout_Lenglan);
    }
}
