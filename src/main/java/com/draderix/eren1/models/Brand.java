/*
 * Holds one brand record read from a JSON object and carries it between Android components as a
 * Parcelable. The JSON constructor sets every field once. writeToParcel and the private Parcel
 * constructor must handle the same fields in the same order, because a Parcel stores no field
 * names.
 */
package com.draderix.eren1.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Brand implements Parcelable {
    public final int id;
    public final String name;
    public final long insertDate;
    public final String description;
    public final String url;
    public final String logo;
    public final String image;

    public final String background;
    /**
     * Throws JSONException when id, name, description or url is missing, and insertDate is never
     * read from JSON, so it stays 0. A null logo or image becomes null, and a background that is
     * null or an empty string also becomes null, so callers need only a null check.
     */
    public Brand(JSONObject jsonObj) throws JSONException {
        id = jsonObj.getInt("id");
        name = jsonObj.getString("name");
        insertDate = 0;
        description = jsonObj.getString("description");
        url = jsonObj.getString("url");
        if (!jsonObj.isNull("logo"))
            logo = jsonObj.getString("logo");
        else
            logo = null;
        if (!jsonObj.isNull("image"))
            image = jsonObj.getString("image");
        else
            image = null;

        if (!jsonObj.isNull("background"))
        {
            if(TextUtils.isEmpty(jsonObj.getString("background")))
                background = null;
            else
                background = jsonObj.getString("background");
        }
        else
            background = null;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side would
     * shift every later value into the wrong field.
     */
    private Brand(Parcel parcel) {
        id = parcel.readInt();
        name = parcel.readString();
        insertDate = parcel.readLong();
        description = parcel.readString();
        url = parcel.readString();
        logo = parcel.readString();
        image = parcel.readString();
        background = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeLong(insertDate);
        dest.writeString(description);
        dest.writeString(url);
        dest.writeString(logo);
        dest.writeString(image);
        dest.writeString(background);
    }

    public static final Creator<Brand> CREATOR = new Creator<Brand>() {
        @Override
        public Brand createFromParcel(Parcel in) {
            return new Brand(in);
        }

        @Override
        public Brand[] newArray(int size) {
            return new Brand[size];
        }
    };
}
