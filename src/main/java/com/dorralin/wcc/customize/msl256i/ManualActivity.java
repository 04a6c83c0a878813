package com.dorralin.wcc.customize.msl256i;

/** The user manual viewer (same as the mileseey one). */
public class ManualActivity extends com.dorralin.wcc.customize.mileseey.PdfActivity {
}
