/*
 * Activity whose whole content view is a single WebView, created in onCreate.
 */
package com.renlario.stickman;

import android.os.Bundle;
import android.webkit.WebView;

import com.renlario.stickman.editor2.BaseActivity;

public class Help extends BaseActivity {

    private WebView mView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mView = new WebView(this);
        setContentView(mView);
    }
}
