/*
 * Robolectric tests for the startup chain in SplashActivity, the Google Play Services check, GCM
 * token registration and push notifications. setUp starts the test server and records, in queue
 * order, the controller segment of every request queued on the application's Volley queue, so
 * tests can assert which calls startup made. startUp builds SplashActivity, and waitForMain steps
 * the looper in 100 ms slices until an activity start is recorded, then requires it to be
 * MainActivity. installPlayServices adds a package record under the Play Services name; the test
 * that skips it gets the resolution dialog instead of the chain.
 */
package com.draderix.eren1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;

import com.android.volley.RequestQueue;
import com.draderix.eren1.activities.MainActivity;
import com.draderix.eren1.activities.SplashActivity;
import com.draderix.eren1.fragments.campaigns.CampaignDetailsFragment;
import com.draderix.eren1.models.Campaign;
import com.draderix.eren1.network.BaseRequest;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;
import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class StartupPushJobsTest {
    private ErenHoldingApplication app;
    /**
     * Filled by the queue listener registered in setUp; tests clear it before the part whose
     * requests they want to check.
     */
    private final List<String> requests = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        TestServer.start();
        app = (ErenHoldingApplication) RuntimeEnvironment.getApplication();
        app.getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                // For example, a URL ending in /api/TipService/x is recorded as TipService. A URL
                // without this pattern is recorded whole.
                requests.add(request.getUrl().replaceAll(".*/api/(\\w+)/.*", "$1"));
            }
        });
    }

    private void installPlayServices() {
        // Only the package name and its ApplicationInfo are filled in; no version or code is
        // added.
        PackageInfo info = new PackageInfo();
        info.packageName = "com.google.android.gms";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private Intent launcher() {
        // The application's own launch intent, used as the normal entry into SplashActivity.
        return app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    }

    /** Starts SplashActivity with the intent and returns the MainActivity intent it starts. */
    private Intent startUp(Intent intent) throws Exception {
        Robolectric.buildActivity(SplashActivity.class, intent).setup();
        return waitForMain();
    }

    private Intent waitForMain() throws Exception {
        TestServer.waitFor(() -> {
            // Each poll advances the main looper by 100 ms, so delayed work posted by the splash
            // screen can run while the test waits.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Peeked rather than taken, so waitForMain can then consume and check the same intent.
            return shadowOf(app).peekNextStartedActivity() != null;
        });
        Intent main = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        return main;
    }

    @Test
    public void startUpLoadsCampaignsBrandsTipsStoresImagesThenOpensMain() throws Exception {
        installPlayServices();
        // The campaignId extra is passed on to MainActivity. Startup requests campaigns, then
        // brands, then tips, and loads images into Picasso's cache.
        Intent main = startUp(launcher().putExtra("campaignId", 2L));
        assertEquals(2L, main.getLongExtra("campaignId", -1));
        assertEquals(List.of("CampaignService", "BrandsService", "TipService"), requests);
        assertTrue(app.getMemoryStorage().hasData());
        assertTrue(Picasso.with(app).getSnapshot().size > 0);

        requests.clear();
        // With the data already in memory, create() alone starts MainActivity; the extra is absent
        // because this intent carried none, and no requests are queued.
        Robolectric.buildActivity(SplashActivity.class, launcher()).create();
        assertFalse(shadowOf(app).getNextStartedActivity().hasExtra("campaignId"));
        assertTrue(requests.isEmpty());

        // Without tips the chain runs again, and the images now come from Picasso's memory cache.
        app.getMemoryStorage().tipOfTheDays.clear();
        startUp(launcher());
        // After three more seconds the restarted chain has started no second MainActivity, so only
        // one start results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void startUpWithoutCampaignImagesStillOpensMain() throws Exception {
        installPlayServices();
        // Registered before the splash screen, so the campaigns are swapped for ones with neither
        // an image nor a brand before the chain reads them.
        app.getMemoryStorage().addListener(new ErenHoldingMemoryStorage.Listener() {
            @Override
            public void onCampaignsListUpdated() {
                try {
                    // org.json accepts this lenient text, with unquoted keys and single quotes;
                    // the campaign has no image or brand fields.
                    app.getMemoryStorage().campaigns.set(0, new Campaign(new JSONObject("{id: 9, createDate: '',"
                            + " startDate: '', startTime: '', endDate: '', endTime: '', status: true}")));
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
                // Drops every campaign after the replaced first one, leaving a single campaign
                // without an image.
                app.getMemoryStorage().campaigns.subList(1, app.getMemoryStorage().campaigns.size()).clear();
            }

            @Override
            public void onBrandsListUpdated() {
            }

            @Override
            public void onTipsOfTheDayUpdated() {
            }
        });
        startUp(launcher());
    }

    @Test
    public void failedRequestShowsAlertWhoseOkRetriesFromCampaigns() throws Exception {
        installPlayServices();
        ProxySelector system = ProxySelector.getDefault();
        // The campaigns request goes through a proxy address where nothing listens, so it fails
        // as without a connection; later requests go straight to the server again.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // The default is restored inside the first lookup, so only that one connection
                // goes through the dead proxy on port 1.
                ProxySelector.setDefault(system);
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("localhost", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            Robolectric.buildActivity(SplashActivity.class, launcher()).setup();
            TestServer.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        } finally {
            // Restored in finally as well, in case the dialog never appears, so the global
            // selector does not leak into other tests.
            ProxySelector.setDefault(system);
        }
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.connection_problem), shadowOf(alert).getMessage());
        requests.clear();
        // The alert's OK button restarts the chain, which queues the same three requests from the
        // start and then opens MainActivity.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForMain();
        assertEquals(List.of("CampaignService", "BrandsService", "TipService"), requests);
        assertFalse(app.getMemoryStorage().campaigns.isEmpty());
    }

    @Test
    public void withoutPlayServicesShowsResolutionDialogAndCancelClosesSplash() {
        // Without installPlayServices, the splash screen queues no requests and starts no
        // registration service; it shows a dialog instead.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(requests.isEmpty());
        assertNull(shadowOf(app).getNextStartedService());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The positive button starts an activity for result; a cancelled result leads to the toast
        // and to the splash screen finishing.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent store = shadowOf(splash).getNextStartedActivityForResult().intent;
        shadowOf(splash).receiveResult(store, Activity.RESULT_CANCELED, null);
        assertEquals("Google Play Services must be installed.", ShadowToast.getTextOfLatestToast());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void registrationSendsTokenAndTokenRefreshRegistersAgain() throws Exception {
        installPlayServices();
        Robolectric.buildActivity(SplashActivity.class, launcher()).setup();
        Intent register = shadowOf(app).getNextStartedService();
        assertEquals(ErenHoldingGcmRegisterService.class.getName(), register.getComponent().getClassName());
        // The service recorded by the splash screen is built and run by hand, because Robolectric
        // only records service starts.
        Robolectric.buildService(ErenHoldingGcmRegisterService.class, register).create().startCommand(0, 1);
        TestServer.waitFor(() -> ErenHoldingPreferences.getGcmRegistered(app));
        // Asks InstanceID for a token with the same sender id and scope as the service uses,
        // expecting the same token that the server received.
        String token = InstanceID.getInstance(app).getToken("YOUR_GCM_SENDER_ID", GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        try (Scanner state = new Scanner(new URL(BaseRequest.SERVER_ADDRESS + "_state").openStream(), "UTF-8")) {
            assertTrue(state.useDelimiter("\\A").next().contains(token));
        }
        // Once registration is stored, a second start of the splash screen starts no registration
        // service.
        Robolectric.buildActivity(SplashActivity.class, launcher()).setup();
        assertNull(shadowOf(app).getNextStartedService());

        Intent refresh = new Intent("com.google.android.gms.iid.InstanceID").setPackage(app.getPackageName());
        assertEquals(ErenHoldingInstanceIDListenerService.class.getName(),
                app.getPackageManager().resolveService(refresh, 0).serviceInfo.name);
        // The refresh listener service responds to the InstanceID action by starting the
        // registration service again.
        Robolectric.buildService(ErenHoldingInstanceIDListenerService.class, refresh).create().startCommand(0, 1);
        assertEquals(ErenHoldingGcmRegisterService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    private List<Notification> push(String campaignId) {
        // Mimics a GCM delivery with a sender and alert text; campaignId is added only when given.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .putExtra("from", "sender").putExtra("alert", "Yeni kampanya");
        if (campaignId != null) {
            message.putExtra("campaignId", campaignId);
        }
        // Checks that the manifest routes the RECEIVE action to the listener service before
        // running it directly.
        assertEquals(ErenHoldingGcmListenerService.class.getName(),
                app.getPackageManager().resolveService(message, 0).serviceInfo.name);
        Robolectric.buildService(ErenHoldingGcmListenerService.class, message).create().startCommand(0, 1);
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void pushMessageTapShowsCampaignDetailsOnCampaignsPage() throws Exception {
        installPlayServices();
        // One notification is posted, titled with the app name, and tapping it leads to
        // SplashActivity.
        List<Notification> posted = push("1");
        assertEquals(1, posted.size());
        assertEquals(app.getString(R.string.app_name), posted.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), tap.getComponent().getClassName());

        // The tap intent goes through the normal startup, and the MainActivity intent it produces
        // is used to build the main screen.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, startUp(tap)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The tag is built from the ViewPager id and position 0, which is the campaigns page.
        Fragment page = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPager + ":0");
        Fragment details = page.getChildFragmentManager().findFragmentById(R.id.rootFragmentContainer);
        assertTrue(page.isVisible() && details instanceof CampaignDetailsFragment);
        // The details fragment receives the campaign whose id came in the push message.
        assertEquals(1, ((Campaign) details.getArguments().getParcelable("campaign")).id);
    }

    @Test
    public void pushMessageWithoutCampaignIdOpensAppPlainlyAndBadIdPostsNothing() {
        // Without a campaignId, the tap intent carries no such extra, so the app opens without a
        // campaign.
        Intent tap = shadowOf(push(null).get(0).contentIntent).getSavedIntent();
        assertFalse(tap.hasExtra("campaignId"));

        app.getSystemService(NotificationManager.class).cancelAll();
        // A non-numeric id makes the listener service throw NumberFormatException before it posts
        // anything, so the list stays empty after cancelAll.
        assertThrows(NumberFormatException.class, () -> push("abc"));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }
}
