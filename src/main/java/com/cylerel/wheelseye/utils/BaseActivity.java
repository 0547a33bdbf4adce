package com.cylerel.wheelseye.utils;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.cylerel.wheelseye.R;

/**
 * Base of the app's activities.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Makes the layout's toolbar the action bar with the given title; showHomeAsUp shows the Up
     * arrow.
     */
    protected void initToolbar(String title, boolean showHomeAsUp) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
            actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
        }
    }
}
