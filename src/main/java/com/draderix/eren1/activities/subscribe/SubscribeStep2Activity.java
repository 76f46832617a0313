/*
 * Compares the code the user typed with the one generated in step 1, then fetches the subscription
 * for the phone number with GetSubscriptionRequest. A new subscriber is sent to ProfileActivity
 * with the returned model to complete the profile. An existing subscriber is logged in at once
 * through ErenHoldingPreferences. In both cases this screen then closes.
 */
package com.draderix.eren1.activities.subscribe;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Response;
import com.draderix.eren1.ErenHoldingPreferences;
import com.draderix.eren1.R;
import com.draderix.eren1.activities.BaseActivity;
import com.draderix.eren1.models.subscription.SubscriptionProfileModel;
import com.draderix.eren1.network.erensubscribe.GetSubscriptionRequest;

public class SubscribeStep2Activity extends BaseActivity {

    private static final String TAG = SubscribeStep2Activity.class.getSimpleName();

    private EditText codeEditText;

    /**
     * The keys must match the getStringExtra calls in onCreate. generatedCode must be non-null,
     * because it is dereferenced in the comparison.
     */
    public static void start(Context context, String backgroundPath, String userPhone, String generatedCode) {

        final Intent i = new Intent(context, SubscribeStep2Activity.class);
        i.putExtra("backgroundPath", backgroundPath);
        i.putExtra("userPhone", userPhone);
        i.putExtra("generatedCode", generatedCode);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subscribe_step_2);

        codeEditText = (EditText) findViewById(R.id.code_text_view);

        findViewById(R.id.action_bar_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Step 1 codes always have four digits, so a shorter entry is rejected before the
                // comparison, and a longer one fails the comparison itself. For digits,
                // equalsIgnoreCase behaves like equals.
                if (codeEditText.length() < 4) {
                    showError(getString(R.string.invald_code_error));
                }
                else if (!getIntent().getStringExtra("generatedCode").equalsIgnoreCase(codeEditText.getText().toString())) {
                    showError(getString(R.string.wrong_code_entered));
                }
                else {
                    showProgressDialog();
                    executeRequest(new GetSubscriptionRequest(getIntent().getStringExtra("userPhone"), new Response.Listener<SubscriptionProfileModel>() {
                        @Override
                        public void onResponse(SubscriptionProfileModel response) {

                            hideProgressDialog();
                            Log.d(TAG, "Response obtained: " + response);
                            // isNew chooses the branch. Only a new subscriber needs the profile
                            // form, which logs in by itself after creating the subscription.
                            if (response.isNew) {
                                ProfileActivity.start(SubscribeStep2Activity.this, getIntent().getStringExtra("backgroundPath"), response);
                            }
                            else {
                                ErenHoldingPreferences.logInToParo(SubscribeStep2Activity.this, response.udid, response.phoneNumber);
                            }
                            // Closing in both branches keeps this step off the back stack.
                            finish();
                        }
                    }, SubscribeStep2Activity.this), SubscribeStep2Activity.this);
                }
            }
        });

        final View rootView = findViewById(R.id.root_view);
        // Uses the same API 16 split as step 1; the path comes from the "backgroundPath" extra
        // that step 1 forwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rootView.setBackground(BitmapDrawable.createFromPath(getIntent().getStringExtra("backgroundPath")));
        }
        else {
            rootView.setBackgroundDrawable(BitmapDrawable.createFromPath(getIntent().getStringExtra("backgroundPath")));
        }
    }
}
