/*
 * Opens a screen whose only content is a WebView loading the configured privacy-policy address.
 */
package com.calleno.player.videoplayer.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebView;

import com.calleno.player.videoplayer.R;

import unnamed.AppConfig;

/** Shows the privacy-policy page. */
public class PrivacyPolicyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_policy);
        WebView webView = findViewById(R.id.wv_privacy);
        // The address comes from AppConfig; no WebView settings are changed before loading.
        webView.loadUrl(AppConfig.privacyPolicyUrl);
    }
}
