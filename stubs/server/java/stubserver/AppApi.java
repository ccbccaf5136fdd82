// Stand-in for the app's own JSON API: GET ".../json?a=NN&...", the trip POST (a=08 in
// metadata), the memo form POST (/mp/appjson), the invoice e-mail POST and the activation link.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers the app's API calls against the StubServer's shared JSON data, changing members and
 * trips in place, while Trips builds the listings and item shapes sent back.
 */
class AppApi {

	private static final String EMAIL = "[^@\\s]+@[^@\\s]+\\.[^@\\s]+";

	private final StubServer s;
	private final Trips trips;

	AppApi(StubServer s) {
		this.s = s;
		// Trips gets the same server, so both classes read and write one data set.
		trips = new Trips(s);
	}

	JSONObject get(Map<String, String> q) throws Exception {
		// Dispatches on the a parameter; a missing a becomes "" and falls to the default, whose
		// message then reads "Unknown action null".
		switch (q.getOrDefault("a", "")) {
		case "01": return signIn(q);
		case "06": return signUp(q);
		case "72": return resendActivation(q);
		case "71": return requestPassword(q);
		case "85": return changePassword(q);
		case "32": return updateDetails(q);
		case "02": return getTrip(q);
		case "30": return deleteTrip(q);
		case "29": return deleteItem(q);
		case "86": return share(q);
		case "87": return unshare(q);
		case "10": return ports(q);
		case "11": return serviceNumbers(q);
		case "05": return flight(q);
		case "26": return alternativeFlights(q);
		// Countries and, below, currency come straight from the seed data with no caller check.
		case "82": return StubServer.ok().put("countries", s.data.getJSONArray("countries"));
		case "83": return citiesLike(q);
		case "15": return weather(q);
		case "37": return StubServer.ok(s.data.getJSONObject("currency"));
		case "17": return airportGuide(q);
		case "46": return agencyGuide(q);
		case "79": return travelAdvisory(q);
		case "104": return contactUsForTrip(q);
		case "28": return feedback(q);
		case "20": return parkingReminder(q);
		case "78": return reportLocation(q);
		case "45": return pushToken(q);
		default: return StubServer.err("Unknown action " + q.get("a"));
		}
	}

	/** The calling member: by m (plain id), else by e-mail (enme encrypted or me plain); enuuid or uuid, when sent, must match. */
	private JSONObject caller(Map<String, String> q) throws Exception {
		// An empty m or -1 both mean no id, so the lookup goes by e-mail instead.
		String id = q.getOrDefault("m", "");
		String email = StubServer.decrypt(q.get("enme"));
		// When enme yields no value, the plain me parameter is used as the e-mail.
		JSONObject m = !id.isEmpty() && !id.equals("-1") ? s.find("members", "id", id) : s.member(email != null ? email : q.get("me"));
		String uuid = q.containsKey("enuuid") ? StubServer.decrypt(q.get("enuuid")) : q.get("uuid");
		// An absent uuid, "" or "null" skips the check; any other uuid that differs from the
		// member's gives null, so m=5 sent with a uuid other than member 5's rejects the caller.
		return m == null || (uuid != null && !uuid.isEmpty() && !uuid.equals("null") && !uuid.equals(m.getString("uuid"))) ? null : m;
	}

	private JSONObject trip(Map<String, String> q) throws Exception {
		// t is read with a fallback of -1 before the trip lookup.
		return s.trip(Trips.parseInt(q.get("t"), -1));
	}

	private boolean isOwner(JSONObject t, JSONObject m) throws Exception {
		// False when either side is null, so callers can pass unchecked lookups straight in.
		return t != null && m != null && t.getLong("ownerId") == m.getLong("id");
	}

	private boolean canSee(JSONObject t, JSONObject m) throws Exception {
		// Visible to the owner, to the booker and to anyone trips.sharedWith accepts; a trip with
		// no bookerId compares -1 against the member id.
		return isOwner(t, m) || (t != null && m != null && (t.optLong("bookerId", -1) == m.getLong("id") || trips.sharedWith(t, m)));
	}

	private void activationMail(JSONObject m) throws Exception {
		// The link carries the member's uuid, which activate() looks up.
		s.mail(m.getString("email"), "Please activate your account", "Open " + s.base + "/activate?uuid=" + m.getString("uuid") + " to activate your account.");
	}

