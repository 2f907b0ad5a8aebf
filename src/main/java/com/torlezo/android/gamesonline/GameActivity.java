/*
 * Plays one game by loading the URL from the gameLink extra into the layout's WebView with
 * JavaScript turned on.
 */
package com.torlezo.android.gamesonline;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class GameActivity extends Activity {
    public WebView gameWebView;

    @Override // android.app.Activity
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game);
        this.gameWebView = findViewById(R.id.webView);
        // The games are HTML games: they need JavaScript
        this.gameWebView.getSettings().setJavaScriptEnabled(true);
        // The starting intent must carry gameLink; the games list test passes the game's link
        // column through it.
        this.gameWebView.loadUrl(getIntent().getStringExtra("gameLink"));
    }
}
