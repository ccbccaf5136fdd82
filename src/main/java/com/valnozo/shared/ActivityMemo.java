/*
 * Lets the user write, edit or delete one memo. If the jsonString extra parses, its "content" and
 * "previous" fill the form for editing and its "id" is sent with each post. Otherwise new-memo
 * instructions are shown and the history is hidden. Send and delete each start a
 * DataManagerPostMemo with the text, the memo id and a delete flag, and the result comes back as a
 * Message to handler. handler stops the progress indicator, starts a trip refresh whose result
 * goes to tripHandler, and shows feedback chosen by the message code.
 */
package com.valnozo.shared;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.valnozo.shared2.AppController;
import com.valnozo.shared2.ManticActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMemo extends ManticActivity
{
    private final static String TAG = "ActivityMemo";

    // elements
    private EditText detailsField;
    private Button sendButton;
    private Button deleteButton;
    private TextView instructionLabel;
    private TextView memoHistoryLabel;
    private TextView memoHistory;

    // data
    private JSONObject memoJSON;

    // listeners
    private View.OnClickListener sendButtonListener = new View.OnClickListener() {
        public void onClick(View view) {

            // memoID stays -1 when no memo was passed or its "id" cannot be read as a long.
            long memoID = -1;
            if (memoJSON != null)
            {
                try {
                    memoID = memoJSON.getLong("id");
                } catch (JSONException e) {

                }
            }
            // handler is read at click time, after field initialisation, so the later-declared
            // field is already set.
            new DataManagerPostMemo(detailsField.getText().toString(), memoID, false, handler).start();
        }
    };

    private View.OnClickListener deleteButtonListener = new View.OnClickListener() {
        public void onClick(View view) {

            long memoID = -1;
            if (memoJSON != null)
            {
                try {
                    memoID = memoJSON.getLong("id");
                } catch (JSONException e) {

                }
            }
            // Delete sends empty content with the delete flag true; the memo id is found the same
            // way as for send.
            new DataManagerPostMemo("", memoID, true, handler).start();
        }
    };

    // handlers
    private final Handler handler = new Handler()
    {
        // Runs for every post result: a trip refresh is started before any feedback, whatever the
        // outcome.
        @Override
        public void handleMessage(Message msg)
        {
            // Stop progress indicator
            stopProgress(TAG);

            // refresh trip
            new DataManagerGetTrip(ActivityMemo.this, tripHandler, getApplicationContext(), AppController.sharedInstance().tripID() + "").start();

            // Code 6 shows the "error" text from the message data, 1 shows its "message" as a
            // success, 3 shows a generic failure, and any other code is treated as a connection
            // failure.
            if (msg.what == 6)
            {
                // Give feedback
                Utils.displayErrorMessage(ActivityMemo.this, msg.getData().getString("error"));
            }
            else if (msg.what == 1)
            {
                Utils.displayMessage(ActivityMemo.this, getString(R.string.alert_title_Success), msg.getData().getString("message"));
            }
            else if (msg.what == 3)
            {
                Utils.displayMessage(ActivityMemo.this, getString(R.string.alert_title_Error), "failed");
            }
            else
            {
                Utils.displayCantConnectMessage(ActivityMemo.this);
            }
        }
    };

    /**
     * Receives the trip refresh result only to stop the progress indicator; the refreshed data is
     * not used here.
     */
    private final Handler tripHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Stop progress indicator
            stopProgress(TAG);
        }
    };

    // METHODS
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mTitle = AppStrings.getStringResourceByName("title_memo", this);

        // get detail json if passed (to edit)
        String detailsJSONAsString = getIntent().getStringExtra("jsonString");
        // A jsonString that is not valid JSON is treated like no memo, giving the new-memo form.
        if (detailsJSONAsString != null)
        {
            try
            {
                memoJSON = new JSONObject(detailsJSONAsString);
            }
            catch (JSONException je)
            {
                memoJSON = null;
            }
        }

        // Then get theme
        theme = VersionTheme.currentTheme(this.getApplicationContext());

        setContentView(R.layout.activity_memo);

        findElements();
        configureElements(false);
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Stops a progress indicator that is still running when the screen is hidden.
        if (progressIndicator != null)
        {
            stopProgress(TAG);
        }
    }

    @Override
    protected void findElements()
    {
        super.findElements();

        detailsField = (EditText)findViewById(R.id.memoDetailsField);
        sendButton = (Button)findViewById(R.id.memoSendButton);
        deleteButton = (Button)findViewById(R.id.memoDeleteButton);
        instructionLabel = (TextView)findViewById(R.id.memoInstructionLabel);
        memoHistoryLabel = (TextView)findViewById(R.id.memoHistoryLabel);
        memoHistory = (TextView)findViewById(R.id.memoHistory);
    }

    @Override
    protected void configureElements(boolean listData)
    {
        super.configureElements(listData);

        // configure elements
        if (memoJSON != null)
        {
            // Content is optional: if it is missing, the field stays empty but the edit
            // instructions still show.
            String memoContent = null;
            try
            {
                memoContent = memoJSON.getString("content");
            }catch (JSONException e) {}
            if (memoContent != null)
            {
                detailsField.setText(memoContent);
            }
            instructionLabel.setText(AppStrings.getStringResourceByName("instructions_memo_edit", this.getApplicationContext()));

            // History is shown only when the memo has a "previous" entry; otherwise both the label
            // and the text are hidden.
            String previousStr = null;
            try
            {
                previousStr = memoJSON.getString("previous");
            }catch (JSONException e) {}
            if (previousStr != null)
            {
                memoHistory.setText(previousStr);
                memoHistoryLabel.setText("History");
            }
            else
            {
                memoHistory.setVisibility(View.GONE);
                memoHistoryLabel.setVisibility(View.GONE);
            }
        }
        else
        {
            instructionLabel.setText(AppStrings.getStringResourceByName("instructions_memo_booker", this.getApplicationContext()));
            memoHistoryLabel.setVisibility(View.GONE);
            memoHistory.setVisibility(View.GONE);
        }

        // Delete is wired in both modes; without a memo it posts with id -1.
        sendButton.setText(getString(R.string.button_Send));
        sendButton.setOnClickListener(sendButtonListener);

        deleteButton.setOnClickListener(deleteButtonListener);
    }
}
