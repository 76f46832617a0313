/*
 * Robolectric tests for MainActivity's member-card page and contact form, run against the local
 * test server started before each test. startMain can sign a member in before building the
 * activity. It then drains the main looper and clears any recorded starts, so later checks see
 * only activities started by the test's own clicks. openContactForm stores the subject spinner and
 * the four text fields, which fill then writes into. state() reads the server's recorded state so
 * a test can check what the app sent.
 */
package com.draderix.eren1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.draderix.eren1.activities.MainActivity;
import com.draderix.eren1.activities.subscribe.SubscribeStep1Activity;
import com.draderix.eren1.fragments.ContactUsSuccessFragment;
import com.draderix.eren1.fragments.RootFragment;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MemberCardJobsTest {
    /**
     * Set by startMain, so every test must call startMain (directly or through openContactForm)
     * before openPage or contactPage.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        TestServer.start();
    }

    private void startMain(boolean member) throws Exception {
        // The sign-in is written before the activity is built, so MainActivity is created already
        // signed in.
        if (member)
            ErenHoldingPreferences.logInToParo(RuntimeEnvironment.getApplication(), "100042", "5321234567");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs the main-thread work that activity setup posted, so the views are in their settled
        // state before the test looks at them.
        shadowOf(Looper.getMainLooper()).idle();
        // Anything started during startup is dropped here, so a later getNextStartedActivity
        // returns only what the test's own click caused.
        shadowOf(activity).clearNextStartedActivities();
    }

    private void openPage(int tab) {
        // The tab argument is a view id in the activity, and clicking it switches the page; the
        // looper is then drained so the switch completes.
        activity.findViewById(tab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String state() throws Exception {
        try (InputStream in = new URL(System.getProperty("eren.server") + "_state").openStream()) {
            // The "\\A" delimiter matches only at the start of input, so next() returns the whole
            // response body as one string.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        }
    }

    /**
     * A guest starts with the QR layout hidden. After a sign-in with a formatted number, the
     * layout appears and shows the number in spaced groups, while the QR code holds only the ten
     * digits.
     */
    @Test
    public void qrCardAppearsWhenSignInStoresTheNumber() throws Exception {
        startMain(false);
        openPage(R.id.phone);
        View qr = activity.findViewById(R.id.qrLayout);
        assertEquals(View.GONE, qr.getVisibility());

        ErenHoldingPreferences.logInToParo(activity, "100042", "(532) 123 45 67");
        // Polled instead of asserted at once, because the layout becomes visible only after the
        // sign-in has been handled.
        TestServer.waitFor(() -> qr.getVisibility() == View.VISIBLE);
        assertEquals("532 123 45 67", ((TextView) activity.findViewById(R.id.qrPhone)).getText().toString());
        Bitmap bmp = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.qrImage)).getDrawable()).getBitmap();
        // The pixels are copied out row by row with a stride equal to the width, which is the
        // layout that RGBLuminanceSource expects for a width-by-height image.
        int[] px = new int[bmp.getWidth() * bmp.getHeight()];
        bmp.getPixels(px, 0, bmp.getWidth(), 0, 0, bmp.getWidth(), bmp.getHeight());
        // ZXing binarizes the image and decodes it, so this checks the encoded content rather than
        // only that some image is present.
        assertEquals("5321234567", new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bmp.getWidth(), bmp.getHeight(), px)))).getText());
    }

    /**
     * A guest opening the card tab is sent to SubscribeStep1Activity with a backgroundPath extra
     * naming a non-empty file. Once signed in, the same tab starts nothing.
     */
    @Test
    public void guestScrollingToCardIsSentToSubscriptionWithScreenshot() throws Exception {
        startMain(false);
        openPage(R.id.phone);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubscribeStep1Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(new File(next.getStringExtra("backgroundPath")).length() > 0);

        ErenHoldingPreferences.logInToParo(activity, "100042", "5321234567");
        openPage(R.id.phone);
        // The earlier getNextStartedActivity call already consumed the subscription intent, so
        // null here means the second click started no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private Spinner subject;
    /**
     * Ordered name, phone, email, message; fill relies on this order to match its values array
     * index by index.
     */
    private EditText[] fields;

    /**
     * Signs in, opens the contact tab, caches the form's inputs and returns the submit button.
     */
    private View openContactForm() throws Exception {
        startMain(true);
        openPage(R.id.connect);
        View form = contactPage().getView();
        subject = form.findViewById(R.id.subject);
        fields = new EditText[]{form.findViewById(R.id.name), form.findViewById(R.id.phone),
                form.findViewById(R.id.email), form.findViewById(R.id.message)};
        return form.findViewById(R.id.submit);
    }

    /** What the contact page's stack shows. */
    private Fragment contactPage() {
        // Searches the attached fragments for the RootFragment at position 4 and returns the
        // fragment shown in its child container, or null if none is found, which simply makes the
        // instanceof checks false.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof RootFragment && ((RootFragment) f).getPosition() == 4)
                return f.getChildFragmentManager().findFragmentById(R.id.rootFragmentContainer);
        return null;
    }

    private void fill(String name, String body, int subjectPosition) {
        // Only the name and body vary between tests; the phone and email are fixed so that the
        // sent record can be compared field by field.
        String[] values = {name, "5321234567", "ayse@example.com", body};
        for (int i = 0; i < fields.length; i++)
            fields[i].setText(values[i]);
        subject.setSelection(subjectPosition);
        // Spinner selection is reported through the looper, so it must be drained before the send
        // button's enabled state reflects the new subject.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void contactFormSendsMessageAndShowsSuccess() throws Exception {
        View send = openContactForm();
        // Position 0 is the no-subject entry; the button stays disabled while it is selected.
        assertEquals("Konu seçiniz", subject.getItemAtPosition(0));
        assertFalse(send.isEnabled());
        // The nanoTime suffix makes the body unique, so a message left on the server by an earlier
        // run cannot satisfy the checks below.
        String body = "Mağaza saatleri " + System.nanoTime();
        fill("Ayşe Yılmaz", body, 2);
        send.performClick();
        TestServer.waitFor(() -> contactPage() instanceof ContactUsSuccessFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.backButton).getVisibility());

        JSONArray messages = new JSONObject(state()).getJSONArray("messages");
        // The server keeps messages from earlier tests, so the one just sent is taken from the end
        // of the array.
        JSONObject sent = messages.getJSONObject(messages.length() - 1);
        assertEquals(body, sent.getString("Body"));
        // Subject position 2 arrives as the item text at that position, not as an index.
        assertEquals("Şikayet", sent.getString("Subject"));
        assertEquals("Ayşe Yılmaz", sent.getString("UserName"));
        assertEquals("5321234567", sent.getString("UserPhone"));
        assertEquals("ayse@example.com", sent.getString("From"));
        assertEquals("support@company.example", sent.getString("To"));
    }

    /**
     * Each field is emptied and restored in turn, and only the empty one disables sending.
     * Returning the subject to position 0 disables it again.
     */
    @Test
    public void sendNeedsEveryFieldAndASubject() throws Exception {
        View send = openContactForm();
        fill("Ayşe", "Merhaba", 0);
        assertFalse(send.isEnabled());
        subject.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(send.isEnabled());
        for (EditText field : fields) {
            String value = field.getText().toString();
            // No idle is needed after setText, because the enabled state updates as soon as the
            // text changes.
            field.setText("");
            assertFalse(send.isEnabled());
            field.setText(value);
            assertTrue(send.isEnabled());
        }
        subject.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(send.isEnabled());
    }

    @Test
    public void refusedMessageShowsErrorAndCallButtonDials() throws Exception {
        View send = openContactForm();
        // With a name of a single space, sending ends in the generic error dialog and the page
        // stays on the form.
        fill(" ", "Merhaba", 1);
        send.performClick();
        TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals(activity.getString(R.string.error_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(contactPage() instanceof ContactUsSuccessFragment);

        // The call button on the form starts an ACTION_CALL intent for the support number.
        contactPage().getView().findViewById(R.id.call).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:5550123", call.getDataString());
    }
}
