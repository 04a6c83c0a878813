package com.dorralin.wcc.customize.henxtech;

/** The user manual viewer (same as the mileseey one). */
public class HenxtechUserManualActivity extends com.dorralin.wcc.customize.mileseey.PdfActivity {
}
