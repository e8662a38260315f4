/*
 * Keeps per-placement queues of promo units fetched from a server and hands them out one at a
 * time. There are two separate maps, for PriorityPromo and DynamicPromo, and
 * chooseActivePromoUnits points activePromoUnits and currentPromo at one of them by ordinal, so
 * each later call works on that map. A links request runs a config task whose result refills the
 * chosen map with units not yet opened. activeUnit peeks a placement's queue head as JSON, and
 * visitActiveUnit removes that head on Opened, flags it in preferences so later fetches skip it,
 * and for DynamicPromo reports the visit to the server.
 */
package com.beldavel.LLPromoFetchManager;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;

import com.beldavel.LLActivity.LLActivity;
import com.beldavel.LLActivity.util.HttpRequest;
import com.beldavel.LLActivity.util.HttpTask;
import com.beldavel.LLActivity.util.LLCustomDebug;
import com.beldavel.LLActivity.util.LLCustomPreferences;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class LLPromoFetchManager {
	
	/* --- TEST MODE --- */
	
	private static final boolean TEST = false;
	
	/**
	 * Returns "" when the chosen map has no unit for the placement.
	 */
	public static String LLPromoFetcherActiveUnit (String placement, int promo) { 
		getInstance().chooseActivePromoUnits(promo);
		return getInstance().activeUnit(placement);
	}
	
	public static void LLPromoFetcherVisitActiveUnit (String baseURL, String appBundleID, int visitedType, String placement, int promo) {
		getInstance().chooseActivePromoUnits(promo);
		getInstance().visitActiveUnit(baseURL, appBundleID, visitedType, placement);
	}
	
	public static void LLPromoFetcherLinksRequest (String baseURL, String appBundleID, int promo) {
		getInstance().fetcherLinksRequest(baseURL, appBundleID, promo);
	}
	
	/* --- CLASS CONSTANTS --- */
	
	public static final String TAG = LLPromoFetchManager.class.getSimpleName();
	
	private static final String PART_URL_INSTAGRAM = "instagram";
	private static final String CURRENT_VERSION_PROMO_KEY = "CURRENT_VERSION";
	private static final String HEADER_AUTH = "authorization";
	
	/**
	 * Key names of the JSON that activeUnit returns.
	 */
	private class LLPromoFetcherUnit {
		static final String FIELD_PROMO_URL  = "promoURL";
		static final String FIELD_PROMO_TYPE = "promoType";
	}
	
	/**
	 * Ordinals compared against visitType: 0 is Opened and 1 is Skipped.
	 */
	private enum LLPromoVisitType {
		Opened, Skipped
	}
	
	/**
	 * Ordinals returned as the promo type: Like 0, Comment 1, Subscription 2.
	 */
	private enum LLPromoType {
		Like, Comment, Subscription
	}
	
	/**
	 * The promo ints passed by callers are these ordinals: 0 PriorityPromo and 1 DynamicPromo.
	 */
	public enum LLPromo {
		PriorityPromo, DynamicPromo
	}

	/* --- FIELDS --- */

	private LLPromo currentPromo;
	
	private Object testActivity;
	
	/**
	 * An alias, not a copy: after chooseActivePromoUnits it is one of the two maps below, so
	 * clearing or polling it changes that map.
	 */
	private Map<String, Queue<LLServerPromoUnit>> activePromoUnits;
	
	private Map<String, Queue<LLServerPromoUnit>> dynamicPromoUnits;
	private Map<String, Queue<LLServerPromoUnit>> priorityPromoUnits;
	
	/* --- CONSTRUCTOR --- */
	
	public LLPromoFetchManager(){
		LLCustomDebug.logDebug(TAG, "Create LLPromoFetchManager");
		activePromoUnits = new HashMap<>();
		
		dynamicPromoUnits  = new HashMap<>();
		priorityPromoUnits = new HashMap<>();
	}
	
	public LLPromoFetchManager(Activity activity) {
		this();
	}	

	/* --- UTILS --- */
	
	public Activity getCurrentActivity () {
		return LLActivity.selfInstance;
	}
	
	public String getBundlePreferencesKey (String key) {
		return TAG + '.' + key;
	}	
	
	/* --- SINGLETON --- */
	
	private static LLPromoFetchManager testInstance;
	
	private static class Singleton {
		private static final LLPromoFetchManager instance = new LLPromoFetchManager();
		
		private static LLPromoFetchManager getInstance () {
			return instance;
		}
	}
	
	public static LLPromoFetchManager getInstance () {
		return Singleton.getInstance();
	}

	/* --- PRIVATE METHODS --- */
	
	private void chooseActivePromoUnits (int promo) {
		// A promo outside 0 to 1 throws ArrayIndexOutOfBoundsException. For example, 1 selects
		// DynamicPromo and dynamicPromoUnits.
		currentPromo = LLPromo.values()[promo];
		switch (currentPromo) {
			case DynamicPromo:
				activePromoUnits = dynamicPromoUnits;
				break;
			case PriorityPromo:
				activePromoUnits = priorityPromoUnits;
				break;
			default: activePromoUnits = priorityPromoUnits;
		}
	}
	
	private String activeUnit (String placement) {
		if (!activePromoUnits.containsKey(placement)) return "";
		
		// peek leaves the unit queued, so repeated calls return the same unit until an Opened
		// visit polls it.
		LLServerPromoUnit activeUnit = activePromoUnits.get(placement).peek();
		
		if (activeUnit == null) return "";
		
		JSONObject returnJSON = new JSONObject();
		try {
			returnJSON.put(LLPromoFetcherUnit.FIELD_PROMO_URL,  choosePromoURL(activeUnit));
			returnJSON.put(LLPromoFetcherUnit.FIELD_PROMO_TYPE, choosePromoType(activeUnit));
		} catch (Exception e) {
			LLCustomDebug.logDebug(TAG, "Error: " + e);
		}
		
		String result = returnJSON.toString();
		return result != null ? result : "";
	}

	private void visitActiveUnit (String baseURL, String appBundleID, int visitType, String placement) {
		// A Skipped or unknown visit type leaves the head in place.
		if (activePromoUnits.containsKey(placement) && !activePromoUnits.get(placement).isEmpty()) {
			if (visitType == LLPromoVisitType.Opened.ordinal()) {
				LLServerPromoUnit activePromoUnit = activePromoUnits.get(placement).poll();
				if (activePromoUnit != null) {
					// The opened flag makes handleServerPromoConfig skip this unit on every later
					// fetch.
					LLCustomPreferences.putBoolean(getCurrentActivity(), collectPreferencesKeyForPromoUnit(activePromoUnit), true);
					LLCustomDebug.logDebug(TAG, "Visit PromoUnit - " + activePromoUnit);
					// Only DynamicPromo visits are reported. PriorityPromo relies on the local
					// flag alone.
					if (currentPromo == LLPromo.DynamicPromo) sendVisitToServer(activePromoUnit, baseURL , appBundleID);					
				}
			}
		}
	}
	
	private void sendVisitToServer (LLServerPromoUnit unit, String baseURL, String appBundleID) {
		// If any argument is null, no request is made.
		if (unit != null && baseURL != null && appBundleID != null) {
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("promoId", unit.promoId);
			} catch (JSONException ignore) {}
			HashMap<String, String> headers = new HashMap<>();
			// The app bundle id is sent as the authorization header value.
			headers.put(HEADER_AUTH, appBundleID);
			
			HttpRequest httpRequest = new HttpRequest(baseURL);
			httpRequest.setHeaders(headers);
			httpRequest.setPostBody(jsonObject.toString().getBytes());
			httpRequest.setContentType("application/json");
			httpRequest.setConnectTimeout(5000);
			httpRequest.setReadTimeout(4000);

			HttpTask httpTask = new HttpTask();
			httpTask.setCompleteListener(new HttpTask.OnCompleteListener() {
				@Override
				public void onComplete (int responseCode, String responseBody) {
					LLCustomDebug.logDebug(TAG, "Visit sended. Response code: " + responseCode);
				}
			});
			LLCustomDebug.logDebug(TAG, "Send visit to server");
			// The thread-pool executor lets this run alongside other AsyncTasks instead of
			// queueing on the default serial executor.
			httpTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, httpRequest);
		}
	}

	private void fetcherLinksRequest (String baseURL, String appBundleId, final int promo) {
		LLPromoConfigRequestTask promoConfigRequestTask = new LLPromoConfigRequestTask();
		promoConfigRequestTask.setCompleteListener(new LLPromoConfigRequestTask.ICompleteListener() {
			@Override
			public void onComplete(LLServerPromoConfig result) {
				LLCustomDebug.logDebug(TAG, "ServerPromoConfig received: " + result);
				if (result != null) {
					// The promo is chosen again inside the callback, so the map refilled is the
					// one for this request even if other calls switched activePromoUnits
					// meanwhile. A null result leaves the current queues untouched.
					chooseActivePromoUnits(promo);
					handleServerPromoConfig(result);					
				}
			}
		});
		// PriorityPromo sends its stored version, DynamicPromo "0".
		String currentVersion =
			promo == LLPromo.PriorityPromo.ordinal()
			? String.valueOf(getCurrentVersionPromo())
			: "0"
		;
		promoConfigRequestTask.execute(baseURL, appBundleId, currentVersion);
	}

	private void handleServerPromoConfig (LLServerPromoConfig config) {
		if (currentPromo == LLPromo.PriorityPromo) {			
			int currentVersion = getCurrentVersionPromo();
			// The stored version only rises. For example, stored 3 with config 5 becomes 5, and
			// config 2 leaves 3.
			if (currentVersion < config.version) {
				setCurrentVersionPromo(config.version);
			}
		}		
		// The chosen map is emptied even when the config has no units, so a unit list of null
		// leaves every placement empty.
		activePromoUnits.clear();
		if (config.promoUnit == null) return;
		
		for (LLServerPromoUnit item : config.promoUnit) {
			if (item != null && item.placement != null) {
				// Units are queued in config order, minus the ones already flagged as opened.
				if (!LLCustomPreferences.getBoolean(getCurrentActivity(), collectPreferencesKeyForPromoUnit(item), false)) {
					if (!activePromoUnits.containsKey(item.placement)) {
						activePromoUnits.put(item.placement, new LinkedList<LLServerPromoUnit>());
					}
					activePromoUnits.get(item.placement).add(item);		
					LLCustomDebug.logDebug(TAG, "Add PromoUnit for " + item.placement + " to active - " + item);
				}				
			}
		}
		if (activePromoUnits.isEmpty()) LLCustomDebug.logDebug(TAG, "No active PromoUnits.");
	}
	
	private String choosePromoURL (LLServerPromoUnit promoUnit) {
		String choice = "";
		
		// urlApp wins only when some activity can open it and it does not start with "instagram".
		// Otherwise urlBrowser is used, and "" is returned when both are missing.
		if (promoUnit.urlApp != null && !promoUnit.urlApp.isEmpty()) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(promoUnit.urlApp));
			boolean isIntentSafe = getCurrentActivity().getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0;
			if (isIntentSafe) {
				if (!promoUnit.urlApp.startsWith(PART_URL_INSTAGRAM)) choice = promoUnit.urlApp;
			}
		}
		
		if (choice.isEmpty()) {
			if (promoUnit.urlBrowser != null) choice = promoUnit.urlBrowser;
		}
		
		return choice;
	}
	
	private int choosePromoType (LLServerPromoUnit promoUnit) {
		int result = 0;
		
		// An unknown type keeps 0, the same value as Like.
		switch (promoUnit.promoType) {
			case "comment":
				result = LLPromoType.Comment.ordinal();
				break;
			case "like":
				result = LLPromoType.Like.ordinal();
				break;
			case "subscription":
				result = LLPromoType.Subscription.ordinal();
				break;
		}	
		
		return result;
	}
	
	private int getCurrentVersionPromo () {
		// 0 is returned when no version is stored, which is also what DynamicPromo requests always
		// send.
		return LLCustomPreferences.getInt(getCurrentActivity(), getBundlePreferencesKey(CURRENT_VERSION_PROMO_KEY), 0);
	}
	
	private void setCurrentVersionPromo (int version) {
		LLCustomPreferences.putInt(getCurrentActivity(), getBundlePreferencesKey(CURRENT_VERSION_PROMO_KEY), version);
	}
	
	private String collectPreferencesKeyForPromoUnit (LLServerPromoUnit promoUnit) {
		// A null URL is concatenated as "null", so urlApp null and urlBrowser "x" give
		// "LLPromoFetchManager.nullx". Units with the same two URLs share one opened flag.
		return getBundlePreferencesKey(promoUnit.urlApp + promoUnit.urlBrowser);
	}

}
