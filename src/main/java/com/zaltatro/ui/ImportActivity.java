package com.zaltatro.ui;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Activity with no layout or logic of its own beyond the standard creation step.
 */
public class ImportActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Required first: the framework throws if an activity's onCreate does not call through to
        // super.
        super.onCreate(savedInstanceState);
    }
}