	// ---- account

	private JSONObject signIn(Map<String, String> q) throws Exception {
		JSONObject m;
		// Two ways in: encrypted e-mail and password, or a remembered member id with its encrypted
		// uuid.
		if (q.containsKey("enpw")) {
			String email = StubServer.decrypt(q.get("enme"));
			m = s.member(email);
			if (m == null) {
				return StubServer.err("There is no account for " + email + ".");
			}
			// Compares with the stored password exactly; signUp saved it trimmed.
			if (!m.getString("password").equals(StubServer.decrypt(q.get("enpw")))) {
				return StubServer.err("The e-mail address or password is not correct.");
			}
		} else {
			m = s.find("members", "id", q.getOrDefault("m", ""));
			// An unknown id, or a uuid that does not match, asks for a fresh sign-in.
			if (m == null || !m.getString("uuid").equals(StubServer.decrypt(q.get("enuuid")))) {
				return StubServer.err("Please sign in again.");
			}
		}
		// Checked after the credentials, so a wrong password on an inactive account reports the
		// password error first.
		if (!m.optBoolean("activated")) {
			return StubServer.err("Please activate your account with the link we sent to " + m.getString("email") + ".");
		}
		// A successful sign-in answers with the member's home listing from Trips.
		return trips.home(m, q);
	}

	private JSONObject signUp(Map<String, String> q) throws Exception {
		String email = StubServer.decrypt(q.get("enme")), password = StubServer.decrypt(q.get("enpw"));
		// Checks run in order: e-mail format on the trimmed address, a trimmed password of at
		// least 6 characters, a non-blank first name, then no existing member for the address.
		if (email == null || !email.trim().matches(EMAIL)) {
			return StubServer.err("Please enter a valid e-mail address.");
		}
		if (password == null || password.trim().length() < 6) {
			return StubServer.err("The password needs at least 6 characters.");
		}
		if (q.getOrDefault("gn", "").isBlank()) {
			return StubServer.err("Please enter your first name.");
		}
		if (s.member(email) != null) {
			return StubServer.err("An account already exists for " + email.trim() + ".");
		}
		// The e-mail is stored trimmed and lower-cased, the password trimmed, and a missing or
		// unreadable sb falls back to 0; new members start inactive.
		JSONObject m = new JSONObject().put("id", s.nextId()).put("uuid", UUID.randomUUID().toString()).put("email", email.trim().toLowerCase())
				.put("password", password.trim()).put("givenName", q.get("gn")).put("familyName", q.getOrDefault("fn", "")).put("mobile", q.getOrDefault("mn", ""))
				.put("company", q.getOrDefault("accName", "")).put("subBrand", Trips.parseInt(q.get("sb"), 0)).put("activated", false);
		s.data.getJSONArray("members").put(m);
		// signIn refuses this member until the mailed link reaches activate().
		activationMail(m);
		return StubServer.ok().put("member", Trips.member(m)).put("activationNeeded", true)
				.put("message", "We have sent an e-mail to " + m.getString("email") + ". Please open its link to activate your account.");
	}

	private JSONObject resendActivation(Map<String, String> q) throws Exception {
		JSONObject m = s.member(StubServer.decrypt(q.get("enme")));
		if (m == null) {
			return StubServer.err("There is no account for this e-mail address.");
		}
		// An already active member gets an ok answer and no mail rather than an error.
		if (m.optBoolean("activated")) {
			return StubServer.ok().put("resend_message", "Your account is already active. Please sign in.");
		}
		activationMail(m);
		return StubServer.ok().put("resend_message", "We have sent the activation e-mail to " + m.getString("email") + " again.");
	}

	/**
	 * Serves the activation page as status, content type and UTF-8 HTML body in a three-element
	 * array; an unknown uuid gives 404, and opening a known link again still gives 200.
	 */
	Object[] activate(String uuid) throws Exception {
		JSONObject m = s.find("members", "uuid", uuid);
		if (m != null) {
			m.put("activated", true);
		}
		String text = m == null ? "Unknown activation link." : "Your account is now active. You can sign in.";
		return new Object[] {m == null ? 404 : 200, "text/html; charset=utf-8", ("<html><body><p>" + text + "</p></body></html>").getBytes(StandardCharsets.UTF_8)};
	}

