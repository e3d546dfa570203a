/*
 * Titles the screen with the section name from the intent and has KFAPIs fill the expandable list
 * with that section's questions and answers.
 */
package com.zaltetro.lib.ui.activity;

import android.app.ExpandableListActivity;
import android.os.Bundle;

import com.zaltetro.lib.interfaces.KFAPIs;

/**
 * The questions of the section "id", titled with its "content"; each expands to its answer.
 */
public class KFFAQDetailActivity extends ExpandableListActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getIntent().getStringExtra("content"));
		KFAPIs.loadFAQs(getIntent().getStringExtra("id"), this);
	}
}
