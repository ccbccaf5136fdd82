/*
 * Lets the user share the current trip with a person by name and email, and withdraw existing
 * shares. On creation it reads the trip's "shares" array from AppController. If contacts
 * permission is already held it reads device contacts that have email addresses; if not, it asks
 * for permission and loads them once granted. Two list views show the current shares and a
 * filterable contacts list: typing in either field refilters the contacts, and tapping a contact
 * fills both fields. The share button and the "Unshare" context item start data managers that
 * report to shareHandler, which on success refetches the trip through tripHandler so both lists
 * are rebuilt.
 */
package com.valnozo.shared;

import android.Manifest;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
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

public class ActivityShare extends ManticActivity
{	
	private static final String TAG = "ActivityShare";
	
	private TextView topLabel;
	private TextView individualLabel;
	private EditText nameField;
	private EditText emailField;
	private Button shareButton;
	private ListView currentListView;
	private ListView contactsListView;
	
	/**
	 * The trip's "shares" array as read by loadShares; it stays null until a trip JSON with a
	 * "shares" key is found, and loadShares leaves it unchanged otherwise.
	 */
	private JSONArray currentShares;
	/**
	 * Contacts with at least one email, filled by loadContacts; it stays null while contacts
	 * permission is missing, and populateContactsList then shows a single "No contacts" row.
	 */
	private List<AddressBookContact> originalContactsList;
	/**
	 * Row maps backing the contacts adapter, kept as a field so the item click listener can turn a
	 * list position back into its name and email.
	 */
	private ArrayList<HashMap<String, String>> contactsList;
	private ArrayList<HashMap<String, String>> currentList;

// Life cycle
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setActivityBarTitle(R.string.title_Share_a_trip);
		theme = VersionTheme.currentTheme(getApplicationContext());
		
		// Shares must be loaded before configureElements runs, because populateCurrentList reads
		// currentShares to build the first rows.
		loadShares();

		// With permission already held, contacts load synchronously here; otherwise request code
		// 102 is answered in onRequestPermissionsResult, which loads them and rebuilds the list.
		int granted = ContextCompat.checkSelfPermission(this,  Manifest.permission.READ_CONTACTS);
		if(granted == PackageManager.PERMISSION_GRANTED)
		{
			loadContacts();
		}
		else
		{
			 ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.READ_CONTACTS},
						102);
		}

		// The layout must be inflated before findElements, because findViewById returns null for
		// views that do not exist yet.
		setContentView(R.layout.activity_share);

		instantiateNavElements();
		findElements();
		configureElements(false);
		applyTheme();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch(requestCode)
		{
			// 102 is the request code used in onCreate; on grant the contacts list is rebuilt with
			// no filter, so text already typed applies only after the next edit.
			case 102:
			{
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					this.loadContacts();
					configureContactsList(null, null);
				}
				break;
			}
		}

	}

// Load shares
	
	protected void loadShares()
	{
		JSONObject dataJSON;
		
		// Reads the JSON of the trip whose id AppController holds; a null result or a missing
		// "shares" key leaves currentShares as it was.
		dataJSON = AppController.sharedInstance().tripJSON(AppController.sharedInstance().tripID(), false);
		if (dataJSON != null && dataJSON.has("shares"))
			currentShares = Utils.getArrayFromJSON(dataJSON, "shares");
	}
	
// Life cycle
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Stops any running indicator when the screen is left, so a data manager reply that never
		// arrives does not leave it shown.
		if (progressIndicator != null)
			stopProgress("ActivityShare");
	}
	
