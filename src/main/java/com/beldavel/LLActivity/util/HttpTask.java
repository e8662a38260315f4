package com.beldavel.LLActivity.util;

import android.os.AsyncTask;

import java.io.IOException;

/**
 * Performs an HttpRequest in the background and hands the answer to the listener on the main
 * thread: the response code and body, or -1 and null when the request fails.
 */
public class HttpTask extends AsyncTask<HttpRequest, Void, HttpRequest.Response>
{
    private static final String TAG = HttpTask.class.getSimpleName();

    public interface OnCompleteListener {
        void onComplete(int responseCode, String responseBody);
    }

    private OnCompleteListener completeListener;

    public void setCompleteListener(OnCompleteListener completeListener) {
        this.completeListener = completeListener;
    }

    @Override
    protected HttpRequest.Response doInBackground(HttpRequest... requests) {
        try {
            return requests[0].execute();
        } catch (IOException e) {
            LLCustomDebug.logDebug(TAG, "Request failed: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(HttpRequest.Response response) {
        if (completeListener == null) return;
        if (response == null) {
            completeListener.onComplete(-1, null);
        } else {
            completeListener.onComplete(response.code, response.body);
        }
    }
}
