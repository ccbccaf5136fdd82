/*
 * Holds a contact's display name and an e-mail list that starts empty. addEmail appends without
 * checking for duplicates, and getEmails returns that same list, so changes made to it change the
 * contact.
 */
package com.valnozo.shared;

import android.content.res.Resources;

import java.util.ArrayList;

/**
 * One phone contact with its e-mail addresses.
 */
public class AddressBookContact {

	private String name;
	private ArrayList<String> emails = new ArrayList<String>();

	public AddressBookContact(long id, String name, Resources resources) {
		this.name = name;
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
