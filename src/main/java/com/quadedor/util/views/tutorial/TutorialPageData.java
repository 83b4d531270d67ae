package com.quadedor.util.views.tutorial;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One tutorial slide: its text in the device language and its background image URL for the
 * device density. Either may stay null when the server has none for this device.
 */
public class TutorialPageData implements Parcelable {

    private String text;
    private String imageUrl;

    public TutorialPageData() {
    }

    /**
     * Fields are read in the order writeToParcel writes them. Changing one order without the other
     * swaps the text and the URL.
     */
    protected TutorialPageData(Parcel in) {
        text = in.readString();
        imageUrl = in.readString();
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeString(imageUrl);
    }

    /**
     * Parcelable needs this creator to rebuild the slide from a Bundle, as getParcelable does in
     * TutorialPageFragment.
     */
    public static final Creator<TutorialPageData> CREATOR = new Creator<TutorialPageData>() {
        @Override
        public TutorialPageData createFromParcel(Parcel in) {
            return new TutorialPageData(in);
        }

        @Override
        public TutorialPageData[] newArray(int size) {
            return new TutorialPageData[size];
        }
    };
}
