/*
 * Feeds an expandable list of station information: each group is a title from titlesList, and its
 * children are the strings that detailsList holds under that title. Group and child views are
 * reused when the list passes one back, so each call resets every field it shows. Group and child
 * ids are plain positions, and hasStableIds returns false.
 */
package com.valnozo.shared;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class ManticAdapterDarwinStationInfo extends BaseExpandableListAdapter {
    private Context context;
    private List<String> titlesList;
    /**
     * Every title in titlesList needs an entry here; a missing key makes get return null, and the
     * child count or child lookup then throws.
     */
    private HashMap<String, List<String>> detailsList;

    public ManticAdapterDarwinStationInfo(Context context, List<String> titlesList, HashMap<String, List<String>> detailsList) {
        this.context = context;
        this.titlesList = titlesList;
        this.detailsList = detailsList;
    }

    @Override
    public Object getChild(int listPosition, int expandedListPosition) {
        // Looks up the group's title in detailsList, then picks the child by its position inside
        // that list.
        return this.detailsList.get(this.titlesList.get(listPosition)).get(expandedListPosition);
    }

    @Override
    public long getChildId(int listPosition, int expandedListPosition) {
        // The id is unique only within its group, since it is just the child's position.
        return expandedListPosition;
    }

    @Override
    public View getChildView(int listPosition, final int expandedListPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        String expandedListText = (String) getChild(listPosition, expandedListPosition);

        // A null or empty child text is shown as an empty row.
        if (expandedListText==null || expandedListText.length()==0){
        	expandedListText = "";
        }
        
        // The row is inflated once and then reused; setText below overwrites whatever the recycled
        // row held.
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.listrow_darwin_station_list_item, null);
        }
        TextView expandedListTextView = (TextView) convertView.findViewById(R.id.expandedListItem);
        expandedListTextView.setText(expandedListText);
        return convertView;
    }

    @Override
    public int getChildrenCount(int listPosition) {
        return this.detailsList.get(this.titlesList.get(listPosition)).size();
    }

    @Override
    public Object getGroup(int listPosition) {
        return this.titlesList.get(listPosition);
    }

    @Override
    public int getGroupCount() {
        return this.titlesList.size();
    }

    @Override
    public long getGroupId(int listPosition) {
        return listPosition;
    }

    @Override
    public View getGroupView(int listPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        String listTitle = (String) getGroup(listPosition);
        if (convertView == null) {
            LayoutInflater layoutInflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.listrow_darwin_station_list_group, null);
        }
        
        ImageView iv=(ImageView) convertView.findViewById(R.id.group_indicator);
        // The indicator is hidden for a group with no children; otherwise it switches between the
        // expand and unexpand images as isExpanded changes. It is set on every call, so a recycled
        // header never shows another group's state.
        if (this.getChildrenCount(listPosition)==0) {	
        	iv.setVisibility(View.GONE);
        }
        else {
        	iv.setVisibility(View.VISIBLE);
        
        	if (isExpanded==true) {
        		iv.setImageDrawable(context.getResources().getDrawable(R.drawable.unexpand));
        	}
        	else {
        		iv.setImageDrawable(context.getResources().getDrawable(R.drawable.expand));
        	}
        }
        
        TextView listTitleTextView = (TextView) convertView.findViewById(R.id.listTitle);
        listTitleTextView.setTypeface(null, Typeface.BOLD);
        listTitleTextView.setText(listTitle);
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int listPosition, int expandedListPosition) {
        return true;
    }
}
