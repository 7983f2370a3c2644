// Stand-in for the phone's app-store update component: UpdateInfo, the answer of a check (published
// version of a package and whether it is newer than the installed one).
package com.meizu.update;

import android.os.Parcel;
import android.os.Parcelable;

public class UpdateInfo implements Parcelable {

    public boolean mExistsUpdate;
    public String mPackageName;
    public int mVersionCode;
    public String mVersionName;
    public String mVersionDesc;
    public String mUpdateUrl;

    public UpdateInfo() {
    }

    protected UpdateInfo(Parcel in) {
        mExistsUpdate = in.readInt() != 0;
        mPackageName = in.readString();
        mVersionCode = in.readInt();
        mVersionName = in.readString();
        mVersionDesc = in.readString();
        mUpdateUrl = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mExistsUpdate ? 1 : 0);
        dest.writeString(mPackageName);
        dest.writeInt(mVersionCode);
        dest.writeString(mVersionName);
        dest.writeString(mVersionDesc);
        dest.writeString(mUpdateUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<UpdateInfo> CREATOR = new Creator<UpdateInfo>() {
        @Override
        public UpdateInfo createFromParcel(Parcel in) {
            return new UpdateInfo(in);
        }

        @Override
        public UpdateInfo[] newArray(int size) {
            return new UpdateInfo[size];
        }
    };
}