// UI
	protected void findElements()
	{
		topLabel = (TextView)findViewById(R.id.topLabel);
		individualLabel = (TextView)findViewById(R.id.individualLabel);
		nameField = (EditText)findViewById(R.id.nameField);
		emailField = (EditText)findViewById(R.id.emailField);
		shareButton = (Button)findViewById(R.id.shareButton);
		currentListView = (ListView)findViewById(R.id.currentList);
		contactsListView = (ListView)findViewById(R.id.contactsList);
		super.findElements();
	}
	
	/**
	 * Wires the share button and both text watchers, then builds the two lists; it needs
	 * findElements to have run first, since every view field is used here.
	 */
	protected void configureElements(boolean refreshingData)
	{
		super.configureElements(refreshingData);
		shareButton.setOnClickListener(buttonListener);
		topLabel.setText(getString(R.string.instruction_Share));

		emailField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Both watchers pass the current text of both fields, so the filter always uses
				// the two values together, whichever field changed.
				configureContactsList(emailField.getText().toString(), nameField.getText().toString());
			}
		});
		
		nameField.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				configureContactsList(emailField.getText().toString(), nameField.getText().toString());
			}
		});
		
		configureCurrentList();
		configureContactsList(null, null);
	}
	
	private void configureCurrentList()
	{
		// Both list views get a 2-pixel divider in the theme's separator colour, or a transparent
		// one when the theme reports nullColor; this also runs again after each trip refetch.
		if(theme.getSeparatorColorStandard() != VersionTheme.nullColor)
		{
			currentListView.setDivider(new ColorDrawable(theme.getSeparatorColorStandard()));
			currentListView.setDividerHeight(2);
			contactsListView.setDivider(new ColorDrawable(theme.getSeparatorColorStandard()));
			contactsListView.setDividerHeight(2);
		}
		else {
			currentListView.setDivider(new ColorDrawable(getResources().getColor(R.color.transparent)));
			currentListView.setDividerHeight(2);
			contactsListView.setDivider(new ColorDrawable(getResources().getColor(R.color.transparent)));
			contactsListView.setDividerHeight(2);
		}
		currentList = populateCurrentList();

		ManticAdapterNoTheme adapter = new ManticAdapterNoTheme(this.getApplicationContext(), currentList,
				R.layout.listrow_small, new String[] { "image","titleText","sectionHeader"}, new int[] { R.id.iconView, R.id.titleText, R.id.sectionHeader }, this, theme);
		currentListView.setAdapter(adapter);
		// Taps on a current share do nothing; unsharing works through the long-press context menu
		// registered below.
		currentListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
			}
		});
		currentListView.setScrollbarFadingEnabled(false);
		
		registerForContextMenu(currentListView);
	}
	
	private ArrayList<HashMap<String, String>> populateCurrentList()
	{
		ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>> ();
		HashMap<String, String> map;
		
		// With no shares the list gets one placeholder row; onCreateContextMenu checks the same
		// condition, so that row offers no "Unshare" item.
		if(currentShares == null || currentShares.length() < 1)
		{
			map = new HashMap<String, String> ();
			map.put("titleText", getString(R.string.subtitle_Not_shared));
			map.put("image", "none");
			dataList.add(map);
		}
		else
		{
			for (int i = 0; i < currentShares.length(); i++) {
				JSONObject item = null;
				try {
					item = currentShares.getJSONObject(i);
				} catch (JSONException je) {
				}

				if (item != null) {
					map = new HashMap<String, String>();
					map.put("titleText", Utils.getStringFromJSON(item, "firstName", "") + " " + Utils.getStringFromJSON(item, "lastName", "") + " " + Utils.getStringFromJSON(item, "email", ""));
					// Only the first share carries the section header text; the others get an
					// empty header.
					if (i == 0)
						map.put("sectionHeader", getString(R.string.subtitle_Currently_shared_with));
					else
						map.put("sectionHeader", "");
					map.put("image", "none");
					dataList.add(map);
				}
			}
		}

		return dataList;
	}
	
	private void configureContactsList(String emailText, String nameText)
	{
		contactsList = populateContactsList(emailText, nameText);

		ManticAdapterNoTheme adapter = new ManticAdapterNoTheme(this.getApplicationContext(), contactsList,
				R.layout.listrow_small, new String[] { "image","titleText","sectionHeader"}, new int[] { R.id.iconView, R.id.titleText, R.id.sectionHeader }, this, theme);
		contactsListView.setAdapter(adapter);
		contactsListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// Guards against a position outside the current rows, for example a tap landing
				// while the list is being replaced.
				if (contactsList == null || position >= contactsList.size())
					return;
				
				HashMap<String, String> item;
				
				item = contactsList.get(position);
				// Only real contact rows have "name" and "email" keys; setting the fields fires
				// both watchers, which refilter the list to match the chosen contact.
				nameField.setText(item.get("name"));
				emailField.setText(item.get("email"));
				// Moves focus to the share button so the next step after picking a contact is
				// plain.
				shareButton.setFocusable(true);
				shareButton.setFocusableInTouchMode(true);
				shareButton.requestFocus();
				Utils.displayQuickMessage(ActivityShare.this, getString(R.string.contacts_disclaimer));
			}
		});
		contactsListView.setScrollbarFadingEnabled(false);
	}
	
	private ArrayList<HashMap<String, String>> populateContactsList(String emailFilterText, String nameFilterText)
	{
		ArrayList<HashMap<String, String>> dataList = new ArrayList<HashMap<String, String>> ();
		HashMap<String, String> map;
		
		if(originalContactsList == null || originalContactsList.size() < 1)
		{
			map = new HashMap<String, String> ();
			map.put("titleText", "No contacts");
			map.put("image", "none");
			dataList.add(map);
		}
		else
		{
			// Emails already shown in this pass; a later contact with the same first email is
			// skipped.
			ArrayList<String> listEmails = new ArrayList<String>();
			AddressBookContact contact;
			ArrayList<String> emails;
			String thisName, thisEmail;
			boolean shouldDisplay;
			
			for(int i = 0; i < originalContactsList.size(); i++)
			{
				contact = null;
				try {
					contact = originalContactsList.get(i);
				} catch (Exception e)
				{
					
				}
				
				if(contact != null)
				{
					shouldDisplay = false;
					emails = contact.getEmails();
					thisName = contact.getName();
					
					// A contact is listed only with a non-null name and at least one email, and
					// only its first email is shown and matched against the filter.
					if(thisName != null && emails != null && emails.size() > 0)
					{
						map = new HashMap<String, String> ();
						thisEmail = emails.get(0);
						
						// with a filter, show the contact only if one of the non-empty filters matches it
						if((emailFilterText != null && emailFilterText.length() != 0) || (nameFilterText != null && nameFilterText.length() != 0))
						{
							shouldDisplay = false;
						
							if (emailFilterText != null && emailFilterText.length() > 0 && thisEmail.toLowerCase().indexOf(emailFilterText.toLowerCase()) > -1 )
								shouldDisplay = true;
							else if (nameFilterText != null && nameFilterText.length() > 0 && thisName.toLowerCase().indexOf(nameFilterText.toLowerCase()) > -1 )
								shouldDisplay = true;
						}
						else
							shouldDisplay = true;
						
						// don't display the same email more than once
						if(listEmails.contains(thisEmail))
							shouldDisplay = false;
						
						// The duplicate test compares emails exactly, so the same address in
						// different letter case appears twice.
						if(shouldDisplay)
						{
							map.put("titleText", thisName + " " + thisEmail);
							map.put("name", thisName);
							map.put("email", thisEmail);
							// The section header goes on whichever row is shown first, which
							// depends on the filter.
							if (dataList.isEmpty())
								map.put("sectionHeader", getString(R.string.subtitle_Share_with_a_contact));
							else
								map.put("sectionHeader", "");
							map.put("image", "none");
							dataList.add(map);
							
							listEmails.add(thisEmail);
						}
					}
				}
			}
		}

		return dataList;
	}
	
	private void applyTheme()
	{
		// Text colours are set only when a theme was found; otherwise the layout's own colours
		// stay.
		if(theme != null)
		{
			topLabel.setTextColor(theme.getTextColorForStandardScreen());
			individualLabel.setTextColor(theme.getTextColorForFormLabels());
		}
	}

