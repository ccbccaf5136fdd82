// Stand-in for the Google web APIs under /google/maps/api/...: places nearby, place details, place
// photo, geocoding and driving directions, computed from the places and addresses in data.json.
package stubserver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class Google {

	private final StubServer s;

	Google(StubServer s) {
		this.s = s;
	}

	/**
	 * The key parameter is never read, so requests without one still succeed, whereas the Google
	 * Maps web services refuse a request with no key and return REQUEST_DENIED.
	 */
	Object[] handle(String api, Map<String, String> q) throws Exception {
		switch (api) {
		case "place/nearbysearch/json": return StubServer.json(nearby(q));
		case "place/details/json": return StubServer.json(details(q.getOrDefault("place_id", "")));
		case "place/photo": return photo(q);
		case "geocode/json": return StubServer.json(geocode(q));
		case "directions/json": return StubServer.json(directions(q));
		default: return new Object[] {404, "text/plain", new byte[0]};
		}
	}

	// ---- places

	private JSONObject nearby(Map<String, String> q) throws Exception {
		double[] at = latLng(q.get("location"));
		if (at == null) {
			return new JSONObject().put("status", "INVALID_REQUEST").put("error_message", "Invalid request. Missing the 'location' parameter.").put("results", new JSONArray());
		}
		// The radius is not capped here, whereas Places Nearby Search accepts a radius of at most
		// 50000 metres.
		double radius = Double.parseDouble(q.getOrDefault("radius", "1500"));
		List<String> types = Arrays.asList(q.getOrDefault("type", "").split("\\|"));
		List<JSONObject> found = new ArrayList<>();
		for (JSONObject p : s.objs("places")) {
			boolean typeMatch = types.contains("");
			for (int i = 0; i < p.getJSONArray("types").length(); i++) {
				typeMatch |= types.contains(p.getJSONArray("types").getString(i));
			}
			if (typeMatch && distance(at, point(p)) <= radius) {
				found.add(p);
			}
		}
		found.sort(Comparator.comparingDouble(p -> distance(at, point(p))));
		JSONArray results = new JSONArray();
		for (JSONObject p : found) {
			results.put(summary(p));
		}
		// All matches come back in one response with no next_page_token, whereas Places Nearby
		// Search returns at most 20 results per page.
		return new JSONObject().put("html_attributions", new JSONArray()).put("results", results).put("status", found.isEmpty() ? "ZERO_RESULTS" : "OK");
	}

	private JSONObject summary(JSONObject p) throws Exception {
		JSONObject photo = new JSONObject().put("photo_reference", "photo_" + p.getString("place_id")).put("width", 600).put("height", 400).put("html_attributions", new JSONArray());
		return new JSONObject().put("place_id", p.getString("place_id")).put("id", p.getString("place_id")).put("name", p.getString("name"))
				.put("vicinity", p.optString("vicinity")).put("geometry", geometry(point(p))).put("types", p.getJSONArray("types"))
				.put("rating", p.optDouble("rating", 0)).put("photos", new JSONArray().put(photo));
	}

	private JSONObject details(String placeId) throws Exception {
		JSONObject p = s.find("places", "place_id", placeId);
		if (p == null) {
			return new JSONObject().put("html_attributions", new JSONArray()).put("status", placeId.isEmpty() ? "INVALID_REQUEST" : "NOT_FOUND");
		}
		JSONObject r = summary(p).put("formatted_address", p.optString("formatted_address")).put("user_ratings_total", p.optInt("user_ratings_total"));
		r.putOpt("formatted_phone_number", p.opt("formatted_phone_number")).putOpt("website", p.opt("website"));
		if (p.has("weekday_text")) {
			r.put("opening_hours", new JSONObject().put("weekday_text", p.getJSONArray("weekday_text")));
		}
		r.put("reviews", p.has("reviews") ? p.getJSONArray("reviews") : new JSONArray());
		return new JSONObject().put("html_attributions", new JSONArray()).put("result", r).put("status", "OK");
	}

	private Object[] photo(Map<String, String> q) throws Exception {
		String ref = q.getOrDefault("photoreference", "");
		if (!ref.startsWith("photo_") || s.find("places", "place_id", ref.substring(6)) == null) {
			return new Object[] {400, "text/plain", new byte[0]};
		}
		// Width and height are capped at 400 pixels and get a default when absent, whereas the
		// Place Photo service allows up to 1600 pixels and rejects a request that gives neither
		// maxwidth nor maxheight.
		int w = Math.min(Math.max(Trips.parseInt(q.get("maxwidth"), 400), 1), 400), h = Math.min(Math.max(Trips.parseInt(q.get("maxheight"), w * 2 / 3), 1), 400);
		return new Object[] {200, "image/png", StubServer.png(w, h, ref.hashCode() & 0x7f7f7f | 0x404040)};
	}

	// ---- geocoding

	/** Known addresses: the "addresses" list and the places' addresses. */
	private List<JSONObject> addresses() throws Exception {
		List<JSONObject> all = new ArrayList<>(s.objs("addresses"));
		for (JSONObject p : s.objs("places")) {
			all.add(new JSONObject().put("address", p.getString("formatted_address")).put("lat", p.getDouble("lat")).put("lng", p.getDouble("lng")));
		}
		return all;
	}

	private static String words(String text) {
		return " " + text.toLowerCase(Locale.ROOT).replaceAll("[^\\p{L}\\p{N}]+", " ").trim() + " ";
	}

	/** The address matching the text (same street part), else the city named in it, else null. */
	private JSONObject lookUp(String text) throws Exception {
		String query = words(text), queryStreet = words(text.split(",")[0]);
		for (JSONObject a : addresses()) {
			String address = a.getString("address");
			if (query.contains(words(address.split(",")[0])) || (queryStreet.length() > 4 && words(address).contains(queryStreet))) {
				return result(address, point(a), "ROOFTOP");
			}
		}
		for (JSONObject c : s.objs("cities")) {
			if (query.contains(words(c.getString("name")))) {
				JSONObject country = s.find("countries", "id", c.get("countryId"));
				return result(c.getString("name") + (country == null ? "" : ", " + country.getString("name")), point(c), "APPROXIMATE");
			}
		}
		return null;
	}

	private JSONObject result(String address, double[] at, String precision) throws Exception {
		return new JSONObject().put("formatted_address", address).put("geometry", geometry(at).put("location_type", precision))
				.put("place_id", "addr_" + Integer.toHexString(address.hashCode())).put("types", new JSONArray().put(precision.equals("ROOFTOP") ? "street_address" : "locality"));
	}

	private JSONObject geocode(Map<String, String> q) throws Exception {
		JSONObject r = null;
		double[] at = latLng(q.get("latlng"));
		if (at != null) {
			for (JSONObject a : addresses()) {
				// Reverse geocoding here gives at most one result, the nearest known address
				// within 2000 m, while the Geocoding API returns several results of different
				// types for one coordinate.
				if (distance(at, point(a)) < 2000 && (r == null || distance(at, point(a)) < distance(at, latLng(r)))) {
					r = result(a.getString("address"), point(a), "ROOFTOP");
				}
			}
		} else if (!q.getOrDefault("address", "").isBlank()) {
			r = lookUp(q.get("address"));
		} else {
			return new JSONObject().put("results", new JSONArray()).put("status", "INVALID_REQUEST");
		}
		return new JSONObject().put("results", r == null ? new JSONArray() : new JSONArray().put(r)).put("status", r == null ? "ZERO_RESULTS" : "OK");
	}

	// ---- directions

	private JSONObject directions(Map<String, String> q) throws Exception {
		double[] from = place(q.getOrDefault("origin", "")), to = place(q.getOrDefault("destination", ""));
		if (from == null || to == null) {
			return new JSONObject().put("geocoded_waypoints", new JSONArray()).put("routes", new JSONArray()).put("status", "NOT_FOUND");
		}
		if (distance(from, to) > 2500000) {
			return new JSONObject().put("geocoded_waypoints", new JSONArray()).put("routes", new JSONArray()).put("status", "ZERO_RESULTS");
		}
		// A bend to one side halfway makes the route "straight-line-ish".
		double[] mid = {(from[0] + to[0]) / 2 + (to[1] - from[1]) * 0.1, (from[1] + to[1]) / 2 - (to[0] - from[0]) * 0.1};
		boolean imperial = "imperial".equals(q.get("units"));
		String startAddress = near(from), endAddress = near(to);
		JSONArray steps = new JSONArray()
				.put(step(from, mid, "Head <b>" + compass(from, mid) + "</b>", imperial))
				.put(step(mid, to, "Continue <b>" + compass(mid, to) + "</b> to <b>" + endAddress + "</b><div style=\"font-size:0.9em\">Destination will be on the right</div>", imperial));
		long metres = 0, seconds = 0;
		for (JSONObject st : StubServer.objs(steps)) {
			metres += st.getJSONObject("distance").getLong("value");
			seconds += st.getJSONObject("duration").getLong("value");
		}
		JSONObject leg = new JSONObject().put("start_address", startAddress).put("end_address", endAddress)
				.put("start_location", location(from)).put("end_location", location(to))
				.put("distance", distanceText(metres, imperial)).put("duration", durationText(seconds)).put("steps", steps);
		JSONObject bounds = new JSONObject().put("northeast", location(new double[] {Math.max(from[0], to[0]), Math.max(from[1], to[1])}))
				.put("southwest", location(new double[] {Math.min(from[0], to[0]), Math.min(from[1], to[1])}));
		JSONObject route = new JSONObject().put("summary", "Stand-in route").put("legs", new JSONArray().put(leg)).put("bounds", bounds)
				.put("overview_polyline", new JSONObject().put("points", polyline(from, mid, to))).put("copyrights", "Map data: stand-in")
				.put("warnings", new JSONArray()).put("waypoint_order", new JSONArray());
		return new JSONObject().put("geocoded_waypoints", new JSONArray()).put("routes", new JSONArray().put(route)).put("status", "OK");
	}

	private JSONObject step(double[] a, double[] b, String html, boolean imperial) throws Exception {
		long metres = Math.round(distance(a, b) * 1.2);
		return new JSONObject().put("html_instructions", html).put("distance", distanceText(metres, imperial)).put("duration", durationText(30 + metres * 36 / 400))
				.put("start_location", location(a)).put("end_location", location(b)).put("polyline", new JSONObject().put("points", polyline(a, b)))
				.put("travel_mode", "DRIVING");
	}

	private static JSONObject distanceText(long metres, boolean imperial) throws Exception {
		String text = imperial ? (metres < 161 ? Math.round(metres * 3.28084) + " ft" : String.format(Locale.US, "%.1f mi", metres / 1609.344))
				: (metres < 1000 ? metres + " m" : String.format(Locale.US, "%.1f km", metres / 1000.0));
		return new JSONObject().put("text", text).put("value", metres);
	}

	private static JSONObject durationText(long seconds) throws Exception {
		long min = Math.max(1, Math.round(seconds / 60.0)), h = min / 60;
		String text = (h > 0 ? h + (h == 1 ? " hour " : " hours ") : "") + (min % 60) + (min % 60 == 1 ? " min" : " mins");
		return new JSONObject().put("text", text).put("value", seconds);
	}

	private static String compass(double[] a, double[] b) {
		double bearing = Math.toDegrees(Math.atan2((b[1] - a[1]) * Math.cos(Math.toRadians(a[0])), b[0] - a[0]));
		String[] names = {"north", "north-east", "east", "south-east", "south", "south-west", "west", "north-west"};
		return names[(int) Math.round(((bearing % 360) + 360) % 360 / 45) % 8];
	}

	/** The known address within 1 km, else the coordinates as text. */
	private String near(double[] at) throws Exception {
		for (JSONObject a : addresses()) {
			if (distance(at, point(a)) < 1000) {
				return a.getString("address");
			}
		}
		return String.format(Locale.US, "%.5f, %.5f", at[0], at[1]);
	}

	/** "lat,lng" or an address. */
	private double[] place(String text) throws Exception {
		double[] at = latLng(text);
		JSONObject r = at != null || text.isBlank() ? null : lookUp(text);
		return at != null ? at : r == null ? null : latLng(r);
	}

	/** Encoded polyline (Google's algorithm). */
	static String polyline(double[]... points) {
		StringBuilder out = new StringBuilder();
		long lastLat = 0, lastLng = 0;
		for (double[] p : points) {
			long lat = Math.round(p[0] * 1e5), lng = Math.round(p[1] * 1e5);
			for (long v : new long[] {lat - lastLat, lng - lastLng}) {
				v = v < 0 ? ~(v << 1) : v << 1;
				for (; v >= 0x20; v >>= 5) {
					out.append((char) ((0x20 | (v & 0x1f)) + 63));
				}
				out.append((char) (v + 63));
			}
			lastLat = lat;
			lastLng = lng;
		}
		return out.toString();
	}

	// ---- coordinates

	private static double[] latLng(String text) {
		try {
			String[] parts = text.split(",");
			return new double[] {Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
		} catch (Exception e) {
			return null;
		}
	}

	private static double[] latLng(JSONObject result) throws Exception {
		JSONObject l = result.getJSONObject("geometry").getJSONObject("location");
		return new double[] {l.getDouble("lat"), l.getDouble("lng")};
	}

	private static double[] point(JSONObject o) {
		return new double[] {o.optDouble("lat"), o.optDouble("lng")};
	}

	private static JSONObject location(double[] p) throws Exception {
		return new JSONObject().put("lat", p[0]).put("lng", p[1]);
	}

	private static JSONObject geometry(double[] p) throws Exception {
		return new JSONObject().put("location", location(p));
	}

	/** Great-circle distance in metres. */
	static double distance(double[] a, double[] b) {
		double dLat = Math.toRadians(b[0] - a[0]), dLng = Math.toRadians(b[1] - a[1]);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLng / 2), 2);
		return 6371000 * 2 * Math.asin(Math.sqrt(h));
	}
}