	private JSONObject requestPassword(Map<String, String> q) throws Exception {
		String email = StubServer.decrypt(q.get("enme"));
		JSONObject m = s.member(email);
		if (m == null) {
			// An unknown e-mail still comes back in an ok envelope, with status failed and a
			// message.
			return StubServer.ok().put("status", "failed").put("message", "We could not find an account for " + email + ".");
		}
		s.mail(m.getString("email"), "Your password", "Your password is " + m.getString("password"));
		return StubServer.ok().put("status", "success").put("message", "We have e-mailed your password to " + m.getString("email") + ".");
	}

	private JSONObject changePassword(Map<String, String> q) throws Exception {
		JSONObject m = caller(q);
		if (m == null) {
			return StubServer.err("Please sign in again.");
		}
		// oP and nP arrive as plain text, unlike the encrypted fields of sign-in.
		String old = q.getOrDefault("oP", ""), next = q.getOrDefault("nP", "");
		// A short new password is reported even when the old one is also wrong; both failures use
		// an ok envelope with status FAILED, so a correct oP with nP "abc" gives "The new password
		// is too short."
		if (!m.getString("password").equals(old) || next.length() < 6) {
			return StubServer.ok().put("status", "FAILED").put("message", next.length() < 6 ? "The new password is too short." : "The current password is not correct.");
		}
		m.put("password", next);
		return StubServer.ok().put("status", "SUCCESS").put("member", Trips.member(m));
	}

	private JSONObject updateDetails(Map<String, String> q) throws Exception {
		JSONObject m = caller(q);
		if (m == null) {
			return StubServer.err("Please sign in again.");
		}
		String email = q.get("email");
		// An e-mail that differs ignoring case must not belong to another member; one equal
		// ignoring case is left alone, so a change of case only is not saved.
		if (email != null && !email.trim().equalsIgnoreCase(m.getString("email"))) {
			if (s.member(email) != null) {
				return StubServer.err("An account already exists for " + email.trim() + ".");
			}
			m.put("email", email.trim().toLowerCase());
		}
		// Only fields present in the query are written, so an empty value clears a field while an
		// absent one keeps it.
		String[][] fields = {{"gn", "givenName"}, {"fn", "familyName"}, {"mn", "mobile"}, {"accName", "company"}};
		for (String[] f : fields) {
			if (q.containsKey(f[0])) {
				m.put(f[1], q.get(f[0]));
			}
		}
		return StubServer.ok().put("status", "SUCCESS").put("member", Trips.member(m));
	}

	// ---- trips

	private JSONObject getTrip(Map<String, String> q) throws Exception {
		JSONObject m = caller(q), t = trip(q);
		if (m == null) {
			return StubServer.err("Please sign in again.");
		}
		// Unknown trips and trips the caller cannot see get the same answer.
		if (!canSee(t, m)) {
			return StubServer.err("We could not find this trip.");
		}
		// Also stores or drops the push token sent with the request; its answer is discarded.
		pushToken(q);
		return trips.trip(t, m);
	}

	private JSONObject deleteTrip(Map<String, String> q) throws Exception {
		JSONObject m = caller(q), t = trip(q);
		if (m == null) {
			return StubServer.err("Please sign in again.");
		}
		// rbs removes only the caller's own share and rbb only clears the caller as booker;
		// otherwise only the owner deletes the whole trip, and any other case changes nothing yet
		// still returns the home listing.
		if (t != null && q.containsKey("rbs")) {
			JSONObject share = trips.shareFor(t, m.getString("email"));
			if (share != null) {
				StubServer.remove(t.getJSONArray("shares"), share);
			}
		} else if (t != null && q.containsKey("rbb")) {
			if (t.optLong("bookerId", -1) == m.getLong("id")) {
				t.remove("bookerId");
			}
		} else if (isOwner(t, m)) {
			StubServer.remove(s.data.getJSONArray("trips"), t);
		}
		return trips.home(m, q);
	}

	private JSONObject deleteItem(Map<String, String> q) throws Exception {
		JSONObject m = caller(q), t = trip(q);
		JSONObject it = t == null ? null : findIn(t.getJSONArray("items"), "id", q.get("iiId"));
		// Only the owner may delete, and only items whose createdBy is USER; a null caller or trip
		// already fails isOwner.
		if (!isOwner(t, m) || it == null || !it.optString("createdBy").equals("USER")) {
			return StubServer.err("This item cannot be deleted.");
		}
		StubServer.remove(t.getJSONArray("items"), it);
		// An item without a name is called "The item" in the message.
		return StubServer.ok().put("message", (it.optString("name").isEmpty() ? "The item" : it.getString("name")) + " has been deleted.");
	}