// Context menu
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		int index;

		// No menu is offered while there are no shares, so the placeholder row cannot be unshared.
		if (currentShares == null || currentShares.length() < 1)
			return;
		
		// The row's list position becomes the menu item id, which onContextItemSelected uses as
		// the index into currentShares.
		index = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
		menu.setHeaderTitle(null);
		
		menu.add(0, index, 0, "Unshare");
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		// The item is recognised by its title text, which must match the string added in
		// onCreateContextMenu.
		if(menuItem.getTitle().equals("Unshare"))
		{
			int index;
			JSONObject item;
			String shareID;
			
			index = menuItem.getItemId(); 
			// The stored position is checked against the shares array, which may have been
			// reloaded since the menu was built.
			if (currentShares != null && index > -1 && index < currentShares.length())
			{
				try {
					item = currentShares.getJSONObject(index);
					if (item != null)
					{
						// A share without an "id" string starts no request, yet the item is still
						// reported as handled.
						shareID = Utils.getStringFromJSON(item, "id", null);
						if (shareID != null)
						{
							DataManagerUnShareTrip dataManager = new DataManagerUnShareTrip(ActivityShare.this,
									shareHandler, getApplicationContext(), shareID);
							// The progress indicator started here is stopped by shareHandler when
							// the data manager replies.
							startProgress(TAG);
							dataManager.start();
						}
					}
				} catch (JSONException je) {
					Utils.error(TAG, "", je);
				}
			}
				
			return true;
		}
		else
		{
		    return super.onContextItemSelected(menuItem);
		}
	}
	
// Click listener
	private View.OnClickListener buttonListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Checks run in order: empty email, then empty name, then email format, and only the
			// first failing check is reported.
			if (emailField.getText() == null || emailField.getText().length() == 0)
				Utils.displayMessage(ActivityShare.this, getString(R.string.alert_title_Error), getString(R.string.alert_Share_no_email));
			else if (nameField.getText() == null || nameField.getText().length() == 0)
				Utils.displayMessage(ActivityShare.this, getString(R.string.alert_title_Error), getString(R.string.alert_Share_no_email));
			else if (Utils.validateEmail(emailField.getText().toString()) == false)
				Utils.displayMessage(ActivityShare.this, getString(R.string.alert_title_Error), getString(R.string.alert_Email_invalid));
			else
			{
				// Sends the trimmed-of-nothing field text as typed; the reply arrives at
				// shareHandler.
				new DataManagerShareTrip(ActivityShare.this, shareHandler, getApplicationContext(), nameField.getText().toString(),
						emailField.getText().toString()).start();
			}
		}
	};
	
