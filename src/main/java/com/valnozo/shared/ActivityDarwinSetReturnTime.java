/*
 * Screen that shows the two station names passed by the launching intent and lets the user pick a
 * return time on a 24-hour time picker. onCreate sets the theme and layout, then looks up views,
 * configures them and applies a brand-based background, in that order, since configuration uses
 * the views found first. Pressing the find-trains button sends the chosen hour and minute, as
 * strings, plus both station codes to ActivityDarwinReturn, started for a result with request code
 * 201.
 */
package com.valnozo.shared;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import com.valnozo.shared2.ManticActivity;

/**
 * 
 * A class to allow the input of a return time.
 */
public class ActivityDarwinSetReturnTime extends ManticActivity implements DatePickerDialog.OnDateSetListener
{
	private static final String TAG = "ActivityDarwinSetReturnTime";

	private String 		APIString;
	private TextView 	lvStations;
	private int			mYear;
	private int			mMonth;
	private int			mDay;
	private int 		mHour;
	private int			mMinute;
	private TextView 	tvFromStation;
	private TextView 	tvToStation;
	private LinearLayout	mainLayout;
	private LinearLayout btnReturning;
	private TimePicker	tpReturn;
	private TextView	tvReturnTime;
	private Button	btnFindTrains;
	/**
	 * Station codes copied from the "fromCRS" and "toCRS" extras; they stay null when the activity
	 * starts without extras and are then forwarded as null.
	 */
	private String fromCode;
	private String toCode;

	private View.OnClickListener getReturnTime = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
		}
	};

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		theme = VersionTheme.currentIntroTheme(getApplicationContext());
		setContentView(R.layout.activity_darwin_set_return_time);

		instantiateNavElements();
		findElements();
		configureElements(true);
		applyTheme();
	}

	@Override
	protected void onStop() 
	{
		super.onStop();
		// A progress indicator is stopped only when one exists.
		if (progressIndicator != null)
		{
			this.stopProgress("ActivityDarwinSetReturnTime");
		}
	}

	@Override
	protected void findElements()
	{
		mainLayout		=	(LinearLayout)findViewById(R.id.mainLayout);
		tvFromStation 	=	(TextView)findViewById(R.id.tvFromStation);
		tvToStation 	=	(TextView)findViewById(R.id.tvToStation);
		btnReturning	=	(LinearLayout)findViewById(R.id.btnReturning);
		btnFindTrains	=	(Button)findViewById(R.id.btnFindTrains);
		
		super.findElements();
	}
	
	@Override
	protected void configureElements(boolean landscapeMode)
	{
		super.configureElements(landscapeMode);

		final Bundle extras = getIntent().getExtras();
		// Without extras, the station text views keep their layout text.
		if (extras != null)
		{
			tvFromStation.setText(extras.getString("fromStation"));
			tvToStation.setText(extras.getString("toStation"));
			fromCode = extras.getString("fromCRS");
			toCode = extras.getString("toCRS");
		}
		this.tpReturn	=	(TimePicker)findViewById(R.id.tpReturn);
		// The picker shows a 24-hour clock, and getHour reports 0 to 23.
		tpReturn.setIs24HourView(true);
		this.btnFindTrains.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				int returnHour = tpReturn.getHour();
				int returnMinute = tpReturn.getMinute();
				startProgress("ActivityDarwinSetReturnTime");
				Intent reTrainList = new Intent(ActivityDarwinSetReturnTime.this, ActivityDarwinReturn.class);
				// Values travel as unpadded strings, so a pick of 9:05 sends "9" and "5", and the
				// receiver must parse them.
				reTrainList.putExtra("returnTimeHour", String.valueOf(returnHour));
				reTrainList.putExtra("returnTimeMinute", String.valueOf(returnMinute));
				reTrainList.putExtra("returnFromCRS", fromCode);
				reTrainList.putExtra("returnToCRS", toCode);
				// Request code 201 is also used by openDarwinStation, so results from the two
				// launches share a code.
				startActivityForResult(reTrainList, 201);
				stopProgress("ActivityDarwinSetReturnTime");
			}
		});
	}
	
	private void applyTheme() 
	{
		// Only the listed brand and subBrand pairs get a white background; for example brand 11
		// with subBrand 0 or 1 matches, subBrand 2 does not.
		if (
				(VersionConstants.sharedinstance().brand() == 6
					&& VersionConstants.sharedinstance().subBrand() == 1)
				|| (VersionConstants.sharedinstance().brand() == 6 
					&& VersionConstants.sharedinstance().subBrand() == 4)
				|| (VersionConstants.sharedinstance().brand() == 11 
					&& VersionConstants.sharedinstance().subBrand() < 2)
				|| (VersionConstants.sharedinstance().brand() == 16 
					&& VersionConstants.sharedinstance().subBrand() == 0))
		{
			mainLayout.setBackgroundColor(0xffffffff);
		}
	}

	@Override
	public void onDateSet(DatePicker arg0, int arg1, int arg2, int arg3) 
	{
	}

	public void openDarwinStation(int i)
	{
		Integer		theInt 			= Integer.valueOf(i);
		Intent		xActivityDarwin = new Intent(ActivityDarwinSetReturnTime.this, ActivityAbout.class);
			
		// The "html" extra carries the text that Utils.getStringFromLocalOrRemoteFile returns for
		// the "About" html file.
		xActivityDarwin.putExtra("html", Utils.getStringFromLocalOrRemoteFile(this, "About", "html", true, 30000l));
		startActivityForResult(xActivityDarwin, 201);
	}

	private void setUpWebView()
	{
	}
}
