/*
 * Models a campaign, built either from a JSON object or from a few known values, and passed
 * between components as a Parcelable. Dates are held as epoch milliseconds through ParsingUtils.
 * The day and the time of day are kept in separate fields and joined by getStartDateTime and
 * getEndDateTime. A nested Brand travels inside the same Parcel as the campaign.
 */
package com.draderix.eren1.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.draderix.eren1.network.BaseRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class Campaign implements Parcelable {
    public final int id;
    public final Brand brand;
    public final long createDate;
    public final String name;
    public final long startDate;
    public final long startTime;
    public final long endDate;
    public final long endTime;
    public final String shortDescription;
    public final String description;
    public final String image;
    public final boolean status;

    /**
     * Builds a campaign without JSON: brand is null, createDate and both times are 0, status is
     * true, and description repeats shortDescription. The image URL comes from the server address
     * and id, so id 42 gives SERVER_ADDRESS followed by api/CampaignProxy/Image/42.
     */
    public Campaign(int id, String name, String shortDescription, long startDate, long endDate){
        this.id=id;
        brand = null;
        createDate = 0;
        this.name = name;
        this.startDate = startDate;
        startTime = 0;
        this.endDate = endDate;
        endTime = 0;
        this.shortDescription = shortDescription;
        this.description = shortDescription;
        image = BaseRequest.SERVER_ADDRESS + "api/CampaignProxy/Image/" + id;
        status = true;
    }

    /**
     * @brief Creates Campaign object from json
     * @param jsonObj json data of a campaign.
     */
    public Campaign(JSONObject jsonObj) throws JSONException {
        id = jsonObj.getInt("id");

        if (!jsonObj.isNull("brand"))
            brand = new Brand(jsonObj.getJSONObject("brand"));
        else
            brand = null;

        // An unparseable date string comes back as 0 from ParsingUtils rather than throwing, but a
        // missing key still throws from getString.
        createDate = ParsingUtils.parseDateTime(jsonObj.getString("createDate"));

        if (!jsonObj.isNull("name"))
            name = jsonObj.getString("name");
        else
            name = null;

        startDate = ParsingUtils.parseDateTime(jsonObj.getString("startDate"));
        // startTime holds only the offset into the day in milliseconds, so 02:30:00 gives 9000000,
        // which getStartDateTime adds to startDate.
        startTime = ParsingUtils.parseTime(jsonObj.getString("startTime"));
        endDate = ParsingUtils.parseDateTime(jsonObj.getString("endDate"));
        endTime = ParsingUtils.parseTime(jsonObj.getString("endTime"));

        if (!jsonObj.isNull("shortDescription"))
            shortDescription = jsonObj.getString("shortDescription");
        else
            shortDescription = null;

        if (!jsonObj.isNull("description"))
            description = jsonObj.getString("description");
        else
            description = null;

        if (!jsonObj.isNull("image"))
            image = jsonObj.getString("image");
        else
            image = null;

        status = jsonObj.getBoolean("status");
    }

    /**
     * Adds the separately parsed day and time; if either failed to parse, it contributes 0 to the
     * sum.
     */
    public long getStartDateTime() {
        return startDate + startTime;
    }

    public long getEndDateTime() {
        return endDate + endTime;
    }

    /**
     * Reads in writeToParcel's order. brand needs Brand's class loader to be recreated, and status
     * is rebuilt from the int written as 1 or 0.
     */
    private Campaign(Parcel parcel) {
        id = parcel.readInt();
        brand = parcel.readParcelable(Brand.class.getClassLoader());
        createDate = parcel.readLong();
        name = parcel.readString();
        startDate = parcel.readLong();
        startTime = parcel.readLong();
        endDate = parcel.readLong();
        endTime = parcel.readLong();
        shortDescription = parcel.readString();
        description = parcel.readString();
        image = parcel.readString();
        status = parcel.readInt() > 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        // writeParcelable also accepts a null brand, which readParcelable then returns as null.
        dest.writeParcelable(brand, flags);
        dest.writeLong(createDate);
        dest.writeString(name);
        dest.writeLong(startDate);
        dest.writeLong(startTime);
        dest.writeLong(endDate);
        dest.writeLong(endTime);
        dest.writeString(shortDescription);
        dest.writeString(description);
        dest.writeString(image);
        dest.writeInt(status ? 1 : 0);
    }

    public static final Creator<Campaign> CREATOR = new Creator<Campaign>() {
        @Override
        public Campaign createFromParcel(Parcel in) {
            return new Campaign(in);
        }

        @Override
        public Campaign[] newArray(int size) {
            return new Campaign[size];
        }
    };
}
