/*
 * Offerwall screen that DPAD.showOfferwall opens. It shows a title bar with a close button over
 * one DPADOfferwallFragment, which gets the starting intent's extras as its arguments.
 */
package com.allavan.offerwall;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.jaldarix.baselib.inter.FilterdOnClickListener;

/**
 * The offerwall screen that DPAD.showOfferwall opens: a title bar over DPADOfferwallFragment,
 * which gets this activity's extras as its arguments.
 */
public class DPADOfferwallActivity extends FragmentActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dpad_offerwall_activity);
        // The close button finishes the screen.
        findViewById(R.id.dpad_offerwall_close).setOnClickListener(new FilterdOnClickListener()
        {
            @Override
            public void onFilterdClick(View v)
            {
                finish();
            }
        });
        // The fragment is added only on first creation. After a recreation the fragment manager
        // restores the existing one, and adding again would put a second copy in the container.
        if (savedInstanceState == null) {
            DPADOfferwallFragment fragment = new DPADOfferwallFragment();
            fragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().replace(R.id.dpad_offerwall_container, fragment).commit();
        }
    }
}
