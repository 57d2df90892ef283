package com.fennevex.njct;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fennevex.njct.ui.LoginActivity;
import com.fennevex.njct.utils.Common;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayerBridge;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetwork;

/** The portal in WebActivity and the player's watch reports. */
@RunWith(RobolectricTestRunner.class)
public class PortalTest extends AppTest {

    @Test
    public void portalLoadsTheUsersPageAndAVideoLinkOpensThePlayer() throws Exception {
        WebActivity web = logInAndOpenPortal("hal_portal", "9000000010");
        WebView view = web.findViewById(R.id.webView);
        String portal = shadowOf(view).getLastLoadedUrl();
        assertEquals(Common.baseUrl + "portal?sessionId=" + Common.getLocalStorage("login_session_id", web), portal);
        String page = get(portal);
        assertTrue(page.contains("Welcome, Test hal_portal"));
        assertTrue(page.contains("https://www.youtube.com/watch?v=M7lc1UVf-VE"));
        assertTrue(get(Common.baseUrl + "portal?sessionId=unknown").contains("Please log in again."));

        WebViewClient client = shadowOf(view).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(view, "https://www.youtube.com/watch?v=M7lc1UVf-VE"));
        Intent player = shadowOf(web).getNextStartedActivity();
        assertEquals(YoutubePlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("M7lc1UVf-VE", player.getStringExtra("videoId"));
        assertEquals(1, player.getIntExtra("flag", 0));
        assertTrue(client.shouldOverrideUrlLoading(view, "https://youtu.be/aqz-KE-bpKQ"));
        assertEquals("aqz-KE-bpKQ", shadowOf(web).getNextStartedActivity().getStringExtra("videoId"));

        assertFalse(client.shouldOverrideUrlLoading(view, Common.baseUrl + "other?v=1"));
        assertNull(shadowOf(web).getNextStartedActivity());
        shadowOf(view).setCanGoBack(true);
        web.onBackPressed();
        assertEquals(1, shadowOf(view).getGoBackInvocations());
        assertFalse(web.isFinishing());
        shadowOf(view).setCanGoBack(false);
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    @Test
    public void playerReportsTheWatchTimeEvery64SecondsWhilePlayingOnly() throws Exception {
        WebActivity web = logInAndOpenPortal("ida_player", "9000000011");
        WebView view = web.findViewById(R.id.webView);
        String portal = shadowOf(view).getLastLoadedUrl();
        shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://youtu.be/M7lc1UVf-VE");
        ActivityController<YoutubePlayerActivity> controller = Robolectric.buildActivity(YoutubePlayerActivity.class, shadowOf(web).getNextStartedActivity()).setup();
        YoutubePlayerActivity player = controller.get();

        // plays the web page's part: the network is there, then the player's page talks through its bridge
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(ShadowNetwork.newInstance(1));
        }
        shadowOf(Looper.getMainLooper()).idle();
        YouTubePlayerBridge bridge = (YouTubePlayerBridge) shadowOf(webViewIn(player.findViewById(R.id.youtube_player)))
                .getJavascriptInterface("YouTubePlayerBridge");
        bridge.sendReady();
        bridge.sendStateChange("PLAYING");
        bridge.sendVideoCurrentTime("12.5");
        bridge.sendVideoDuration("300");
        shadowOf(Looper.getMainLooper()).idle();

        ShadowLooper.idleMainLooper(63, TimeUnit.SECONDS);
        assertFalse(get(portal).contains("Watched"));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        await(() -> read(portal).contains("Watched 12.5 s of 300.0 s"));
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();

        bridge.sendStateChange("PAUSED");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLooper.idleMainLooper(64, TimeUnit.SECONDS);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, read(portal).split("Watched").length - 1);

        // playing again after the pause, and after the screen was paused and resumed, it goes on reporting
        bridge.sendStateChange("PLAYING");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowLooper.idleMainLooper(64, TimeUnit.SECONDS);
        await(() -> read(portal).split("Watched").length - 1 == 2);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        controller.pause().resume();
        ShadowLooper.idleMainLooper(64, TimeUnit.SECONDS);
        await(() -> read(portal).split("Watched").length - 1 == 3);
    }

    private static WebActivity logInAndOpenPortal(String username, String mobile) throws Exception {
        register(username, "secret1", mobile, "1");
        LoginActivity login = logIn(username, "secret1");
        await(login::isFinishing);
        return Robolectric.buildActivity(WebActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
    }

    private static WebView webViewIn(View view) {
        if (view instanceof WebView) {
            return (WebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                WebView found = webViewIn(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String read(String url) {
        try {
            return get(url);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
