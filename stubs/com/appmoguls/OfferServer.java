// Stand-in for the offer network's server (an ad service, not rebuilt): a small HTTP server on 127.0.0.1 that answers
// api.php's getOffers, getPendingRewards and claimOffer from the one wall it is given, and serves each offer's picture
// from stubs/. Visiting an offer's link stands in for the advertiser's report: the offer is then finished for that user.
// The code's URLs stay as they are; the JVM's http.proxyHost and http.proxyPort point them at this server.
package com.appmoguls;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfferServer {
	private final JSONObject wall;
	// user id -> hash of each offer that the user finished -> whether it is claimed
	private final Map<String, Map<String, Boolean>> finished = new HashMap<>();
	private final HttpServer server;

	public OfferServer(JSONObject wall) throws IOException {
		this.wall = wall;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public static OfferServer start(String wallFile) throws Exception {
		return new OfferServer(new JSONObject(new String(Files.readAllBytes(Paths.get(wallFile)), "UTF-8")));
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		Map<String, String> query = new HashMap<>();
		for (String pair : String.valueOf(uri.getRawQuery()).split("&")) {
			String[] keyValue = pair.split("=", 2);
			query.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", "UTF-8"));
		}
		Map<String, Boolean> done = finished.computeIfAbsent(query.get("userid"), user -> new HashMap<>());
		byte[] body = "Not found".getBytes();
		int code = 200;
		if (uri.getPath().equals("/api.php")) {
			try {
				body = api(query, done, "http://" + exchange.getRequestHeaders().getFirst("Host")).toString().getBytes("UTF-8");
			} catch (JSONException e) {
				throw new IOException(e);
			}
		} else if (uri.getPath().equals("/click.php")) {
			done.putIfAbsent(query.get("offerhash"), false);
			body = "Installed".getBytes();
		} else if (uri.getPath().startsWith("/pictures/")) {
			body = Files.readAllBytes(Paths.get("stubs", Paths.get(uri.getPath()).getFileName().toString()));
		} else
			code = 404;
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private JSONObject api(Map<String, String> query, Map<String, Boolean> done, String base) throws JSONException, IOException {
		String method = query.get("method");
		String hash = query.get("offerhash");
		if (!wall.get("affid").toString().equals(query.get("affid")))
			return new JSONObject().put("status", 0);
		if (method.equals("claimOffer")) {
			if (!Boolean.FALSE.equals(done.get(hash)))
				return new JSONObject().put("status", 0);
			done.put(hash, true);
			return new JSONObject().put("status", 1);
		}
		if (!wall.get("wallid").toString().equals(query.get("wallid")))
			return new JSONObject().put("status", 0);
		JSONArray offers = wall.getJSONArray("offers");
		JSONArray answer = new JSONArray();
		for (int i = 0; i < offers.length(); i++) {
			JSONObject offer = offers.getJSONObject(i);
			hash = offer.getString("hash");
			if (method.equals("getOffers"))
				answer.put(new JSONObject().put("offertitle", offer.getString("title"))
						.put("picture", base + "/pictures/" + offer.getString("picture"))
						.put("link", base + "/click.php?userid=" + URLEncoder.encode(query.get("userid"), "UTF-8") + "&offerhash=" + hash)
						.put("rewardamount", offer.getInt("rewardamount")));
			else if (done.containsKey(hash))
				answer.put(new JSONObject().put("offername", offer.getString("title")).put("offerhash", hash)
						.put("rewardamount", offer.getInt("rewardamount")).put("claimed", done.get(hash) ? 1 : 0));
		}
		JSONObject result = new JSONObject().put("status", 1).put("offers", answer);
		return method.equals("getOffers") ? result.put("rewardname", wall.getString("rewardname")) : result;
	}
}
