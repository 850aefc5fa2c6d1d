/*
 * Carries one tutorial slide's colour and image resource ids so they can pass between components
 * in a Parcel.
 */
package com.dratazo.shanwoxing.common.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One tutorial slide: its background colour resource and its image resource.
 */
public class TutorialItem implements Parcelable {
    private final int backgroundColor;
    private final int imageRes;

    public TutorialItem(int backgroundColor, int imageRes) {
        this.backgroundColor = backgroundColor;
        this.imageRes = imageRes;
    }

    protected TutorialItem(Parcel in) {
        backgroundColor = in.readInt();
        imageRes = in.readInt();
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getImageRes() {
        return imageRes;
    }

    @Override
    public int describeContents() {
        // 0 because the item holds only two ints and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor's read order, colour then image; changing
        // one side alone swaps the two values.
        dest.writeInt(backgroundColor);
        dest.writeInt(imageRes);
    }

    /**
     * Android uses this to rebuild items, and arrays of them, from a Parcel.
     */
    public static final Creator<TutorialItem> CREATOR = new Creator<TutorialItem>() {
        @Override
        public TutorialItem createFromParcel(Parcel in) {
            return new TutorialItem(in);
        }

        @Override
        public TutorialItem[] newArray(int size) {
            return new TutorialItem[size];
        }
    };
}
