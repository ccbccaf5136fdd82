package com.valnozo.shared;

/**
 * Base of the GET calls to the own server. Each instance starts with the base URL and the opening
 * of the query; subclasses append "&" parameters in run().
 */
public class DataManager extends Thread {

	protected StringBuilder secureUrlBuilder = new StringBuilder(Utils.baseURL(true));

}