	private JSONObject share(Map<String, String> q) throws Exception {
		JSONObject m = caller(q), t = trip(q);
		String name = q.getOrDefault("name", "").trim(), email = q.getOrDefault("email", "").trim();
		if (!isOwner(t, m)) {
			return StubServer.err("Only the owner can share this trip.");
		}
		// The e-mail is checked after ownership, so a non-owner never sees the format message.
		if (!email.matches(EMAIL)) {
			return StubServer.err("Please enter a valid e-mail address.");
		}
		// When trips.shareFor already finds a share for this address, the answer is ok and nothing
		// is added or mailed.
		if (trips.shareFor(t, email) != null) {
			return StubServer.ok().put("message", "This trip is already shared with " + email + ".");
		}
		// The name splits at its first space: "Ann Lee Smith" gives firstName Ann and lastName
		// "Lee Smith"; with no space the whole name is the first name and the last name is empty.
		int space = name.indexOf(' ');
		t.getJSONArray("shares").put(new JSONObject().put("id", s.nextId()).put("firstName", space < 0 ? name : name.substring(0, space))
				.put("lastName", space < 0 ? "" : name.substring(space + 1)).put("email", email.toLowerCase()));
		s.mail(email, trips.name(m.get("id")) + " shared a trip with you", "Sign in to see \"" + t.optString("name") + "\" on your Shared tab.");
		// The message names the share by its name, or by e-mail when no name was given.
		return StubServer.ok().put("message", "\"" + t.optString("name") + "\" is now shared with " + (name.isEmpty() ? email : name) + ".");
	}

	private JSONObject unshare(Map<String, String> q) throws Exception {
		JSONObject m = caller(q), t = trip(q);
		// shareId is matched as text against each share's id.
		JSONObject share = t == null ? null : findIn(t.getJSONArray("shares"), "id", q.get("shareId"));
		if (!isOwner(t, m) || share == null) {
			return StubServer.err("This share could not be removed.");
		}
		StubServer.remove(t.getJSONArray("shares"), share);
		return StubServer.ok().put("message", share.optString("email") + " no longer shares \"" + t.optString("name") + "\".");
	}

	private static JSONObject findIn(JSONArray a, String field, String value) throws Exception {
		for (JSONObject o : StubServer.objs(a)) {
			// Compares the field's String.valueOf form, so numeric ids match their decimal text, a
			// missing field matches only "null", a null value matches nothing, and the first match
			// wins.
			if (String.valueOf(o.opt(field)).equals(value)) {
				return o;
			}
		}
		return null;
	}

	/** POST of Utils.createJSONFromTripToAdd plus metadata; only action 08 posts here. */
	JSONObject post(JSONObject body) throws Exception {
		JSONObject md = body.optJSONObject("metadata");
		// Copies m and uuid from metadata into a query map so caller() can check them as for a
		// GET.
		Map<String, String> who = new HashMap<>();
		if (md != null) {
			who.put("m", md.optString("m"));
			who.put("uuid", md.optString("uuid"));
		}
		// No metadata, or any action other than 08, leaves no caller, and the save fails.
		JSONObject m = md == null || !md.optString("a").equals("08") ? null : caller(who);
		long id = body.optLong("tripId", -1);
		JSONObject t = id < 0 ? null : s.trip(id);
		// A tripId of 0 or more edits that trip, which must belong to the caller, so an id naming
		// no trip fails too; a negative or absent tripId creates a trip.
		if (m == null || (id >= 0 && !isOwner(t, m))) {
			return StubServer.err("The trip could not be saved.").put("metadata", new JSONObject().put("success", false));
		}
		if (t == null) {
			// New trips start as "My trip" with empty items, shares and reminders, arrays that
			// other handlers read without checks.
			t = new JSONObject().put("id", s.nextId()).put("ownerId", m.getLong("id")).put("name", "My trip").put("comment", "")
					.put("items", new JSONArray()).put("shares", new JSONArray()).put("reminders", new JSONArray());
			s.data.getJSONArray("trips").put(t);
		}
		// An empty or absent tripName keeps the current name.
		if (!body.optString("tripName").isEmpty()) {
			t.put("name", body.getString("tripName"));
		}
		// md is non-null here, since a null md leaves m null and returns above; items get "_HH:mm"
		// appended to the format, so "yyyy-MM-dd" becomes "yyyy-MM-dd_HH:mm", while flights get
		// the bare format.
		String dateFormat = md.optString("dfmt", "yyyy-MM-dd");
		for (JSONObject it : StubServer.objs(body.optJSONArray("items"))) {
			trips.addItem(t, it, dateFormat + "_HH:mm");
		}
		for (JSONObject f : StubServer.objs(body.optJSONArray("flights"))) {
			trips.addFlight(t, f, dateFormat);
		}
		// edited tells the app whether an existing trip was changed rather than a new one made.
		return StubServer.ok().put("metadata", new JSONObject().put("success", true).put("edited", id >= 0).put("tripId", t.getLong("id")));
	}

