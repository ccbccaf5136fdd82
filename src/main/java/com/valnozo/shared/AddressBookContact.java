package com.valnozo.shared;

import android.content.res.Resources;

import java.util.ArrayList;

/**
 * One phone contact with its e-mail addresses.
 */
public class AddressBookContact {

	private long id;
	private String name;
	private Resources resources;
	private ArrayList<String> emails = new ArrayList<String>();

	public AddressBookContact(long id, String name, Resources resources) {
		this.id = id;
		this.name = name;
		this.resources = resources;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public ArrayList<String> getEmails() {
		return emails;
	}

	public void addEmail(String email) {
		emails.add(email);
	}

}
