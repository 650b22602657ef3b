/*
 * Screen that lists the offers loaded so far. onCreate initialises the image loader once per
 * process and copies the offers from AppMoguls.Instance into an array. It then binds that array to
 * the list. Offers that load after the screen opens only appear when the screen is created again.
 * The static active flag is true between onStart and onStop.
 */
package com.selvarix.yodaads;

import android.app.Activity;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class OfferWall extends Activity {
	
	/**
	 * Static, so it reflects whichever OfferWall instance last started or stopped.
	 */
	public static boolean active = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_offer_wall);
		// Shows the up arrow, which onOptionsItemSelected handles as Back.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// ImageLoader is a process-wide singleton, so it is configured only on first use;
		// OfferListAdapter relies on this.
		if (!ImageLoader.getInstance().isInited())
		{
			ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this).build();
			ImageLoader.getInstance().init(config);
		}
		
        // Copy the loaded offers into an array; none before AppMoguls is created
        Offer[] offers = AppMoguls.Instance == null ? new Offer[0] : AppMoguls.Instance.GetOffers().toArray(new Offer[AppMoguls.Instance.GetOffers().size()]);
 
        // Binding the offers to the list
		OfferListAdapter adapter = new OfferListAdapter(this, R.layout.offerbox, offers);
 
		ListView lv = findViewById(R.id.listView);
        lv.setAdapter(adapter);
	}

    @Override
    public void onStart() 
    {
      super.onStart();
      active = true;
    }

    @Override
    public void onStop() 
    {
      super.onStop();
      active = false;
    }
    
    /**
     * Takes a View so that a layout onClick attribute can call it; it closes the screen.
     */
    public void doBack(View v) {
    	finish();
    }

    @Override
  	public boolean onOptionsItemSelected(MenuItem item) {
  		boolean handled = false;
  		switch (item.getItemId()) {
  		case android.R.id.home:
  			onBackPressed();
  			handled = true;
  			break;
  		default:
  			handled = super.onOptionsItemSelected(item);
  		}
  		return handled;
  	}
}
