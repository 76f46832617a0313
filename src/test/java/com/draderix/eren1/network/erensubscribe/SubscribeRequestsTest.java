/*
 * Checks how the subscribe requests turn server answers into models or errors, and how they build
 * the notification request body. The answer helper wraps XML in a JSON "result" field, escaped the
 * way the server sends it, and each parse test feeds it to parseJSONResponse. The last test runs
 * under Robolectric with a real ProfileActivity, because CreateSubscriptionRequest reports its
 * error through a dialog on that activity.
 */
package com.draderix.eren1.network.erensubscribe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.android.volley.VolleyError;
import com.draderix.eren1.R;
import com.draderix.eren1.SubscribeJobsTest;
import com.draderix.eren1.activities.subscribe.ProfileActivity;
import com.draderix.eren1.models.subscription.SubscriptionProfileModel;
import com.draderix.eren1.network.BaseRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SubscribeRequestsTest {

    /** A subscribe answer as the server sends it: entity-escaped XML in "result". */
    private static String answer(String xml) throws Exception {
        // The ampersand is replaced first, so the "&" inside the later "&lt;" and "&gt;" is not
        // escaped again; "<A>x&y</A>" becomes "&lt;A&gt;x&amp;y&lt;/A&gt;".
        return new JSONObject().put("result", xml.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).toString();
    }

    @Test
    public void getSubscriptionGivesMemberNewProfileOrError() throws Exception {
        GetSubscriptionRequest request = new GetSubscriptionRequest("5321234567", null, null);
        SubscriptionProfileModel member = request.parseJSONResponse(
                answer("<SONUC>1</SONUC><MUSTERIID>100042</MUSTERIID><CEPNO>0532</CEPNO><AD>Ayşe</AD><EMAIL1>a@b.c</EMAIL1>"));
        assertFalse(member.isNew);
        // The phone number comes from the constructor argument "5321234567", not from CEPNO
        // "0532".
        assertEquals("100042 5321234567 Ayşe a@b.c", member.udid + " " + member.phoneNumber + " " + member.name + " " + member.email);

        SubscriptionProfileModel fresh = request.parseJSONResponse(answer("<SONUC>0</SONUC><DURUM>1621</DURUM>"));
        assertTrue(fresh.isNew);
        // An answer with SONUC 0 and DURUM 1621 gives a new profile whose udid is "CUSTOMER"
        // followed by the phone number.
        assertEquals("CUSTOMER5321234567 5321234567", fresh.udid + " " + fresh.phoneNumber);

        // An answer with SONUC 0 throws; the message is the ACIKLAMA text when one is sent and
        // null when it is not.
        assertEquals("Telefon numarası gerekli", assertThrows(VolleyError.class, () -> request.parseJSONResponse(
                answer("<SONUC>0</SONUC><ACIKLAMA>Telefon numarası gerekli</ACIKLAMA>"))).getMessage());
        assertNull(assertThrows(VolleyError.class, () -> request.parseJSONResponse(answer("<SONUC>0</SONUC>"))).getMessage());
    }

    private static String options(boolean subscribe, String email) throws Exception {
        return SubscribeToNotificationsRequest.getBody(subscribe, "Ali", "Veli", "5551234567", email).getString("options");
    }

    @Test
    public void notificationOptionsNameEachChannel() throws Exception {
        // Each channel is one entry and entries are joined by "|": channel 1 carries the phone and
        // channel 2 the email. After the address comes 1 to subscribe or 0 to unsubscribe, and
        // names are dropped on unsubscribe.
        assertEquals(":isyeriKod:*1*5551234567*1*Ali*Veli|:isyeriKod:*2*ali@example.com*1*Ali*Veli", options(true, "ali@example.com"));
        // When subscribing, an empty email drops the channel 2 entry.
        assertEquals(":isyeriKod:*1*5551234567*1*Ali*Veli", options(true, ""));
        assertEquals(":isyeriKod:*1*5551234567*0**|:isyeriKod:*2*ali@example.com*0**", options(false, "ali@example.com"));
        // When unsubscribing, a null email still gives a channel 2 entry with an empty address.
        assertEquals(":isyeriKod:*1*5551234567*0**|:isyeriKod:*2**0**", options(false, null));
    }

    @Test
    public void refusalWithoutReasonShowsTheFixedMessage() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        SubscriptionProfileModel model = new SubscriptionProfileModel("5550000001");
        ProfileActivity.start(host, null, model);
        // ProfileActivity is built from the intent that start() sent from the host activity, so it
        // gets the model as start passed it.
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();

        CreateSubscriptionRequest request = new CreateSubscriptionRequest(model, null, profile);
        // Here a bare SONUC 0 throws an ErenHoldingError that carries the catch-all string
        // resource, where GetSubscriptionRequest gives a null message.
        BaseRequest.ErenHoldingError error = assertThrows(BaseRequest.ErenHoldingError.class,
                () -> request.parseJSONResponse(answer("<SONUC>0</SONUC>")));
        assertEquals(R.string.error_explanation_catch_all, error.errorMessageResId);
        // deliverError shows that resource's text in an alert dialog on the profile activity.
        request.deliverError(error);
        assertEquals(profile.getString(R.string.error_explanation_catch_all),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}
