/*
 * Builds one place record from a Google Places JSON result, copying the name, vicinity, ids,
 * coordinates, the first allowed place type, the first photo reference and the rating into fields
 * that callers read through getters. Each field starts with a default. A null object, or a key the
 * helpers don't find, leaves that default in place. Vicinity is the only field that can be changed
 * after construction.
 */
package com.valnozo.shared;

import android.graphics.Bitmap;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Used for decoding the JSON that comes from Google Places
 */

public class GooglePlace {

    private String name = "";
    private String vicinity = "";
    /**
     * 181 is outside the valid range of both latitude and longitude, so it marks a position the
     * JSON did not supply.
     */
    private double latitude = 181;
    private double longitude = 181;
    private String placeType = "";  // this assumes only one type will be found in common between Google place types and local place types
    private String photoReference = null;
    private Bitmap photo = null;
    private String place_id = null;
    private String deprecatedId = null;
    private String url = null;
    private double userRating = -1; // if -1, not defined

    /**
     * possibleTypes must be non-null whenever the JSON has a non-empty types array, because it is
     * the set an accepted type has to belong to.
     */
    public GooglePlace(JSONObject obj, ArrayList <String> possibleTypes) {

        if (obj != null) {
            this.name = Utils.getStringFromJSON(obj, "name", "");
            this.vicinity = Utils.getStringFromJSON(obj, "vicinity", "");
            this.place_id = Utils.getStringFromJSON(obj, "place_id", null);
            this.deprecatedId = Utils.getStringFromJSON(obj, "id", null);

            JSONObject geoDict = Utils.getObjectFromJSON(obj, "geometry");
            if (geoDict != null) {
                JSONObject coordsDict = Utils.getObjectFromJSON(geoDict, "location");
                if (coordsDict != null) {
                    latitude = Utils.getDoubleFromJSON(coordsDict, "lat", 181);
                    longitude = Utils.getDoubleFromJSON(coordsDict, "lng", 181);
                }
            }

            JSONArray types = Utils.getArrayFromJSON(obj, "types");
            // Types are scanned in the JSON's order and the first one found in possibleTypes wins.
            // With types ["cafe", "food"] and both allowed, placeType becomes "cafe". If none is
            // allowed it stays empty. An entry that can't be read as a string is skipped and the
            // scan goes on.
            if (types != null && types.length() > 0) {
                for (int i=0; i<types.length(); i++) {
                    try {
                        String type = types.getString(i);
                        if (possibleTypes.contains(type)) {
                            this.placeType = type;
                            break;
                        }
                    } catch (JSONException e) {
                    }
                }
            }

            JSONArray photos = Utils.getArrayFromJSON(obj, "photos");
            // Only the first photo's reference is kept, and a first entry that isn't an object
            // leaves photoReference null.
            if (photos != null && photos.length() > 0) {
                try {
                    JSONObject photoObj = photos.getJSONObject(0);
                    this.photoReference = Utils.getStringFromJSON(photoObj, "photo_reference", null);
                } catch (JSONException e) {
                }
            }

            this.userRating = Utils.getDoubleFromJSON(obj, "rating", -1);

        }
    }  // end of constructor

    public String getName() {
        return name;
    }

    public String getVicinity() {
        return vicinity;
    }

    public void setVicinity(String val) {
        vicinity = val;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }


    public String getPlaceType() {
        return placeType;
    }

    public String getPhotoReference() {
        return photoReference;
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public String getPlace_id() {
        return place_id;
    }

    public String getUrl() {
        return url;
    }

    public double getUserRating() {
        return userRating;
    }
}
