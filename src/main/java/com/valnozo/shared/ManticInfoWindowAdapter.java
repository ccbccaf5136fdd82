/*
 * Supplies the contents of Google Maps info windows: for each marker it inflates the
 * mantic_infowindow layout and shows the marker title and a tap hint in theme colors. When the
 * marker maps to a GooglePlace, it also shows a rating image. Returning null from getInfoWindow
 * makes the map keep its default frame and ask getInfoContents for the inner view.
 */
package com.valnozo.shared;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.valnozo.shared2.AppController;
import com.valnozo.shared2.ManticActivity;

import java.util.HashMap;

public class ManticInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

    private static final String TAG = "ManticInfoWindowAdapter";
    private ManticActivity activity;
    /**
     * Supplied by the caller; a null map, or a marker missing from it, means no rating image is
     * set.
     */
    private HashMap<Marker, GooglePlace> markerMap;

    public ManticInfoWindowAdapter(ManticActivity activity, HashMap<Marker, GooglePlace> markerMap) {
        this.activity = activity;
        this.markerMap = markerMap;
    }

    @Override
    public android.view.View getInfoWindow(Marker marker) {

        return null;
    }

    @Override
    public android.view.View getInfoContents(Marker marker)
    {
        android.view.View v = activity.getLayoutInflater().inflate(R.layout.mantic_infowindow, null);
        marker.getPosition();
        TextView tv = (TextView) v.findViewById(R.id.titleText);
        tv.setText(marker.getTitle());
        VersionTheme vt = activity.getVersionTheme();
        if(vt != null) {
            tv.setTextColor(vt.getTableCellLabel1Color());
        }
        TextView tapView = (TextView)v.findViewById(R.id.tapText);
        if(vt != null)
        {
            tapView.setTextColor(vt.getAppTintColor());
        }
        String imageName;
        ImageView iv = (ImageView)v.findViewById(R.id.ratingImage);
        if(markerMap != null) {
            GooglePlace googlePlace = markerMap.get(marker);
            if(googlePlace != null) {

                // The drawable name comes from the rounded rating, e.g. 3.6 gives rating_4, while
                // a rating of -1 or lower gives rating_none.
                imageName = "rating_";

                if (googlePlace.getUserRating() > -1) {
                    imageName += Math.round(googlePlace.getUserRating());
                } else {
                    imageName += "none";
                }
                try {
                    // A missing drawable makes getIdentifier return 0, and getDrawable(0) then
                    // throws NotFoundException, so the image is hidden instead.
                    int id = activity.getResources().getIdentifier(imageName, "drawable", activity.getPackageName());
                    Drawable dr = activity.getResources().getDrawable(id);
                    iv.setImageDrawable(dr);
                } catch(Resources.NotFoundException e) {
                    iv.setVisibility(View.GONE);
                }
                vt.setIconTintColor(iv, 1);

                VersionSettings vs = VersionSettings.sharedInstance(AppController.getContext());
                // The settings can hide the image even after it was loaded and tinted.
                if(vs.getHideGoogleReviews())
                    iv.setVisibility( View.GONE);
            }
        }



        return v;
    }
}
