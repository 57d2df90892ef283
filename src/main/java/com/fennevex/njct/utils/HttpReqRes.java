/*
 * A one-shot request task: the caller sets url, context, params, requestedfor, the loading flag
 * and the activity, then executes it once. onPreExecute and onPostExecute run on the main thread
 * around doInBackground on a worker, and the responseCode field carries the outcome from the
 * worker to onPostExecute.
 */
package com.fennevex.njct.utils;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;

import com.fennevex.njct.BaseActivity;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.apache.http.NameValuePair;

/**
 * POSTs the params form-encoded to the url and hands the answer body to the activity's
 * processrequest, tagged with requestedfor; an HTTP error status, or NO_ANSWER when no answer came,
 * goes to processFailure.
 */
public class HttpReqRes extends AsyncTask<String, Void, String> {

    /**
     * Negative, so it cannot be confused with any HTTP status.
     */
    public static final int NO_ANSWER = -1;

    private String url;
    private Context context;
    private String requestedfor;
    private boolean isloading;
    private List<NameValuePair> params;
    private BaseActivity baseActivity;
    private ProgressDialog progressDialog;
    /**
     * Stays NO_ANSWER unless the server's status line is read.
     */
    private int responseCode = NO_ANSWER;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setRequestedfor(String requestedfor) {
        this.requestedfor = requestedfor;
    }

    public void setIsloading(boolean isloading) {
        this.isloading = isloading;
    }

    public void setParams(List<NameValuePair> params) {
        this.params = params;
    }

    public void setBaseActivity(BaseActivity baseActivity) {
        this.baseActivity = baseActivity;
    }

    @Override
    protected void onPreExecute() {
        if (isloading) {
            // Indeterminate and not cancelable, so the user cannot dismiss it while the request
            // runs; it needs an activity context to show.
            progressDialog = ProgressDialog.show(context, null, "Please wait...", true, false);
        }
    }

    @Override
    protected String doInBackground(String... strings) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(15000);
            // A connect over 15 s or a silent read over 30 s throws SocketTimeoutException, an
            // IOException, and so ends as NO_ANSWER.
            connection.setReadTimeout(30000);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            // Closing the stream here completes the body before the status is read.
            try (OutputStream out = connection.getOutputStream()) {
                out.write(formEncoded().getBytes(StandardCharsets.UTF_8));
            }
            responseCode = connection.getResponseCode();
            // Any status but 200, even another success such as 201, is passed on as a failure with
            // that code.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                // Decoding the whole byte buffer at once keeps a UTF-8 character split across two
                // reads intact.
                return body.toString("UTF-8");
            }
        } catch (IOException e) {
            // Reset because the status may already have been read: a read error after a 200
            // reports NO_ANSWER rather than 200.
            responseCode = NO_ANSWER;
            return null;
        }
    }

    private String formEncoded() throws UnsupportedEncodingException {
        StringBuilder form = new StringBuilder();
        for (NameValuePair pair : params) {
            if (form.length() > 0) {
                form.append('&');
            }
            // A null value is sent as an empty one, for example txtPwd= with nothing after it.
            String value = pair.getValue() == null ? "" : pair.getValue();
            // Example: the pairs (cmdAction, login) and (txtPwd, a b&c) become
            // cmdAction=login&txtPwd=a+b%26c.
            form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=').append(URLEncoder.encode(value, "UTF-8"));
        }
        return form.toString();
    }

    @Override
    protected void onPostExecute(String result) {
        // Null when isloading was false.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (result == null) {
            baseActivity.processFailure(responseCode);
            return;
        }
        try {
            baseActivity.processrequest(result, requestedfor);
        } catch (Exception e) {
            // An exception from the screen's handler is logged under the tag processrequest and
            // goes no further.
            baseActivity.errorLog("processrequest", String.valueOf(e));
        }
    }
}
