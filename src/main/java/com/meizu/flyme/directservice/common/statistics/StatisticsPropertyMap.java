/*
 * Wraps a string map as a Parcelable. writeToParcel writes the map, and CREATOR rebuilds the
 * object on the receiving side through the Parcel constructor.
 */
package com.meizu.flyme.directservice.common.statistics;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Map;

/**
 * The properties of a statistics event, parcelable so they can travel in a message to the messenger service.
 */
public class StatisticsPropertyMap implements Parcelable {

    private Map<String, String> mMap;

    public StatisticsPropertyMap() {
    }

    @SuppressWarnings("unchecked")
    protected StatisticsPropertyMap(Parcel in) {
        // readHashMap builds a new HashMap, so the receiver gets a HashMap whatever Map type the
        // sender set; the cast to String keys and values is unchecked.
        mMap = in.readHashMap(String.class.getClassLoader());
    }

    public Map<String, String> getMap() {
        return mMap;
    }

    public void setMap(Map<String, String> map) {
        mMap = map;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null map is written as a null marker and read back as null.
        dest.writeMap(mMap);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<StatisticsPropertyMap> CREATOR = new Creator<StatisticsPropertyMap>() {
        @Override
        public StatisticsPropertyMap createFromParcel(Parcel in) {
            return new StatisticsPropertyMap(in);
        }

        @Override
        public StatisticsPropertyMap[] newArray(int size) {
            return new StatisticsPropertyMap[size];
        }
    };
}
