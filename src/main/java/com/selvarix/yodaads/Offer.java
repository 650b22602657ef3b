/*
 * Holds one offer's display data; rewardText pluralises, so 5 Coin gives "5 Coins" and 1 gives "1
 * Coin".
 */
package com.selvarix.yodaads;

import android.media.Image;

public class Offer {

	public int offerId;
	public String name;
	public String url;
	public String imageUrl;
	public int rewardAmount = 5;
	public String rewardName = "Coin";
	public Image image;
	
	public String rewardText()
	{
		return rewardAmount + " " + rewardName + (rewardAmount == 1 ? "" : "s");
	}
}
