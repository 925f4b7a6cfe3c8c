/*
 * Barcode capture screen that only logs creation and otherwise keeps CaptureActivity's behaviour.
 */
package com.samsung.smc.view;

import android.os.Bundle;

import com.journeyapps.barcodescanner.CaptureActivity;

import app.common.SmcLog;

public class BarcodeActivity extends CaptureActivity {
	
	@Override
	protected void onCreate(Bundle icicle) {
		SmcLog.info("BCDA", "onCreate");
	    super.onCreate(icicle);
	}
}
