/*
 * Fetches a list of reward offers from a remote API and keeps polling it for rewards earned on
 * this device but not yet claimed. The constructor stores itself in the static Instance, which the
 * offer wall screen reads, and starts a polling loop on a Handler that repeats every 10 seconds.
 * Each poll passes unclaimed completions to the listener. An accepted completion is marked in
 * shared preferences and then claimed on the server. LoadOffers fills the offers list that
 * GetOffers returns.
 */
package com.selvarix.yodaads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.provider.Settings;
import android.util.Log;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppMoguls {
	
    /**
     * Shared by the load, poll and claim tasks, each of which calls makeServiceCall from its
     * doInBackground worker thread.
     */
    private ServiceHandler serviceHandler = new ServiceHandler();
    private IOfferWallListener _offerWallListener;
    private Context _context;
    private int AFFILIATE_ID;
    private int WALL_ID;
    /**
     * Filled only by LoadOffersAsync, which appends without clearing, so each LoadOffers call adds
     * its whole result again.
     */
    private ArrayList<Offer> offers = new ArrayList<Offer>();
    /**
     * Created on the first SchedulePolling call, so it binds to the looper of the thread that runs
     * the constructor; YodaAdsUnity runs that on the UI thread.
     */
    private Handler handler;
	public static final String TAG = "AppMoguls";
	/**
	 * Last constructed instance; OfferWall reads its offers through this and treats null as no
	 * offers.
	 */
	public static AppMoguls Instance;
    
    /**
     * The request URL arrives as args[0], and onPostExecute parses the reply on the UI thread into
     * offers.
     */
    private class LoadOffersAsync extends AsyncTask<String, String, JSONObject> {
    	
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
 
        @Override
        protected JSONObject doInBackground(String... args) {
            // Making a request to url and getting response
            return serviceHandler.makeServiceCall(args[0]);
 
        }
 
        @Override
        protected void onPostExecute(JSONObject json) {
            // A null reply is dropped without a log entry, leaving offers as they were.
            if (json != null) {
                try {
                	
                	// getInt throws JSONException when status is missing, which lands in the catch
                	// below.
                	int status = json.getInt("status");
                	
                	if (status == 1)
                	{
                		// Success
                    	String rewardName = json.getString("rewardname"); // Gets the reward name
                    	
                    	// Looping through all offers
                    	JSONArray offerArray = json.getJSONArray("offers");
                    	// Each entry needs offertitle, picture, link and rewardamount; a missing
                    	// key throws and ends the loop, but offers added before it stay in the
                    	// list.
                    	for(int i = 0; i < offerArray.length(); i++){
	                        JSONObject c = offerArray.getJSONObject(i);
	                        Offer offer = new Offer();
	                        offer.name = c.getString("offertitle");
	                        offer.imageUrl = c.getString("picture");
	                        offer.url = c.getString("link");
	                        offer.rewardAmount = c.getInt("rewardamount");
	                        // Every offer shares the single reward name given at the top level of
	                        // the reply.
	                        offer.rewardName = rewardName;
	                        offers.add(offer);
                    	}
                    	
                    	// DEBUG
               		    Log.i(TAG, "Loaded " + offers.size() + " offers");
                	} else
                		Log.e(TAG, "Ad status = " + status);
                	
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
 
    }
	
	/**
	 * Instance is set first so the offer wall can find this object. With a null listener only an
	 * error is logged: the thread policy is left alone and polling never starts, though LoadOffers
	 * still works.
	 */
	public AppMoguls(IOfferWallListener offerWallListener, Context context, int affiliateId, int wallId)
	{
		Instance = this;
		AFFILIATE_ID = affiliateId;
		WALL_ID = wallId;
		
		_context = context;
		_offerWallListener = offerWallListener;
		if (_offerWallListener == null)
			Log.e(TAG, "No ad listener supplied");
		else
		{
	        // Allow network access on the main thread
	        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
	            // Lifts every StrictMode check for the calling thread, so network calls made on it
	            // are not rejected.
	            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
	            StrictMode.setThreadPolicy(policy);
	        }
	        
	        // Starts polling for offer completion
			SchedulePolling();
		}
	}
	
	// Schedule polling in 10 seconds, in place of any poll that is already scheduled
	private void SchedulePolling()
	{
		if (handler == null)
			handler = new Handler();
		// Clearing pending callbacks first keeps at most one poll scheduled, even though both the
		// poll and the claim callbacks reschedule.
		handler.removeCallbacksAndMessages(null);
		// Runs StartPolling on the handler's thread 10000 ms later.
		handler.postDelayed(new Runnable(){
		   public void run(){
			   StartPolling();
		   }
		}, 10000);
	}
	
	// Polls to see if any more offers have been completed
	private void StartPolling()
	{
		// Loading from server
        new AsyncTask<String, String, JSONObject>() {
        	
            @Override
            protected JSONObject doInBackground(String... args) {
                // Making a request to url and getting response
                return serviceHandler.makeServiceCall(args[0]);
            }
     
            @Override
            protected void onPostExecute(JSONObject json) {
                // Every branch reschedules, whether the reply is null, succeeds, has a bad status
                // or fails to parse, so the loop keeps itself going.
                try {
                	if (json == null)
                		SchedulePolling();
                	else
                	{
	                	int status = json.getInt("status");
	                	
	                	if (status == 1)
	                	{
		                   	// Looping through all pending offers
	                    	JSONArray offerArray = json.getJSONArray("offers");
	                    	
	                    	for(int i = 0; i < offerArray.length(); i++){
	                    		
	                    		// A missing claimed, rewardamount, offername or offerhash key
	                    		// throws and skips the remaining entries; the catch still
	                    		// reschedules.
	                    		JSONObject c = offerArray.getJSONObject(i);
	                    		int claimed = c.getInt("claimed");
	                    		if (claimed == 0) // If claimed is 0, it needs to be claimed on this device
        	                        onOfferCompleted(c.getInt("rewardamount"), c.getString("offername"), c.getString("offerhash"));
	                    	}
	                    	SchedulePolling(); // Schedule polling again
	                	} else
	                	{
	                		Log.e(TAG, "Ad status = " + status);
                       	// Schedule request again
	                		SchedulePolling();
	                	}
                	}
                } catch (JSONException e) {
                    e.printStackTrace();
                    SchedulePolling();
                }
            }
        }.execute("http://appmoguls.com/api.php?method=getPendingRewards&affid=" + AFFILIATE_ID
        		+ "&userid=" + getUniqueId() + "&wallid=" + WALL_ID);
	}
	
    /**
     * The listener is asked first. Only if it returns true is the name stored under "ad_" plus
     * offerName, and only then is the claim sent with offerHash. If the listener returns false,
     * nothing is stored and the next poll reports the offer again.
     */
    private void onOfferCompleted(int amount, String offerName, String offerHash)
    {
		// Rewards only an offer that is not yet claimed in local storage
    	SharedPreferences prefs = _context.getSharedPreferences("yodaads", Context.MODE_PRIVATE);
    	// Keyed by offer name rather than hash, so two offers with the same name are paid once
    	// between them.
    	if (!prefs.getBoolean("ad_" + offerName, false))
    	{
    		// App moguls callback
        	if (_offerWallListener.onOfferCompleted(amount, offerName))
        	{
        		// Store in local storage
        		prefs.edit().putBoolean("ad_" + offerName, true).apply();
        		
                // App moguls claim loading from server
                new AsyncTask<String, String, JSONObject>() {
                	
                    @Override
                    protected JSONObject doInBackground(String... args) {
                        // Making a request to url and getting response
                        return serviceHandler.makeServiceCall(args[0]);
                     
                    }
             
                    @Override
                    protected void onPostExecute(JSONObject json) {
                        // A failed claim is not retried: the offer is already marked locally, so
                        // later polls skip it even while the server still lists it as unclaimed.
                        if (json == null)
                        	return;
                        try {
                        	int status = json.getInt("status");
                        	
                        	// The poll that found this offer has already scheduled the next poll;
                        	// this call replaces it and restarts the 10-second wait.
                        	if (status == 1)
                        	{
	                        	// Success - Schedule polling
	                        	SchedulePolling();
                        	} else
                        	{
                               	// Error
                        		Log.e(TAG, "Ad status = " + status);
                        	}
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }.execute("http://appmoguls.com/api.php?method=claimOffer&affid=" + AFFILIATE_ID
                		+ "&userid=" + getUniqueId() + "&offerhash=" + offerHash);
        	}
    	}
    }

    // Loads the offer list from the server
    public void LoadOffers()
    {
        // Loading from server
        new LoadOffersAsync().execute("http://appmoguls.com/api.php?method=getOffers&affid=" + AFFILIATE_ID
        		+ "&userid=" + getUniqueId() + "&wallid=" + WALL_ID);
    }
    
    /**
     * The device's ANDROID_ID serves as the user id in every request, so offers and rewards are
     * tracked per device.
     */
    private String getUniqueId()
    {
    	return Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
    
    /**
     * Returns the live list rather than a copy, so callers also see offers appended by later
     * loads.
     */
    public ArrayList<Offer> GetOffers()
    {
    	return offers;
    }
    
    /**
     * Only opens the screen; OfferWall takes whatever offers have loaded by then from Instance.
     */
    public void ShowOfferWall(Activity activity)
    {
    	Intent intent = new Intent(activity, OfferWall.class);
    	activity.startActivity(intent);
    }
}
