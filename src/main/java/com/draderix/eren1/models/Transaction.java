package com.draderix.eren1.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One past purchase as the server lists it; the values are kept as text for display.
 */
public class Transaction {
    public final String name;
    public final String date;
    public final String moneySpent;

    public Transaction(JSONObject jsonObj) throws JSONException {
        name = jsonObj.getString("name");
        date = jsonObj.getString("date");
        // A JSON number is read as its text, e.g. 12.5 gives "12.5".
        moneySpent = jsonObj.getString("moneySpent");
    }
}
