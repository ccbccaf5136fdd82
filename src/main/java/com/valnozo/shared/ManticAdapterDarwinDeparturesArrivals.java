/*
 * Builds the rows of a departures or arrivals board from parallel string lists, one row per index.
 * Each getView call fills in the station, platform, scheduled time and estimated time, and colours
 * the estimate by its wording.
 */
package com.valnozo.shared;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ManticAdapterDarwinDeparturesArrivals extends BaseAdapter {
    Context context;
    ArrayList<String> stationList;
    ArrayList<String> platformList;
    ArrayList<String> stdList;
    ArrayList<String> etdList;
    ArrayList<String> delayReasonList;
    
    private ActivityDarwinDepartureArrival activity;

    LayoutInflater inflter;
    
    /**
     * All lists are read by the same index and getCount uses stationList, so every list read in
     * getView must be at least as long as it.
     */
    public ManticAdapterDarwinDeparturesArrivals(Context applicationContext, ArrayList<String> stationList, ArrayList<String> platformList, ArrayList<String> stdList, ArrayList<String> etdList, ArrayList<String> delayReasonList, ActivityDarwinDepartureArrival activity) {
        this.context = context;
        this.platformList = platformList;
        this.stationList = stationList;
        this.stdList = stdList;
        this.etdList = etdList;
        this.delayReasonList = delayReasonList;
        this.activity = activity;
        inflter = (LayoutInflater.from(applicationContext));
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
        // A new row is inflated on every call and the recycled view is not reused, so nothing from
        // an earlier row carries over.
        view = inflter.inflate(R.layout.listrow_darwin_departure_arrival, null);


        TextView tvStation = (TextView) view.findViewById(R.id.tvStation);
        TextView tvPlatform = (TextView) view.findViewById(R.id.tvPlatform);
        TextView tvTime = (TextView) view.findViewById(R.id.tvTime);
        TextView tvETD = (TextView) view.findViewById(R.id.tvETD);

        
        tvStation.setText(stationList.get(i));
        String temp=platformList.get(i);
        
        tvPlatform.setText(platformList.get(i));
            
        tvTime.setText(stdList.get(i));
        // A null or empty estimate is shown as TBC.
        temp=etdList.get(i);
        if (temp==null || temp.length()==0) {
        	temp="TBC";
        }
        tvETD.setText(temp);
        
        // The match ignores case: "On time" gets the good colour, the TBC placeholder gets the
        // neutral label colour, and anything else, such as "12:07", gets the bad colour.
        if(temp.toLowerCase().indexOf("on time")>-1) {
        	tvETD.setTextColor(activity.getResources().getColor(R.color.textColorForStatusGood));
        }
        else {
        	if(temp.toLowerCase().equals("tbc")){
        		tvETD.setTextColor(activity.getResources().getColor(R.color.tableCellLabel2Color));
        	}
        	else {
        		tvETD.setTextColor(activity.getResources().getColor(R.color.textColorForStatusBad));
        	}
        }

        

        final Integer x=i;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });
        return view;
    }
}
