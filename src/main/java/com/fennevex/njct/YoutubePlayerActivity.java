/*
 * Plays the video whose id comes in the intent and, when the flag extra is 1, reports watch
 * progress to the server about every 64 seconds. A player listener copies the current second, the
 * duration and the player state into fields. onReady loads the video and posts a runnable on the
 * handler; when that runnable finds the player PLAYING, it sends a report through HttpReqRes. The
 * next check is then posted from processrequest or processFailure via scheduleNextReport. onPause
 * removes the pending runnable and onResume posts it again, so checks wait while the activity is
 * paused.
 */
package com.fennevex.njct;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.lifecycle.Lifecycle;

import com.fennevex.njct.utils.Common;
import com.fennevex.njct.utils.HttpReqRes;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.PlayerConstants;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jetbrains.annotations.NotNull;

public class YoutubePlayerActivity extends BaseActivity {

    private YouTubePlayerView youTubeView;
    String videoId;
    int flag;
    Handler handler;
    Runnable runnable;
    /**
     * Position and length in seconds from the player callbacks; onReady resets both to 0, and
     * callVideoHistoryService sends them as spendTime and totalTime.
     */
    float watchDurationSeconds = 0.0f,totalDurationSeconds = 0.0f;

    /**
     * Wait in milliseconds before each state check: 1000 * 64 = 64000, or 64 seconds. After a
     * report, the wait starts only when the answer arrives, so the gap between reports is 64
     * seconds plus the request time.
     */
    int delay = 1000 * 64;

    boolean inNewVideo = false;

    /**
     * Null until the first onStateChange; while it is null, the report runnable neither sends a
     * report nor posts itself again.
     */
    PlayerConstants.PlayerState playerCurrentState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_player);

        youTubeView = findViewById(R.id.youtube_player);

        videoId = getIntent().getStringExtra("videoId");
        inNewVideo = getIntent().getBooleanExtra("inNewVideo", false);
        // Defaults to 0 when the extra is missing, which turns reporting off, since the runnable
        // acts only when flag is 1.
        flag = getIntent().getIntExtra("flag", 0);

        // Registering the view as a lifecycle observer lets it receive this activity's lifecycle
        // events.
        getLifecycle().addObserver(youTubeView);
        handler = new Handler();

        youTubeView.addYouTubePlayerListener(new AbstractYouTubePlayerListener() {
            @Override
            public void onCurrentSecond(@NotNull YouTubePlayer youTubePlayer, float second) {
                super.onCurrentSecond(youTubePlayer, second);
                Log.e("TAG onCurrentSecond: ", "" + second);
                // Keeps only the latest position, so spendTime is the point reached in the video,
                // not time spent; seeking back lowers it.
                watchDurationSeconds = second;
            }

            @Override
            public void onError(@NotNull YouTubePlayer youTubePlayer, @NotNull PlayerConstants.PlayerError error) {
                super.onError(youTubePlayer, error);
                Log.e("TAG onError: ", "error");
            }

            @Override
            public void onReady(@NotNull YouTubePlayer youTubePlayer) {

                Log.e("TAG", "FLAG = " + flag);
                watchDurationSeconds = 0.0f;totalDurationSeconds = 0.0f;
                // The counters are reset before loading, so each ready call starts from zero; the
                // video starts at 0 seconds.
                youTubePlayer.loadVideo(videoId, 0f);

                // Reports watch time periodically while the video is playing
                handler.postDelayed(runnable = () -> {
                    // A sent report posts this runnable again, through processrequest or
                    // processFailure; while the player is not PLAYING it is posted again here.
                    // If flag is not 1, nothing reposts it.
                    if (flag == 1 && playerCurrentState != null) {
                        if (playerCurrentState == PlayerConstants.PlayerState.PLAYING) {
                            Log.e("TAG", "onReady: watch seconds= " + watchDurationSeconds);
                            // This branch does not post the runnable again; the next check comes
                            // from the response callbacks, so it waits for the request to finish.
                            callVideoHistoryService();
                        } else {
                            handler.postDelayed(runnable, delay);
                        }
                    }
                }, delay);
            }

            @Override
            public void onVideoDuration(@NotNull YouTubePlayer youTubePlayer, float duration) {
                super.onVideoDuration(youTubePlayer, duration);
                Log.d("TAG onVideoDuration: ", "" + duration);
                totalDurationSeconds = duration;
            }

            @Override
            public void onStateChange(@NotNull YouTubePlayer youTubePlayer, @NotNull PlayerConstants.PlayerState state) {
                super.onStateChange(youTubePlayer, state);
                Log.e("TAG onStateChange: ", "" + state);
                playerCurrentState = state;
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Schedules the report again that onPause dropped, once onReady has made it.
        if (runnable != null) {
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, delay);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Drops the next scheduled report while the activity is paused; onResume posts it again.
        handler.removeCallbacks(runnable);
    }

    final void callVideoHistoryService() {
        ArrayList<NameValuePair> params = new ArrayList<>();

        params.add(new BasicNameValuePair("cmdAction", "addLoginHistoryForMobile"));
        // String.valueOf on a float gives decimal text, e.g. 37.2f becomes "37.2" and 0.0f becomes
        // "0.0".
        params.add(new BasicNameValuePair("spendTime", String.valueOf(watchDurationSeconds)));
        params.add(new BasicNameValuePair("totalTime", String.valueOf(totalDurationSeconds)));
        params.add(new BasicNameValuePair("userCode", Common.getLocalStorage("login_user_code",this)));

        HttpReqRes httpreq = new HttpReqRes();
        httpreq.setUrl(Common.url);
        httpreq.setContext(this);
        httpreq.setRequestedfor("addLoginHistoryForMobile");
        httpreq.setIsloading(false);
        httpreq.setParams(params);
        httpreq.setBaseActivity(this);
        httpreq.execute("");
    }
    
    @Override
    public void processrequest(String data, String requestedfor) throws Exception {
        Log.d("processrequest: ", data);
        // The body is only logged; success and failure alike lead to the next check.
        scheduleNextReport();
    }

    @Override
    public void processFailure(int errorCode) {
        Log.d("processFailure: ", "" + errorCode);
        scheduleNextReport();
    }

    /** An answer that comes while paused or closed schedules nothing; onResume does that. */
    private void scheduleNextReport() {
        if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
            // Removing first keeps a single pending copy, for example when onResume has already
            // posted one while the request was still running.
            handler.removeCallbacks(runnable);
            handler.postDelayed(runnable, delay);
        }
    }
}
