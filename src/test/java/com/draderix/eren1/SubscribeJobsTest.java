/*
 * Walks the app's sign-up flow against TestServer: phone entry in SubscribeStep1Activity, the SMS
 * code in SubscribeStep2Activity, then the profile form in ProfileActivity with its Facebook
 * login. Each screen is started by the one before it, so next takes the last started intent and
 * builds that activity with it. The server's recorded SMS messages, members and opt-ins are read
 * back through its _state address, giving the test the code to enter and the data the app sent.
 * click waits for either an alert or the screen finishing and returns the alert text, so
 * validation errors can be checked one after another.
 */
package com.draderix.eren1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Parcelable;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.facebook.FacebookActivity;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.internal.WebDialog;
import com.draderix.eren1.activities.MainActivity;
import com.draderix.eren1.activities.subscribe.ProfileActivity;
import com.draderix.eren1.activities.subscribe.SubscribeStep1Activity;
import com.draderix.eren1.activities.subscribe.SubscribeStep2Activity;
import com.draderix.eren1.fragments.drawer.LoggedInDrawerFragment;
import com.draderix.eren1.fragments.drawer.NavigationDrawerFragment;
import com.draderix.eren1.models.subscription.SubscriptionProfileModel;
import com.draderix.eren1.network.BaseRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class SubscribeJobsTest {

    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    /**
     * A bare started activity to pass as the starter to the flows' static start methods.
     */
    private static Activity host() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    static JSONObject state() throws Exception {
        // Fetches, fresh on each call, what the server has recorded, as one JSON object.
        try (InputStream in = new URL(BaseRequest.SERVER_ADDRESS + "_state").openStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    /** The last entry of the server's list whose key holds the value. */
    private static JSONObject find(String list, String key, String value) throws Exception {
        // Scans from the end so the newest match wins, such as the latest code sent to a phone;
        // with no match the index drops below zero and getJSONObject throws.
        JSONArray a = state().getJSONArray(list);
        for (int i = a.length() - 1; ; i--) {
            if (value.equals(a.getJSONObject(i).optString(key))) {
                return a.getJSONObject(i);
            }
        }
    }

    private static <T extends Activity> T next(Class<T> type) {
        // Started intents are taken from the application's shadow, so starts from any activity are
        // seen; the intent must name the expected class before that activity is built with it.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void set(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Clicks the view and returns the message of the alert it leads to, dismissing it. */
    private static String click(Activity a, int id) throws Exception {
        // Requests run off the main thread, so this waits; if neither an alert nor finishing
        // happens within ten seconds, the test fails.
        a.findViewById(id).performClick();
        TestServer.waitFor(() -> message() != null || a.isFinishing());
        String m = message();
        if (m != null) {
            // Dismissing keeps the next click's wait from seeing this alert, since message only
            // reads one that is showing.
            ShadowAlertDialog.getLatestAlertDialog().dismiss();
        }
        return m;
    }

    private static String message() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // ProgressDialog extends AlertDialog, so the progress dialog shown during a request is
        // skipped and only a real message counts.
        return d == null || !d.isShowing() || d instanceof ProgressDialog ? null : shadowOf(d).getMessage().toString();
    }

    private static SubscribeStep2Activity step1(SubscribeStep1Activity s1, String phone) throws Exception {
        set(s1, R.id.phone_to_subscribe_text_view, phone);
        // A valid phone gives no alert and starts step 2.
        assertEquals(null, click(s1, R.id.next_button));
        return next(SubscribeStep2Activity.class);
    }

    private static void step2(SubscribeStep2Activity s2, String phone) throws Exception {
        set(s2, R.id.code_text_view, find("sms", "phoneNumber", phone).getString("code"));
        assertEquals(null, click(s2, R.id.next_button));
    }

    @Test
    public void mainScreenOpensStep1AndKnownPhoneSignsIn() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity starts step 1 on its own; the wait lets that start happen before next reads
        // it.
        TestServer.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        SubscribeStep1Activity s1 = next(SubscribeStep1Activity.class);
        SubscribeStep2Activity s2 = step1(s1, "5321234567");
        // Moving to step 2 finishes step 1.
        assertTrue(s1.isFinishing());

        set(s2, R.id.code_text_view, "12");
        // A two-digit code gets invalid_code_error, while a well-formed but wrong code gets
        // wrong_code_entered.
        assertEquals(s2.getString(R.string.invald_code_error), click(s2, R.id.next_button));
        set(s2, R.id.code_text_view, "0000");
        assertEquals(s2.getString(R.string.wrong_code_entered), click(s2, R.id.next_button));
        step2(s2, "5321234567");
        assertTrue(s2.isFinishing());
        // This phone is known to the server, so a correct code signs in at once, storing the
        // server's user id and the phone as paro number.
        assertEquals("100042", ErenHoldingPreferences.getUserId(main));
        assertEquals("5321234567", ErenHoldingPreferences.getParoNumber(main));

        NavigationDrawerFragment drawer = (NavigationDrawerFragment) main.getSupportFragmentManager().findFragmentById(R.id.navigationDrawer);
        // The drawer swaps in the logged-in fragment and shows the member's name once it has
        // loaded.
        TestServer.waitFor(() -> drawer.getChildFragmentManager().findFragmentById(R.id.dt_content) instanceof LoggedInDrawerFragment);
        TestServer.waitFor(() -> "Ayşe Yılmaz".equals(text(main, R.id.dt_nameSurname)));
        ((ViewPager) main.findViewById(R.id.viewPager)).setCurrentItem(2);
        // Page 2 of the pager shows the phone in 3-3-2-2 digit groups.
        TestServer.waitFor(() -> main.findViewById(R.id.qrPhone) != null && "532 123 45 67".equals(text(main, R.id.qrPhone)));
    }

    @Test
    public void step1ChecksThePhoneAndCloses() throws Exception {
        SubscribeStep1Activity.start(host(), null);
        SubscribeStep1Activity s1 = next(SubscribeStep1Activity.class);
        // Counting SMS entries before and after shows that neither rejected phone was sent a code.
        int sent = state().getJSONArray("sms").length();
        assertEquals(s1.getString(R.string.enter_phone_number), click(s1, R.id.next_button));
        set(s1, R.id.phone_to_subscribe_text_view, "532123456");
        assertEquals(s1.getString(R.string.invalid_phone_number), click(s1, R.id.next_button));
        assertEquals(sent, state().getJSONArray("sms").length());
        s1.findViewById(R.id.action_bar_close_button).performClick();
        assertTrue(s1.isFinishing());
    }

    @Test
    public void newPhoneFillsProfileAndSubscribes() throws Exception {
        // Differs per run so the server sees an unknown phone: if nanoTime mod 9,000,000 is
        // 234567, adding 1,000,000 gives 1234567 and the phone 5551234567; for non-negative
        // nanoTime the suffix has seven digits.
        String phone = "555" + (System.nanoTime() % 9_000_000 + 1_000_000);
        SubscribeStep1Activity.start(host(), null);
        // An unknown phone leads after step 2 to the profile form with the phone filled in.
        step2(step1(next(SubscribeStep1Activity.class), phone), phone);
        ProfileActivity p = next(ProfileActivity.class);
        assertEquals(phone, text(p, R.id.phone_field));

        set(p, R.id.first_name_field, "Al1");
        // Each click reports the first failing check, so the fields are fixed one at a time: a
        // name with a digit, a one-letter name, the surname, then the date.
        assertEquals(p.getString(R.string.enter_first_name_error), click(p, R.id.create_sub_button));
        set(p, R.id.first_name_field, "A");
        assertEquals(p.getString(R.string.first_name_to_short_error), click(p, R.id.create_sub_button));
        set(p, R.id.first_name_field, "Ali");
        assertEquals(p.getString(R.string.enter_second_name_error), click(p, R.id.create_sub_button));
        set(p, R.id.second_name_field, "V");
        assertEquals(p.getString(R.string.second_to_short_error), click(p, R.id.create_sub_button));
        set(p, R.id.second_name_field, "Veli");
        assertEquals(p.getString(R.string.enter_date_of_birth), click(p, R.id.create_sub_button));

        p.findViewById(R.id.date_of_birth_field).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        // A date in next year is rejected and leaves the field empty.
        shadowOf(picker).getOnDateSetListenerCallback().onDateSet(picker.getDatePicker(), Calendar.getInstance().get(Calendar.YEAR) + 1, 0, 1);
        assertEquals("", text(p, R.id.date_of_birth_field));
        // Months count from zero, so 4 is May, shown as 17-05-1990.
        picker.updateDate(1990, 4, 17);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("17-05-1990", text(p, R.id.date_of_birth_field));

        set(p, R.id.email_field, "ali@");
        assertEquals(p.getString(R.string.email_invalid), click(p, R.id.create_sub_button));
        set(p, R.id.email_field, "ali@example.com");
        // With every field valid, the unchecked terms box is the last check.
        assertEquals(p.getString(R.string.should_accept_terms_and_conditions), click(p, R.id.create_sub_button));
        set(p, R.id.refferal_code_field, "K17");
        ((CheckBox) p.findViewById(R.id.are_terms_accepted)).setChecked(true);
        ((CheckBox) p.findViewById(R.id.is_subscribe_to_info)).setChecked(true);
        // Success shows no alert; the stored user id is CUSTOMER followed by the phone.
        assertEquals(null, click(p, R.id.create_sub_button));

        assertEquals("CUSTOMER" + phone, ErenHoldingPreferences.getUserId(p));
        assertEquals(phone, ErenHoldingPreferences.getParoNumber(p));
        // The member record holds the form's fields in this order, and since the info box was
        // ticked both the phone and the email get an opt-in of true.
        assertTrue(find("members", "id", "CUSTOMER" + phone).toString().contains(
                "\"phone\":\"" + phone + "\",\"name\":\"Ali\",\"surname\":\"Veli\",\"dateOfBirth\":\"17-05-1990\",\"email\":\"ali@example.com\",\"referralCode\":\"K17\""));
        assertTrue(find("optIns", "address", phone).getBoolean("optIn"));
        assertTrue(find("optIns", "address", "ali@example.com").getBoolean("optIn"));
    }

    @Test
    public void refusedSubscriptionShowsTheServersReason() throws Exception {
        // The profile starts with this phone and no email, and the fields are filled directly.
        ProfileActivity.start(host(), null, new SubscriptionProfileModel("5339876543"));
        ProfileActivity p = next(ProfileActivity.class);
        set(p, R.id.first_name_field, "Ali");
        set(p, R.id.second_name_field, "Veli");
        set(p, R.id.date_of_birth_field, "17-05-1990");
        ((CheckBox) p.findViewById(R.id.are_terms_accepted)).setChecked(true);
        // The server's refusal text is shown as it comes, and the user stays on the form without
        // being signed in.
        assertEquals("Bu telefon numarası başka bir üyeye kayıtlı", click(p, R.id.create_sub_button));
        assertFalse(p.isFinishing());
        assertFalse(ErenHoldingPreferences.isLoggedIn(p));
    }

    @Test
    public void facebookButtonStartsLoginAndACancelLeavesTheForm() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        ProfileActivity.start(host(), null, new SubscriptionProfileModel("555" + (System.nanoTime() % 9_000_000 + 1_000_000)));
        ProfileActivity p = next(ProfileActivity.class);
        p.findViewById(R.id.fb_sign_in_button).performClick();
        // The button starts FacebookActivity for a result under the SDK's login request code.
        ShadowActivity.IntentForResult login = shadowOf(p).getNextStartedActivityForResult();
        assertEquals(FacebookActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(CallbackManagerImpl.RequestCodeOffset.Login.toRequestCode(), login.requestCode);
        Parcelable request = login.intent.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // getPermissions is called by reflection with access forced, on the request parceled into
        // the intent; the form asks for email, about-me and birthday.
        Method permissions = request.getClass().getDeclaredMethod("getPermissions");
        permissions.setAccessible(true);
        assertEquals(new HashSet<>(Arrays.asList("email", "user_about_me", "user_birthday")), permissions.invoke(request));

        ActivityController<FacebookActivity> fb = Robolectric.buildActivity(FacebookActivity.class, login.intent);
        // Setting the calling activity lets FacebookActivity return its result to the form.
        shadowOf(fb.get()).setCallingActivity(p.getComponentName());
        fb.setup();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog webLogin = ShadowDialog.getLatestDialog();
        // The login shows as a web dialog, and pressing back cancels it with RESULT_CANCELED.
        assertTrue(webLogin instanceof WebDialog && webLogin.isShowing());
        webLogin.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fb.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fb.get()).getResultCode());
        // Handing the cancelled result to the form leaves it empty and open, with no alert.
        shadowOf(p).receiveResult(login.intent, Activity.RESULT_CANCELED, shadowOf(fb.get()).getResultIntent());
        assertEquals("", text(p, R.id.first_name_field));
        assertEquals(null, message());
        assertFalse(p.isFinishing());
    }
}
