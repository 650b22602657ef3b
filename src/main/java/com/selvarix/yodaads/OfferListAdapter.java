/*
 * Turns an array of offers into rows for the offer wall list. getView builds an offerbox row for
 * each position and fills in its title, icon and reward text. The icon, the install text and the
 * main button all call the same handler. That handler opens the offer's link with an ACTION_VIEW
 * intent.
 */
package com.selvarix.yodaads;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

public class OfferListAdapter extends ArrayAdapter {
	private final Context context;
	/**
	 * Indexed directly by position in getView instead of going through getItem.
	 */
	private final Offer[] offers;

	public OfferListAdapter(Context context, int resource, Offer[] objects) {
		super(context, resource, objects);
		this.context = context;
		this.offers = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// Initiate Image Loader and make default config
		final Offer offer = offers[position];
		// Must already be initialised; OfferWall does that in onCreate before it builds this
		// adapter.
		final ImageLoader imageLoader = ImageLoader.getInstance();
		DisplayImageOptions options = new DisplayImageOptions.Builder()
				          .cacheInMemory(true)
				          .build();
		
		// convertView is never reused, so every call inflates a new row.
		View rowView = inflater.inflate(R.layout.offerbox, parent, false);
		TextView textView = rowView.findViewById(R.id.offerTitle);
		textView.setText(offer.name);
		ImageView imageView = rowView.findViewById(R.id.offerIcon);
		// Loads the picture URL asynchronously and caches it in memory for rows that are shown
		// again.
		imageLoader.displayImage(offer.imageUrl, imageView,
				options);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnOfferClicked(offer);
			}
		});
		TextView installText = rowView.findViewById(R.id.installText);
		installText.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnOfferClicked(offer);
			}
		});
		TextView rewardText = rowView.findViewById(R.id.rewardAmount);
		rewardText.setText(offer.rewardText());
		Button mainButton = rowView.findViewById(R.id.mainButton);
		// With the default reward values this reads "Install Android App +5 Coins".
		mainButton.setText("Install Android App +" + offer.rewardText());
		mainButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				OnOfferClicked(offer);
			}
		});
		return rowView;
	}
	
	/**
	 * The context is the OfferWall activity passed to the constructor, so starting the view intent
	 * needs no new-task flag.
	 */
	private void OnOfferClicked(Offer offer)
	{ 
		// DEBUG
	    Log.i(AppMoguls.TAG, "Offer clicked:" + offer.url);
	    Intent i = new Intent(Intent.ACTION_VIEW);
	    i.setData(Uri.parse(offer.url));
	    context.startActivity(i);
	}
}