	/** Memo form POST (a=103): memoId -1 creates, otherwise edits (old text goes to previous) or delete=true removes. No "errors" key on
	 * success: the app reads any errors value, even an empty array, as an error. */
	JSONObject memo(Map<String, String> f) throws Exception {
		JSONObject m = caller(f), t = trip(f);
		// Only the owner or the booker may write a memo; members it is shared with can see the
		// trip but not write here.
		if (m == null || t == null || !(isOwner(t, m) || t.optLong("bookerId", -1) == m.getLong("id"))) {
			return StubServer.err("You cannot write a memo for this trip.");
		}
		JSONObject memo = t.optJSONObject("memo");
		// delete=true removes the memo before memoId is looked at, and answers with a message even
		// when there was none.
		if ("true".equals(f.get("delete"))) {
			t.remove("memo");
			return new JSONObject().put("message", memo == null ? "There was no memo." : "The memo has been deleted.");
		}
		// A memoId of -1 (the default) replaces any memo with a new one and drops its history; any
		// other id edits the trip's single memo, whatever id was sent.
		if (memo == null || f.getOrDefault("memoId", "-1").equals("-1")) {
			memo = new JSONObject().put("id", s.nextId());
			t.put("memo", memo);
		} else {
			// The old text is stamped with its time as d MMM yyyy HH:mm, its author and its
			// content, and put ahead of earlier history, newest first, one line each.
			String old = s.fmt(memo.optLong("lastEdited"), "d MMM yyyy HH:mm") + " " + memo.optString("createdBy") + ": " + memo.optString("content");
			memo.put("previous", memo.has("previous") ? old + "\n" + memo.getString("previous") : old);
		}
		// The editor becomes createdBy, so the author shown follows the last edit.
		memo.put("content", f.getOrDefault("content", "")).put("createdById", m.getLong("id")).put("createdBy", trips.name(m.get("id"))).put("lastEdited", s.now());
		return new JSONObject().put("message", "The memo has been saved.");
	}

	JSONObject invoiceMail(JSONObject b) throws Exception {
		JSONArray to = b.optJSONArray("emailAddresses");
		// An empty first address fails the whole request, while later addresses are recorded as
		// they are.
		if (to == null || to.length() == 0 || to.optString(0).isEmpty()) {
			return new JSONObject().put("status", "FAILED").put("errors", "No e-mail address was given.");
		}
		for (int i = 0; i < to.length(); i++) {
			// Each address gets its own record: a copy of the whole request plus to, subject, body
			// and time.
			s.mails.add(new JSONObject(b.toString()).put("to", to.getString(i)).put("subject", b.optString("emailSubject"))
					.put("body", b.optString("emailBodyHTML")).put("time", s.now()));
		}
		return new JSONObject().put("status", "OK");
	}

	// ---- flights

	private JSONObject ports(Map<String, String> q) throws Exception {
		// An empty query matches nothing; otherwise like is found anywhere in the IATA code, port
		// name or city name, ignoring case.
		String like = q.getOrDefault("like", "").trim().toLowerCase();
		JSONArray ports = new JSONArray();
		for (JSONObject p : s.objs("ports")) {
			JSONObject city = s.find("cities", "id", p.opt("cityId"));
			String text = (p.getString("iata") + " " + p.getString("name") + " " + (city == null ? "" : city.getString("name"))).toLowerCase();
			if (!like.isEmpty() && text.contains(like)) {
				ports.put(new JSONObject().put("id", p.getLong("id")).put("iata", p.getString("iata")).put("name", p.getString("name")));
			}
		}
		return StubServer.ok().put("ports", ports);
	}

