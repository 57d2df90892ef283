/*
 * Opens the portal page for the stored session id and watches each navigation, turning YouTube
 * video links into a player screen and leaving every other link to the WebView.
 */
package com.fennevex.njct;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.fennevex.njct.utils.Common;

/**
 * The portal of the logged-in user in a full-screen WebView. A tapped YouTube video link opens
 * YoutubePlayerActivity, which reports the watch time; other links load here.
 */
public class WebActivity extends AppCompatActivity {

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        webView = findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                String videoId = youtubeVideoId(Uri.parse(url));
                if (videoId == null) {
                    // false lets the WebView load the link itself.
                    return false;
                }
                Intent intent = new Intent(WebActivity.this, YoutubePlayerActivity.class);
                intent.putExtra("videoId", videoId);
                intent.putExtra("flag", 1);
                startActivity(intent);
                // true cancels the load, so the page stays put while the player opens on top.
                return true;
            }
        });
        // Uri.encode keeps characters of the id such as & or = from splitting the query string.
        webView.loadUrl(Common.baseUrl + "portal?sessionId=" + Uri.encode(Common.getLocalStorage("login_session_id", this)));
    }

    /** The video id of a youtube.com/watch?v=ID or youtu.be/ID link, else null. */
    private static String youtubeVideoId(Uri uri) {
        // A link without a host, such as a mailto one, gets an empty host so the checks below
        // cannot throw.
        String host = uri.getHost() == null ? "" : uri.getHost();
        if ((host.equals("youtube.com") || host.endsWith(".youtube.com")) && "/watch".equals(uri.getPath())) {
            // For m.youtube.com/watch?v=abc this yields abc; a watch link without v yields null
            // and loads normally.
            return uri.getQueryParameter("v");
        }
        // youtu.be/abc gives abc, while youtu.be/abc/extra has two segments and is not treated as
        // a video.
        if (host.equals("youtu.be") && uri.getPathSegments().size() == 1) {
            return uri.getLastPathSegment();
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        // Back walks the page history first and leaves the screen only when there is none.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
