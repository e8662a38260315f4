/*
 * Fetches the promo config on AsyncTask's background thread and turns the JSON reply into an
 * LLServerPromoConfig. doInBackground adds the version as a query parameter, sends the second
 * argument as the authorization header and accepts only status 200; any other code or any
 * exception yields null. parse reads every field leniently, so absent fields keep defaults instead
 * of failing.
 */
package com.beldavel.LLPromoFetchManager;

import android.net.Uri;
import android.os.AsyncTask;

import com.beldavel.LLActivity.util.HttpRequest;
import com.beldavel.LLActivity.util.LLCustomDebug;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Asks the promo server for its config, run as execute(baseURL, appBundleId, version). The
 * listener gets the parsed config on the main thread, or null when the request or the parse fails.
 */
public class LLPromoConfigRequestTask extends AsyncTask<String, Void, LLServerPromoConfig>
{
    private static final String TAG = LLPromoConfigRequestTask.class.getSimpleName();
    private static final String HEADER_AUTH = "authorization";
    private static final String PARAM_VERSION = "version";

    public interface ICompleteListener {
        void onComplete(LLServerPromoConfig result);
    }

    private ICompleteListener completeListener;

    public void setCompleteListener(ICompleteListener completeListener) {
        this.completeListener = completeListener;
    }

    @Override
    protected LLServerPromoConfig doInBackground(String... params) {
        try {
            // Uri.Builder encodes and appends the parameter: a base without a query gains
            // "?version=2" for version "2", one with a query gains "&version=2".
            String url = Uri.parse(params[0]).buildUpon().appendQueryParameter(PARAM_VERSION, params[2]).build().toString();
            HttpRequest request = new HttpRequest(url);
            request.setHeaders(Collections.singletonMap(HEADER_AUTH, params[1]));
            request.setConnectTimeout(5000);
            request.setReadTimeout(5000);
            HttpRequest.Response response = request.execute();
            // Only 200 counts; another success code such as 204 also gives null.
            if (response.code != HttpURLConnection.HTTP_OK) {
                LLCustomDebug.logDebug(TAG, "Promo config request failed, code " + response.code);
                return null;
            }
            return parse(new JSONObject(response.body));
        } catch (Exception e) {
            LLCustomDebug.logDebug(TAG, "Promo config request failed: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(LLServerPromoConfig result) {
        // Runs on the main thread after doInBackground; with no listener set the result is
        // dropped.
        if (completeListener != null) completeListener.onComplete(result);
    }

    /**
     * A missing or non-numeric version reads as 0. Without a promoUnit array the list stays null
     * rather than empty, so readers must check for null.
     */
    private static LLServerPromoConfig parse(JSONObject json) {
        LLServerPromoConfig config = new LLServerPromoConfig();
        config.version = json.optInt("version");
        JSONArray units = json.optJSONArray("promoUnit");
        if (units == null) return config;
        config.promoUnit = new ArrayList<>();
        for (int i = 0; i < units.length(); i++) {
            JSONObject item = units.optJSONObject(i);
            // Entries that are not objects are skipped, so the list can be shorter than the array.
            if (item == null) continue;
            LLServerPromoUnit unit = new LLServerPromoUnit();
            // A missing field leaves null rather than an empty string.
            unit.promoId = item.optString("promoId", null);
            unit.placement = item.optString("placement", null);
            unit.urlApp = item.optString("urlApp", null);
            unit.urlBrowser = item.optString("urlBrowser", null);
            unit.promoType = item.optString("promoType", null);
            config.promoUnit.add(unit);
        }
        return config;
    }
}