	/** Epoch ms of the start of a date in one of the app's date formats, or -1. */
	private long midnight(String date) {
		// Formats are tried in order, so a date valid as both dd/MM and MM/dd is read day first; a
		// negative parse result means the format did not fit.
		for (String format : new String[] {"yyyy-MM-dd", "dd/MM/yyyy", "MM/dd/yyyy"}) {
			long ms = s.parse(date + " 00:00", format + " HH:mm");
			if (ms >= 0) {
				return ms;
			}
		}
		return -1;
	}

	private JSONObject serviceNumbers(Map<String, String> q) throws Exception {
		String dep = q.getOrDefault("depPortIATA", ""), arr = q.getOrDefault("arrPortIATA", ""), date = q.getOrDefault("depDate", "");
		long day = midnight(date);
		JSONArray services = new JSONArray();
		for (JSONObject svc : s.objs("services")) {
			// Routes match IATA codes ignoring case; each hit is a copy of the service with the
			// request date echoed and a display date, or the raw text when the date did not parse.
			if (svc.getString("dep").equalsIgnoreCase(dep) && svc.getString("arr").equalsIgnoreCase(arr)) {
				services.put(new JSONObject(svc.toString()).put("depPortIATA", svc.getString("dep")).put("arrPortIATA", svc.getString("arr"))
						.put("depDateServer", date).put("depDateDisplay", day < 0 ? date : s.fmt(day, "d MMM yyyy")));
			}
		}
		return StubServer.ok().put("services", services);
	}

	private JSONObject flight(Map<String, String> q) throws Exception {
		JSONObject svc = s.find("services", "serviceNo", q.getOrDefault("serviceNo", ""));
		// Without depDate, the server's current date is used.
		long day = midnight(q.getOrDefault("depDate", s.fmt(s.now(), "yyyy-MM-dd")));
		if (svc == null || day < 0) {
			return StubServer.err("Unknown flight " + q.get("serviceNo") + " on " + q.get("depDate") + ".");
		}
		long start = day + Trips.minutes(svc.getString("depTime")) * 60000;
		// An arrival earlier than departure wraps to the next day: depTime at 1380 minutes and
		// arrTime at 90 give (90 - 1380 + 1440) % 1440 = 150 minutes, and equal times give 0.
		long end = start + (Trips.minutes(svc.getString("arrTime")) - Trips.minutes(svc.getString("depTime")) + 1440) % 1440 * 60000;
		// Item id -1 marks a flight outside any trip; trips.flight turns it into the app's flight
		// shape.
		JSONObject it = new JSONObject().put("id", -1).put("start", start).put("end", end).put("flight", new JSONObject().put("serviceNo", svc.getString("serviceNo")));
		return StubServer.ok().put("flight", trips.flight(it));
	}

	private JSONObject alternativeFlights(Map<String, String> q) throws Exception {
		JSONObject m = caller(q), it = null;
		// Scans each trip the caller can see, and if several hold an item with this tfid, the last
		// one with a flight wins; a null caller sees none.
		for (JSONObject t : s.trips()) {
			JSONObject found = canSee(t, m) ? findIn(t.getJSONArray("items"), "id", q.get("tfid")) : null;
			it = found != null && found.has("flight") ? found : it;
		}
		if (it == null) {
			return StubServer.err("We could not find this flight.");
		}
		JSONObject f = trips.flight(it);
		JSONArray alternatives = new JSONArray();
		for (JSONObject svc : s.objs("services")) {
			// Alternatives fly the same route, matched exactly by IATA code, under a different
			// service number, each dated on the original's departure date.
			if (svc.getString("dep").equals(f.getString("fromIATA")) && svc.getString("arr").equals(f.getString("toIATA")) && !svc.getString("serviceNo").equals(f.getString("serviceNo"))) {
				alternatives.put(new JSONObject().put("from", f.getString("from")).put("to", f.getString("to")).put("depTime", svc.getString("depTime"))
						.put("depDateUni", f.getString("depDate")).put("serviceNo", svc.getString("serviceNo")).put("carrier", svc.optString("carrier"))
						.put("carrierIcon", svc.optString("carrierIcon")));
			}
		}
		return StubServer.ok().put("alternateServices", alternatives);
	}

