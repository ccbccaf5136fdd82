/*
 * Shows an HTML introduction passed in the starting intent, with the theme's CSS inserted at a
 * marker, and a button that opens ActivitySignUp for a result. The page is prepared in onCreate
 * before the views are set up, and is loaded into the WebView as the last step.
 */
package com.valnozo.shared;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.valnozo.shared2.ManticActivity;

public class ActivitySignUpIntro extends ManticActivity {
    private static final String TAG = "ActivitySignUpIntro";

//  UI

    private String html;

    private WebView       webView;
    private Button        registerButton;


    private View.OnClickListener buttonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        //  Start the signup activity (for a result)
            Intent i = new Intent(ActivitySignUpIntro.this, ActivitySignUp.class);
            // ActivitySignUp reports back through setResult when its success or activation dialog
            // is dismissed; request code 201 identifies this launch.
            ActivitySignUpIntro.this.startActivityForResult(i, 201);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitle = getString(R.string.title_SignUpIntro);
        Intent i = getIntent();
        html  = i.getStringExtra("html");
        theme = new VersionTheme(getApplicationContext());

        // The CSS marker is replaced only when both the HTML and a theme exist.
        if (html != null && theme != null)
            html = html.replace("<!—CSS—>", theme.css());

        setContentView(R.layout.activity_signup_intro);
        findElements();
        configureElements(true);
        applyTheme();
        setUpWebView();
    }



    @Override
    protected void onStop() {
        super.onStop();
        if (progressIndicator != null)
            stopProgress("ActivitySignUpIntro");
    }


    @Override
    protected void findElements() {
        webView        = (WebView)findViewById(R.id.webView);
        registerButton = (Button)findViewById(R.id.signUpButton);

        super.findElements();
    }


    @Override
    protected void configureElements(boolean isNew) {
        super.configureElements(isNew);

        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        registerButton.setOnClickListener(buttonListener);
    }


    private void applyTheme() {
        if (theme != null) {

        }
    }


    private void setUpWebView() {
        if (html != null) {
            webView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
        }

    }
}
