/*
 * Callback for completed offers; returning true lets AppMoguls record and claim them.
 */
package com.selvarix.yodaads;

public interface IOfferWallListener {
	public Boolean onOfferCompleted(final int rewardAmount, final String offerName);
}
