/*
 * Lets the user email the invoice either to their own address or to another recipient, picked from
 * the device contacts or typed in. The invoice JSON comes from the intent, or from AppController
 * as a fallback; it supplies the link, member, trip, destination and post URL. Contacts load only
 * with READ_CONTACTS permission, and the list is rebuilt from the cached contacts each time the
 * name or email field changes. Share validates the address and asks whether to add a message: OK
 * opens an editor for subject and body, while "No thanks" sends the default text. Each send is
 * posted by DataManagerPost, and postHandler routes the result to posted, which reports success or
 * failure and resets the form.
 */
package com.valnozo.shared;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.LongSparseArray;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.ManticActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityInvoiceShare extends ManticActivity {

	private static final String TAG = "ActivityInvoiceShare";

	// screen components
	private LinearLayout mainLayout;
	private LinearLayout extraLayout;
	private TextView topLabel;
	private TextView individualLabel;
	private TextView withMeLabel;
	private EditText nameField;
	private EditText emailField;
	private Button shareButton;
	private Button withMeButton;
	private Button sendButton;
	private Button cancelButton;
	private TextView bodyLabel;
	private TextView subjectLabel;
	private EditText subjectField;
	private EditText bodyField;
	private ListView contactsListView;

	// sharing state
	private String encryptedLink = "";
	/**
	 * -1 means the invoice JSON gave no id; configureInvoiceGlobals then falls back to
	 * AppController's member or trip id.
	 */
	private long memberId = -1;
	private long tripId = -1;
	private String emailSubject = "";
	private String emailBodyHTMLWithMe = "";
	private String emailBodyHTMLShare = "";
	private String emailAddress = "";
	private String name = "";
	private String destination = "";
	private String urlString = "";
	private String bodyContent = "";
	private String subjectContent = "";
	private String givenName = "";

	/**
	 * Either "me" or "someone else". It is set just before each share, and posted uses it to pick
	 * the success message.
	 */
	private String sendingTo = "me";

	// data
	private List<AddressBookContact> originalContactsList;
	/**
	 * Rows built for the current filter. The row-click listener reads the same list, so it must
	 * match the adapter's data.
	 */
	private ArrayList<HashMap<String, String>> contactsList;
	private JSONObject invoiceJSON;
	
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setActivityBarTitle(R.string.title_Invoice);
		theme = VersionTheme.currentTheme(getApplicationContext());

		String invoiceJSONString = getIntent().getStringExtra("invoiceJSON");
		if (invoiceJSONString != null) {
			try {
				invoiceJSON = new JSONObject(invoiceJSONString);
				if (invoiceJSON != null) {
					Utils.debug(TAG, "invoiceJSON = " + invoiceJSON.toString());
				}				
			} catch (JSONException e) {
				Utils.error(TAG, e.getMessage());
			}
		}
		
		// Contacts are loaded before the layout exists when permission is already granted.
		// Otherwise permission is requested and loading waits for onRequestPermissionsResult.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {
			// load up the table of contacts
			loadContacts();
		} else {
			ActivityCompat.requestPermissions(this,
					new String[]{Manifest.permission.READ_CONTACTS},
					102);
		}
		
		setContentView(R.layout.activity_invoice_share);	
		
		instantiateNavElements();
		findElements();
		configureElements(false);

		applyTheme();
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case 102:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
				// load up the table of contacts
				loadContacts();
				// The list was already built empty in configureElements, so it has to be rebuilt
				// once contacts arrive. The views exist by this point. The filters are passed as
				// null, so any text already typed is ignored until the next edit.
				configureContactsList(null, null);
			}
			break;
		default:
			break;
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {
		super.onStop();
		if (progressIndicator != null) {
			stopProgress(TAG);
		}		
	}
	
	@Override
	protected void findElements() {

		// screen components
		mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
		extraLayout = (LinearLayout)findViewById(R.id.extraLayout);
		topLabel = (TextView)findViewById(R.id.topLabel);
		individualLabel = (TextView)findViewById(R.id.individualLabel);
		withMeLabel = (TextView)findViewById(R.id.withMeLabel);
		bodyLabel = (TextView)findViewById(R.id.bodyLabel);
		subjectLabel = (TextView)findViewById(R.id.subjectLabel);
		nameField = (EditText)findViewById(R.id.nameField);
		emailField = (EditText)findViewById(R.id.emailField);
		subjectField = (EditText)findViewById(R.id.subjectField);
		bodyField = (EditText)findViewById(R.id.bodyField);		
		withMeButton = (Button)findViewById(R.id.withMeButton);
		shareButton = (Button)findViewById(R.id.shareButton);
		sendButton = (Button)findViewById(R.id.sendButton);
		cancelButton = (Button)findViewById(R.id.cancelButton);
		contactsListView = (ListView)findViewById(R.id.contactsList);
		
		super.findElements();
	}
	
	@Override
	protected void configureElements(boolean alreadyInPair) {
		super.configureElements(alreadyInPair);

		withMeButton.setOnClickListener(withMeButtonListener);
		shareButton.setOnClickListener(shareButtonListener);
		sendButton.setOnClickListener(sendButtonListener);
		cancelButton.setOnClickListener(cancelButtonListener);
		
		// set up text listener
		emailField.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				// Every keystroke in either field rebuilds the whole list and adapter from the
				// cached contacts, using both fields' current text as filters.
				configureContactsList(emailField.getText().toString(), nameField.getText().toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}

		});

		nameField.addTextChangedListener(new TextWatcher(){
			@Override
			public void afterTextChanged(Editable s) {
				configureContactsList(emailField.getText().toString(), nameField.getText().toString());
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
			}

		});

		topLabel.setText(getString(R.string.instruction_share_invoice));
		
		configureInvoiceGlobals();
		
		configureContactsList(null, null);
	}
	
	/**
	 * Fills the message templates and the sharing fields. It must run before any share, because
	 * share reads encryptedLink, memberId, tripId and urlString.
	 */
	protected void configureInvoiceGlobals() {
		
		emailSubject = getString(R.string.text_email_subject);
		emailBodyHTMLWithMe = getString(R.string.text_bodyHTML);
		emailBodyHTMLShare = getString(R.string.text_bodyHTML2);

		// get this from preferences instead!!!
		urlString = VersionConstants.sharedinstance().serverWebDomain() + "/streamws/odi/emailPDFs.json";

		// The intent extra takes priority; AppController's invoice is used only when the extra was
		// missing or failed to parse.
		if (invoiceJSON == null) {
			invoiceJSON = AppController.sharedInstance().getInvoiceJSON();
		}
		
		if (invoiceJSON != null) {

			encryptedLink = Utils.getStringFromJSON(invoiceJSON, "encryptedLink", "");
			memberId = Utils.getLongFromJSON(invoiceJSON, "memberId", -1);
			if (memberId == -1) {
				memberId = AppController.sharedInstance().memberId();
			}
			tripId = Utils.getLongFromJSON(invoiceJSON, "tripId", -1);
			if (tripId == -1) {
				tripId = AppController.sharedInstance().tripID();
			}

			destination = Utils.getStringFromJSON(invoiceJSON, "destination", "");

			// A "domain" value in the invoice replaces the whole default post URL, not just its
			// host.
			urlString = Utils.getStringFromJSON(invoiceJSON, "domain", urlString);

		}

		if (urlString.indexOf("http:") == 0) {
			urlString = urlString.replace("http:", "https:");
		}
		
		// If memberDetails has no "givenName", the error is logged and givenName stays "". The
		// signature line then ends with an empty name.
		try {
			givenName = AppController.sharedInstance().memberDetails().getString("givenName");
		} catch (JSONException e) {
			Utils.error(TAG, e.getMessage());
		}

		bodyContent = emailBodyHTMLShare;
		subjectContent = emailSubject;

	}
	
	/**
	 * Builds a new adapter on each call instead of updating the old one. The click listener fills
	 * the name and email fields from the tapped row and moves focus to the share button.
	 */
	private void configureContactsList(String emailFilter, String nameFilter) {

		contactsList = populateContactsList(emailFilter, nameFilter);
		ManticAdapterNoTheme adapter = new ManticAdapterNoTheme(getApplicationContext(), contactsList,
				R.layout.listrow_small,
				new String[] { "image", "titleText", "sectionHeader" }, new int[] {
						R.id.iconView, R.id.titleText, R.id.sectionHeader }, this, theme);

		contactsListView.setAdapter(adapter);
		contactsListView.setOnItemClickListener (new AdapterView.OnItemClickListener()  {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

				// The "no contacts" placeholder row has no "name" or "email" keys, so tapping it
				// puts no contact details into the fields.
				if ((contactsList != null) && (position < contactsList.size())) {

					HashMap<String, String> item = contactsList.get(position);
					nameField.setText(item.get("name"));
					emailField.setText(item.get("email"));

					shareButton.setFocusable(true);
					shareButton.setFocusableInTouchMode(true);
					shareButton.requestFocus();

				}
			}

		});
		contactsListView.setScrollbarFadingEnabled(false);

	}

	/**
	 * Returns rows for the adapter. An empty cache gives a single "no contacts" row. Otherwise
	 * each contact with a name and at least one email gives at most one row, keyed by its first
	 * email.
	 */
	private ArrayList<HashMap<String, String>> populateContactsList(String emailFilter, String nameFilter) {

		ArrayList<HashMap<String, String>> contactsList = new ArrayList<HashMap<String, String>>();
		
		if ((originalContactsList == null) || (originalContactsList.size() == 0)) {
			// no contacts
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("titleText", getString(R.string.text_no_contacts));
			item.put("image", "none");
			contactsList.add(item);
		} else {
			// populate with contacts
			ArrayList<String> existingEmails = new ArrayList<String>();
			for (int i = 0; i < originalContactsList.size(); i++) {

				AddressBookContact contact = null;
				try {
					contact = originalContactsList.get(i);
				} catch(Exception e) {

				}

				if (contact != null) {

					ArrayList<String> emails = contact.getEmails();
					String name = contact.getName();
					if ((name != null) && (emails != null) && (emails.size() > 0)) {
						// treat the first one as the primary one

						String email = emails.get(0);
						HashMap<String, String> item = new HashMap<String, String>();
						boolean addThis = true;
						// With no filters every contact passes. Otherwise a case-insensitive
						// substring match on the first email or on the name is enough. For
						// example, name filter "ann" matches a contact named "Joanne" even when
						// the email does not match.
						if (((emailFilter == null) || (emailFilter.length() == 0)) && ((nameFilter == null) || (nameFilter.length() == 0))) {
							// no filter, show them all
						} else if ((emailFilter != null) && (emailFilter.length() > 0) && (email.toLowerCase().indexOf(emailFilter.toLowerCase()) > -1)) {
							// email matches the filter
						} else if ((nameFilter != null) && (nameFilter.length() > 0) && (name.toLowerCase().indexOf(nameFilter.toLowerCase()) > -1)) {
							// name matches the filter
						} else {
							addThis = false;
						}

						// loadContacts adds the same contact once per email row, so this exact,
						// case-sensitive email check keeps the repeats out of the list.
						if (existingEmails.contains(email)) {
							addThis = false;
						}

						if (addThis) {
							item.put("titleText", name + " " + email);
							item.put("name", name);
							item.put("email", email);
							// Only the first row added gets the section heading; later rows get an
							// empty header.
							if (contactsList.isEmpty()) {
								item.put("sectionHeader", getString(R.string.subtitle_Share_with_a_contact));		
							} else {
								item.put("sectionHeader", "");									
							}
							item.put("image", "none");
							contactsList.add(item);

							existingEmails.add(email);
						}

					}
				}
			}

		}

		return contactsList;

	}

	private void applyTheme() {

		if (theme != null) {
			topLabel.setTextColor(theme.getTextColorForStandardScreen());
			individualLabel.setTextColor(theme.getTextColorForStandardScreen());
			withMeLabel.setTextColor(theme.getTextColorForStandardScreen());
			bodyLabel.setTextColor(theme.getTextColorForFormLabels());
			subjectLabel.setTextColor(theme.getTextColorForFormLabels());
		}

	}
		
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreateContextMenu(android.view.ContextMenu, android.view.View, android.view.ContextMenu.ContextMenuInfo)
	 */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(contextMenu, view, menuInfo);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onContextItemSelected(android.view.MenuItem)
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		return super.onContextItemSelected(menuItem);
	}

	/**
	 * Rebuilds originalContactsList from the contacts provider, sorted by the alternative sort
	 * key.
	 */
	private void loadContacts() {
		
		originalContactsList = new LinkedList<AddressBookContact>();

		// Groups the provider's per-email data rows by contact id, so all emails of one contact
		// collect on one AddressBookContact.
		LongSparseArray<AddressBookContact> map = new LongSparseArray<AddressBookContact>();

		long startTime = System.currentTimeMillis();
		
		String[] arrProjection =        {
			      ContactsContract.Data.MIMETYPE,
			      ContactsContract.Data.CONTACT_ID,
			      ContactsContract.Data.DISPLAY_NAME,
			      ContactsContract.CommonDataKinds.Email.DATA,
			      ContactsContract.CommonDataKinds.Email.TYPE
			};
		String[] arrSelectionArgs = { ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE };

		Uri uri = ContactsContract.Data.CONTENT_URI;
		ContentResolver cr = getContentResolver();

		// Permission is checked again here because this method is also reached from the permission
		// callback. A denial shows an error and leaves the list empty.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED) {

			Cursor cursor = cr.query(
					uri, 
					arrProjection,
					ContactsContract.Data.MIMETYPE + " in (?, ?)",
					arrSelectionArgs,
					ContactsContract.Contacts.SORT_KEY_ALTERNATIVE            
			);

			int columnIndexMimeType =    cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
			int columnIndexCid =         cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
			int columnIndexDisplayName = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
			int columnIndexEmail =       cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
			int columnIndexType =        cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);

			while (cursor.moveToNext()) {

				long contactId = cursor.getLong(columnIndexCid);
				AddressBookContact contact = map.get(contactId);
				if (contact == null) {
					contact = new AddressBookContact(contactId, cursor.getString(columnIndexDisplayName), getResources());
					map.put(contactId, contact);
				}

				int type = cursor.getInt(columnIndexType);
				String email = cursor.getString(columnIndexEmail);
				String mimetype = cursor.getString(columnIndexMimeType);
				if (mimetype.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
					// A contact whose display name equals one of its emails gets its name cleared.
					// populateContactsList still lists it, with an empty name.
					contact.addEmail(email);

					//TODO: This needs to be fixed, we shouldn't be using email as name, especially if we're displaying it later.
					if (email.equals(contact.getName())) {
						contact.setName("");
					}
				}

				// This runs for every row, so a contact with two emails is added to the list
				// twice. populateContactsList later removes the duplicates.
				if ((contact.getEmails() != null) && (contact.getEmails().size() > 0)) {
					originalContactsList.add(contact);
				}

			}

			long endTime = System.currentTimeMillis();
			cursor.close();
			
		} else {
			Utils.displayMessage(this, getString(R.string.alert_title_Error), 
			getString(R.string.alert_permissionDenied_Contact));
		}
		
	}
	
	/**
	 * The prompt's "~REPLACE~" is filled with the entered name, or with the email address when no
	 * name was given. OK opens the message editor and "No thanks" sends right away. Any exception
	 * while building the dialog is only logged.
	 */
	protected void displayExtraMessage() {

		try {

			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityInvoiceShare.this);

			String message = getString(R.string.alert_add_a_message);
			if (name.length() > 0) {
				// we have a name
				message = message.replace("~REPLACE~", name);
			} else {
				// use the email address
				message = message.replace("~REPLACE~", emailAddress);
			}
			builder.setMessage(message);
			builder.setPositiveButton(getString(R.string.button_OK), new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int id) {
					displayExtraView();
				}

			});

			builder.setNegativeButton(R.string.button_No_thanks, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					noThanksClicked();
				}

			});

			builder.show();

		} catch (Exception e) {
			Utils.error(TAG, e.toString());
		}

	}

	private void displayExtraView() {

		Utils.debug(TAG, "OK clicked");
		setEmailContentForShared();
		mainLayout.setVisibility(LinearLayout.GONE);
		extraLayout.setVisibility(LinearLayout.VISIBLE);

	}

	/**
	 * Builds the default body for another recipient. For example, with name N, destination D and
	 * given name G, the body is "N", a blank line, the share template followed by " <to> D.",
	 * another blank line, then "<Regards> G". Without a name, only the template and destination
	 * part remain.
	 */
	private void setEmailContentForShared() {

		bodyContent = emailBodyHTMLShare;
		if ((destination != null) && (destination.length() > 0)) {
			bodyContent += " " + getString(R.string.word_to) + " " + destination + ".";
		}
		if (name.length() > 0) {
			// we have a name
			bodyContent = name + "\n\n" + bodyContent;
			bodyContent += "\n\n" + getString(R.string.text_Regards) + " " + givenName;		
		}
		bodyField.setText(bodyContent);
		subjectField.setText(subjectContent);

	}

	/**
	 * Changes only the content fields, not the editor views, because sending to self skips the
	 * editor.
	 */
	private void setEmailContentForMe() {

		bodyContent = emailBodyHTMLWithMe;
		subjectContent = getString(R.string.text_email_subject);

	}

	/**
	 * Cancel passes true, which forgets the chosen recipient and rebuilds the default content in
	 * the editor. Send passes false, so the edited text it has just read is kept.
	 */
	private void hideExtraView(boolean clearEmail) {

		if (clearEmail) {
			emailAddress = "";
			name = "";
			setEmailContentForShared();
		}
		extraLayout.setVisibility(LinearLayout.GONE);
		mainLayout.setVisibility(LinearLayout.VISIBLE);

	}

	/**
	 * An empty or badly formed address shows the same error. Only a valid address is stored in
	 * name and emailAddress before the prompt.
	 */
	private void shareButtonClicked() {

		String emailError = getString(R.string.alert_Email_invalid);

		if (!((emailField.getText() != null) && (emailField.getText().length() != 0))) {
			Utils.displayMessage(ActivityInvoiceShare.this, getString(R.string.alert_title_Error), emailError);
		} else {

			String email = emailField.getText().toString();
			if (!Utils.validateEmail(email)) {
				Utils.displayMessage(ActivityInvoiceShare.this, getString(R.string.alert_title_Error), emailError);
			} else {

				this.name = nameField.getText().toString();
				this.emailAddress = emailField.getText().toString();
				displayExtraMessage();

			}
		}

	}

	private void sendButtonClicked() {

		// The edited subject and body must be read before anything resets the editor fields.
		subjectContent = subjectField.getText().toString();
		bodyContent = bodyField.getText().toString();
		hideExtraView(false);
		// Clearing the inputs fires the text watchers, so the contact list goes back to
		// unfiltered. The stored name and emailAddress stay set for the success message.
		nameField.setText("");
		emailField.setText("");
		sendingTo = "someone else";
		share(emailAddress);

	}

	/**
	 * Sends to the address already checked in shareButtonClicked, with the default body built from
	 * the entered name.
	 */
	private void noThanksClicked() {
		setEmailContentForShared();
		sendingTo = "someone else";
		share(emailAddress);
	}

	private void cancelButtonClicked() {
		hideExtraView(true);
	}

	private void withMeButtonClicked() {

		sendToMe();
		
	}

	/**
	 * Sends to the member's own address from AppController, using the self template.
	 */
	private void sendToMe() {

		setEmailContentForMe();
		sendingTo = "me";
		share(AppController.sharedInstance().memberEmail());
	}

	/**
	 * Sends a single recipient and a single invoice link. A JSONException is only logged, and the
	 * request is still sent with whatever fields were added before the failure.
	 */
	private void share(String recipient) {

		JSONObject paramsObject = new JSONObject();
		try {
			paramsObject.put("b", VersionConstants.sharedinstance().brand());
			paramsObject.put("sb", VersionConstants.sharedinstance().subBrand());
			paramsObject.put("cc", "");

			JSONArray emailAddresses = new JSONArray();
			emailAddresses.put(recipient);
			paramsObject.put("emailAddresses", emailAddresses);

			JSONArray attachments = new JSONArray();
			attachments.put(encryptedLink);
			paramsObject.put("itineraryEmailLinks", attachments);

			paramsObject.put("memberId", memberId);
			paramsObject.put("tripId", tripId);

			paramsObject.put("emailSubject", subjectContent);
			// The body is sent as HTML, so each newline becomes a <br/> tag. Typed paragraph
			// breaks survive this way.
			paramsObject.put("emailBodyHTML", bodyContent.replace("\n", "<br/>"));

		} catch (JSONException e) {
			Utils.error(TAG, e.getMessage());
		}

		// The result comes back later as a Message on postHandler. This method does not wait for
		// it.
		DataManagerPost dmp = new DataManagerPost(paramsObject, null, postHandler, "pdfs",  urlString);
		dmp.start();

		// Resets to the default share content right after the send starts. The request already
		// holds the strings it was built with.
		bodyContent = emailBodyHTMLShare;
		subjectContent = emailSubject;

	}

	/**
	 * what == 1 means success. Any other value is a failure, and the "errors" string from the
	 * message bundle is appended when present.
	 */
	private void posted(Message msg) {
		if (msg.what == 1) {

			//success
			String message = getString(R.string.alert_invoice_shared);

			String emailRecipient;

			// A self send gets its own message. Otherwise the shared message names the recipient,
			// preferring the entered name over the email.
			if (sendingTo.equals("me")) {
				message = getString(R.string.alert_invoice_sent);
			} else {
				if ((name != null) && (name.length() > 0))
					emailRecipient = name;
				else
					emailRecipient = emailAddress;

				message = message.replace("~REPLACE~", emailRecipient);
			}

			Utils.displayMessage(ActivityInvoiceShare.this, getString(R.string.alert_title_Success),
					message);			
			emailField.setText("");
			nameField.setText("");

		} else {

			String messagePart1 = getString(R.string.alert_invoice_share_failed);

			String message = messagePart1;
			Bundle bundle = msg.getData();

			if ((bundle != null) && (bundle.getString("errors") != null)) {
				message += " ";
				message += bundle.getString("errors");
			}

			Utils.displayMessage(ActivityInvoiceShare.this, getString(R.string.alert_title_Error),
					message);
		}

		// Both outcomes clear the inputs and rebuild the default content, so the next share starts
		// fresh.
		nameField.setText("");
		emailField.setText("");
		setEmailContentForShared();
	}

	// OnClickListeners for this activity

	private View.OnClickListener shareButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			shareButtonClicked();
		}

	};

	private View.OnClickListener withMeButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			withMeButtonClicked();
		}

	};

	private View.OnClickListener sendButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			sendButtonClicked();
		}

	};

	private View.OnClickListener cancelButtonListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			cancelButtonClicked();
		}

	};

	// receives the result of the share post
	private final Handler postHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Passes the post result to posted. The handler is created with the activity, so its
			// messages are handled on the UI thread.
			ActivityInvoiceShare.this.posted(msg);
		}

	};

}
