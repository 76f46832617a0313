/*
 * Holds one customer's subscription profile as public string fields. A profile comes from one of
 * three sources. It can be pulled out of a tagged text response with regular expressions. It can
 * be a blank new profile keyed by a phone number. It can be rebuilt from a Parcel. It goes back
 * out through writeToParcel, which must keep the same field order as the Parcel constructor, and
 * through toJsonObject.
 */
package com.draderix.eren1.models.subscription;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class SubscriptionProfileModel implements Parcelable
{
	/**
	 * Each pattern captures, non-greedily, the text between one opening and closing tag pair.
	 * Because parse takes only the first match, a repeated tag yields its first value. A tag whose
	 * content spans a line break does not match, since the default dot excludes newlines.
	 */
	private static final Pattern ID_PATTERN = Pattern.compile("<MUSTERIID>(.*?)</MUSTERIID>");
	private static final Pattern PHONE_PATTERN = Pattern.compile("<CEPNO>(.*?)</CEPNO>");
	private static final Pattern NAME_PATTERN = Pattern.compile("<AD>(.*?)</AD>");
	private static final Pattern SURNAME_PATTERN = Pattern.compile("<SOYAD>(.*?)</SOYAD>");
	private static final Pattern DATE_OF_BIRTH_PATTERN = Pattern.compile("<DOGUMTARIHI>(.*?)</DOGUMTARIHI>");
	private static final Pattern EMAIL_PATTERN = Pattern.compile("<EMAIL1>(.*?)</EMAIL1>");
	private static final Pattern REFERRAL_PATTERN = Pattern.compile("<KASIYERID>(.*?)</KASIYERID>");

	/**
	 * For a new profile this is "CUSTOMER" followed by the phone number; otherwise it is read from
	 * the id tag.
	 */
	public String udid;
	/**
	 * Set to true only by the phone-only constructor, and carried through the Parcel as a single
	 * byte.
	 */
	public boolean isNew = false;
	public String name;
	public String surname;
	public String dateOfBirth;
	public String phoneNumber;
	public String email;
	public String referralCode;

	/**
	 * Every field, the phone number included, comes from the response text, and any tag that is
	 * missing gives "". data must not be null, because Pattern.matcher throws on null input.
	 */
	public SubscriptionProfileModel(String data, boolean fake)
	{
		phoneNumber = parse(data, PHONE_PATTERN);
		udid = parse(data, ID_PATTERN);
		name = parse(data, NAME_PATTERN);
		surname = parse(data, SURNAME_PATTERN);
		dateOfBirth = parse(data, DATE_OF_BIRTH_PATTERN);
		email = parse(data, EMAIL_PATTERN);
		referralCode = parse(data, REFERRAL_PATTERN);

	}

	/**
	 * Parses a subscription response, taking the phone number from the caller.
	 */
	public SubscriptionProfileModel(String phone, String data) {
		// The phone number comes from the caller, so a response that lacks the phone tag still
		// leaves a usable number.
		phoneNumber = phone;
		udid = parse(data, ID_PATTERN);
		name = parse(data, NAME_PATTERN);
		surname = parse(data, SURNAME_PATTERN);
		dateOfBirth = parse(data, DATE_OF_BIRTH_PATTERN);
		email = parse(data, EMAIL_PATTERN);
		referralCode = parse(data, REFERRAL_PATTERN);
	}

	/**
	 * This is when we create a new, empty subscription model
	 */
	public SubscriptionProfileModel(String phone) {
		// Blank fields are set to "" rather than left null, so toJsonObject still emits every key;
		// JSONObject.put with a null value removes the key instead.
		isNew = true;
		// For example, phone "5551234" gives udid "CUSTOMER5551234".
		udid = "CUSTOMER" + phone;
		name = "";
		surname = "";
		dateOfBirth = "";
		phoneNumber = phone;
		email = "";
		referralCode = "";
	}

	/**
	 * Fields must be read in exactly the order writeToParcel writes them; changing one side alone
	 * shifts every later field.
	 */
	protected SubscriptionProfileModel(Parcel in) {
		udid = in.readString();
		isNew = in.readByte() != 0x00;
		name = in.readString();
		surname = in.readString();
		dateOfBirth = in.readString();
		phoneNumber = in.readString();
		email = in.readString();
		referralCode = in.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(udid);
		dest.writeByte((byte) (isNew ? 0x01 : 0x00));
		dest.writeString(name);
		dest.writeString(surname);
		dest.writeString(dateOfBirth);
		dest.writeString(phoneNumber);
		dest.writeString(email);
		dest.writeString(referralCode);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Android uses this to rebuild profiles, and arrays of them, from a Parcel.
	 */
	public static final Creator<SubscriptionProfileModel> CREATOR = new Creator<SubscriptionProfileModel>() {
		@Override
		public SubscriptionProfileModel createFromParcel(Parcel in) {
			return new SubscriptionProfileModel(in);
		}

		@Override
		public SubscriptionProfileModel[] newArray(int size) {
			return new SubscriptionProfileModel[size];
		}
	};

	/**
	 * A field that is null, for example a phone number passed as null to the two-argument
	 * constructor, is left out of the result rather than written as null.
	 */
	public JSONObject toJsonObject() throws JSONException {
		JSONObject toReturn = new JSONObject();

		toReturn.put("Udid", udid);
		toReturn.put("Name", name);
		toReturn.put("Surname", surname);
		toReturn.put("PhoneNumber", phoneNumber);
		toReturn.put("DateOfBirth", dateOfBirth);
		toReturn.put("Email", email);
		toReturn.put("ReferalCode", referralCode);

		return toReturn;
	}

	/**
	 * Returns the first group of the first match, or "" when nothing matches. For example,
	 * "<AD>abc</AD><AD>def</AD>" with NAME_PATTERN gives "abc".
	 */
	private static String parse(final String data, final Pattern pattern)
	{
		String result = "";
		final Matcher matcher = pattern.matcher(data);

		if(matcher.find() && matcher.groupCount() >= 1)
		{
			result = matcher.group(1);
		}

		return result;
	}
}
