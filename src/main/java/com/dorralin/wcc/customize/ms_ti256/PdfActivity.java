package com.dorralin.wcc.customize.ms_ti256;

/** The user manual viewer (same as the mileseey one). */
public class PdfActivity extends com.dorralin.wcc.customize.mileseey.PdfActivity {
}
