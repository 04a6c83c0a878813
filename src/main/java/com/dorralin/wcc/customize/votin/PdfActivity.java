package com.dorralin.wcc.customize.votin;

/** The user manual viewer (same as the mileseey one). */
public class PdfActivity extends com.dorralin.wcc.customize.mileseey.PdfActivity {
}