	// ---- look-ups

	private JSONObject citiesLike(Map<String, String> q) throws Exception {
		String like = q.getOrDefault("like", "").trim().toLowerCase(), country = q.getOrDefault("countryId", "-1");
		JSONArray cities = new JSONArray();
		for (JSONObject c : s.objs("cities")) {
			// Names must start with like, ignoring case, so an empty like matches all; a countryId
			// of -1 or empty means any country, otherwise it is matched as text.
			if (c.getString("name").toLowerCase().startsWith(like) && (country.equals("-1") || country.isEmpty() || String.valueOf(c.get("countryId")).equals(country))) {
				cities.put(new JSONObject().put("id", c.getLong("id")).put("name", c.getString("name")));
			}
		}
		return StubServer.ok().put("cities", cities);
	}

	private List<JSONObject> cities(JSONObject t) throws Exception {
		return trips.tripCities(StubServer.objs(t == null ? null : t.getJSONArray("items")), false);
	}

	private JSONObject weather(Map<String, String> q) throws Exception {
		JSONArray weather = new JSONArray();
		for (JSONObject c : cities(trip(q))) {
			JSONObject w = s.find("weather", "cityId", c.get("id"));
			if (w != null) {
				// The stored weather record is copied, so the city name and today's date are not
				// written back into the data.
				weather.put(new JSONObject(w.toString()).put("cityName", c.getString("name")).put("date", s.fmt(s.now(), "d MMM yyyy")));
			}
		}
		return StubServer.ok().put("weather", weather);
	}

	private JSONObject airportGuide(Map<String, String> q) throws Exception {
		String ti = q.getOrDefault("ti", "-1"), direction = q.getOrDefault("direction", "departures");
		JSONObject guide = null;
		for (JSONObject g : s.objs("airportGuides")) {
			// The first guide for terminal ti is kept unless one with the requested direction
			// appears, which replaces it; so a one-direction terminal answers any direction, and
			// among several matches the last wins.
			if (String.valueOf(g.get("ti")).equals(ti) && (guide == null || g.getString("direction").equalsIgnoreCase(direction))) {
				guide = g;
			}
		}
		if (guide == null) {
			return StubServer.err("There is no guide for this terminal.");
		}
		return StubServer.ok().put("iata", guide.getString("iata")).put("tId", ti).put("direct", guide.getString("direction"))
				.put("terminalGuide", new JSONObject().put("name", guide.getString("name")).put("categories", guide.getJSONArray("categories"))
						.put("usefulNumbers", guide.getJSONArray("usefulNumbers")));
	}

	private JSONObject agencyGuide(Map<String, String> q) throws Exception {
		String code = q.get("aac");
		JSONObject t = trip(q);
		if (code == null) {
			// Without aac the trip's agency code is used, else the first agency guide in the data;
			// an empty list of guides would make get(0) throw.
			code = t != null && t.has("agencyCode") ? t.getString("agencyCode") : s.objs("agencyGuides").get(0).getString("travelAgentCode");
		}
		JSONObject guide = s.find("agencyGuides", "travelAgentCode", code);
		if (guide == null) {
			return StubServer.err("There is no guide for agency " + code + ".");
		}
		return StubServer.ok(guide);
	}

	/** Advice for the country of city cid, else for every country of trip t. */
	private JSONObject travelAdvisory(Map<String, String> q) throws Exception {
		JSONObject city = s.find("cities", "id", q.getOrDefault("cid", "-1"));
		JSONArray countries = new JSONArray();
		// seen keeps one entry for an advice object reached through several cities of the same
		// country.
		Set<JSONObject> seen = new HashSet<>();
		// A known cid takes precedence over the trip's cities.
		for (JSONObject c : city != null ? List.of(city) : cities(trip(q))) {
			JSONObject country = s.find("countries", "id", c.get("countryId"));
			JSONObject advice = country == null ? null : s.find("advisories", "code", country.getString("code"));
			if (advice != null && seen.add(advice)) {
				countries.put(advice);
			}
		}
		return StubServer.ok().put("countries", countries);
	}

