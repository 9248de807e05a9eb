/*
 * Footer view of the offerwall list, built by DPAD.getQaView. Tapping it opens DPADQaActivity and
 * passes on the host activity's intent extras.
 */
package com.allavan.offerwall;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jaldarix.baselib.inter.FilterdOnClickListener;

/**
 * Footer of the offerwall list: a link to the Q&A screen, which gets the hosting activity's
 * extras.
 */
public class DpadQaLayout extends LinearLayout
{
    public DpadQaLayout(final Activity activity)
    {
        super(activity);
        // Full width, wrapping its inflated content in height.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        LayoutInflater.from(activity).inflate(R.layout.dpad_qa_layout, this, true);
        setOnClickListener(new FilterdOnClickListener()
        {
            @Override
            public void onFilterdClick(View v)
            {
                Intent intent = new Intent(activity, DPADQaActivity.class);
                // Extras are copied only when the host's intent has any.
                if (activity.getIntent().getExtras() != null) {
                    intent.putExtras(activity.getIntent().getExtras());
                }
                activity.startActivity(intent);
            }
        });
    }
}
