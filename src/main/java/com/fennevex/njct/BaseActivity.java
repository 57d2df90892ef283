package com.fennevex.njct;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Base of the screens that talk to the server. HttpReqRes hands the answer body to processrequest,
 * or a failure (HTTP status, or a negative code when no answer came) to processFailure.
 */
public abstract class BaseActivity extends AppCompatActivity {

    public abstract void processrequest(String data, String requestedfor) throws Exception;

    public abstract void processFailure(int code);

    public void errorLog(String tag, String message) {
        Log.e(tag, message);
    }
}
