/*
 * Runs a currency converter screen that turns an amount in one currency into another using
 * per-currency rates from a JSON object held by AppController. When that object or its currencies
 * array is missing, it falls back to a built-in default object and shows a message. onCreate must
 * run findElements before configureElements and applyTheme, because both use the views that
 * findElements stores. Two indexes, selectedFrom and selectedTo, point into the currencies array.
 * A picker list sets one of them, chosen by the changingFrom and changingTo flags that the from
 * and to buttons raise. Each change of amount, selection or swap calls checkAndCalculate, which
 * rewrites the result labels.
 */
package com.valnozo.shared;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.ManticActivity;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityCurrency extends ManticActivity 
{
	private final static String TAG = "ActivityCurrency";
	/**
	 * Passed to configureElements as its fullReset argument; onCreate clears it for three specific
	 * brand and subBrand pairs.
	 */
	boolean isIntro = true;
	
	// Data
	private JSONObject currencyJSON;
	/**
	 * Filled in configureElements and set to an empty array when no currencies array is found, so
	 * later index lookups fail quietly instead of meeting null.
	 */
	private JSONArray currencies;
	/**
	 * Start at indexes 0 and 1 and keep those values when the saved default codes are not found in
	 * the currencies array.
	 */
	private int selectedFrom = 0;
	private int selectedTo = 1;
	/**
	 * At most one of these flags is true; it tells the picker click handler which index the tapped
	 * row replaces.
	 */
	private boolean changingFrom = false;
	private boolean changingTo = false;
	private String fromCode = "";
	private String toCode = "";
	
	// Data
	private ArrayList<HashMap<String, String>> list;
	/**
	 * Starts as the intent's "msg" extra and may be replaced by the cannot-connect text in
	 * configureElements; a non-null value is shown as an error dialog.
	 */
	private String msg;
    
	// Navigation
	private ImageButton swapButton;
    
    // TextViews
    private TextView disclaimerView;
    private EditText amountField;
    private TextView fromLabel;
    private ImageView fromImage;
    private LinearLayout fromButton;
    private TextView fromArrow;
    private TextView toLabel;
    private ImageView toImage;
    private LinearLayout toButton;
    private TextView toArrow;
    private TextView resultField;
    private TextView resultLabel;
    private TextView providerLabel;
    private TextView updatedLabel;
    
    // Picker View
    private LinearLayout pickerView;
    private ManticListView pickerList;
    private TextView closeButton;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Actionbar title
		mTitle = getString(R.string.title_Currency_converter);
		
		// Screen
		setContentView(R.layout.activity_currency);
		
		// Intent data
		Intent intent = getIntent();
		// Read before configureElements, which only overwrites it when it has to fall back to the
		// default currency data.
		msg = intent.getStringExtra("msg");
		
        // Theme
        if (AppController.sharedInstance().isInTrip() == true) {
            // The theme depends on whether AppController reports a trip in progress; applyTheme
            // and the picker setup both read it.
            theme = VersionTheme.currentTheme(getApplicationContext());
        }
        else {
            theme = VersionTheme.currentIntroTheme(getApplicationContext());
        }
        
        // Elements
        findElements();
        
        // Configure
        if ((VersionConstants.sharedinstance().brand() == 6) && (VersionConstants.sharedinstance().subBrand() == 2)) {
            // These three brand and subBrand pairs get isIntro false, which later reaches
            // configureElements as fullReset.
            isIntro = false;
        }
        else if ((VersionConstants.sharedinstance().brand() == 6) && (VersionConstants.sharedinstance().subBrand() == 5)) {
            isIntro = false;
        }
        else if ((VersionConstants.sharedinstance().brand() == 12) && (VersionConstants.sharedinstance().subBrand() == 0)) {
            isIntro = false;
        }
        configureElements(isIntro);
        
        // Setup nav
        instantiateNavElements();
        
        // Style
        applyTheme();
        
        // Strings
        applyStrings();
	}
    
    @Override
    protected void findElements() 
	{
		// TextViews
        disclaimerView = (TextView) findViewById(R.id.disclaimerView);
        amountField = (EditText) findViewById(R.id.amountField);
		fromLabel = (TextView) findViewById(R.id.fromLabel);
        fromImage = (ImageView) findViewById(R.id.fromImage);
        fromButton = (LinearLayout) findViewById(R.id.fromButton);
        toLabel = (TextView) findViewById(R.id.toLabel);
        toImage = (ImageView) findViewById(R.id.toImage);
        toButton = (LinearLayout) findViewById(R.id.toButton);
        resultField = (TextView) findViewById(R.id.resultField);
        resultLabel = (TextView) findViewById(R.id.resultLabel);
        providerLabel = (TextView) findViewById(R.id.providerLabel);
        updatedLabel = (TextView) findViewById(R.id.updatedLabel);
        
        // Picker View
        pickerView = (LinearLayout) findViewById(R.id.pickerView);
        pickerList = (ManticListView) findViewById(R.id.pickerList);
        closeButton = (TextView) findViewById(R.id.closeButton);
        toArrow = (TextView) findViewById(R.id.toArrow);
        fromArrow = (TextView) findViewById(R.id.fromArrow);
        
        // Nav
        swapButton = (ImageButton) findViewById(R.id.swapButton);
        
        // Make picker visible but faded out
        pickerView.setVisibility(View.VISIBLE);
        // The picker is hidden by full transparency rather than by visibility, so every later show
        // or hide is an alpha animation on a view that stays VISIBLE.
        ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(pickerView, View.ALPHA, 0.f);
        fadeAnim.setDuration(100);
        fadeAnim.start();
        
		// The superclass call comes after this class has found its own views.
		super.findElements();
	}
    
    @Override
    protected void configureElements(boolean fullReset) 
	{
		super.configureElements(fullReset);
        
        // Amount field
        amountField.setFilters(new InputFilter[] {new InputFilter.LengthFilter(10)});
		
        // Labels
        fromArrow.setText("\u25bc");
        toArrow.setText("\u25bc");
        
		// Get currency object
		currencyJSON = AppController.sharedInstance().currencyJSON(false);
        // Either a null object or one without a "currencies" array triggers the fallback to the
        // default data, plus a warning message.
        if ((currencyJSON == null) || (Utils.getArrayFromJSON(currencyJSON, "currencies") == null)) {
            currencyJSON = AppController.sharedInstance().defaultCurrencyJSON();
            msg = getString(R.string.alert_Cant_connect_saved_data);
        }
        
        // Currency json loaded
		if (currencyJSON != null) 
		{
			currencies = Utils.getArrayFromJSON(currencyJSON, "currencies");
            providerLabel.setText(Utils.getStringFromJSON(currencyJSON, "cProvider", ""));
            // The updated label is only set when "cLastUpdate" exists, and it is prefixed with the
            // localized "updated" string.
            String lastUpdate = Utils.getStringFromJSON(currencyJSON, "cLastUpdate", null);
			if (lastUpdate != null) {
                lastUpdate = getString(R.string.label_updated) + " " + lastUpdate;
                updatedLabel.setText(lastUpdate);
            }
            String disclaimer = Utils.getStringFromJSON(currencyJSON, "cDisclaimer", null);
            if ((disclaimer != null) && (disclaimer.length() > 0)) {
                disclaimerView.setText(disclaimer);
            }
		}
        
        // Currency array ok
		if (currencies != null) 
		{
            // Counts matches so the loop can stop once both the from and to defaults are found.
            int found = 0;
            String fromCodeString = VersionSettings.sharedInstance(getApplicationContext()).getDefaultFromCurrency();
            String toCodeString = VersionSettings.sharedInstance(getApplicationContext()).getDefaultToCurrency();
            
            // Find default
            for (int i = 0; i < currencies.length(); i++) {
                JSONObject currencyDetails = null;
                try { currencyDetails = currencies.getJSONObject(i); } catch (JSONException e) { Utils.error(TAG, "", e); }
                if (currencyDetails != null) {
                    String codeString = Utils.getStringFromJSON(currencyDetails, "code", "");
                    // Because of the else-if, an entry matching the from code is never also taken
                    // as the to currency.
                    if (codeString.equals(fromCodeString)) {
                        selectedFrom = i;
                        found++;
                    } 
                    else if (codeString.equals(toCodeString)) {
                        selectedTo = i;
                        found++;
                    }
                    // Stops after two matches. For example, with from code at index 3 and to code
                    // at index 7, the loop breaks at i = 7 with selectedFrom 3 and selectedTo 7.
                    if (found > 1) { break; }
                }
            }
            
            // Setup currency picker
            pickerList.setResizeToFullHeight(false);
            pickerList.setDividerColor(theme.getSeparatorColorStandard());
            pickerList.setBGColor(getResources().getColor(R.color.backgroundColorForFloatingPickerViews));
            pickerList.setTheme(theme, false);
            // The list is built from the same currencies array in the same order, and the click
            // handler uses a row's position directly as the currencies index.
            list = populateList();
            ManticAdapter adapter = new ManticAdapter(getApplicationContext(), list, R.layout.listrow_icon_oneline_simple, new String[] { "image", "title" }, new int[] { R.id.iconView, R.id.titleText }, this, theme);
            adapter.setScaleType(ImageView.ScaleType.CENTER);
            if (theme.getBackgroundImageNameForIntroScreen() != null) adapter.setHeaderStyle(2);
            adapter.setTableStyle(4);
            pickerList.setAdapter(adapter);
            pickerList.setOnItemClickListener(new AdapterView.OnItemClickListener() 
            {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
                {
                    // The position replaces only the side whose button opened the picker; with
                    // neither flag set, a tap just refreshes the labels and fades the picker out.
                    if (changingFrom == true) selectedFrom = position;
                    else if (changingTo == true) selectedTo = position;
                    changingFrom = false;
                    changingTo = false;
                    
                    // Fade picker
                    setFromImage();
                    setToImage();
                    // The 1 ms duration hides the picker almost at once after a choice, unlike the
                    // 1000 ms fades used elsewhere.
                    ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(pickerView, View.ALPHA, 0.f);
                    fadeAnim.setDuration(1);
                    fadeAnim.start();
                    
                    // Calculate
                    checkAndCalculate();
                }
            });
		}
        // Currency array not there
        else {
            // Later code can call currencies.getJSONObject without a null check; on an empty array
            // those calls throw, are caught, and change nothing.
            currencies = new JSONArray();
        }
		
        // Display any error
        if (msg != null) {
            Utils.displayMessage(ActivityCurrency.this, getString(R.string.alert_title_Error), msg);
        }
        
        // Amount field
        amountField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amountField.addTextChangedListener(new TextWatcher() 
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Recalculates on every keystroke, so the result tracks the amount as it is typed.
                checkAndCalculate();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
        amountField.setOnEditorActionListener(new TextView.OnEditorActionListener() 
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) 
            {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    // Returning false leaves the Done action to the default handling after
                    // recalculating.
                    checkAndCalculate();
                }
                return false;
            }
        });
        amountField.setOnFocusChangeListener(new View.OnFocusChangeListener() 
        {
            @Override
            public void onFocusChange(View v, boolean hasFocus) 
            {
                // Close picker on focus
                if ( hasFocus ) {
					// Focusing the amount field fades the picker out but leaves changingFrom and
					// changingTo set, so a row tap still applies to that side.
					ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(pickerView, View.ALPHA, 0.f);
					fadeAnim.setDuration(1000);
					fadeAnim.start();
                }
            }
        });
        
		// Close picker on touch
        amountField.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
                // Close picker
                ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(pickerView, View.ALPHA, 0.f);
				fadeAnim.setDuration(1000);
				fadeAnim.start();
			}
		});
        
        // Set images
        setFromImage();
        setToImage();
        
        // From button
        fromButton.setClickable(true);
        fromButton.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
                // Close keyboard
                closeKeyboard();
                
				// Fade picker view in
				ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(pickerView, View.ALPHA, 1.f);
				fadeAnim.setDuration(1000);
				fadeAnim.start();
                
                // Marks the from side as the one the next picker row tap replaces.
                changingFrom = true;
                changingTo = false;
			}
		});
        
        // To button
        toButton.setClickable(true);
        toButton.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
                // Close keyboard
                closeKeyboard();
                
				// Fade picker view in
				ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(pickerView, View.ALPHA, 1.f);
				fadeAnim.setDuration(1000);
				fadeAnim.start();
                
                changingFrom = false;
                changingTo = true;
			}
		});
        
        // Close button
        closeButton.setClickable(true);
        closeButton.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
                // Close keyboard
                closeKeyboard();
                
				// Fade picker view out
				ObjectAnimator fadeAnim = ObjectAnimator.ofFloat(pickerView, View.ALPHA, 0.f);
				fadeAnim.setDuration(1000);
				fadeAnim.start();
                
                // Closing without choosing clears both flags, so neither index changes.
                changingFrom = false;
                changingTo = false;
			}
		});
        
        // Swap button
        swapButton.setClickable(true);
        swapButton.setOnClickListener(new View.OnClickListener() 
        {
			@Override
			public void onClick(View v) 
			{
                // Close keyboard
                closeKeyboard();
                
                // Do swap
                int newTo = selectedFrom;
                int newFrom = selectedTo;
                selectedFrom = newFrom;
                selectedTo = newTo;
                setFromImage();
                setToImage();
                
                // Calculate
                checkAndCalculate();
                
			}
		});
        
        // Close keyboard on start
        closeKeyboard();
	}
    
    private void applyStrings ()
    {
        
    }
    
    private void applyTheme()
    {
        // With no theme, none of the colors are applied and the layout's own colors remain.
        if (theme != null) 
		{
            fromLabel.setTextColor(getResources().getColor(R.color.customControlTextColor));
			toLabel.setTextColor(getResources().getColor(R.color.customControlTextColor));
            toArrow.setTextColor(getResources().getColor(R.color.customControlTextColor));
            fromArrow.setTextColor(getResources().getColor(R.color.customControlTextColor));
            
            // These two brand and subBrand pairs use the second set of table cell colors; of them,
            // only brand 6 also colors the picker background.
            if (((VersionConstants.sharedinstance().brand() == 6) && (VersionConstants.sharedinstance().subBrand() == 4) || ((VersionConstants.sharedinstance().brand() == 20) && (VersionConstants.sharedinstance().subBrand() == 0)))) {
                resultLabel.setTextColor(theme.getTableCellLabel3Color2());
                updatedLabel.setTextColor(theme.getTableCellLabel2Color2());
                providerLabel.setTextColor(theme.getTableCellLabel2Color2());
                if (VersionConstants.sharedinstance().brand() == 6) {
                    pickerView.setBackgroundColor(theme.getTableCellLabel1Color2());
                }
            }
            else {
                resultLabel.setTextColor(theme.getTableCellLabel3Color());
	            updatedLabel.setTextColor(theme.getTableCellLabel2Color());
	            providerLabel.setTextColor(theme.getTableCellLabel2Color());
            }
            
            // Buttons
            closeButton.setTextColor(theme.getAppTintColor());
            
            // Handle disclaimer on backgroundImage themes
            disclaimerView.setTextColor(theme.getTableHeaderTextColorForBackgroundImageIntro());
            // VersionTheme.nullColor marks that the theme has no disclaimer background, so the
            // layout's background is kept.
            if (theme.getTableHeaderBackgroundColorForBackgroundImageIntro() != VersionTheme.nullColor) {
                disclaimerView.setBackgroundColor(theme.getTableHeaderBackgroundColorForBackgroundImageIntro());
            }
            // setPadding takes pixels, so this is 10 px on every side whatever the screen density.
            disclaimerView.setPadding(10, 10, 10, 10);
        }
    }
    
    // Calculate
    private void checkAndCalculate()
    {
        // Double.valueOf throws NumberFormatException on text such as "" or a lone ".", which
        // leaves amount at -1 and skips calculate, so the previous result stays on screen.
        String amountAsString = amountField.getText().toString();
        double amount = -1;
        try{ amount = Double.valueOf(amountAsString); }
        catch( NumberFormatException e ) { }
        if (amount != -1) calculate(amount);
    }
    
    private void calculate(double amount)
    {
        JSONObject fromObject = null;
        JSONObject toObject = null;
        // An index outside the array makes getJSONObject throw; the catch leaves the object null
        // and nothing is displayed.
        try { fromObject = currencies.getJSONObject(selectedFrom); } catch (JSONException e) { }
        try { toObject = currencies.getJSONObject(selectedTo); } catch (JSONException e) { }

        if ((fromObject != null) && (toObject != null)) 
        {
            // A missing rate reads as -1, and the positive-rate check below rejects it along with
            // zero, which also avoids dividing by zero.
            double fromRate = Utils.getDoubleFromJSON(fromObject, "rate", -1);
            double toRate = Utils.getDoubleFromJSON(toObject, "rate", -1);
            
            if ((fromRate > 0) && (toRate > 0)) 
            {
                // Converts the amount into the common base of the rates, then into the target. For
                // example, fromRate 2, toRate 3 and amount 10 give (1 / 2) * 10 * 3 = 15.
                Double result = ((1 / fromRate) * amount * toRate);
                
                // Add nice number formatting
	            NumberFormat resultNF = NumberFormat.getInstance();
	            resultNF.setMaximumFractionDigits(2);
	            resultNF.setMinimumFractionDigits(2);
	            resultNF.setMinimumIntegerDigits(1);
                
                String fromName = Utils.getStringFromJSON(fromObject, "name", "");
                String toName = Utils.getStringFromJSON(toObject, "name", "");
                // Builds three lines, "<amount> <from name>", "=", and "<result> <to name>", while
                // resultField gets only the formatted result.
                String finalResult = resultNF.format(amount) + " " + fromName + "\n=\n" + resultNF.format(result) + " " + toName;
                
                // Show
	            resultLabel.setText(finalResult);
                resultField.setText(resultNF.format(result));
            }
        }
    }
    
    public void setFromImage() 
    {
        JSONObject fromObject = null;
        try { fromObject = currencies.getJSONObject(selectedFrom); } catch (JSONException e) { }
        if (fromObject != null) {
            // This local variable hides the fromCode field, which stays unchanged.
            String fromCode = Utils.getStringFromJSON(fromObject, "code", null);
            if (fromCode != null) 
            {
                fromLabel.setText(fromCode);
                
                // Load from local storage or remote
                String url = fromCode.toLowerCase();
                Bitmap image = Utils.getImageFromLocalOrRemote(ActivityCurrency.this, url, "png", false, true, 20000);
                // When no image is returned, the previous bitmap stays in place.
                if (image != null) {
                    fromImage.setImageBitmap(image);
                }
            }
        }
    }
    
    public void setToImage() 
    {
        JSONObject toObject = null;
        // Works like setFromImage for the to side, updating toLabel and toImage from selectedTo.
        try { toObject = currencies.getJSONObject(selectedTo); } catch (JSONException e) { }
        if (toObject != null) {
            String code = Utils.getStringFromJSON(toObject, "code", null);
            if (code != null) 
            {
                toLabel.setText(code);
                
                // Load from local storage or remote
                String url = code.toLowerCase();
                Bitmap image = Utils.getImageFromLocalOrRemote(ActivityCurrency.this, url, "png", false, true, 20000);
                if (image != null) {
                    toImage.setImageBitmap(image);
                }
            }
        }
    }
    
	/**
	 * Builds one row map per currency entry that can be read as an object, keyed by "image" and
	 * "title" to match the adapter's from-keys in configureElements.
	 */
	private ArrayList<HashMap<String, String>> populateList()
	{
		ArrayList<HashMap<String, String>> tempList = new ArrayList<HashMap<String, String>>();
		
        if (currencies != null) 
		{
            for (int i = 0; i < currencies.length(); i++) 
            {
                JSONObject currencyDetails = null;
                try { currencyDetails = currencies.getJSONObject(i); } catch (JSONException e) { }
                if (currencyDetails != null) {
                    HashMap<String, String> map = new HashMap<String, String>();
                    // The image key is the fixed prefix followed by the lowercased code; a missing
                    // code leaves only the prefix.
                    map.put("image", "get__f_t_" + Utils.getStringFromJSON(currencyDetails, "code", "").toLowerCase() );
                    map.put("title", Utils.getStringFromJSON(currencyDetails, "name", ""));
                    tempList.add(map);
                }
			}
		}
		
		return tempList;
	}
    
    private void closeKeyboard()
    {
        // Hiding needs the window token of a focused view, so the method does nothing when no view
        // has focus.
        View view = getCurrentFocus();
        if (view != null) { 
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            // HIDE_NOT_ALWAYS hides the keyboard unless the user opened it explicitly.
            imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
    
}
