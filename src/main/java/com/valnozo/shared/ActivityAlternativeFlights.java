/*
 * Shows a sectioned list of alternative flights that an earlier screen left in AppController's
 * temporary JSON store, under the key passed as the "jsonKey" intent extra. onCreate fetches that
 * JSON, removes it, and reads its "alternateServices" array, then inflates the layout and runs
 * findElements, configureElements and applyTheme in that order, so the views exist before they are
 * configured. populateList turns each service into a row map whose keys match the adapter's
 * from-to arrays, and starts a new section whenever the route changes. If there are no services, a
 * message is shown instead, and dismissing it closes the screen.
 */
package com.valnozo.shared;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.ManticActivity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAlternativeFlights  extends ManticActivity
{
	private static final String TAG = "ActivityAlternativeFlights";

	JSONArray alternateServices;
	
	private ManticListViewWithSections listView;
	ArrayList<HashMap<String, String>> list;

	private LinearLayout mainLayout;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		setActivityBarTitle(R.string.title_Alternative_flights);
		
		theme = VersionTheme.currentTheme(getApplicationContext());

		String tempJSONKey = getIntent().getStringExtra("jsonKey");
		
		JSONObject json = null;
		if (tempJSONKey != null)
		{
			json = AppController.sharedInstance().getTempJSON(tempJSONKey);
			// The entry is removed as soon as it is read, so the shared store does not keep the
			// payload after this screen has taken it.
			AppController.sharedInstance().removeTempJSON(tempJSONKey);
		}
		if (json != null)
		{
			// alternateServices stays null when there is no key or no JSON, which sends
			// populateList into its no-results branch.
			alternateServices = Utils.getArrayFromJSON(json, "alternateServices");
		}

        setContentView(R.layout.activity_alternative_flights);

		instantiateNavElements();
		
		findElements();
		
		// The screen is always configured as a non-intro screen.
		configureElements(false);
		
		applyTheme();
    }

	protected void onStop()
	{
		super.onStop();

		if (progressIndicator != null)
		{
			// The progress indicator is stopped when the screen leaves view, so it does not
			// outlive the activity.
			stopProgress("ActivityAlternativeFlights");
		}
	}

    protected void findElements( )
	{		
		mainLayout = (LinearLayout)findViewById(R.id.mainLayout);
		
		listView = (ManticListViewWithSections) findViewById(R.id.listView);
		
		super.findElements();
	}
    
    protected void configureElements(boolean isIntro)
	{
    	super.configureElements(isIntro);
    	
		listView.setDividerHeightToUse(2);
		listView.setDividerColor(theme.getSeparatorColor());
		
		// Set the array list
		list = populateList();
		// The adapter is attached only when there is at least one row; with no rows the list stays
		// empty while the no-results dialog is up.
		if (list != null && !list.isEmpty())
		{
			// Create a new Adapter
			ManticAdapterWithImage adapter = new ManticAdapterWithImage(getApplicationContext(), list, R.layout.listrow_alternative_flight,
				new String[] {"image", "fromLabel", "toLabel", "timeLabel", "dateLabel", "serviceNoLabel", "sectionHeader"},
				new int[] {R.id.iconView, R.id.fromLabel, R.id.toLabel, R.id.timeLabel, R.id.dateLabel, R.id.serviceNoLabel, R.id.sectionHeader}, this, theme);
			
			if (theme.getBackgroundImageNameForStandardScreen() != null)
			{
				adapter.setHeaderStyle(1);
			}
			
			// Set the adapter
			listView.setAdapter(adapter);
		}
    }
    
    private ArrayList<HashMap<String, String>> populateList()
	{
		String lastSectionTitle = "";
		
		ArrayList<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		
		if (alternateServices != null && alternateServices.length() > 0)
		{
			for (int i = 0; i < alternateServices.length(); i++)
			{
				try
				{
					JSONObject jo = alternateServices.getJSONObject(i);
					if (jo != null)
					{
						String to = Utils.getStringFromJSON(jo, "to", "");
						String depTime = Utils.getStringFromJSON(jo, "depTime", "");
						String from = Utils.getStringFromJSON(jo, "from", "");
						String carrierIcon = Utils.getStringFromJSON(jo, "carrierIcon", null);
						String serviceNo = Utils.getStringFromJSON(jo, "serviceNo", "");
						String carrier = Utils.getStringFromJSON(jo, "carrier", "");
						String depDateUni = Utils.getStringFromJSON(jo, "depDateUni", "");
						
						HashMap<String, String> temp = new HashMap<String, String>();

						// A header is written only when the route differs from the previous row's
						// route. For example, the routes A-B, A-B, A-C give the headers "A - B",
						// "", "A - C".
						if (!lastSectionTitle.equals(from + " - " + to))
						{
							temp.put("sectionHeader", from + " - " + to);
							lastSectionTitle = from + " - " + to;
						}
						else
						{
							temp.put("sectionHeader", "");
						}

						temp.put("timeLabel", depTime);
						temp.put("fromLabel", from);
						temp.put("toLabel", to);
						temp.put("dateLabel", depDateUni);
						temp.put("serviceNoLabel", serviceNo + " " + carrier);
	
						if (carrierIcon != null)
						{
							// Rows with no carrierIcon get no "image" key at all.
							temp.put("image", "get__f_t_" + carrierIcon);
						}
						
						list.add(temp);
					}
					
				}
				catch (JSONException e)
				{
					// A malformed entry is skipped and the remaining services are still listed.
					e.printStackTrace();
				}
			}
		}
		else
		{
			// Closing this dialog finishes the activity, because there is nothing to show.
			Utils.displayMessage(ActivityAlternativeFlights.this, getString(R.string.alert_title_Sorry), getString(R.string.alert_No_results),
				new DialogInterface.OnClickListener() 
				{
					public void onClick(DialogInterface d, int w) 
					{
						ActivityAlternativeFlights.this.finish();
					}
				});
		}
		
		return list;
    }
    
    private void applyTheme()
    {
    	// No extra theming for this screen
    }
}
