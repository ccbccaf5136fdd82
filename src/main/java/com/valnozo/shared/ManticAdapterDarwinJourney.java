/*
 * Builds the calling-point list of one journey, one row per station, with a timeline icon that
 * shows where each row sits on the line. Arrival time and status are joined into one detail line,
 * whose colour depends on the status text and the notYetAvailable flag. Only the first row shows
 * the platform, read from the activity. Tapping a row passes its position to the activity's
 * openDarwinStation.
 */
package com.valnozo.shared;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ManticAdapterDarwinJourney extends BaseAdapter {
    Context context;
    ArrayList<String> stationList;
    ArrayList<String> statusList;
    ArrayList<String> stationCRSList;
    ArrayList<String> arrTimeList;
    private ActivityDarwinJourney activity;
    
    private boolean notYetAvailable;
    
    LayoutInflater inflter;
    /**
     * Leaves notYetAvailable false; the second constructor or setNotYetAvailable sets it.
     */
    public ManticAdapterDarwinJourney(Context applicationContext, ArrayList<String> stationList, ArrayList<String> statusList, ArrayList<String> arrTimeList, ArrayList<String> stationCRSList, ActivityDarwinJourney activity) {
        this.context = context;
        this.stationList = stationList;
        this.statusList = statusList;
        this.arrTimeList = arrTimeList;
        this.stationCRSList = stationCRSList;
        this.activity = activity;
        inflter = (LayoutInflater.from(applicationContext));
    }

    public ManticAdapterDarwinJourney(Context applicationContext, ArrayList<String> stationList, ArrayList<String> statusList, ArrayList<String> arrTimeList, ArrayList<String> stationCRSList, ActivityDarwinJourney activity, boolean notYetAvailable) {
        this.context = context;
        this.stationList = stationList;
        this.statusList = statusList;
        this.arrTimeList = arrTimeList;
        this.stationCRSList = stationCRSList;
        this.activity = activity;
        this.notYetAvailable=notYetAvailable;
        inflter = (LayoutInflater.from(applicationContext));
    }
    
    /**
     * Only rows built after this call use the new value, because getView reads the flag each time
     * it inflates a row.
     */
    public void setNotYetAvailable(boolean b){
       this.notYetAvailable=b; 		
    }
    
    @Override
    public int getCount() {
        return stationList.size();
    }
    @Override
    public Object getItem(int i) {
        return null;
    }
    @Override
    public long getItemId(int i) {
        return 0;
    }
    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        view = inflter.inflate(R.layout.listrow_darwin_journey, null);

        TextView titleTextView = (TextView) view.findViewById(R.id.titleText);
        TextView detailTextView = (TextView) view.findViewById(R.id.tvPlatform);
        TextView detailTextView2 = (TextView) view.findViewById(R.id.tvPlatform2);

        // Grab a reference to the Icon imageview
        ImageView iconImageView = (ImageView) view.findViewById(R.id.iconView);
        ImageView infoImageView = (ImageView) view.findViewById(R.id.ivInfo);


        final Integer x=i;
        titleTextView.setText(stationList.get(i));


        // A missing time reads TBC and a missing status reads as empty, so the line is "10:15
        // (Delayed)" when there is a status and just "10:15" or "TBC" when there is none.
        String temp=arrTimeList.get(i);
        if (temp==null || temp.length()==0) {
        	temp="TBC";
        }
        

        
        String temp2=statusList.get(i);
        if (temp2==null) {
        	temp2="";
        }
        
        detailTextView.setText(temp2.length()>0 ? temp + " (" + temp2 + ")" : temp);
        
        // The platform label appears only on row 0; a null platform or the literal text "null"
        // shows TBC instead, and later rows get an empty string.
        if (i==0 && activity!=null && activity.getPlatform()!=null && !activity.getPlatform().equals("null")) {
        	detailTextView2.setText(activity.getString(R.string.darwin_label_platform) + " " + activity.getPlatform());
        } else if (i==0) {
        	detailTextView2.setText(activity.getString(R.string.darwin_label_platform) + " " + "TBC");
        } else {
        	detailTextView2.setText("");
        }
        
        // The on-time test uses the status but the neutral case uses the time: a TBC time or the
        // notYetAvailable flag gives the label colour, and any other status gives the bad colour.
        if(temp2.toLowerCase().indexOf("on time")>-1) {
        	detailTextView.setTextColor(activity.getResources().getColor(R.color.textColorForStatusGood));
        }
        else {
        	if(temp.toLowerCase().equals("tbc") || notYetAvailable){
        		detailTextView.setTextColor(activity.getResources().getColor(R.color.tableCellLabel2Color));
        	}
        	else {
        		detailTextView.setTextColor(activity.getResources().getColor(R.color.textColorForStatusBad));
        	}
        }
        
        // With a single row, position 0 wins, so a lone station gets the top piece and not the
        // bottom one.
        if (i==0){
        	iconImageView.setImageResource(R.drawable.mini_timeline_line_top);
        } else if (i==(getCount()-1)) {
        	iconImageView.setImageResource(R.drawable.mini_timeline_line_bottom);
        } else {
        	iconImageView.setImageResource(R.drawable.mini_timeline_line_full);
        }
        
        infoImageView.setImageResource(R.drawable.info);

        
        

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	activity.openDarwinStation(x);
            }
        });
        return view;
    }
}
