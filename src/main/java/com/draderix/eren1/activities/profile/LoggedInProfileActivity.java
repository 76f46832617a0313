/*
 * Read-only profile screen. onCreate binds the views and buttons. onStart loads the avatar from
 * the stored path and fetches the profile each time, so returning from EditProfileActivity, which
 * the edit button opens, shows the updated data. onStop clears the avatar bitmap, and onStart
 * loads it again.
 */
package com.draderix.eren1.activities.profile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.draderix.eren1.ErenHoldingPreferences;
import com.draderix.eren1.PhotoUtils;
import com.draderix.eren1.R;
import com.draderix.eren1.activities.BaseActivity;
import com.draderix.eren1.models.subscription.SubscriptionProfileModel;
import com.draderix.eren1.network.erensubscribe.GetSubscriptionByCustomerIdRequest;

public class LoggedInProfileActivity extends BaseActivity {

    private TextView tvName;
    private TextView tvDateOfBirth;
    private TextView tvPhoneNum;
    private TextView tvEmail;
    private ImageView avatar;

    public static void start(Context context) {
        Intent i = new Intent(context, LoggedInProfileActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logged_in_profile);
        tvName = (TextView) findViewById(R.id.textViewUserName);
        tvDateOfBirth = (TextView) findViewById(R.id.textViewUserDateOfBirth);
        tvPhoneNum = (TextView) findViewById(R.id.textViewUserPhoneNumber);
        tvEmail = (TextView) findViewById(R.id.textViewUserEmail);
        avatar = (ImageView) findViewById(R.id.imageViewAvatar);

        findViewById(R.id.buttonEditProfile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This screen stays open underneath. When the edit screen closes, onStart runs
                // again and refreshes both the avatar and the fields.
                EditProfileActivity.start(LoggedInProfileActivity.this);
            }
        });

        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // If the stored path is null or empty, the avatar keeps the image set in the layout.
        if (!TextUtils.isEmpty(ErenHoldingPreferences.getPhotoFilePath(this))) {
            PhotoUtils.setPhoto(ErenHoldingPreferences.getPhotoFilePath(this), avatar,
                    getResources().getDimensionPixelSize(R.dimen.avatar_size));
        }

        showProgressDialog();
        executeRequest(new GetSubscriptionByCustomerIdRequest(ErenHoldingPreferences.getUserId(this),
                new Response.Listener<SubscriptionProfileModel>() {
                    @Override
                    public void onResponse(SubscriptionProfileModel response) {
                        hideProgressDialog();
                        // The name and surname are joined by one space, so "Ada" and "Lee" give
                        // "Ada Lee"; a null part prints as "null" through String.format.
                        String userName = String.format("%s %s", response.name, response.surname);
                        tvName.setText(userName);
                        tvDateOfBirth.setText(response.dateOfBirth);
                        tvPhoneNum.setText(response.phoneNumber);
                        tvEmail.setText(response.email);
                    }
                }, this));
    }

    @Override
    protected void onStop() {
        // The bitmap is cleared only when one was loaded from a stored path, and onStart sets it
        // again on the next start.
        if (!TextUtils.isEmpty(ErenHoldingPreferences.getPhotoFilePath(this))) {
            // release memory
            avatar.setImageBitmap(null);
        }
        super.onStop();
    }
}
