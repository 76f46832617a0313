/*
 * Lets the signed-in user edit their subscription profile. onCreate wires the views, shows any
 * stored avatar, then fetches the profile by the stored user id and fills the form from it. The
 * fetched SubscriptionProfileModel is kept in profileModel; Save overwrites that same object from
 * the form and sends it back, so Save does nothing until the fetch has answered. The avatar moves
 * through photoFilePath: selectImage starts either the camera with a fresh cache file or, after a
 * storage permission check, the gallery picker, and onActivityResult turns the result into that
 * path and shows it. The path reaches preferences only when Save passes isValid.
 */
package com.draderix.eren1.activities.profile;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.Response;
import com.draderix.eren1.ErenHoldingPreferences;
import com.draderix.eren1.PhotoUtils;
import com.draderix.eren1.R;
import com.draderix.eren1.activities.BaseActivity;
import com.draderix.eren1.models.subscription.SubscriptionProfileModel;
import com.draderix.eren1.network.erensubscribe.CreateSubscriptionRequest;
import com.draderix.eren1.network.erensubscribe.GetSubscriptionByCustomerIdRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class EditProfileActivity extends BaseActivity {

    /**
     * Formats picked birth dates. For example, 5 March 1990 shows as "05-03-1990", and that same
     * text is sent as dateOfBirth on save.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");

    private EditText firstNameEditText;
    private EditText lastNameEditText;
    private TextView dateOfBirthTextView;
    /**
     * Held as a TextView, so only its text is read and set; its length drives the 10-character
     * minimum in isValid.
     */
    private TextView phoneNumberEditText;
    private EditText emailEditText;
    private ImageView avatar;

    /**
     * Candidate avatar path. It starts as the stored preference value and is replaced by camera or
     * gallery picks; it is persisted only by a successful Save click.
     */
    private String photoFilePath;
    /**
     * Stays null until the profile fetch answers; the Save handler checks it so form values are
     * never written into a missing model.
     */
    private SubscriptionProfileModel profileModel;
    /**
     * Stays zero until a date is picked on this screen. The date loaded from the server only fills
     * the text view and never sets this value.
     */
    private long dateOfBirthMillis;

    public static void start(Context context) {
        Intent i = new Intent(context, EditProfileActivity.class);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        firstNameEditText = (EditText) findViewById(R.id.editTextFirstName);
        lastNameEditText = (EditText) findViewById(R.id.editTextLastName);
        dateOfBirthTextView = (TextView) findViewById(R.id.editTextDateOfBirth);
        phoneNumberEditText = (TextView) findViewById(R.id.editTextPhoneNumber);
        emailEditText = (EditText) findViewById(R.id.editTextEmail);
        avatar = (ImageView) findViewById(R.id.imageViewAvatar);

        dateOfBirthTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no date picked yet, the picker opens on today.
                if (dateOfBirthMillis <= 0) {
                    dateOfBirthMillis = Calendar.getInstance().getTimeInMillis();
                }
                final Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(dateOfBirthMillis);
                DatePickerDialog dialog = new DatePickerDialog(EditProfileActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                                // Starts from the current instant, so the time of day is now; only
                                // the year, the 0-based month as the picker gives it, and the day
                                // are replaced.
                                Calendar selected = Calendar.getInstance();
                                selected.set(Calendar.YEAR, year);
                                selected.set(Calendar.MONTH, monthOfYear);
                                selected.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                                // A choice that lands at or after the current instant is ignored
                                // without a message, and the millis and the shown text stay as
                                // they were.
                                if (selected.getTimeInMillis() < Calendar.getInstance().getTimeInMillis()) {
                                    dateOfBirthMillis = selected.getTimeInMillis();
                                    dateOfBirthTextView.setText(DATE_FORMAT.format(dateOfBirthMillis));
                                }
                            }
                        },
                        calendar.get(Calendar.YEAR),
                        calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH));
                // Future days are disabled in the picker; the upper limit is one second past now.
                dialog.getDatePicker().setMaxDate(System.currentTimeMillis() + 1000);
                dialog.show();
            }
        });

        findViewById(R.id.buttonSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // isValid runs first and shows its own error. The avatar path is stored before the
                // request is sent, so it is kept whatever the request later returns.
                if (isValid() && profileModel != null) {
                    ErenHoldingPreferences.setPhotoFilePath(EditProfileActivity.this, photoFilePath);
                    profileModel.name = firstNameEditText.getText().toString();
                    profileModel.surname = lastNameEditText.getText().toString();
                    // The date is sent as the shown text. That is the server's original string
                    // unless a new date was picked, in which case it is in dd-MM-yyyy form.
                    profileModel.dateOfBirth = dateOfBirthTextView.getText().toString();
                    profileModel.phoneNumber = phoneNumberEditText.getText().toString();
                    profileModel.email = emailEditText.getText().toString();

                    showProgressDialog();
                    // Whatever Boolean comes back, the listener hides the dialog, caches the phone
                    // number and "name surname" in preferences, and closes the screen.
                    executeRequest(new CreateSubscriptionRequest(profileModel, new Response.Listener<Boolean>() {
                        @Override
                        public void onResponse(Boolean isSuccess) {
                            hideProgressDialog();
                            ErenHoldingPreferences.setParoNumber(EditProfileActivity.this, profileModel.phoneNumber);
                            ErenHoldingPreferences.setNameSurname(EditProfileActivity.this, profileModel.name + " " + profileModel.surname);
                            finish();
                        }
                    }, EditProfileActivity.this));
                }
            }
        });
        findViewById(R.id.buttonBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        findViewById(R.id.imageViewAddAvatar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectImage();
            }
        });

        // Shows the previously saved avatar, if there is one, before the network fetch starts.
        photoFilePath = ErenHoldingPreferences.getPhotoFilePath(this);
        if (!TextUtils.isEmpty(photoFilePath)) {
            PhotoUtils.setPhoto(photoFilePath, avatar, getResources().getDimensionPixelSize(R.dimen.avatar_size));
        }

        showProgressDialog();
        // When the fetch answers it overwrites every form field with the server values, replacing
        // anything typed before then.
        executeRequest(new GetSubscriptionByCustomerIdRequest(ErenHoldingPreferences.getUserId(this),
                new Response.Listener<SubscriptionProfileModel>() {
                    @Override
                    public void onResponse(SubscriptionProfileModel response) {
                        hideProgressDialog();
                        profileModel = response;
                        firstNameEditText.setText(profileModel.name);
                        lastNameEditText.setText(profileModel.surname);
                        dateOfBirthTextView.setText(profileModel.dateOfBirth);
                        phoneNumberEditText.setText(profileModel.phoneNumber);
                        emailEditText.setText(profileModel.email);
                    }
                }, this));
    }

    /**
     * Shows a two-item chooser. The clicked entry is identified by comparing its label with the
     * same string resources, not by its index.
     */
    private void selectImage() {
        final CharSequence[] items = {getString(R.string.title_capture_image),
                getString(R.string.title_upload_image)};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                if (items[item].equals(getString(R.string.title_capture_image))) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Each capture gets a new file in the external cache dir, named by the current
                    // millis with ".jpg", so an earlier photo is never overwritten.
                    File photoFile = new File(getExternalCacheDir(), System.currentTimeMillis() + ".jpg");
                    // The path is set before the camera returns. If the user then cancels,
                    // onActivityResult puts the stored path back, since no file was written.
                    photoFilePath = photoFile.getAbsolutePath();
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photoFile));
                    // Request code 1 marks a camera result in onActivityResult.
                    startActivityForResult(intent, 1);
                } else if (items[item].equals(getString(R.string.title_upload_image))) {
                    // READ_EXTERNAL_STORAGE is checked only from API 16; on lower levels this
                    // branch takes no action.
                    if (Build.VERSION.SDK_INT >= 16) {
                        if (ActivityCompat.checkSelfPermission(EditProfileActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                                == PackageManager.PERMISSION_GRANTED) {
                            pickImage();
                        } else {
                            String[] permissions = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
                            // Request code 3 is matched in onRequestPermissionsResult, which opens
                            // the picker once any of these permissions is granted.
                            ActivityCompat.requestPermissions(EditProfileActivity.this, permissions, 3);
                        }
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.btn_cencel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        // Request code 2 marks a gallery result, whose content Uri is resolved to a file path in
        // onActivityResult.
        startActivityForResult(intent, 2);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 1 || requestCode == 2) {
                if (requestCode == 2) {
                    // Reads the MediaStore DATA column to turn the content Uri into a file path.
                    // If the cursor is null or has no row, photoFilePath keeps its previous value.
                    final Uri selectedImageUri = data.getData();
                    String[] projection = {MediaStore.Images.Media.DATA};
                    Cursor cursor = getContentResolver().query(selectedImageUri, projection, null, null, null);
                    if (null != cursor) {
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        if (cursor.moveToFirst()) {
                            photoFilePath = cursor.getString(column_index);
                        }
                        cursor.close();
                    }
                }
                // For code 1 the path was already set in selectImage to the file the camera was
                // told to write.
                PhotoUtils.setPhoto(photoFilePath, avatar, getResources().getDimensionPixelSize(R.dimen.avatar_size));
            }
        } else if (requestCode == 1) {
            // Any non-OK camera result restores the stored path. A cancelled gallery pick needs no
            // handling, because the path is only changed after a successful result.
            photoFilePath = ErenHoldingPreferences.getPhotoFilePath(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 3:
                // The inner break stops at the first granted entry, so the picker opens at most
                // once even when both permissions are granted.
                for (int i : grantResults) {
                    if (i == PackageManager.PERMISSION_GRANTED) {
                        pickImage();
                        break;
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

    /**
     * Checks fields in a fixed order, reports only the first failure through showError, and
     * returns true only if every check passes. First and last names need at least 2 characters,
     * the date must be non-empty and the phone number needs at least 10 characters. Email is
     * optional, but a non-empty value must match Patterns.EMAIL_ADDRESS. For example, names "Al"
     * and "Bo" with phone "555123456" (9 characters) stop at error_phone_number_not_valid.
     */
    private boolean isValid() {
        boolean res = false;
        if (firstNameEditText.length() == 0) {
            showError(getString(R.string.error_name_required));
        } else if (firstNameEditText.length() < 2) {
            showError(getString(R.string.error_name_not_valid));
        } else if (lastNameEditText.length() == 0) {
            showError(getString(R.string.error_last_name_required));
        } else if (lastNameEditText.length() < 2) {
            showError(getString(R.string.error_last_name_not_valid));
        } else if (dateOfBirthTextView.length() == 0) {
            showError(getString(R.string.error_date_of_birth_required));
        } else if (phoneNumberEditText.length() == 0) {
            showError(getString(R.string.error_phone_number_required));
        } else if (phoneNumberEditText.length() < 10) {
            showError(getString(R.string.error_phone_number_not_valid));
        } else if (emailEditText.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText()).matches()) {
            showError(getString(R.string.error_email_not_valid));
        } else {
            res = true;
        }
        return res;
    }
}
