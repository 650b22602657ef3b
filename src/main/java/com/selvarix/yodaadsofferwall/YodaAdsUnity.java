/*
 * Bridges a Unity game to the offer wall through a lazily created singleton. On the UI thread it
 * creates AppMoguls and loads offers. It opens the wall on request. It forwards each completed
 * offer to Unity as a message carrying the reward amount. Initilize must run before ShowOfferWall,
 * since ShowOfferWall uses both the stored context and appMoguls.
 */
package com.selvarix.yodaadsofferwall;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.selvarix.yodaads.AppMoguls;
import com.selvarix.yodaads.IOfferWallListener;
import com.unity3d.player.UnityPlayer;

public class YodaAdsUnity implements IOfferWallListener {

	private AppMoguls appMoguls;
	private Context context;
	private static YodaAdsUnity instance;
	private static final String TAG = "YodaAdsUnity";
	
	public static YodaAdsUnity getInstance()
	{
		if (instance == null)
			instance = new YodaAdsUnity();
		return instance;
	}
	
	/**
	 * context must be an Activity, because it is cast to post work to its UI thread, where the
	 * AppMoguls Handler then binds.
	 */
	public void Initilize(Context context, final int affiliateId, final int wallId)
	{
		this.context = context;
		
		((Activity) context).runOnUiThread(new Runnable() {
			  public void run() {
				    appMoguls = new AppMoguls(YodaAdsUnity.this, instance.context, affiliateId, wallId);
				    appMoguls.LoadOffers();
					Log.i(TAG, "Offers loaded.");
			  }
		});
	}

	public void ShowOfferWall() {

		((Activity) context).runOnUiThread(new Runnable() {
			public void run() {
				appMoguls.ShowOfferWall((Activity) context);
				Log.i(TAG, "Offers loaded.");
			}
		});
	}
	
	/**
	 * Notifies Unity that the player has completed an offer
	 */
	@Override
	public Boolean onOfferCompleted(final int rewardAmount, final String offerName)
	{
		Log.i(TAG, "Offer done " + offerName + " for " + rewardAmount);
		// Targets the Unity object named "App Moguls" and its OnOfferCompleted method, passing the
		// amount as a string; offerName is only logged.
		UnityPlayer.UnitySendMessage("App Moguls", "OnOfferCompleted", Integer.toString(rewardAmount));
		// Always true, so every reported offer is recorded and claimed.
		return true;
	}
}
