/*
 * Tests MainActivity's main screen against the local TestServer: the tab bar and pager, the
 * header's back and drawer buttons, the order in which back acts, the guest and member drawers,
 * the subscription prompt and the tip of the day dialog. Before each test the memory storage is
 * filled from the server; each test then may sign in and builds the activity, idling Robolectric's
 * main looper by hand after actions that post work.
 */
package com.draderix.eren1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.draderix.eren1.activities.MainActivity;
import com.draderix.eren1.activities.profile.LoggedInProfileActivity;
import com.draderix.eren1.activities.profile.PastTransactionsActivity;
import com.draderix.eren1.activities.subscribe.SubscribeStep1Activity;
import com.draderix.eren1.fragments.BrandDetailsFragment;
import com.draderix.eren1.fragments.RootFragment;
import com.draderix.eren1.fragments.TipOfTheDayDialogFragment;
import com.draderix.eren1.fragments.campaigns.CampaignDetailsFragment;
import com.draderix.eren1.fragments.drawer.LoggedInDrawerFragment;
import com.draderix.eren1.fragments.drawer.LoggedOutDrawerFragment;
import com.draderix.eren1.models.Campaign;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainScreenJobsTest {
    private ErenHoldingApplication app;
    private MainActivity activity;

    @Before
    public void loadData() throws Exception {
        TestServer.start();
        app = (ErenHoldingApplication) RuntimeEnvironment.getApplication();
        ErenHoldingMemoryStorage storage = app.getMemoryStorage();
        // All three lists are requested and the wait lasts until the storage reports data, so each
        // screen starts with them in memory.
        storage.requestCampaignsListUpdate();
        storage.requestBrandsListUpdate();
        storage.requestTipsOfTheDayUpdate();
        TestServer.waitFor(storage::hasData);
    }

    private void signIn() {
        ErenHoldingPreferences.logInToParo(app, "100042", "5321234567");
    }

    private void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what the activity posted while starting, before the test looks at it.
        ShadowLooper.idleMainLooper();
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private RootFragment page(int position) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof RootFragment && ((RootFragment) f).getPosition() == position) {
                return (RootFragment) f;
            }
        }
        return null;
    }

    private Fragment drawerContent() {
        // The drawer fragment hosts its signed-in or signed-out content in dt_content, which is
        // swapped when the login state changes.
        return activity.getSupportFragmentManager().findFragmentById(R.id.navigationDrawer)
                .getChildFragmentManager().findFragmentById(R.id.dt_content);
    }

    private boolean drawerOpen() {
        // Robolectric draws no frames, so the drawer's slide is stepped here as a frame would.
        DrawerLayout drawer = view(R.id.drawerLayout);
        // Ten 100 ms steps move the clock on by one second in all, with computeScroll after each.
        for (int i = 0; i < 10; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            drawer.computeScroll();
        }
        return drawer.isDrawerOpen(Gravity.LEFT);
    }

    private String nextStarted() {
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Takes the next started activity off the shadow's queue, so each call sees a later start;
        // null when none is left.
        return next == null ? null : next.getComponent().getClassName();
    }

    private boolean headerShowsBack() {
        boolean back = view(R.id.backButton).getVisibility() == View.VISIBLE;
        // The back and drawer buttons are expected to swap, with exactly one of them visible.
        assertEquals(back, view(R.id.drawerButton).getVisibility() != View.VISIBLE);
        return back;
    }

    private void openFirstBrand() throws Exception {
        view(R.id.brands).performClick();
        // Page 1 is the brands page; the wait lasts until its list has rows.
        RecyclerView list = page(1).getView().findViewById(R.id.recyclerView);
        TestServer.waitFor(() -> list.getChildCount() > 0);
        list.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void tabsAndPagerStayInStepAndHeaderFollowsPageStack() throws Exception {
        signIn();
        start();
        ViewPager pager = view(R.id.viewPager);
        // Five pages; choosing a tab moves the pager and moving the pager checks its tab, e.g.
        // stores gives item 2 and item 3 checks phone.
        assertEquals(5, pager.getAdapter().getCount());
        view(R.id.stores).performClick();
        assertEquals(2, pager.getCurrentItem());
        pager.setCurrentItem(3);
        assertTrue(this.<RadioButton>view(R.id.phone).isChecked());
        assertFalse(headerShowsBack());

        // Opening a brand leaves the pager on page 1 with BrandDetailsFragment pushed, so the
        // header shows back.
        openFirstBrand();
        assertEquals(1, pager.getCurrentItem());
        assertTrue(page(1).getChildFragmentManager().findFragmentById(R.id.rootFragmentContainer) instanceof BrandDetailsFragment);
        assertTrue(headerShowsBack());
        // Back pops page 1's stack to empty and the drawer button returns.
        view(R.id.backButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, page(1).getChildFragmentManager().getBackStackEntryCount());
        assertFalse(headerShowsBack());

        // The drawer button toggles the left drawer open and then shut.
        view(R.id.drawerButton).performClick();
        assertTrue(drawerOpen());
        view(R.id.drawerButton).performClick();
        assertFalse(drawerOpen());
    }

    @Test
    public void backClosesDrawerThenPopsPageThenLeaves() throws Exception {
        signIn();
        start();
        openFirstBrand();
        this.<DrawerLayout>view(R.id.drawerLayout).openDrawer(Gravity.LEFT);
        assertTrue(drawerOpen());
        // The first back only closes the drawer and leaves the page stack at one entry, the second
        // pops that entry, and only the third finishes the activity.
        activity.onBackPressed();
        assertFalse(drawerOpen());
        assertEquals(1, page(1).getChildFragmentManager().getBackStackEntryCount());
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(0, page(1).getChildFragmentManager().getBackStackEntryCount());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void guestPromptOpensSubscriptionWithScreenshot() throws Exception {
        // Without sign-in, starting alone launches the subscription flow, passing a non-empty
        // screenshot file as its background.
        start();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubscribeStep1Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(new File(next.getStringExtra("backgroundPath")).length() > 0);
    }

    @Test
    public void signedOutDrawerOpensSubscriptionAndSwapsOnSignInAndOut() throws Exception {
        start();
        shadowOf(activity).getNextStartedActivity();
        View content = drawerContent().getView();
        assertTrue(drawerContent() instanceof LoggedOutDrawerFragment);
        for (int id : new int[]{R.id.dt_subscribe, R.id.dt_connectionButton, R.id.dt_changeConnection}) {
            // The cached screenshot is deleted before each click, so a non-empty file shows that
            // this click wrote a new one.
            new File(app.getCacheDir(), "backgroundCache.png").delete();
            content.findViewById(id).performClick();
            Intent next = shadowOf(activity).getNextStartedActivity();
            assertEquals(SubscribeStep1Activity.class.getName(), next.getComponent().getClassName());
            assertTrue(new File(next.getStringExtra("backgroundPath")).length() > 0);
        }

        // Signing in and out through the preferences swaps the drawer content in the running
        // activity, with no restart.
        signIn();
        TestServer.waitFor(() -> drawerContent() instanceof LoggedInDrawerFragment);
        ErenHoldingPreferences.logOutFromParo(app);
        TestServer.waitFor(() -> drawerContent() instanceof LoggedOutDrawerFragment);
    }

    @Test
    public void signedInDrawerShowsStoredThenServerProfileAndItsButtonsWork() throws Exception {
        signIn();
        ErenHoldingPreferences.setNameSurname(app, "Eski Ad");
        ErenHoldingPreferences.setPoints(app, "7");
        File photo = new File(app.getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ErenHoldingPreferences.setPhotoFilePath(app, photo.getPath());
        // With the request queue stopped, no server reply can overwrite the stored name, points
        // and photo before they are checked.
        app.getRequestQueue().stop();
        start();
        View content = drawerContent().getView();
        TextView name = content.findViewById(R.id.dt_nameSurname);
        TextView points = content.findViewById(R.id.dt_points);
        assertEquals("Eski Ad", name.getText().toString());
        assertEquals("7", points.getText().toString());
        assertNotNull(((ImageView) content.findViewById(R.id.dt_avatar)).getDrawable());
        // Restarting the queue lets the server's profile replace the stored values, both on screen
        // and in the preferences.
        app.getRequestQueue().start();
        TestServer.waitFor(() -> name.getText().toString().equals("Ayşe Yılmaz")
                && points.getText().toString().equals("1250.50"));
        assertEquals("Ayşe Yılmaz", ErenHoldingPreferences.getNameSurname(app));

        DrawerLayout drawer = view(R.id.drawerLayout);
        drawer.openDrawer(Gravity.LEFT);
        assertTrue(drawerOpen());
        // dt1 starts LoggedInProfileActivity and closes the drawer; dt2, pressed with the drawer
        // shut, starts PastTransactionsActivity.
        content.findViewById(R.id.dt1).performClick();
        assertEquals(LoggedInProfileActivity.class.getName(), nextStarted());
        assertFalse(drawerOpen());
        content.findViewById(R.id.dt2).performClick();
        assertEquals(PastTransactionsActivity.class.getName(), nextStarted());

        drawer.openDrawer(Gravity.LEFT);
        assertTrue(drawerOpen());
        // Logout clears the signed-in state at once and closes the drawer; the content swap
        // follows later.
        content.findViewById(R.id.dt_logoutButton).performClick();
        assertFalse(ErenHoldingPreferences.isLoggedIn(app));
        assertFalse(drawerOpen());
        TestServer.waitFor(() -> drawerContent() instanceof LoggedOutDrawerFragment);
    }

    private TipOfTheDayDialogFragment tip() {
        // Idles first so a pending show or dismiss of the dialog has run; null when no fragment is
        // tagged "dialog".
        ShadowLooper.idleMainLooper();
        return (TipOfTheDayDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog");
    }

    @Test
    public void tipOfTheDayStoresHiddenIdAndOpensItsCampaign() throws Exception {
        signIn();
        start();
        View dialog = tip().getView();
        assertEquals("Kış indirimini kaçırmayın!", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        View box = dialog.findViewById(R.id.dont_show_me_again);
        box.performClick();
        // The box toggles the stored hidden tip id between this tip's id, 1, and -1.
        assertEquals(1, ErenHoldingPreferences.getDontShowTipOfTheDayId(app));
        box.performClick();
        assertEquals(-1, ErenHoldingPreferences.getDontShowTipOfTheDayId(app));

        // The pager is moved to page 2 first, so the check shows the action button bringing it
        // back to page 0 before pushing the campaign's details.
        this.<ViewPager>view(R.id.viewPager).setCurrentItem(2);
        dialog.findViewById(R.id.action_button).performClick();
        assertNull(tip());
        assertEquals(0, this.<ViewPager>view(R.id.viewPager).getCurrentItem());
        Fragment details = page(0).getChildFragmentManager().findFragmentById(R.id.rootFragmentContainer);
        // The pushed details carry campaign 1 as the "campaign" parcelable.
        assertEquals(1, ((CampaignDetailsFragment) details).getArguments().<Campaign>getParcelable("campaign").id);
        assertTrue(headerShowsBack());
    }

    @Test
    public void tipHiddenByIdIsSkippedAndTipWithoutCampaignOnlyCloses() throws Exception {
        signIn();
        // With tip 1 stored as hidden, the next tip is shown; it has no campaign, so its button
        // only dismisses the dialog and pushes nothing.
        ErenHoldingPreferences.setDontShowTipOfTheDayId(app, 1);
        start();
        View dialog = tip().getView();
        assertEquals("Puanlarınızı profilinizden görebilirsiniz.", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        dialog.findViewById(R.id.action_button).performClick();
        assertNull(tip());
        assertEquals(0, page(0).getChildFragmentManager().getBackStackEntryCount());
        assertFalse(headerShowsBack());
    }
}
