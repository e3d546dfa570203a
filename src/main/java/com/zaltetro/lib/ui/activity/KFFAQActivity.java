/*
 * Asks KFAPIs for the FAQ sections on create; the list stays empty until their adapter arrives.
 */
package com.zaltetro.lib.ui.activity;

import android.app.ListActivity;
import android.os.Bundle;

import com.zaltetro.lib.interfaces.KFAPIs;

/**
 * The FAQ sections; a tap on one opens KFFAQDetailActivity.
 */
public class KFFAQActivity extends ListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		KFAPIs.loadFAQSections(this);
	}
}
