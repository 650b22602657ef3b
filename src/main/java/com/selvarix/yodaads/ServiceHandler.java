package com.selvarix.yodaads;

import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

public class ServiceHandler {

	// Makes an HTTP GET request to url and parses the answer as JSON; null when either fails
	public JSONObject makeServiceCall(String url) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(url).openConnection();
			// The \\A delimiter matches only at the start of input, so next() returns the whole
			// body; an empty body becomes "", which JSONObject rejects, giving null.
			Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
			return new JSONObject(scanner.hasNext() ? scanner.next() : "");
		} catch (Exception e) {
			Log.e(AppMoguls.TAG, "Service call failed: " + url + ": " + e);
			return null;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
	}
}
