/*
 * Lists candidate return journeys from parallel string lists indexed by row position, with
 * fromStationList setting the row count. Each row shows origin, destination, platform, departure
 * and arrival times, estimated departure and duration. Tapping a row passes its position to
 * openSetReturnJourney on the activity.
 */
package com.valnozo.shared;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class ManticAdapterDarwinReturn extends BaseAdapter {
    Context context;
    ArrayList<String> fromCRSList;
    ArrayList<String> toCRSList;
    ArrayList<String> destStationList;
    ArrayList<String> fromStationList;
    ArrayList<String> toStationList;
    ArrayList<String> platformList;
    ArrayList<String> stdList;
    ArrayList<String> etdList;
    ArrayList<String> etaList;
    private ActivityDarwinReturn activity;
    ArrayList<String> durationList;
    LayoutInflater inflter;
    
    /**
     * Arguments go by position, and the parameter order differs from the field order: etaList
     * comes before etdList, and platformList and durationList come after them.
     */
    public ManticAdapterDarwinReturn(Context applicationContext, ArrayList<String> fromCRSList, ArrayList<String> toCRSList, ArrayList<String> fromStationList, ArrayList<String> toStationList, ArrayList<String> destStationList, ArrayList<String> stdList, ArrayList<String> etaList, ArrayList<String> etdList, ArrayList<String> platformList, ArrayList<String> durationList, ActivityDarwinReturn activity) {
        this.context = context;
        this.platformList = platformList;
        this.fromCRSList = fromCRSList;
        this.toCRSList = toCRSList;
        this.fromStationList = fromStationList;
        this.toStationList = toStationList;
        this.destStationList = destStationList;
        this.stdList = stdList;
        this.etaList = etaList;
        this.etdList = etdList;
        this.activity = activity;
        this.durationList = durationList;
        inflter = (LayoutInflater.from(applicationContext));
    }
    @Override
    public int getCount() {
        return fromStationList.size();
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
        // Each call inflates a new row instead of reusing the view passed in.
        view = inflter.inflate(R.layout.listrow_darwin_return, null);

        TextView tvFromStation = (TextView) view.findViewById(R.id.tvFromStation);
        TextView tvToStation = (TextView) view.findViewById(R.id.tvToStation);
        TextView tvPlatform = (TextView) view.findViewById(R.id.tvPlatform);
        TextView tvDepartTime = (TextView) view.findViewById(R.id.tvDepartTime);
        TextView tvArrTime = (TextView) view.findViewById(R.id.tvArrTime);
        TextView tvETD = (TextView) view.findViewById(R.id.tvETD);
        TextView tvDuration = (TextView) view.findViewById(R.id.tvDuration);

        tvFromStation.setText(fromStationList.get(i));
        
        // When the to and dest names differ, the row reads, for example, "Leeds (via York)"; when
        // they match, only the station name shows.
        if (toStationList.get(i).equals(destStationList.get(i))){
            tvToStation.setText(toStationList.get(i));        	
        } else {
            tvToStation.setText(toStationList.get(i) + " (via " + destStationList.get(i) + ")");
        }
        
        // Only null becomes TBC; an empty platform string is shown blank.
        if (platformList.get(i)!=null ){
            tvPlatform.setText(platformList.get(i));
        } else {
        	tvPlatform.setText("TBC");
        }
        tvDepartTime.setText(stdList.get(i));
        // ETD, ETA and duration are shown as given, with no placeholder for missing values.
        tvETD.setText(etdList.get(i));
        tvArrTime.setText(etaList.get(i));
        tvDuration.setText(durationList.get(i));

        // The final copy lets the listener report this row's position when the row is tapped.
        final Integer x=i;
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            	activity.openSetReturnJourney(x);
            }
        });
        return view;
    }
}
