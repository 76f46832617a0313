/*
 * Shows an editable subscription profile prefilled from a SubscriptionProfileModel passed in the
 * intent, lets the user fill the name, birthday and email fields from a Facebook login, and
 * submits the result. On submit the fields are validated in a fixed order, copied back into the
 * same model, and sent with CreateSubscriptionRequest. If the info checkbox is ticked, a
 * SubscribeToNotificationsRequest follows before the user is logged in through
 * ErenHoldingPreferences and the screen closes. dateOfBirthMillis is shared between the model's
 * stored date, the Facebook birthday and the date picker, while the text view holds the formatted
 * string that is actually submitted.
 */
package com.draderix.eren1.activities.subscribe;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.draderix.eren1.ErenHoldingPreferences;
import com.draderix.eren1.R;
import com.draderix.eren1.activities.BaseActivity;
import com.draderix.eren1.models.subscription.SubscriptionProfileModel;
import com.draderix.eren1.network.erensubscribe.CreateSubscriptionRequest;
import com.draderix.eren1.network.erensubscribe.SubscribeToNotificationsRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class ProfileActivity extends BaseActivity {

    /**
     * FB_DATE_FORMAT reads the Graph API birthday month first, so "03/05/1990" is 5 March 1990.
     * DATE_FORMAT is the day-first form that is shown and stored, so the same date becomes
     * "05-03-1990".
     */
    @SuppressLint("SimpleDateFormat")
    private static final SimpleDateFormat FB_DATE_FORMAT = new SimpleDateFormat("MM/dd/yyyy");
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");
    private EditText firstNameEditText;
    private EditText secondNameEditText;
    private EditText emailEditText;
    private EditText referralCodeEditText;
    private TextView dateOfBirthTextView;
    private CheckBox subscribeToInfoCheckBox;
    private CheckBox termsAcceptedCheckBox;
    /**
     * The birthday as epoch milliseconds. It stays 0 until a date is parsed or picked, and the
     * picker treats any value at or below 0 as unset.
     */
    private long dateOfBirthMillis;
    private CallbackManager callbackManager;
    /**
     * Accepts an edit only if every inserted character is a letter. Returning "" drops the whole
     * inserted chunk, so pasting "Ann1" inserts nothing, while returning null keeps the input as
     * typed. Deletions pass because their source range is empty.
     */
    private final InputFilter[] onlyTextFilter = new InputFilter[]{
            new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    for (int i = start; i < end; i++) {
                        if (!Character.isLetter(source.charAt(i))) {
                            return "";
                        }
                    }
                    return null;
                }
            }
    };

    /**
     * Handles the Facebook login result: on success it asks the Graph API for the user's fields
     * and copies them into the form.
     */
    private final FacebookCallback<LoginResult> callback = new FacebookCallback<LoginResult>() {
        @Override
        public void onSuccess(LoginResult loginResult) {

            // Without a token there is nothing to query, so the form stays as it is and no
            // progress dialog is shown.
            if (loginResult.getAccessToken() != null) {
                showProgressDialog();
                GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(),
                        new GraphRequest.GraphJSONObjectCallback() {
                            @Override
                            public void onCompleted(JSONObject object, GraphResponse response) {

                                // The dialog opened before the request is hidden on both success
                                // and error, before any field is touched.
                                hideProgressDialog();
                                if (response.getError() == null) {
                                    // optString yields an empty string for a missing field, so an
                                    // absent name or email clears the matching field instead of
                                    // keeping the prefilled value.
                                    final JSONObject jsonResponse = response.getJSONObject();

                                    firstNameEditText.setText(jsonResponse.optString("first_name"));
                                    secondNameEditText.setText(jsonResponse.optString("last_name"));
                                    final String dateOfBirth = jsonResponse.optString("birthday");

                                    // A birthday in an unexpected format leaves both the millis
                                    // and the displayed date unchanged, because the exception is
                                    // only logged.
                                    if (!TextUtils.isEmpty(dateOfBirth)) {
                                        try {
                                            dateOfBirthMillis = FB_DATE_FORMAT.parse(dateOfBirth).getTime();
                                            dateOfBirthTextView.setText(DATE_FORMAT.format(dateOfBirthMillis));
                                        } catch (ParseException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    emailEditText.setText(jsonResponse.optString("email"));

                                } else {
                                    Log.e("Facebook", "Failed to get user info", response.getError().getException());
                                }

                                // Logs out of Facebook once the response is handled, whatever its
                                // outcome, so the session is not kept after the fields are read.
                                LoginManager.getInstance().logOut();
                            }
                        });

                final Bundle parameters = new Bundle();
                // Only these four fields are requested, and they match the keys read in
                // onCompleted. Birthday and email depend on the permissions asked for by the
                // sign-in button.
                parameters.putString("fields", "birthday,email,first_name,last_name");
                request.setParameters(parameters);
                request.executeAsync();
            }
        }

        // Cancelling leaves the form unchanged.
        @Override
        public void onCancel() {

        }

        @Override
        public void onError(FacebookException error) {

            Log.e("Facebook", "Failed to log in", error);
        }
    };

    /**
     * userModel is read back with getParcelableExtra, and onCreate dereferences it without a null
     * check, so callers must pass a non-null model. The "backgroundPth" key must match the one
     * read in onCreate.
     */
    public static void start(Context context, String backgroundPath, SubscriptionProfileModel userModel) {

        final Intent i = new Intent(context, ProfileActivity.class);
        i.putExtra("userModel", userModel);
        i.putExtra("backgroundPth", backgroundPath);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The SDK is initialised and the callback manager created before callback is registered
        // with LoginManager later in this method.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        setContentView(R.layout.activity_profile);

        final TextView termsAndConditionsTextView = (TextView) findViewById(R.id.term_and_conditions_text_view);
        termsAndConditionsTextView.setClickable(true);
        termsAndConditionsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        // The terms string is parsed as HTML so that its links become clickable through
        // LinkMovementMethod.
        termsAndConditionsTextView.setText(Html.fromHtml(getString(R.string.term_and_conditions_text)));

        final View rootView = findViewById(R.id.root_view);
        // setBackground exists only from API 16, so older devices use setBackgroundDrawable.
        // createFromPath returns null when the path is null or cannot be decoded.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rootView.setBackground(BitmapDrawable.createFromPath(getIntent().getStringExtra("backgroundPth")));
        }
        else {
            rootView.setBackgroundDrawable(BitmapDrawable.createFromPath(getIntent().getStringExtra("backgroundPth")));
        }
        findViewById(R.id.action_bar_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        // This same model instance is edited and submitted by the create button, so values not on
        // the form, such as udid and phoneNumber, pass through unchanged.
        final SubscriptionProfileModel userModel = getIntent().getParcelableExtra("userModel");

        firstNameEditText = (EditText) findViewById(R.id.first_name_field);
        // Both name fields share the letters-only filter. Filters also run on setText, so a
        // prefilled name with a space or hyphen, such as "Mary Ann", is dropped whole.
        firstNameEditText.setFilters(onlyTextFilter);
        firstNameEditText.setText(userModel.name);

        secondNameEditText = (EditText) findViewById(R.id.second_name_field);
        secondNameEditText.setFilters(onlyTextFilter);
        secondNameEditText.setText(userModel.surname);

        dateOfBirthTextView = (TextView) findViewById(R.id.date_of_birth_field);
        dateOfBirthTextView.setText(userModel.dateOfBirth);
        // If the stored date is not in dd-MM-yyyy form, parsing fails, the text still shows the
        // raw value, and dateOfBirthMillis stays 0, so the picker opens on today.
        try {
            dateOfBirthMillis = DATE_FORMAT.parse(userModel.dateOfBirth).getTime();
            dateOfBirthTextView = ((TextView) findViewById(R.id.date_of_birth_field));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        dateOfBirthTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // An unset birthday (0 or below) opens the picker on today's date.
                if (dateOfBirthMillis <= 0) {
                    dateOfBirthMillis = Calendar.getInstance().getTimeInMillis();
                }
                final Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(dateOfBirthMillis);
                final DatePickerDialog dialog = new DatePickerDialog(ProfileActivity.this, new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                        // Calendar.getInstance keeps the current time of day, so the picked date
                        // carries that time too.
                        final Calendar calendar = Calendar.getInstance();
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, monthOfYear);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        // Only moments before now are accepted. A later pick is ignored without a
                        // message, and the previous date stays.
                        if (calendar.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
                            dateOfBirthMillis = calendar.getTimeInMillis();
                            dateOfBirthTextView.setText(DATE_FORMAT.format(dateOfBirthMillis));
                        }
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                // The 1000 ms margin keeps today selectable as the upper limit of the picker.
                dialog.getDatePicker().setMaxDate(System.currentTimeMillis() + 1000);
                dialog.show();
            }
        });

        // The phone number is only displayed. Submissions use userModel.phoneNumber as it arrived.
        final TextView phoneTextView = (TextView) findViewById(R.id.phone_field);
        phoneTextView.setText(userModel.phoneNumber);

        emailEditText = ((EditText) findViewById(R.id.email_field));
        emailEditText.setText(userModel.email);

        referralCodeEditText = ((EditText) findViewById(R.id.refferal_code_field));
        referralCodeEditText.setText(userModel.referralCode);

        subscribeToInfoCheckBox = (CheckBox) findViewById(R.id.is_subscribe_to_info);
        termsAcceptedCheckBox = (CheckBox) findViewById(R.id.are_terms_accepted);

        // Registering here routes login results, which arrive through onActivityResult, to
        // callback.
        LoginManager.getInstance().registerCallback(callbackManager, callback);

        findViewById(R.id.fb_sign_in_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // These read permissions supply the email and birthday fields requested in
                // callback.
                final ArrayList<String> permissions = new ArrayList<>();
                permissions.add("email");
                permissions.add("user_about_me");
                permissions.add("user_birthday");
                LoginManager.getInstance().logInWithReadPermissions(ProfileActivity.this, permissions);
            }
        });

        findViewById(R.id.create_sub_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Checks run in order, and only the first failing one is shown; for example, an
                // empty first name together with unaccepted terms reports only the first name. The
                // date is checked by its displayed text. Email is optional: an empty value passes,
                // otherwise it must match Patterns.EMAIL_ADDRESS.
                if (firstNameEditText.length() == 0) {
                    showError(getString(R.string.enter_first_name_error));
                } else if (firstNameEditText.length() < 2) {
                    showError(getString(R.string.first_name_to_short_error));
                } else if (secondNameEditText.length() == 0) {
                    showError(getString(R.string.enter_second_name_error));
                } else if (secondNameEditText.length() < 2) {
                    showError(getString(R.string.second_to_short_error));
                } else if (dateOfBirthTextView.length() == 0) {
                    showError(getString(R.string.enter_date_of_birth));
                } else if (emailEditText.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText()).matches()) {
                    showError(getString(R.string.email_invalid));
                } else if (!termsAcceptedCheckBox.isChecked()) {
                    showError(getString(R.string.should_accept_terms_and_conditions));
                } else {
                    // The validated values are written into the model that
                    // CreateSubscriptionRequest sends. dateOfBirth is the displayed dd-MM-yyyy
                    // string, not dateOfBirthMillis.
                    userModel.name = firstNameEditText.getText().toString();
                    userModel.surname = secondNameEditText.getText().toString();
                    userModel.dateOfBirth = dateOfBirthTextView.getText().toString();
                    userModel.email = emailEditText.getText().toString();
                    userModel.referralCode = referralCodeEditText.getText().toString();
                    showProgressDialog();
                    final CreateSubscriptionRequest request = new CreateSubscriptionRequest(userModel, new Response.Listener<Boolean>() {
                        @Override
                        public void onResponse(Boolean response) {

                            // The notification request is started inside the creation listener, so
                            // it runs only after the subscription request has answered. Both
                            // branches end the same way: they hide the dialog, log in with the
                            // model's udid and phone number, and close.
                            if (subscribeToInfoCheckBox.isChecked()) {

                                executeRequest(new SubscribeToNotificationsRequest(subscribeToInfoCheckBox.isChecked(), userModel.name, userModel.surname, userModel.phoneNumber, userModel.email, new Response.Listener<Boolean>() {
                                    @Override
                                    public void onResponse(Boolean response) {

                                        hideProgressDialog();
                                        ErenHoldingPreferences.logInToParo(ProfileActivity.this, userModel.udid, userModel.phoneNumber);
                                        finish();
                                    }
                                }, ProfileActivity.this), ProfileActivity.this);
                            } else {
                                hideProgressDialog();
                                ErenHoldingPreferences.logInToParo(ProfileActivity.this, userModel.udid, userModel.phoneNumber);
                                finish();
                            }
                        }
                    }, ProfileActivity.this);

                    executeRequest(request, ProfileActivity.this);
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Forwarding to callbackManager is what delivers the Facebook login result to callback.
        // Without it, onSuccess, onCancel and onError would not run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
