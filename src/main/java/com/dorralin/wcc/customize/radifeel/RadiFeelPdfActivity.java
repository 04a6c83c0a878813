package com.dorralin.wcc.customize.radifeel;

/** The user manual viewer (same as the mileseey one). */
public class RadiFeelPdfActivity extends com.dorralin.wcc.customize.mileseey.PdfActivity {
}
