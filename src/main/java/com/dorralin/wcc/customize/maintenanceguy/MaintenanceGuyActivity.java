package com.dorralin.wcc.customize.maintenanceguy;

/** The user manual viewer (same as the mileseey one). */
public class MaintenanceGuyActivity extends com.dorralin.wcc.customize.mileseey.PdfActivity {
}
