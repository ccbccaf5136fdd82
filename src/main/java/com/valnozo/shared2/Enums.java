/*
 * Shared enums are grouped as static nested types so other code can refer to fixed sets of
 * constants by name. Most of them (MapZoom, JSONAction, JSONParameter, Temperature, Page) bind
 * each constant to one fixed value set in a private constructor and return it through an accessor.
 * Border and SegmentButtonType carry no value beyond their name and ordinal. No state is shared
 * between the enums, and the accessors need no particular call order.
 */
package com.valnozo.shared2;

public class Enums {

	/**
	 * Each constant stores a boxed Float zoom level, which floatValue unboxes; for example,
	 * Venue.floatValue() returns 16.0f.
	 */
	public static enum MapZoom
	{
	    City 		(10f),
	    Airport 	(12f),
	    Venue 		(16f);
	    
	    private Float floatVal;

	    private MapZoom(Float floatVal) {
	    	this.floatVal = floatVal;
	    }
	    
	    public float floatValue() {
	        return this.floatVal;
	    }
	}

	/**
	 * Each action maps to a distinct numeric code kept as a string, so leading zeros such as in
	 * "01" are preserved. The codes have gaps and are not sequential, so a constant's ordinal
	 * cannot stand in for its code.
	 */
	public static enum JSONAction
	{
		GetMemberAndTrips			("01"),
		GetTrip						("02"),
		GetFlight					("05"),
		CreateMember				("06"),
		CreateTrip					("08"),
		GetPorts					("10"),
		GetServiceNumbers			("11"),
		GetWeather					("15"),
		GetAirportGuide				("17"),
		AddParkingReminder			("20"),
		GetAltFlights				("26"),	
		Feedback					("28"),
		DeleteItineraryItem			("29"),
		DeleteTrip					("30"),
		UpdateDetails				("32"),
		GetCurrencyRates			("37"),
		UpdateGCM	 				("45"),
		GetTravelAgentGuide			("46"),
		RequestPassword				("71"),
		ReportLocation				("78"),
		TravelAdvisory				("79"),
		TravelAdvisoryDetail		("80"),
		GetCountries				("82"),
		GetCitiesLike				("83"),
		ChangePassword				("85"),
		ShareTrip					("86"),
		UnShareTrip					("87"),
		GetMember					("102"),
		Memo						("103"),
		ContactUsForTrip			("104");
		
		private final String rv;		//rawValue

	    private JSONAction(String rv) {
	        this.rv = rv;
	    }
	    
	    public String rawValue() {
	        return this.rv;
	    }
	}
	
	/**
	 * Each parameter maps to a short key string. Encrypted and plain variants, such as MemberEmail
	 * "me" and EncryptedMemberEmail "enme", are separate keys.
	 */
	public static enum JSONParameter
	{
		Action			("a"),
		GcmAuthenticationKey ("c2dmAK"),
		Brand			("b"),
		DateFormat		("dfmt"),
		MemberID		("m"),
		MemberUUID		("uuid"),
		EncryptedMemberUUID ("enuuid"),
		MemberEmail		("me"),
		EncryptedMemberEmail ("enme"),
		Password		("pw"),
		EncryptedPassword ("enpw"),
		SubBrand		("sb"),
		TripId			("t"),
		TripFlightId	("tfid"),
		TerminalId		("ti"),
		Direction		("direction");
		
		private final String rv;		//rawValue

	    private JSONParameter(String pv) {
	        this.rv = pv;
	    }
	    
	    public String rawValue() {
	        return this.rv;
	    }
	}
	
	/**
	 * This enum has no stored value, so only name() and the declared ordinal order None, Normal,
	 * Highlighted identify a constant.
	 */
	public static enum Border
	{
	    None, Normal, Highlighted;
	}
	
	public static enum Temperature
	{
	    /**
	     * The single-letter abbreviation is what abbreviation() returns, for example "C" for
	     * Celcius.
	     */
	    Celcius 	("C"),
	    Fahrenheit 	("F");
	    
	    private String abrv;

	    private Temperature(String abrv) {
	    	this.abrv = abrv;
	    }
	    
	    public String abbreviation() {
	        return this.abrv;
	    }
	}

	/**
	 * Raw values do not always match constant names: Trips gives "TRIP_LIST", LastViewedTrip gives
	 * "LAST_TRIP" and TravelAgentGuide gives "AGENCY_GUIDE". For these, valueOf on the raw value
	 * would fail.
	 */
	public static enum Page
	{
		About 				("ABOUT"),
		TravelAgentGuide 	("AGENCY_GUIDE"),
		AirportGuide 		("AIRPORT_GUIDE"),
		BookHotel 			("BOOK_HOTEL"),
		BookRail 			("BOOK_RAIL"),
		CheckIn 			("CHECK_IN"),
		ContactUs 			("CONTACT_US"),
		CustomUrl 			("CUSTOM_URL"),
		Currency 			("CURRENCY"),
		DarwinJourney 		("DARWIN_JOURNEY"),
		Events 				("EVENTS"),
		Example 			("EXAMPLE"),
		Feedback 			("FEEDBACK"),
		Home 				("HOME"),
		Map 				("MAP"),
		ParkingReminder 	("PARKING_REMINDER"),
		Promo 				("PROMO"),
		ReportLocation 		("REPORT_LOCATION"),
		Settings 			("SETTINGS"),
		Terms 				("TERMS"),
		Traffic 			("TRAFFIC"),
		TravelAdvisory 		("TRAVEL_ADVISORY"),
		TravelGuide 		("TRAVEL_GUIDE"),
		TripHome 			("TRIP_HOME"),
		Trips 				("TRIP_LIST"),
		UpdateDetails 		("UPDATE_DETAILS"),
		Url 				("URL"),
		Weather 			("WEATHER"),
		Welcome 			("WELCOME"),
		BookAHotel 			("BOOK_A_HOTEL"),
		HotelList 			("HOTEL_LIST"),
		LastViewedTrip	 	("LAST_TRIP");
		
		private final String rv;		//rawValue

	    private Page(String rv) {
	        this.rv = rv;
	    }
	    
	    public String rawValue() {
	        return this.rv;
	    }
	}
	
	/**
	 * These are plain constants, so name() returns the declared uppercase text, for example
	 * "TICKET_PDF".
	 */
	public static enum SegmentButtonType
	{
	    BLANK, 
	    CHECKIN, 
	    CHECKIN_RAIL, 
	    DETAILS, 
	    EDIT, 
	    FLIGHT_DETAILS, 
	    GUIDE, 
	    INVOICE, 
	    MAP, 
	    SHARE,
	    STATUS_RAIL, 
	    TICKET_PDF,
	    TIMELINE, 
	    WEATHER;
	}

}
