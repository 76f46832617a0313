/*
 * Holds a tip message read from a JSON object, optionally tied to a Campaign, and passed between
 * components as a Parcelable. The JSON constructor shortens long button labels and supplies a
 * default for a missing one. The Parcel constructor reads fields back in writeToParcel's order.
 */
package com.draderix.eren1.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class TipOfTheDay implements Parcelable {
    public final int id;

    public final String title;

    public final String message;

    public final Campaign campaign;

    public final String buttonName;

    public final String image;

    public final boolean isPublished;

    /**
     * id and isPublished are required and throw JSONException if absent. Every other field becomes
     * null when missing or null, except buttonName.
     */
    public TipOfTheDay(JSONObject jsonObj) throws JSONException {
        id = jsonObj.getInt("id");

        if (jsonObj.has("title") && !jsonObj.isNull("title"))
            title = jsonObj.getString("title");
        else
            title = null;

        if (!jsonObj.isNull("message"))
            message = jsonObj.getString("message");
        else
            message = null;

        if (!jsonObj.isNull("campaign"))
            campaign = new Campaign(jsonObj.getJSONObject("campaign"));
        else
            campaign = null;

        // A missing or null buttonName becomes Close, so this field is never null after JSON
        // parsing.
        if (!jsonObj.isNull("buttonName")) {
            String buttonName = jsonObj.getString("buttonName");
            // A label over 20 characters with at least two space-separated words is cut to its
            // first two words, plus an ellipsis when more words followed. For example, View the
            // full campaign details becomes View the... A long single word is left whole.
            if (buttonName.length() > 20) {
                String[] buttonNameElements = buttonName.split(" ");
                if (buttonNameElements.length >= 2) {
                    buttonName = buttonNameElements[0] + " " + buttonNameElements[1];
                    if (buttonNameElements.length > 2)
                        buttonName += "...";
                }
            }

            this.buttonName = buttonName;
        }
        else
            this.buttonName = "Close";

        if (!jsonObj.isNull("image"))
            image = jsonObj.getString("image");
        else
            image = null;

        isPublished = jsonObj.getBoolean("isPublished");
    }

    private TipOfTheDay(Parcel parcel) {
        id = parcel.readInt();

        title = parcel.readString();

        message = parcel.readString();

        // The nested Campaign needs its class loader to be recreated, and a null campaign comes
        // back as null.
        campaign = parcel.readParcelable(Campaign.class.getClassLoader());

        buttonName = parcel.readString();

        image = parcel.readString();

        // isPublished is rebuilt from the int written as 1 or 0.
        isPublished = parcel.readInt() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(title);
        dest.writeString(message);
        dest.writeParcelable(campaign, flags);
        dest.writeString(buttonName);
        dest.writeString(image);
        dest.writeInt(isPublished ? 1 : 0);
    }

    public static final Creator<TipOfTheDay> CREATOR = new Creator<TipOfTheDay>() {
        @Override
        public TipOfTheDay createFromParcel(Parcel in) {
            return new TipOfTheDay(in);
        }

        @Override
        public TipOfTheDay[] newArray(int size) {
            return new TipOfTheDay[size];
        }
    };
}
