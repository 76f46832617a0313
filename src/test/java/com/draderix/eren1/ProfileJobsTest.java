/*
 * Robolectric tests for the profile screens that MainActivity's drawer opens: viewing a profile,
 * editing it with a camera or gallery photo, and the paged list of past transactions. They also
 * check how PastTransactionsAdapter formats prices. fromDrawer signs in, builds MainActivity and
 * clicks the drawer and one of its buttons; started then builds whatever activity that click
 * recorded, using the recorded intent. openEdit chains this through the profile screen to
 * EditProfileActivity and waits for the server data to load. server() talks to the test server
 * directly, to create members or read its state, and photo() puts a real PNG where the app will
 * read an image.
 */
package com.draderix.eren1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.draderix.eren1.activities.MainActivity;
import com.draderix.eren1.activities.profile.EditProfileActivity;
import com.draderix.eren1.activities.profile.LoggedInProfileActivity;
import com.draderix.eren1.adapters.PastTransactionsAdapter;
import com.draderix.eren1.models.Transaction;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    private static void idle() {
        // Runs all tasks queued on the main looper, such as view updates posted by click handlers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String server(String path, JSONObject body) throws Exception {
        // The base address comes from the eren.server system property, and the path is appended to
        // it.
        HttpURLConnection c = (HttpURLConnection) new URL(System.getProperty("eren.server") + path).openConnection();
        // Without a body, the connection stays a GET. Calling setDoOutput(true) makes
        // HttpURLConnection send a POST carrying the UTF-8 JSON.
        if (body != null) {
            c.setDoOutput(true);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes("UTF-8"));
            }
        }
        try (InputStream in = c.getInputStream()) {
            // The "\\A" delimiter makes next() return the whole response as one string.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /** Signs in, opens the drawer on MainActivity and taps one of its buttons; returns the screen it starts. */
    private static <T extends Activity> T fromDrawer(String id, String phone, int button) throws Exception {
        // The sign-in is stored before MainActivity is built, so the drawer offers the signed-in
        // entries.
        ErenHoldingPreferences.logInToParo(RuntimeEnvironment.getApplication(), id, phone);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.drawerButton).performClick();
        main.findViewById(button).performClick();
        // T is inferred from the caller's assignment, so a caller expecting the wrong activity
        // type fails with a ClassCastException there.
        return started(main);
    }

    private static EditProfileActivity openEdit(String id, String phone) throws Exception {
        // The dt1 drawer entry opens LoggedInProfileActivity, whose edit button leads to
        // EditProfileActivity.
        Activity profile = fromDrawer(id, phone, R.id.dt1);
        profile.findViewById(R.id.buttonEditProfile).performClick();
        EditProfileActivity edit = started(profile);
        // The first name field becomes non-empty once the profile has arrived from the server, so
        // edits made after this are not overwritten by the load.
        TestServer.waitFor(() -> text(edit, R.id.editTextFirstName).length() > 0);
        return edit;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T started(Activity from) throws Exception {
        Intent next = shadowOf(from).getNextStartedActivity();
        // Fails with a NullPointerException if the click started nothing. The class is loaded by
        // the name recorded in the intent.
        Class<T> type = (Class<T>) Class.forName(next.getComponent().getClassName());
        // The recorded intent is passed on, so any extras set by the starting screen reach the new
        // activity.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    private static File photo(File file) throws Exception {
        // The relative path assumes the working directory is the module root. REPLACE_EXISTING
        // lets the same target be overwritten across tests.
        Files.copy(new File("src/main/res/drawable/pin.png").toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return file;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void set(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    private static boolean hasAvatar(Activity a) {
        // A non-null drawable on the avatar view is taken as proof that a photo was loaded.
        return ((ImageView) a.findViewById(R.id.imageViewAvatar)).getDrawable() != null;
    }

    @Test
    public void profileShowsServerDataAndStoredPhoto() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The photo path is stored before the profile opens, so the avatar check below depends on
        // the screen reading it at start.
        ErenHoldingPreferences.setPhotoFilePath(app, photo(new File(app.getCacheDir(), "me.png")).getPath());
        LoggedInProfileActivity profile = fromDrawer("100042", "5321234567", R.id.dt1);
        // Waits for the server data; the date of birth is then expected in day-month-year form
        // with dashes.
        TestServer.waitFor(() -> text(profile, R.id.textViewUserName).equals("Ayşe Yılmaz"));
        assertEquals("15-04-1985", text(profile, R.id.textViewUserDateOfBirth));
        assertEquals("5321234567", text(profile, R.id.textViewUserPhoneNumber));
        assertEquals("ayse@example.com", text(profile, R.id.textViewUserEmail));
        assertTrue(hasAvatar(profile));

        profile.findViewById(R.id.buttonEditProfile).performClick();
        assertEquals(EditProfileActivity.class.getName(),
                shadowOf(profile).getNextStartedActivity().getComponent().getClassName());
        // Back closes the profile screen itself rather than starting another.
        profile.findViewById(R.id.buttonBack).performClick();
        assertTrue(profile.isFinishing());
    }

    @Test
    public void profileOfUnknownMemberShowsServerError() throws Exception {
        // The id and phone are not known to the server, whose error text is shown as the dialog
        // message.
        LoggedInProfileActivity profile = fromDrawer("999999", "5000000000", R.id.dt1);
        TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Müşteri bulunamadı", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private void chooseAvatarSource(Activity edit, int item) {
        // Tapping the add-avatar view opens a list dialog. Item 0 leads to the camera and item 1
        // to the gallery, as the tests below use them.
        edit.findViewById(R.id.imageViewAddAvatar).performClick();
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, item, item);
        idle();
    }

    /** Stands in for the device's media scanner, which Robolectric's media provider lacks: a camera intent's file address is scanned on its way out. */
    public static class MediaScanner extends ContentProvider {
        /**
         * Returns the same stream address whatever method or arguments are given. The other
         * overrides answer with null or 0, so only this call does anything.
         */
        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle found = new Bundle();
            found.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/1"));
            return found;
        }
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri u) { return null; }
        @Override public Uri insert(Uri u, ContentValues v) { return null; }
        @Override public int delete(Uri u, String s, String[] a) { return 0; }
        @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void editSavesChangedProfileWithCameraPhoto() throws Exception {
        // Registers MediaScanner under the media authority for this test, so calls made to that
        // authority reach it.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        // A member of its own, so the shared members keep their data.
        String id = String.format("2%08d", System.currentTimeMillis() % 100000000), phone = "55" + id.substring(1);
        // The member is created with date of birth 01-02-1990, which the edit does not touch and
        // which is checked unchanged at the end.
        server("api/Subscribe/CreateSubscription", new JSONObject().put("Udid", id).put("Name", "Can")
                .put("Surname", "Demir").put("PhoneNumber", "54" + id.substring(1)).put("DateOfBirth", "01-02-1990"));
        EditProfileActivity edit = openEdit(id, "54" + id.substring(1));
        assertEquals("Can", text(edit, R.id.editTextFirstName));

        chooseAvatarSource(edit, 0);
        Intent camera = shadowOf(edit).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Choosing the camera leaves exactly one file in the external cache directory; this is the
        // target the capture intent points at.
        File[] shots = edit.getExternalCacheDir().listFiles();
        assertEquals(1, shots.length);
        File shot = photo(shots[0]);
        // The result carries no data, because the picture is expected in the file created before
        // the camera was started, and photo() has just filled it.
        shadowOf(edit).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(hasAvatar(edit));

        set(edit, R.id.editTextFirstName, "Cem");
        set(edit, R.id.editTextPhoneNumber, phone);
        set(edit, R.id.editTextEmail, "cem@example.com");
        edit.findViewById(R.id.buttonSave).performClick();
        // The screen finishing is the signal that the save round trip has completed.
        TestServer.waitFor(edit::isFinishing);

        // Saving stores the camera file's path, the new phone as the stored member number, and the
        // first and last names joined by one space.
        assertEquals(shot.getPath(), ErenHoldingPreferences.getPhotoFilePath(edit));
        assertEquals(phone, ErenHoldingPreferences.getParoNumber(edit));
        assertEquals("Cem Demir", ErenHoldingPreferences.getNameSurname(edit));
        JSONArray members = new JSONObject(server("_state", null)).getJSONArray("members");
        JSONObject saved = null;
        // The last member with a matching id wins; if none matches, saved stays null and the first
        // assertion below throws.
        for (int i = 0; i < members.length(); i++)
            if (members.getJSONObject(i).getString("id").equals(id))
                saved = members.getJSONObject(i);
        assertEquals("Cem", saved.getString("name"));
        assertEquals(phone, saved.getString("phone"));
        assertEquals("cem@example.com", saved.getString("email"));
        assertEquals("01-02-1990", saved.getString("dateOfBirth"));
    }

    @Test
    public void editChecksFieldsInOrderAndPickerIgnoresFutureDates() throws Exception {
        EditProfileActivity edit = openEdit("100042", "5321234567");
        // Tapping the date field opens a DatePickerDialog, and its listener is driven directly
        // instead of through the widget.
        edit.findViewById(R.id.editTextDateOfBirth).performClick();
        DatePickerDialog.OnDateSetListener picker = shadowOf((DatePickerDialog) ShadowDialog.getLatestDialog())
                .getOnDateSetListenerCallback();
        // A date in next year is rejected, and the field keeps the loaded value.
        picker.onDateSet(null, Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 1);
        assertEquals("15-04-1985", text(edit, R.id.editTextDateOfBirth));
        // The month is zero-based, so 2 means March, giving 05-03-1990 in day-month-year form.
        picker.onDateSet(null, 1990, 2, 5);
        assertEquals("05-03-1990", text(edit, R.id.editTextDateOfBirth));

        // Every required field is emptied and the email is given an incomplete value, so each save
        // below fails.
        for (int field : new int[]{R.id.editTextFirstName, R.id.editTextLastName, R.id.editTextDateOfBirth, R.id.editTextPhoneNumber})
            set(edit, field, "");
        set(edit, R.id.editTextEmail, "ayse@");
        // Each row names a field to set (or null for none), the value to put in it, and the error
        // expected on the next save. Fixing fields one at a time shows that only the first failing
        // check is reported, in this order.
        Object[][] steps = {{null, null, R.string.error_name_required},
                {R.id.editTextFirstName, "A", R.string.error_name_not_valid},
                {R.id.editTextFirstName, "Ayşe", R.string.error_last_name_required},
                {R.id.editTextLastName, "Y", R.string.error_last_name_not_valid},
                {R.id.editTextLastName, "Yılmaz", R.string.error_date_of_birth_required},
                {R.id.editTextDateOfBirth, "15-04-1985", R.string.error_phone_number_required},
                {R.id.editTextPhoneNumber, "532123456", R.string.error_phone_number_not_valid},
                {R.id.editTextPhoneNumber, "5321234567", R.string.error_email_not_valid}};
        for (Object[] step : steps) {
            if (step[0] != null)
                set(edit, (Integer) step[0], (String) step[1]);
            edit.findViewById(R.id.buttonSave).performClick();
            assertEquals(edit.getString((Integer) step[2]),
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        }
        // Every save attempt failed validation, so the screen is still open.
        assertFalse(edit.isFinishing());
    }

    @Test
    public void galleryAvatarAsksStoragePermissionFirst() throws Exception {
        EditProfileActivity edit = openEdit("100042", "5321234567");
        chooseAvatarSource(edit, 1);
        // The gallery choice asks for READ_EXTERNAL_STORAGE first, with request code 3, before any
        // pick intent is started.
        assertEquals(3, shadowOf(edit).getLastRequestedPermission().requestCode);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(edit).getLastRequestedPermission().requestedPermissions[0]);
        // The result marks the first permission granted and adds a denied second entry; the pick
        // intent still starts.
        edit.onRequestPermissionsResult(3, shadowOf(edit).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        Intent pick = shadowOf(edit).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());

        ContentValues image = new ContentValues();
        image.put(MediaStore.Images.Media.DISPLAY_NAME, "gallery.png");
        // A real row is inserted in the media provider, and its DATA column is read back to find
        // the file path that the activity will open for this address.
        Uri chosen = edit.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, image);
        Cursor row = edit.getContentResolver().query(chosen, new String[]{MediaStore.Images.Media.DATA}, null, null, null);
        row.moveToFirst();
        File file = new File(row.getString(0));
        row.close();
        // The parent directories may not exist in the test file system, so they are created before
        // the PNG is written there.
        file.getParentFile().mkdirs();
        photo(file);
        shadowOf(edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
        assertTrue(hasAvatar(edit));
    }

    @Test
    public void pastTransactionsLoadPagesOfThirtyUntilAnEmptyPage() throws Exception {
        // The dt2 drawer entry opens the past-transactions list; the first page holds 30 rows.
        Activity list = fromDrawer("100042", "5321234567", R.id.dt2);
        RecyclerView rows = list.findViewById(R.id.recyclerView);
        View more = list.findViewById(R.id.progressBar);
        TestServer.waitFor(() -> rows.getAdapter().getItemCount() == 30);
        idle();
        View first = rows.getLayoutManager().findViewByPosition(0);
        assertEquals("Lale Ceket", ((TextView) first.findViewById(R.id.name)).getText().toString());
        assertEquals("06-12-2025", ((TextView) first.findViewById(R.id.date)).getText().toString());
        assertEquals("69.18TL", ((TextView) first.findViewById(R.id.price)).getText().toString());

        // Scrolling to the end requests the next page; on this server it adds 5 rows, and the
        // progress bar hides when the request ends.
        rows.scrollBy(0, 100000);
        TestServer.waitFor(() -> rows.getAdapter().getItemCount() == 35 && more.getVisibility() == View.GONE);
        rows.scrollBy(0, 100000);
        // The progress bar shows while the request for a further page is in flight. That page
        // brings no rows, so the count stays at 35.
        assertEquals(View.VISIBLE, more.getVisibility());
        TestServer.waitFor(() -> more.getVisibility() == View.GONE);
        // Scrolling up and back down produces a new scroll to the end; after the empty page, no
        // further request starts and the bar stays hidden.
        rows.scrollBy(0, -100);
        rows.scrollBy(0, 100000);
        assertEquals(View.GONE, more.getVisibility());
        assertEquals(35, rows.getAdapter().getItemCount());
    }

    @Test
    public void priceHasTwoDecimalsWithADotOrIsShownRaw() throws Exception {
        Locale locale = Locale.getDefault();
        // The Turkish locale uses a comma as decimal separator, so this checks that prices use a
        // dot whatever the default locale. The previous default is restored in finally, so other
        // tests are not affected.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            ArrayList<Transaction> items = new ArrayList<>();
            for (String money : new String[]{"12.5", "iade"})
                items.add(new Transaction(new JSONObject().put("name", "a").put("date", "d").put("moneySpent", money)));
            RecyclerView.Adapter adapter = new PastTransactionsAdapter(items, RuntimeEnvironment.getApplication());
            // "12.5" is padded to two decimals; the non-numeric value is shown as given, with the
            // currency suffix still appended.
            String[] shown = {"12.50TL", "iadeTL"};
            for (int i = 0; i < 2; i++) {
                // A new holder is made for each row, with a bare FrameLayout as parent.
                RecyclerView.ViewHolder row = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
                adapter.onBindViewHolder(row, i);
                assertEquals(shown[i], ((TextView) row.itemView.findViewById(R.id.price)).getText().toString());
            }
        } finally {
            Locale.setDefault(locale);
        }
    }
}