	private JSONObject contactUsForTrip(Map<String, String> q) throws Exception {
		// Works on a copy of contactUs so the agency entry is not saved into the shared data.
		JSONObject t = trip(q), contactUs = new JSONObject(s.data.getJSONObject("contactUs").toString());
		JSONObject agency = t == null ? null : s.find("agencyGuides", "travelAgentCode", t.optString("agencyCode"));
		if (agency != null) {
			JSONArray methods = new JSONArray(), contacts = new JSONArray();
			// Each useful number of the agency becomes a telephone method, and the agency entry is
			// put first, ahead of the standard contacts.
			for (JSONObject n : StubServer.objs(agency.getJSONObject("travelAgentGuide").optJSONArray("usefulNumbers"))) {
				methods.put(new JSONObject().put("type", "telephone").put("value", n.getString("phone")));
			}
			contacts.put(new JSONObject().put("title", agency.getString("name")).put("details", "About your trip \"" + t.optString("name") + "\"").put("methods", methods));
			for (JSONObject c : StubServer.objs(contactUs.getJSONArray("Contacts"))) {
				contacts.put(c);
			}
			contactUs.put("Contacts", contacts);
		}
		return StubServer.ok().put("contactUs", contactUs);
	}

	// ---- recorded by the server

	private JSONObject feedback(Map<String, String> q) throws Exception {
		JSONObject m = caller(q);
		long id = s.nextId();
		// Recorded even without a signed-in caller, with memberId -1.
		s.feedback.add(new JSONObject().put("id", id).put("memberId", m == null ? -1 : m.getLong("id")).put("tripId", Trips.parseInt(q.get("t"), -1))
				.put("name", q.getOrDefault("fn", "")).put("email", q.getOrDefault("fe", "")).put("details", q.getOrDefault("fd", "")));
		// The answer's id is the record id prefixed with FB, so 42 gives FB42.
		return StubServer.ok().put("id", "FB" + id);
	}

	private JSONObject parkingReminder(Map<String, String> q) throws Exception {
		JSONObject m = caller(q), t = trip(q);
		if (m == null || !canSee(t, m)) {
			return StubServer.err("The reminder could not be saved.");
		}
		String name = q.getOrDefault("name", ""), bay = q.getOrDefault("bay", "");
		JSONObject r = new JSONObject().put("id", s.nextId()).put("memberId", m.getLong("id")).put("name", name).put("bay", bay);
		// Missing coordinates default to 181, out of range, so the reminder is saved without a
		// position, while any value below 180 is kept; non-numeric text makes parseDouble throw.
		double lat = Double.parseDouble(q.getOrDefault("latitude", "181")), lng = Double.parseDouble(q.getOrDefault("longitude", "181"));
		if (lat < 180 && lng < 180) {
			r.put("latitude", lat).put("longitude", lng);
		}
		t.getJSONArray("reminders").put(r);
		// Joins name and bay with ", " only when both are given: name "Level 2" and bay "B4" give
		// "Level 2, B4", and a lone one is shown alone.
		return StubServer.ok().put("detail", (name + (name.isEmpty() || bay.isEmpty() ? "" : ", ") + bay).trim());
	}

	private JSONObject reportLocation(Map<String, String> q) throws Exception {
		JSONObject m = caller(q);
		if (m == null) {
			return StubServer.err("Please sign in again.");
		}
		// latitude and longitude are required here; a missing one makes parseDouble throw.
		s.locations.add(new JSONObject().put("memberId", m.getLong("id")).put("latitude", Double.parseDouble(q.get("latitude")))
				.put("longitude", Double.parseDouble(q.get("longitude"))).put("address", q.getOrDefault("address", "")).put("time", s.now()));
		return StubServer.ok().put("status", true);
	}

	private JSONObject pushToken(Map<String, String> q) throws Exception {
		JSONObject m = caller(q);
		// c2dmON true with a c2dmAK stores the member's token, replacing any earlier one; false
		// drops it; any other value, or no caller, changes nothing, and the answer is ok in each
		// case.
		if (m != null && "true".equals(q.get("c2dmON")) && q.containsKey("c2dmAK")) {
			s.pushTokens.put(m.getLong("id"), q.get("c2dmAK"));
		} else if (m != null && "false".equals(q.get("c2dmON"))) {
			s.pushTokens.remove(m.getLong("id"));
		}
		return StubServer.ok();
	}
}