// Handler
	private final Handler tripHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Runs after the trip refetch: shares are reloaded from the refreshed trip JSON and
			// both lists are rebuilt, with the contacts filter cleared.
			stopProgress(TAG);
			
			loadShares();
			configureCurrentList();
			configureContactsList(null, null);
		}
	};
	
	private final Handler shareHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			stopProgress(TAG);
			
			// what 1 is success and shows the server's "message"; 6 shows the "error" string; 2
			// reports no connection; any other code only stops the progress indicator.
			if(msg.what == 1)
			{
				Utils.displayMessage(ActivityShare.this, getString(R.string.title_Share_a_trip), msg.getData().getString("message"));
				// Refetches the trip so the new share appears; its reply goes to tripHandler,
				// which rebuilds both lists.
				new DataManagerGetTrip(ActivityShare.this, tripHandler, getApplicationContext(), "" + AppController.sharedInstance().tripID()).start();
				
				// Clearing the fields fires both text watchers, which rebuild the contacts list
				// unfiltered.
				emailField.setText("");
				nameField.setText("");
			}
			else if (msg.what == 6)
				Utils.displayErrorMessage(ActivityShare.this, msg.getData().getString("error"));
			else if(msg.what == 2)
				Utils.displayCantConnectMessage(ActivityShare.this);
		}
	};
	
	private void loadContacts()
	{
		// The list is recreated on each call, so loading again after a permission grant does not
		// add contacts twice.
		originalContactsList = new LinkedList<AddressBookContact>();
		// Groups cursor rows by contact id, so several email rows for one person add to the same
		// AddressBookContact.
		LongSparseArray<AddressBookContact> mapContacts = new LongSparseArray<AddressBookContact>();

		int mimeTypeIdx = 0;

		long startTime = System.currentTimeMillis();

		String[] projection = new String[] {
				ContactsContract.Data.MIMETYPE,
				ContactsContract.Data.CONTACT_ID,
				ContactsContract.Data.DISPLAY_NAME,
				ContactsContract.CommonDataKinds.Email.DATA,
				ContactsContract.CommonDataKinds.Email.TYPE
		};

		String selection = ContactsContract.Data.MIMETYPE + " in (?, ?)";
		String[] selectionArgs = new String[] {
				ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE
		};
		// Rows come back ordered by the alternative sort key, and contacts enter the list in that
		// order.
		String sortOrder = ContactsContract.Contacts.SORT_KEY_ALTERNATIVE;

		Uri uri = ContactsContract.Data.CONTENT_URI;

		int granted = ContextCompat.checkSelfPermission(this,  Manifest.permission.READ_CONTACTS);
		if(granted == PackageManager.PERMISSION_GRANTED)
		{


			Cursor cursor = getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);

			// Column indexes are looked up once and reused for every row of the cursor.
			mimeTypeIdx = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE);
			int idIdx = cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID);
			int nameIdx = cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME);
			int emailIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA);
			int emailTypeIdx = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE);

			while (cursor.moveToNext()) {

				long contactId = cursor.getLong(idIdx);
				// The first row seen for a contact id creates its object with that row's display
				// name; later rows reuse it.
				AddressBookContact contact = mapContacts.get(contactId);

				if (contact == null) {
					String name = cursor.getString(nameIdx);
					contact = new AddressBookContact(contactId, name, getResources());
					mapContacts.put(contactId, contact);
				}

				int emailType = cursor.getInt(emailTypeIdx);
				String email = cursor.getString(emailIdx);
				String mimeType = cursor.getString(mimeTypeIdx);
				if (mimeType.equals(ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
					contact.addEmail(email);

					// When the display name is just the email itself, the name is cleared, so the
					// row reads as the email alone and only the email filter can match it.
					if (email.equals(contact.getName()))
						contact.setName("");
				}
				// A contact is added after each row that leaves it with an email, so one with two
				// email rows is added twice; populateContactsList shows it once because both
				// entries share the same first email.
				if (contact.getEmails() != null && contact.getEmails().size() > 0)
					originalContactsList.add(contact);
			}

			long endTime = System.currentTimeMillis();

			// Closes the cursor once every row has been read, freeing the query.
			cursor.close();
		}
		else {
				// Reached only if permission is missing when this runs; the user is told contacts
				// cannot be read, and originalContactsList stays empty.
				Utils.displayMessage(ActivityShare.this, getString(R.string.alert_title_Error), getString(R.string.alert_permissionDenied_Contact));
			}

	}
	
}
