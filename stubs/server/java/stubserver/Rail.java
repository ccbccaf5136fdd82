// Stand-in for the rail GraphQL service (GET /graphql?query={...}): departure and arrival boards,
// train status between two stations and station details, from the timetable in data.json.
// The query is parsed and each answer holds only the fields it asks for, as GraphQL does.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class Rail {

	private final StubServer s;

	Rail(StubServer s) {
		this.s = s;
	}

	/** One field of a selection set: its arguments and sub-fields. */
	private static class Field {
		final Map<String, String> args = new HashMap<>();
		final Map<String, Field> fields = new LinkedHashMap<>();
	}

	JSONObject query(String query) throws Exception {
		Field root = new Field();
		int[] pos = {0};
		selection(query, pos, root);
		JSONObject data = new JSONObject();
		for (Map.Entry<String, Field> e : root.fields.entrySet()) {
			Map<String, String> a = e.getValue().args;
			Object v;
			switch (e.getKey()) {
			case "getDepartureBoard": v = board(a.get("crs"), true); break;
			case "getArrivalBoard": v = board(a.get("crs"), false); break;
			case "getTrainStatusFromCRSCodes": v = status(a.get("fromCrs"), a.get("toCrs"), a.get("std")); break;
			case "getStationDetails": v = station(a.get("crs")); break;
			// An unknown top-level field gives null here, whereas a GraphQL server rejects a query
			// that names a field outside its schema with a validation error.
			default: v = null;
			}
			data.put(e.getKey(), project(v, e.getValue()));
		}
		return new JSONObject().put("data", data);
	}

	// ---- query parsing: { name(arg: "v", ...) { sub, sub { ... } } ... }, commas and spaces separate

	private static void selection(String q, int[] pos, Field into) {
		skip(q, pos);
		if (pos[0] >= q.length() || q.charAt(pos[0]) != '{') {
			return;
		}
		pos[0]++;
		for (skip(q, pos); pos[0] < q.length() && q.charAt(pos[0]) != '}'; skip(q, pos)) {
			String name = word(q, pos);
			if (name.isEmpty()) {
				pos[0]++;
				continue;
			}
			Field f = new Field();
			skip(q, pos);
			if (pos[0] < q.length() && q.charAt(pos[0]) == '(') {
				pos[0]++;
				for (skip(q, pos); pos[0] < q.length() && q.charAt(pos[0]) != ')'; skip(q, pos)) {
					String arg = word(q, pos);
					skip(q, pos);
					pos[0]++;
					skip(q, pos);
					String value;
					if (q.charAt(pos[0]) == '"') {
						int end = q.indexOf('"', pos[0] + 1);
						value = q.substring(pos[0] + 1, end);
						pos[0] = end + 1;
					} else {
						value = word(q, pos);
					}
					f.args.put(arg, value);
				}
				pos[0]++;
			}
			selection(q, pos, f);
			into.fields.put(name, f);
		}
		pos[0]++;
	}

	private static void skip(String q, int[] pos) {
		while (pos[0] < q.length() && (Character.isWhitespace(q.charAt(pos[0])) || q.charAt(pos[0]) == ',')) {
			pos[0]++;
		}
	}

	private static String word(String q, int[] pos) {
		int start = pos[0];
		while (pos[0] < q.length() && (Character.isLetterOrDigit(q.charAt(pos[0])) || q.charAt(pos[0]) == '_')) {
			pos[0]++;
		}
		return q.substring(start, pos[0]);
	}

	/** Keeps only the asked-for fields; a field the data lacks is null. */
	private static Object project(Object v, Field f) throws Exception {
		// A field with no sub-selection returns its whole value, objects included, whereas GraphQL
		// requires every object-typed field to list its sub-fields.
		if (v == null || v == JSONObject.NULL || f.fields.isEmpty()) {
			return v == null ? JSONObject.NULL : v;
		}
		if (v instanceof JSONArray) {
			JSONArray in = (JSONArray) v, out = new JSONArray();
			for (int i = 0; i < in.length(); i++) {
				out.put(project(in.get(i), f));
			}
			return out;
		}
		JSONObject in = (JSONObject) v, out = new JSONObject();
		for (Map.Entry<String, Field> e : f.fields.entrySet()) {
			out.put(e.getKey(), project(in.opt(e.getKey()), e.getValue()));
		}
		return out;
	}

	// ---- resolvers

	private JSONObject stationOf(String crs) throws Exception {
		for (JSONObject o : StubServer.objs(s.data.getJSONObject("rail").getJSONArray("stations"))) {
			if (o.getString("crs").equalsIgnoreCase(String.valueOf(crs).trim())) {
				return o;
			}
		}
		return null;
	}

	private List<JSONObject> services() throws Exception {
		return StubServer.objs(s.data.getJSONObject("rail").getJSONArray("services"));
	}

	private JSONObject place(JSONObject call) throws Exception {
		JSONObject st = stationOf(call.getString("crs"));
		return new JSONObject().put("locationName", st == null ? call.getString("crs") : st.getString("name")).put("crs", call.getString("crs"));
	}

	private String time(long ms) {
		return s.fmt(ms, "HH:mm");
	}

	/** Expected time of a call: "On time", "Cancelled" or the late time. */
	private String expected(JSONObject svc, JSONObject call) throws Exception {
		long delay = svc.optLong("delayMin") * 60000;
		return svc.optBoolean("isCancelled") ? "Cancelled" : delay == 0 ? "On time" : time(call.getLong("time") + delay);
	}

	private Object reason(JSONObject svc, String key) {
		return svc.has(key) ? svc.opt(key) : JSONObject.NULL;
	}

	private JSONObject board(String crs, boolean departures) throws Exception {
		JSONObject st = stationOf(crs);
		if (st == null) {
			return null;
		}
		long now = s.now();
		List<Object[]> rows = new ArrayList<>();
		for (JSONObject svc : services()) {
			List<JSONObject> calls = StubServer.objs(svc.getJSONArray("calls"));
			for (int i = 0; i < calls.size(); i++) {
				JSONObject call = calls.get(i);
				long t = call.getLong("time") + svc.optLong("delayMin") * 60000;
				if (call.getString("crs").equals(st.getString("crs")) && (departures ? i < calls.size() - 1 : i > 0) && t > now - 15 * 60000 && t < now + 4 * 3600000) {
					JSONObject row = new JSONObject().put("serviceID", svc.getString("serviceID")).put("operator", svc.optString("operator"))
							.put("platform", call.has("platform") ? call.opt("platform") : svc.opt("platform")).put("delayReason", reason(svc, "delayReason"))
							.put("isCancelled", svc.optBoolean("isCancelled")).put("cancelReason", reason(svc, "cancelReason"))
							.put("destination", new JSONArray().put(place(calls.get(calls.size() - 1)))).put("origin", new JSONArray().put(place(calls.get(0))))
							.put(departures ? "std" : "sta", time(call.getLong("time"))).put(departures ? "etd" : "eta", expected(svc, call));
					rows.add(new Object[] {call.getLong("time"), row});
				}
			}
		}
		rows.sort(Comparator.comparingLong(r -> (Long) r[0]));
		JSONArray services = new JSONArray();
		for (Object[] r : rows) {
			services.put(r[1]);
		}
		return new JSONObject().put("generatedAt", s.fmt(now, "yyyy-MM-dd'T'HH:mm:ssXXX")).put("crs", st.getString("crs"))
				.put("locationName", st.getString("name")).put("trainServices", services);
	}

	private JSONObject status(String fromCrs, String toCrs, String std) throws Exception {
		for (JSONObject svc : services()) {
			List<JSONObject> calls = StubServer.objs(svc.getJSONArray("calls"));
			int from = -1, to = -1;
			for (int i = 0; i < calls.size(); i++) {
				String crs = calls.get(i).getString("crs");
				if (crs.equalsIgnoreCase(fromCrs) && time(calls.get(i).getLong("time")).equals(std)) {
					from = i;
				} else if (from >= 0 && crs.equalsIgnoreCase(toCrs)) {
					to = i;
				}
			}
			if (from >= 0 && to > from) {
				long now = s.now(), delay = svc.optLong("delayMin") * 60000;
				JSONArray points = new JSONArray();
				for (JSONObject call : calls.subList(from + 1, calls.size())) {
					long t = call.getLong("time");
					points.put(place(call).put("st", time(t)).put("et", expected(svc, call)).put("isCancelled", svc.optBoolean("isCancelled"))
							.put("at", !svc.optBoolean("isCancelled") && t + delay < now ? expected(svc, call) : JSONObject.NULL)
							.put("length", svc.optInt("length")).put("detachFront", false));
				}
				JSONObject origin = calls.get(from);
				JSONObject details = place(origin).put("generatedAt", s.fmt(now, "yyyy-MM-dd'T'HH:mm:ssXXX")).put("serviceType", "train")
						.put("operator", svc.optString("operator")).put("platform", origin.has("platform") ? origin.opt("platform") : svc.opt("platform"))
						.put("isCancelled", svc.optBoolean("isCancelled")).put("cancelReason", reason(svc, "cancelReason")).put("delayReason", reason(svc, "delayReason"))
						.put("adhocAlerts", new JSONArray()).put("subsequentCallingPoints", points);
				return new JSONObject().put("serviceID", svc.getString("serviceID")).put("std", std).put("etd", expected(svc, origin))
						.put("destination", new JSONArray().put(place(calls.get(calls.size() - 1)))).put("serviceDetails", details);
			}
		}
		return null;
	}

	private JSONObject station(String crs) throws Exception {
		JSONObject st = stationOf(crs);
		if (st == null) {
			return null;
		}
		JSONObject d = new JSONObject(s.data.getJSONObject("rail").getJSONObject("stationDefaults").toString());
		merge(d, st.optJSONObject("details"));
		String name = st.getString("name");
		return d.put("name", name).put("sixteenCharacterName", name.length() > 16 ? name.substring(0, 16) : name);
	}

	private static void merge(JSONObject into, JSONObject from) throws Exception {
		for (String k : from == null ? new ArrayList<String>() : new ArrayList<>(from.keySet())) {
			if (into.optJSONObject(k) != null && from.optJSONObject(k) != null) {
				merge(into.getJSONObject(k), from.getJSONObject(k));
			} else {
				into.put(k, from.get(k));
			}
		}
	}
}
