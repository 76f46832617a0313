/*
 * End-to-end tests of MainActivity's campaigns and brands tabs against the local TestServer, plus
 * direct parsing tests of the request classes. The UI tests build the activity, find a tab's
 * RootFragment by pager position, and use until() to idle the main looper until lists, images and
 * detail fragments appear; an image counts as loaded only once Picasso has set its drawable. The
 * parsing tests pass JSON straight to each request's private parseJSONResponse by reflection, so
 * filtering and sorting are checked without the network.
 */
package com.draderix.eren1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.draderix.eren1.activities.MainActivity;
import com.draderix.eren1.activities.subscribe.SubscribeStep1Activity;
import com.draderix.eren1.fragments.BrandDetailsFragment;
import com.draderix.eren1.fragments.RootFragment;
import com.draderix.eren1.fragments.campaigns.CampaignDetailsFragment;
import com.draderix.eren1.fragments.campaigns.CampaignsFragment;
import com.draderix.eren1.fragments.campaigns.PrivateCampaignsFragment;
import com.draderix.eren1.models.Brand;
import com.draderix.eren1.models.Campaign;
import com.draderix.eren1.network.BaseRequest;
import com.draderix.eren1.network.GetBrandsRequest;
import com.draderix.eren1.network.campaigns.GetCampaignsRequest;
import com.draderix.eren1.network.campaigns.GetPrivateCampaignsRequest;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/**
 * The h1000dp qualifier gives a tall screen, so each list has room to lay out all of its expected
 * rows as children, which list() counts.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class CampaignsBrandsJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    /**
     * Static and run once for the class, so every test shares one server.
     */
    @BeforeClass
    public static void server() throws Exception {
        TestServer.start();
    }

    @Test
    public void publicCampaignsShowActiveNewestFirstAndOpenDetails() throws Exception {
        // Signed in before start(), so the tab opens for a member rather than a guest.
        ErenHoldingPreferences.logInToParo(context, "100042", "5321234567");
        RootFragment tab = start();
        RecyclerView list = list(tab, R.id.container, 3);
        assertEquals("[Puanlar iki kat, İkinciye yarı fiyat, Kış indirimi]", names(list).toString());
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            // Row 0's brand logo is a resource drawable rather than a Picasso image, so the wait
            // checks the logo only on the other rows; the next assertion confirms the resource.
            until(() -> loaded(row, R.id.image) && row.findViewById(R.id.progress).getVisibility() == View.GONE
                    && (row == list.getChildAt(0) || loaded(row, R.id.brand_logo)));
        }
        assertEquals(R.drawable.ic_trial, shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.brand_logo)).getDrawable()).getCreatedFromResId());

        // Row 1 opens CampaignDetailsFragment with its brand name, title and HTML description, and
        // the header switches to its back button.
        View details = open(tab, list.getChildAt(1), CampaignDetailsFragment.class);
        assertEquals("Lale", text(details, R.id.brandName));
        assertEquals("İkinciye yarı fiyat", text(details, R.id.campaignTitle));
        assertEquals("<p>Sepetteki ikinci ürün yarı fiyatına.</p>", html(details, R.id.description));
        until(() -> loaded(details, R.id.banner));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.backButton).getVisibility());

        // Back pops the details fragment, and row 0 of the same list still opens its own details
        // afterwards.
        activity.findViewById(R.id.backButton).performClick();
        until(() -> tab.getChildFragmentManager().getBackStackEntryCount() == 0);
        assertEquals("Eren", text(open(tab, list.getChildAt(0), CampaignDetailsFragment.class), R.id.brandName));
    }

    @Test
    public void privateCampaignsForMemberGuestAndSignOut() throws Exception {
        RootFragment tab = start();
        shadowOf(activity).getNextStartedActivity(); // the guest's subscription flow MainActivity starts
        // As a guest, the private tab does not stay selected: the public tab stays checked and the
        // subscription flow starts, given the cached screenshot as its background.
        click(tab, R.id.tab_private_campaigns);
        assertTrue(((RadioButton) tab.getView().findViewById(R.id.tab_public_campaigns)).isChecked());
        Intent subscribe = shadowOf(activity).getNextStartedActivity();
        assertEquals(SubscribeStep1Activity.class.getName(), subscribe.getComponent().getClassName());
        assertTrue(subscribe.getStringExtra("backgroundPath").endsWith("backgroundCache.png"));

        // After signing in, the same tap shows the two private campaigns.
        ErenHoldingPreferences.logInToParo(context, "100042", "5321234567");
        click(tab, R.id.tab_private_campaigns);
        RecyclerView list = list(tab, R.id.container, 2);
        assertEquals("[Size özel %20, Doğum günü hediyesi]", names(list).toString());
        until(() -> loaded(list.getChildAt(0), R.id.image) && loaded(list.getChildAt(1), R.id.image));
        View details = open(tab, list.getChildAt(1), CampaignDetailsFragment.class);
        assertEquals("Doğum günü hediyesi", text(details, R.id.campaignTitle));
        assertEquals("Doğum gününüzde 100 puan", html(details, R.id.description));

        // Returning to the public tab also clears any open details from the back stack.
        click(tab, R.id.tab_public_campaigns);
        until(() -> tab.getChildFragmentManager().getBackStackEntryCount() == 0 && container(tab) instanceof CampaignsFragment);
        click(tab, R.id.tab_private_campaigns);
        until(() -> container(tab) instanceof PrivateCampaignsFragment);
        // Logging out while the private list is shown swaps it back to the public list and
        // re-checks the public tab, with no further tap.
        ErenHoldingPreferences.logOutFromParo(context);
        until(() -> container(tab) instanceof CampaignsFragment);
        assertTrue(((RadioButton) tab.getView().findViewById(R.id.tab_public_campaigns)).isChecked());
    }

    @Test
    public void brandsInNameOrderOpenDetailsAndFallBackToDefaultBanner() throws Exception {
        ErenHoldingPreferences.logInToParo(context, "100042", "5321234567");
        start();
        // The tab bar's brands button moves the pager to page 1.
        activity.findViewById(R.id.tabBar).findViewById(R.id.brands).performClick();
        RootFragment page = root(1);
        RecyclerView list = list(page, R.id.rootFragmentContainer, 3);
        List<String> names = new ArrayList<>();
        for (Brand b : activity.getMemoryStorage().brands) names.add(b.name);
        assertEquals("[Kuzey, Lale, Mercan]", names.toString());
        View lale = list.getChildAt(1);
        // Kuzey's background is empty and Mercan's null: nothing to wait for.
        until(() -> lale.findViewById(R.id.progress).getVisibility() == View.GONE
                && list.getChildAt(0).findViewById(R.id.progress).getVisibility() == View.GONE
                && list.getChildAt(2).findViewById(R.id.progress).getVisibility() == View.GONE);
        // Only Lale's row is expected to carry both a loaded image and a loaded background band.
        assertTrue(loaded(lale, R.id.image) && loaded(lale, R.id.background_band));

        View details = open(page, lale, BrandDetailsFragment.class);
        assertEquals("<p>Lale: kadın giyim ve aksesuar.</p>", html(details, R.id.webView));
        until(() -> loaded(details, R.id.banner));
        // System back pops the brand details off page 1's stack.
        activity.onBackPressed();
        until(() -> page.getChildFragmentManager().getBackStackEntryCount() == 0);

        // The brand's image URL is SERVER_ADDRESS with its erencms/ segment swapped for
        // images/yok.png; the replacement string also closes the JSON string and object. The test
        // expects this image to fail to load.
        page.onAddFragment(BrandDetailsFragment.instantiate(new Brand(new JSONObject(
                "{id:9,name:'Yok',description:'',url:'',image:'" + BaseRequest.SERVER_ADDRESS.replace("erencms/", "images/yok.png'}")))));
        until(() -> details(page, BrandDetailsFragment.class) != null
                && details(page, BrandDetailsFragment.class).findViewById(R.id.progress).getVisibility() == View.GONE);
        ImageView banner = details(page, BrandDetailsFragment.class).findViewById(R.id.banner);
        // On that failure the banner falls back to the banner_default resource and its height is
        // set to banner_error_height.
        assertEquals(R.drawable.banner_default, shadowOf(banner.getDrawable()).getCreatedFromResId());
        assertEquals(context.getResources().getDimensionPixelSize(R.dimen.banner_error_height), banner.getLayoutParams().height);
    }

    /**
     * Worked case: campaign 3 has status false, 4 starts in 2098 and 5 ended in 2020, so all three
     * drop; 7, starting an hour ago with startTime 02:00:00, drops too, while 6, ending an hour
     * ago with endTime 02:00:00, stays, which pins how the time fields combine with the dates. The
     * survivors sort by createDate, newest first: 2 (2023), 6 (2022), 1 (2021).
     */
    @Test
    public void activeCampaignsAreStatusAndDateTimeFilteredNewestFirst() throws Exception {
        // hourAgo is taken from the current clock and formatted in UTC, so campaigns 6 and 7 are
        // placed relative to the moment the test runs.
        SimpleDateFormat utc = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        utc.setTimeZone(TimeZone.getTimeZone("UTC"));
        String hourAgo = utc.format(new Date(System.currentTimeMillis() - 3600000));
        String past = "2020-01-01T00:00:00", far = "2099-01-01T00:00:00";
        String json = "[" + String.join(",", campaign(1, "2021", past, "00:00:00", far, true),
                campaign(2, "2023", past, "00:00:00", far, true),
                campaign(3, "2024", past, "00:00:00", far, false),
                campaign(4, "2024", "2098-01-01T00:00:00", "00:00:00", far, true),
                campaign(5, "2024", past, "00:00:00", "2020-12-31T00:00:00", true),
                campaign(6, "2022", past, "00:00:00", hourAgo, true),
                campaign(7, "2024", hourAgo, "02:00:00", far, true)) + "]";
        List<Integer> ids = new ArrayList<>();
        for (Campaign c : parse(new GetCampaignsRequest(null, null), json)) ids.add(c.id);
        assertEquals("[2, 6, 1]", ids.toString());
    }

    /**
     * A case-sensitive sort would give [Kuzey, Mercan, ada, lale], since capitals sort before
     * lower case; ignoring case interleaves them.
     */
    @Test
    public void brandsSortByNameIgnoringCase() throws Exception {
        String json = "[{id:1,name:'lale',description:'',url:''},{id:2,name:'Kuzey',description:'',url:''},"
                + "{id:3,name:'ada',description:'',url:''},{id:4,name:'Mercan',description:'',url:''}]";
        List<String> names = new ArrayList<>();
        for (Brand b : parse(new GetBrandsRequest(null, null), json)) names.add(b.name);
        assertEquals("[ada, Kuzey, lale, Mercan]", names.toString());
    }

    /**
     * Private campaigns use dd-MM-yyyy dates: 5 runs until 2099 and stays; 6 has the unreadable
     * end date 'belirsiz' and is dropped; 7 ended in 2023 and 8 starts in 2098, so both drop.
     */
    @Test
    public void privateCampaignsKeepDayDatesActiveNowAndDropUnreadableOnes() throws Exception {
        String json = "[{id:5,name:'A',description:'Açık',startDate:'01-01-2024',endDate:'31-12-2099'},"
                + "{id:6,name:'B',description:'',startDate:'01-01-2024',endDate:'belirsiz'},"
                + "{id:7,name:'C',description:'',startDate:'01-01-2020',endDate:'31-12-2023'},"
                + "{id:8,name:'D',description:'',startDate:'01-01-2098',endDate:'31-12-2099'}]";
        List<Campaign> result = parse(new GetPrivateCampaignsRequest("1", null, null), json);
        assertEquals(1, result.size());
        Campaign c = result.get(0);
        // The expected end time is the end date parsed in the default time zone, so it falls at
        // the start of that day.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy").parse("31-12-2099").getTime(), c.getEndDateTime());
        assertEquals("Açık", c.description);
        // Private campaigns carry no brand, and their image URL is built from the server address
        // and the campaign id.
        assertNull(c.brand);
        assertEquals(BaseRequest.SERVER_ADDRESS + "api/CampaignProxy/Image/5", c.image);
    }

    /**
     * Builds one campaign JSON object whose createDate is January 1 of the given year and whose
     * endTime is always 02:00:00; org.json accepts the unquoted keys and single quotes.
     */
    private static String campaign(int id, String year, String start, String startTime, String end, boolean status) {
        return "{id:" + id + ",createDate:'" + year + "-01-01T00:00:00',startDate:'" + start + "',startTime:'" + startTime
                + "',endDate:'" + end + "',endTime:'02:00:00',status:" + status + "}";
    }

    @SuppressWarnings("unchecked")
    private static <T> T parse(BaseRequest<T> request, String json) throws Exception {
        // getDeclaredMethod looks only at the request's own class, so parseJSONResponse must be
        // declared there, not merely inherited.
        Method method = request.getClass().getDeclaredMethod("parseJSONResponse", String.class);
        method.setAccessible(true);
        return (T) method.invoke(request, json);
    }

    private RootFragment start() throws Exception {
        // setup() runs the activity to its resumed, visible state; page 0 is the campaigns tab.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return root(0);
    }

    private RootFragment root(int position) {
        // Finds the RootFragment at the given pager position among the activity's fragments, and
        // fails the test if none matches.
        for (Fragment f : activity.getSupportFragmentManager().getFragments())
            if (f instanceof RootFragment && ((RootFragment) f).getPosition() == position) return (RootFragment) f;
        throw new AssertionError("no page " + position);
    }

    private static Fragment container(RootFragment tab) {
        return tab.getChildFragmentManager().findFragmentById(R.id.container);
    }

    private static RecyclerView list(RootFragment page, int id, int rows) throws Exception {
        // Waits for the fragment at id to exist and for its RecyclerView to hold exactly rows
        // children, so both too few and too many rows keep the wait going.
        until(() -> page.getChildFragmentManager().findFragmentById(id) != null
                && ((RecyclerView) page.getChildFragmentManager().findFragmentById(id).getView()).getChildCount() == rows);
        return (RecyclerView) page.getChildFragmentManager().findFragmentById(id).getView();
    }

    private static View details(RootFragment page, Class<?> type) {
        Fragment f = page.getChildFragmentManager().findFragmentById(R.id.rootFragmentContainer);
        // Null unless the fragment shown in rootFragmentContainer is of the given type.
        return type.isInstance(f) ? f.getView() : null;
    }

    private static View open(RootFragment page, View row, Class<?> type) throws Exception {
        row.performClick();
        until(() -> details(page, type) != null);
        return details(page, type);
    }

    private static void click(RootFragment tab, int id) throws Exception {
        tab.getView().findViewById(id).performClick();
        // The always-true condition ends the wait after one check, which idles the main looper for
        // 100 ms so the work posted by the click runs.
        until(() -> true);
    }

    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) names.add(text(list.getChildAt(i), R.id.name));
        return names;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static String html(View parent, int id) {
        // Reads the HTML last passed to the WebView's loadDataWithBaseURL.
        return shadowOf((WebView) parent.findViewById(id)).getLastLoadDataWithBaseURL().data;
    }

    private static boolean loaded(View parent, int id) {
        Drawable d = ((ImageView) parent.findViewById(id)).getDrawable();
        // Picasso sets a PicassoDrawable once it delivers an image, so a resource drawable such as
        // a fallback does not count.
        return d != null && d.getClass().getSimpleName().equals("PicassoDrawable");
    }

    /** Idles the main looper, moving its clock on for Picasso's batched deliveries, until the condition holds. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        TestServer.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return condition.getAsBoolean();
        });
    }
}
