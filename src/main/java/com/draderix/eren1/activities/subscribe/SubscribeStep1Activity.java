/*
 * Asks for a phone number, creates a four-digit confirmation code on the device, and sends it with
 * SendSmsRequest. Once the request answers, it opens SubscribeStep2Activity with the number, the
 * code and the background path, then closes itself. The background path passed to start also sets
 * this screen's backdrop.
 */
package com.draderix.eren1.activities.subscribe;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Response;
import com.draderix.eren1.R;
import com.draderix.eren1.activities.BaseActivity;
import com.draderix.eren1.network.erensubscribe.SendSmsRequest;

import java.security.SecureRandom;

public class SubscribeStep1Activity extends BaseActivity {

    private static final String TAG = SubscribeStep1Activity.class.getSimpleName();

    private EditText subscriptionPhoneEditText;

    /**
     * The "backgroundPath" extra is read twice in onCreate: once for the backdrop and once to
     * forward it to the next step.
     */
    public static void start(Context context, String backgroundPath) {

        final Intent i = new Intent(context, SubscribeStep1Activity.class);
        i.putExtra("backgroundPath", backgroundPath);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_subscribe_step_1);

        subscriptionPhoneEditText = (EditText) findViewById(R.id.phone_to_subscribe_text_view);

        findViewById(R.id.action_bar_close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        findViewById(R.id.next_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the length is checked. An empty field and anything under 10 characters get
                // different messages.
                if (subscriptionPhoneEditText.length() == 0) {
                    showError(getString(R.string.enter_phone_number));
                }
                else if (subscriptionPhoneEditText.length() < 10) {
                    showError(getString(R.string.invalid_phone_number));
                }
                else {
                    final SecureRandom r = new SecureRandom();
                    // nextInt(8999) yields 0 to 8998, so adding 1000 gives 1000 to 9998: always
                    // four digits. For example, 0 becomes "1000" and 8998 becomes "9998".
                    final String generatedCode = String.valueOf(r.nextInt(8999) + 1_000);
                    showProgressDialog();
                    // The same code goes to the SMS request and to the next screen, which compares
                    // the user's entry against it.
                    executeRequest(new SendSmsRequest(subscriptionPhoneEditText.getText().toString(), generatedCode, new Response.Listener<Boolean>() {
                        @Override
                        public void onResponse(Boolean response) {

                            hideProgressDialog();
                            SubscribeStep2Activity.start(
                                    SubscribeStep1Activity.this,
                                    getIntent().getStringExtra("backgroundPath"),
                                    subscriptionPhoneEditText.getText().toString(),
                                    generatedCode
                            );
                            // Finishing here means leaving step 2 does not return to this screen.
                            finish();
                        }
                    }, SubscribeStep1Activity.this), SubscribeStep1Activity.this);
                }
            }
        });

        final View rootView = findViewById(R.id.root_view);
        // Uses the same API 16 split as the other screens for setting the background drawable.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            rootView.setBackground(BitmapDrawable.createFromPath(getIntent().getStringExtra("backgroundPath")));
        }
        else {
            rootView.setBackgroundDrawable(BitmapDrawable.createFromPath(getIntent().getStringExtra("backgroundPath")));
        }
    }
}
