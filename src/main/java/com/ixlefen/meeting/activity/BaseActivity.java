package com.ixlefen.meeting.activity;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.miniram.friendlay.R;

/**
 * Base of the app's screens.
 */
public abstract class BaseActivity extends AppCompatActivity
{
    /**
     * Called at the end of onCreate, after setContentView. A Toolbar with the id "toolbar" in the
     * content becomes the action bar, with a back button unless this screen is the task root.
     */
    protected void initBaseActivity()
    {
        View toolbar = findViewById(R.id.toolbar);
        if (toolbar instanceof Toolbar)
        {
            setupCustomActionBar((Toolbar) toolbar, !isTaskRoot());
        }
    }

    /**
     * Makes toolbar the action bar. Screens with their own action bar layout override this and
     * return its view.
     */
    public View setupCustomActionBar(Toolbar toolbar, boolean showBackBtn)
    {
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(showBackBtn);
        return toolbar;
    }
}
