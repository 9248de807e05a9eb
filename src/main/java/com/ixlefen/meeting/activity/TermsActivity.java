package com.ixlefen.meeting.activity;

import android.os.Bundle;

import com.miniram.friendlay.R;

/**
 * Shows the terms of use and the privacy policy from the app's string resources.
 */
public class TermsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms);
    }
}
