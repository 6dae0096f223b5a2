/*
 * Activity that shows a single page in a WebView. The caller supplies the URL to load and the
 * toolbar title as the EXTRA_PATH and EXTRA_TITLE intent extras. onCreate reads both, inflates the
 * layout, then sets up the toolbar before loading the page.
 */
package com.elrero.centaur.android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.Toolbar;

public class WebViewer extends MIActivity {
    private static final String TAG = "WebViewer";

    // extra string constant for intent extra bundle
    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_TITLE = "title";

    private Toolbar mToolbar;
    private WebView mWebView;
    private String mFileName;
    private String mTitle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mFileName = intent.getStringExtra(EXTRA_PATH);
        mTitle = intent.getStringExtra(EXTRA_TITLE);
        // setContentView must come before the findViewById lookups, or both views would be null.
        setContentView(R.layout.webview_activity);
        mToolbar = findViewById(R.id.toolbar_actionbar);
        mWebView = findViewById(R.id.webview);
        setUpToolBar();
        showFile();
    }

    private void showFile() {
        mWebView.loadUrl(mFileName);
        // JavaScript stays off for the loaded page, and zoom with built-in zoom controls is
        // enabled.
        mWebView.getSettings().setJavaScriptEnabled(false);
        mWebView.getSettings().setSupportZoom(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
    }

    private void setUpToolBar() {
        mToolbar.setTitle(mTitle);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar's navigation icon acts like the system back key and closes the
                // viewer.
                onBackPressed();
            }
        });
    }
}
