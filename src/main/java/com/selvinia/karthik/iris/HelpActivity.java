package com.selvinia.karthik.iris;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Help - tells what each part of the app does
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Static screen: all help text comes from the layout, and nothing is read or written.
        setContentView(R.layout.activity_help);
    }
}
