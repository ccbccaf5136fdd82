// Stand-in server, trips: the home answer (member, trip lists), the trip answer (abstract,
// segments, tiles, memo, shares, cities) and the itinerary items the app adds.
package stubserver;

import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class Trips {

	private static final Map<String, String> LABELS = Map.ofEntries(Map.entry("address", "Address"), Map.entry("reference", "Reference"), Map.entry("details", "Details"),
			Map.entry("from", "From"), Map.entry("to", "To"), Map.entry("latitude", "Latitude"), Map.entry("longitude", "Longitude"), Map.entry("name", "Name"),
			Map.entry("departureDate", "Departure"), Map.entry("arrivalDate", "Arrival"), Map.entry("classOfService", "Class"),
			Map.entry("cabinOrSeatType", "Cabin/Seat"), Map.entry("fromCity", "From city"), Map.entry("toCity", "To city"), Map.entry("fromCRS", "From station code"),
			Map.entry("toCRS", "To station code"), Map.entry("duration", "Duration"), Map.entry("ticketType", "Ticket type"), Map.entry("route", "Route"),
			Map.entry("eTicket_pdf", "E-ticket"));
	private static final String[] DEFAULT_LINKS = {"TIMELINE", "SHARE", "EDIT", "TRAVEL_GUIDE"};

	private final StubServer s;

	Trips(StubServer s) {
		this.s = s;
	}

	static JSONObject member(JSONObject m) throws Exception {
		return new JSONObject().put("id", m.getLong("id")).put("mUUID", m.getString("uuid")).put("email", m.getString("email"))
				.put("subBrand", m.optInt("subBrand")).put("givenName", m.optString("givenName")).put("familyName", m.optString("familyName"))
				.put("mobile", m.optString("mobile")).put("lastAccountName", m.optString("company"));
	}

	String name(Object memberId) throws Exception {
		JSONObject m = s.find("members", "id", memberId);
		return m == null ? "" : (m.optString("givenName") + " " + m.optString("familyName")).trim();
	}

	boolean sharedWith(JSONObject t, JSONObject m) throws Exception {
		return shareFor(t, m.getString("email")) != null;
	}

	JSONObject shareFor(JSONObject t, String email) throws Exception {
		for (JSONObject sh : StubServer.objs(t.optJSONArray("shares"))) {
			if (sh.optString("email").equalsIgnoreCase(email)) {
				return sh;
			}
		}
		return null;
	}

	// ---- home

	JSONObject home(JSONObject m, Map<String, String> q) throws Exception {
		List<JSONObject> current = new ArrayList<>(), past = new ArrayList<>(), shared = new ArrayList<>(), booked = new ArrayList<>();
		List<JSONObject> trips = s.trips();
		trips.sort(Comparator.comparingLong(this::start));
		long id = m.getLong("id"), now = s.now();
		for (JSONObject t : trips) {
			if (t.getLong("ownerId") == id) {
				(end(t) < now ? past : current).add(t);
			}
			if (sharedWith(t, m)) {
				shared.add(t);
			}
			if (t.optLong("bookerId", -1) == id) {
				booked.add(t);
			}
		}
		Collections.reverse(past);
		JSONObject o = StubServer.ok().put("member", member(m)).put("tripsCurrent", entries(current)).put("tripsPast", entries(past))
				.put("tripsShared", entries(shared)).put("trips4booker", entries(booked))
				.put("quadrats", s.data.optJSONArray("quadrats")).put("contactUs", s.data.optJSONObject("contactUs"));
		o.putOpt("welcomeLogoPath", s.data.opt("welcomeLogoPath")).putOpt("appInApp", m.opt("appInApp"));
		int uv = parseInt(q.get("uv"), 0);
		JSONArray updates = new JSONArray();
		for (JSONObject u : s.objs("updates")) {
			if (u.optInt("version") > uv) {
				updates.put(u);
			}
		}
		return updates.length() == 0 ? o : o.put("updates", updates);
	}

	private JSONArray entries(List<JSONObject> trips) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject t : trips) {
			JSONObject e = new JSONObject().put("id", t.getLong("id")).put("userTripName", t.optString("name")).put("tripName", t.optString("comment"))
					.put("dateUni", dates(t)).put("bookingName", name(t.get("ownerId"))).put("shares", t.optJSONArray("shares"));
			if (t.has("image")) {
				e.put("image", t.getString("image")).put("imageXL", t.getString("image") + "_xl");
			}
			JSONObject agency = s.find("agencyGuides", "travelAgentCode", t.optString("agencyCode"));
			if (agency != null) {
				e.put("agencyName", agency.optString("name"));
			}
			a.put(e);
		}
		return a;
	}

	long start(JSONObject t) {
		JSONArray items = t.optJSONArray("items");
		long v = Long.MAX_VALUE;
		for (int i = 0; i < items.length(); i++) {
			v = Math.min(v, items.optJSONObject(i).optLong("start", v));
		}
		return v;
	}

	/** End of the last item; a trip without items never ends. */
	long end(JSONObject t) {
		JSONArray items = t.optJSONArray("items");
		long v = -1;
		for (int i = 0; i < items.length(); i++) {
			v = Math.max(v, items.optJSONObject(i).optLong("end", items.optJSONObject(i).optLong("start")));
		}
		return v < 0 ? Long.MAX_VALUE : v;
	}

	private String dates(JSONObject t) {
		long a = start(t), b = end(t);
		if (a == Long.MAX_VALUE) {
			return "Dates to follow";
		}
		String first = s.fmt(a, "d MMM yyyy"), last = s.fmt(b, "d MMM yyyy");
		return first.equals(last) ? first : first + " - " + last;
	}

	// ---- trip answer

	JSONObject trip(JSONObject t, JSONObject viewer) throws Exception {
		List<JSONObject> items = StubServer.objs(t.getJSONArray("items"));
		items.sort(Comparator.comparingLong(it -> it.optLong("start")));
		long start = start(t);
		JSONObject ab = new JSONObject().put("id", t.getLong("id")).put("userTripName", t.optString("name")).put("tripName", t.optString("comment"))
				.put("dateUni", dates(t)).put("daysToGo", start == Long.MAX_VALUE ? 0 : Math.max(0, ChronoUnit.DAYS.between(LocalDate.now(s.zone), Instant.ofEpochMilli(start).atZone(s.zone).toLocalDate())));
		ab.putOpt("image", t.opt("image")).putOpt("ticketing", t.opt("ticketing")).putOpt("ticketingJSON", t.opt("ticketingJSON"));
		JSONArray links = new JSONArray(), names = t.has("links") ? t.getJSONArray("links") : new JSONArray(DEFAULT_LINKS);
		for (int i = 0; i < names.length(); i++) {
			links.put(new JSONObject().put("type", names.getString(i)));
		}
		ab.put("links", links);
		JSONArray segments = new JSONArray();
		for (JSONObject it : items) {
			segments.put(segment(it));
		}
		JSONObject o = StubServer.ok().put("abstract", ab).put("itinerary", new JSONObject().put("segments", segments))
				.put("tiles", tiles(t, viewer, items)).put("shares", t.optJSONArray("shares")).put("cities", cities(items));
		o.putOpt("currentPromos", t.opt("currentPromos")).putOpt("alert", t.opt("alert")).putOpt("appInApp", t.opt("appInApp"));
		JSONObject memo = t.optJSONObject("memo");
		if (memo != null) {
			o.put("memo", new JSONObject(memo.toString()));
		}
		return o;
	}

	private JSONObject segment(JSONObject it) throws Exception {
		String type = it.optString("type", "other");
		long st = it.optLong("start"), en = it.optLong("end", st);
		JSONObject city = s.find("cities", "id", it.opt("cityId")), dest = s.find("cities", "id", it.opt("cityIdDest"));
		JSONObject g = new JSONObject().put("id", it.getInt("id")).put("type", type).put("createdBy", it.optString("createdBy", "SYSTEM"))
				.put("timestamp", st).put("end_timestamp", en).put("dateUni", s.fmt(st, "d MMM yyyy"))
				.put("hr", Integer.parseInt(s.fmt(st, "H"))).put("min", Integer.parseInt(s.fmt(st, "m")))
				.put("value", it.optString("name")).put("bookingRef", it.optString("reference"));
		if (city != null) {
			g.put("cityName", city.getString("name")).put("guideCity", city.getString("name"));
			JSONObject country = s.find("countries", "id", city.get("countryId"));
			if (country != null) {
				g.put("countryCode", country.getString("code"));
			}
		}
		JSONArray subs = new JSONArray();
		for (String k : new String[] {"address", "telephone", "reference", "details", "from", "to"}) {
			if (it.has(k)) {
				sub(subs, k, it.getString(k));
			}
		}
		JSONArray tiles = new JSONArray(it.optJSONArray("tiles") == null ? "[]" : it.getJSONArray("tiles").toString());
		Object lat = it.opt("lat"), lng = it.opt("lng");
		if (type.equals("flight")) {
			JSONObject f = flight(it), port = s.find("ports", "iata", f.getString("fromIATA"));
			g.put("flight", f).put("value", f.getString("serviceNo") + " " + f.getString("from") + " to " + f.getString("to"));
			if (port != null && lat == null) {
				lat = port.get("lat");
				lng = port.get("lng");
			}
			flightTiles(tiles, f, en);
		}
		if (lat != null) {
			sub(subs, "latitude", String.valueOf(lat));
			sub(subs, "longitude", String.valueOf(lng));
			if (it.has("name")) {
				sub(subs, "name", it.getString("name"));
			}
		}
		if (type.startsWith("train")) {
			sub(subs, "departureDate", s.fmt(st, "dd/MM/yyyy HH:mm"));
			sub(subs, "arrivalDate", s.fmt(en, "dd/MM/yyyy HH:mm"));
			sub(subs, "duration", (en - st) / 3600000 + "h " + (en - st) / 60000 % 60 + "m");
			g.put("day", Integer.parseInt(s.fmt(st, "d"))).put("month", Integer.parseInt(s.fmt(st, "M")) - 1).put("year", Integer.parseInt(s.fmt(st, "yyyy")));
		} else if (type.equals("ferry") || type.equals("cruise")) {
			g.put("depDateTime", s.fmt(st, "d MMM yyyy HH:mm")).put("arrDateTime", s.fmt(en, "d MMM yyyy HH:mm")).put("depTime", s.fmt(st, "HH:mm"))
					.put("arrTime", s.fmt(en, "HH:mm")).put("origin", it.optString("from")).put("destination", it.optString("to"));
			if (city != null) {
				sub(subs, "fromCity", city.getString("name"));
			}
			if (dest != null) {
				sub(subs, "toCity", dest.getString("name"));
			}
		}
		JSONObject extra = it.optJSONObject("subs");
		for (String k : extra == null ? new ArrayList<String>() : new ArrayList<>(extra.keySet())) {
			sub(subs, k, extra.getString(k));
		}
		g.put("itinerarySubItems", subs);
		JSONObject seg = it.optJSONObject("seg");
		for (String k : seg == null ? new ArrayList<String>() : new ArrayList<>(seg.keySet())) {
			g.put(k, seg.get(k));
		}
		if (tiles.length() > 0) {
			g.put("tiles", tiles);
		}
		return g;
	}

	private static void sub(JSONArray subs, String key, String value) throws Exception {
		subs.put(new JSONObject().put("subType", LABELS.getOrDefault(key, key)).put("subType_plain", key).put("value", value).put("value_plain", value));
	}

	JSONObject flight(JSONObject it) throws Exception {
		JSONObject fd = it.getJSONObject("flight"), f = new JSONObject(fd.toString());
		JSONObject svc = s.find("services", "serviceNo", fd.optString("serviceNo"));
		String depIata = fd.optString("dep", svc == null ? "" : svc.optString("dep")), arrIata = fd.optString("arr", svc == null ? "" : svc.optString("arr"));
		JSONObject dep = s.find("ports", "iata", depIata), arr = s.find("ports", "iata", arrIata);
		long st = it.getLong("start"), en = it.optLong("end", st), delay = fd.optLong("delay") * 60000, now = s.now();
		// Flight status here is worked out from the local clock, the seeded times and the seeded
		// delay rather than from live flight data. For example, with a start of 10:00, an end of
		// 12:00 and a 30 minute delay, it reads Delayed at 10:15, In flight at 10:40 and Landed
		// from 12:30.
		String status = fd.optBoolean("cancelled") ? "Cancelled" : now >= en + delay ? "Landed" : now >= st + delay ? "In flight" : delay > 0 ? "Delayed" : "On time";
		String color = status.equals("Cancelled") ? "#FF0000" : status.equals("Landed") ? "#999999" : status.equals("Delayed") ? "#FF9900" : "#009900";
		for (String k : new String[] {"dep", "arr", "delay", "depName", "arrName", "cancelled"}) {
			f.remove(k);
		}
		f.put("id", it.getLong("id")).put("serviceNo", fd.optString("serviceNo")).put("fromIATA", depIata).put("toIATA", arrIata)
				.put("from", dep != null ? dep.getString("name") : fd.optString("depName", depIata)).put("to", arr != null ? arr.getString("name") : fd.optString("arrName", arrIata))
				.put("depDate", s.fmt(st, "d MMM yyyy")).put("scheduledDeparture", s.fmt(st, "HH:mm")).put("estimatedDep", s.fmt(st + delay, "HH:mm"))
				.put("scheduledArr", s.fmt(en, "HH:mm")).put("estimatedArr", s.fmt(en + delay, "HH:mm"))
				.put("estimatedDepDate", s.fmt(st + delay, "d MMM yyyy")).put("scheduledArrDate", s.fmt(en, "d MMM yyyy")).put("estimatedArrDate", s.fmt(en + delay, "d MMM yyyy"))
				.put("parseableEstimatedDepDate", s.fmt(st + delay, "MMMM dd, yyyy HH:mm:ss"))
				.put("status", status).put("statusColor", color).put("extendedStatus", delay > 0 ? "Delayed by " + delay / 60000 + " minutes" : status)
				.put("bookingRef", it.optString("reference")).put("flightDataSource", "Stand-in flight data");
		if (svc != null) {
			f.put("carrier", svc.optString("carrier")).put("carrierIcon", svc.optString("carrierIcon")).put("equipment", svc.optString("equipment"));
		}
		return f;
	}

	private void flightTiles(JSONArray tiles, JSONObject f, long end) throws Exception {
		if (s.now() >= end) {
			return;
		}
		for (JSONObject guide : s.objs("airportGuides")) {
			if (guide.optString("iata").equals(f.getString("fromIATA")) && guide.optString("direction").equals("departures")) {
				tiles.put(new JSONObject().put("action", "AIRPORT_GUIDE").put("title", "Airport guide").put("pTag", guide.optString("name"))
						.put("ti", guide.getLong("ti")).put("direction", "departures"));
			}
		}
		if (f.has("checkInURL")) {
			tiles.put(new JSONObject().put("action", "CHECK_IN").put("title", "Check in").put("pTag", f.optString("carrier"))
					.put("url", f.getString("checkInURL")).put("info", f.optString("checkInInfo")));
		}
	}

	List<JSONObject> tripCities(List<JSONObject> items, boolean upcomingOnly) throws Exception {
		List<JSONObject> cities = new ArrayList<>();
		for (JSONObject it : items) {
			if (upcomingOnly && it.optLong("end", it.optLong("start")) < s.now()) {
				continue;
			}
			for (String k : new String[] {"cityId", "cityIdDest"}) {
				JSONObject c = s.find("cities", "id", it.opt(k));
				if (c != null && !cities.contains(c)) {
					cities.add(c);
				}
			}
		}
		return cities;
	}

	private JSONArray cities(List<JSONObject> items) throws Exception {
		JSONArray a = new JSONArray();
		for (JSONObject c : tripCities(items, false)) {
			a.put(new JSONObject().put("id", c.getLong("id")).put("name", c.getString("name")).put("latitude", c.getDouble("lat")).put("longitude", c.getDouble("lng")));
		}
		return a;
	}

	private JSONArray tiles(JSONObject t, JSONObject viewer, List<JSONObject> items) throws Exception {
		JSONArray tiles = new JSONArray(t.has("tiles") ? t.getJSONArray("tiles").toString() : "[]");
		List<JSONObject> cities = tripCities(items, false);
		if (!t.has("tiles")) {
			if (!cities.isEmpty()) {
				JSONObject c = cities.get(0), country = s.find("countries", "id", c.get("countryId"));
				tiles.put(new JSONObject().put("action", "TRAVEL_GUIDE").put("title", c.getString("name")).put("pTag", "Places nearby"));
				tiles.put(new JSONObject().put("action", "TRAVEL_ADVISORY").put("title", "Travel advice").put("pTag", country == null ? "" : country.getString("name")).put("cityID", c.getLong("id")));
			}
			tiles.put(new JSONObject().put("action", "CURRENCY").put("title", "Currency"));
			tiles.put(new JSONObject().put("action", "CONTACT_US").put("title", "Contact us"));
		}
		List<JSONObject> upcoming = tripCities(items, true);
		for (JSONObject c : upcoming.subList(0, Math.min(3, upcoming.size()))) {
			JSONObject w = s.find("weather", "cityId", c.get("id"));
			if (w != null) {
				tiles.put(new JSONObject().put("action", "WEATHER").put("cityID", c.getLong("id")).put("cityName", c.getString("name"))
						.put("maxC", w.getInt("maxC")).put("displayDesc", w.optString("displayDesc")).put("windDesc", w.optString("windDesc")));
			}
		}
		JSONArray reminders = t.getJSONArray("reminders");
		tiles.put(new JSONObject().put("action", "PARKING_REMINDER").put("title", "Parking")
				.put("pTag", reminders.length() == 0 ? "Add a reminder" : reminders.length() + " saved").put("reminders", reminders));
		if (t.optLong("bookerId", -1) == viewer.getLong("id")) {
			tiles.put(new JSONObject().put("action", "MEMO").put("title", "Memo").put("pTag", t.has("memo") ? "Edit the memo" : "Write a memo").put("size", 2));
		}
		return tiles;
	}

	// ---- items added by the app (POST a=08)

	void addItem(JSONObject t, JSONObject j, String format) throws Exception {
		JSONObject it = new JSONObject().put("id", s.nextId()).put("type", j.optString("type", "other")).put("createdBy", "USER");
		for (String k : new String[] {"name", "address", "telephone", "reference", "details", "from", "to", "cityId", "cityIdDest"}) {
			if (j.has(k) && !j.getString(k).isEmpty()) {
				it.put(k, j.getString(k));
			}
		}
		long st = s.parse(j.optString("startDateServer"), format), en = s.parse(j.optString("endDateServer"), format);
		st = st < 0 ? s.now() : st;
		it.put("start", st).put("end", en > st ? en : st + (it.getString("type").equals("hotel") ? 86400000L : 3600000L));
		t.getJSONArray("items").put(it);
	}

	void addFlight(JSONObject t, JSONObject j, String dateFormat) throws Exception {
		JSONObject svc = s.find("services", "serviceNo", j.optString("serviceNo")), dep = s.find("ports", "iata", j.optString("depPortIATA"));
		long day = s.parse(j.optString("depDateServer") + " 00:00", dateFormat + " HH:mm");
		day = day < 0 ? s.parse(s.fmt(s.now(), "yyyy-MM-dd") + " 00:00", "yyyy-MM-dd HH:mm") : day;
		long st = day + minutes(svc == null ? "12:00" : svc.optString("depTime")) * 60000, en = day + minutes(svc == null ? "14:00" : svc.optString("arrTime")) * 60000;
		JSONObject f = new JSONObject().put("serviceNo", j.optString("serviceNo")).put("dep", j.optString("depPortIATA")).put("arr", j.optString("arrPortIATA"))
				.put("depName", j.optString("depPortName")).put("arrName", j.optString("arrPortName"));
		JSONObject it = new JSONObject().put("id", s.nextId()).put("type", "flight").put("createdBy", "USER").put("start", st).put("end", en > st ? en : en + 86400000L).put("flight", f);
		it.putOpt("cityId", dep == null ? null : dep.opt("cityId"));
		t.getJSONArray("items").put(it);
	}

	static long minutes(String hhmm) {
		return Long.parseLong(hhmm.substring(0, 2)) * 60 + Long.parseLong(hhmm.substring(3, 5));
	}

	static int parseInt(String v, int fallback) {
		try {
			return Integer.parseInt(v.trim());
		} catch (Exception e) {
			return fallback;
		}
	}
}
