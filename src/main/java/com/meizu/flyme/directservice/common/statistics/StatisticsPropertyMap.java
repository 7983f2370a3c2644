package com.meizu.flyme.directservice.common.statistics;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * The properties of a statistics event, parcelable so they can travel in a message to the messenger service.
 */
public class StatisticsPropertyMap implements Parcelable {

    private Map<String, String> mMap;

    public StatisticsPropertyMap() {
    }

    protected StatisticsPropertyMap(Parcel in) {
        int size = in.readInt();
        if (size >= 0) {
            mMap = new HashMap<>();
            for (int i = 0; i < size; i++) {
                mMap.put(in.readString(), in.readString());
            }
        }
    }

    public Map<String, String> getMap() {
        return mMap;
    }

    public void setMap(Map<String, String> map) {
        mMap = map;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (mMap == null) {
            dest.writeInt(-1);
            return;
        }
        dest.writeInt(mMap.size());
        for (Map.Entry<String, String> entry : mMap.entrySet()) {
            dest.writeString(entry.getKey());
            dest.writeString(entry.getValue());
        }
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
