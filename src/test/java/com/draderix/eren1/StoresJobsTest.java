/*
 * Drives the stores screen of MainActivity under Robolectric and checks its map markers, camera,
 * brand and city spinners, info window and state restore, then tests StoresLoader and
 * StoresScreenModel directly. Each screen test calls openStores first. It fills controller, page
 * and map, which the helpers pick, select, markers and tap then read. Screen tests wait on
 * TestServer because store logos arrive over HTTP before the markers appear. The load helper
 * instead feeds the loader lines of its own and runs it on the test thread.
 */
package com.draderix.eren1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.draderix.eren1.activities.MainActivity;
import com.draderix.eren1.fragments.RootFragment;
import com.draderix.eren1.fragments.StoresFragment;
import com.draderix.eren1.loaders.StoresLoader;
import com.draderix.eren1.models.StoresScreenModel;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StoresJobsTest {
    /**
     * Set by openStores and read by every helper; a second openStores call replaces all three.
     */
    private ActivityController<MainActivity> controller;
    private StoresFragment page;
    private GoogleMap map;

    @BeforeClass
    public static void server() throws Exception {
        // Starts the HTTP server that the app's requests and logo URLs reach; TestServer.start
        // returns at once when it is already up.
        TestServer.start();
    }

    private void openStores(Bundle saved) throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class);
        // With saved state the activity is rebuilt as after a configuration change, which the
        // rotation test relies on.
        controller = saved == null ? controller.setup() : controller.setup(saved);
        // Tapping the stores tab and idling lets the pager create its pages; the stores page is
        // the RootFragment at position 2, whose child container holds the StoresFragment.
        controller.get().findViewById(R.id.stores).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // If no fragment matches, page keeps its previous value or null, and the map lookup below
        // then fails.
        for (Fragment f : controller.get().getSupportFragmentManager().getFragments()) {
            if (f instanceof RootFragment && ((RootFragment) f).getPosition() == 2) {
                page = (StoresFragment) f.getChildFragmentManager().findFragmentById(R.id.rootFragmentContainer);
            }
        }
        map = ((SupportMapFragment) page.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
        // Seven markers is the full store list, so this covers both the loader finishing and the
        // logo downloads; it fails after ten seconds.
        TestServer.waitFor(() -> map.getMarkers().size() == 7);
    }

    private Spinner spinner(int id) {
        return page.getView().findViewById(id);
    }

    /**
     * Sets the selection for every item whose text equals the name, so the last match wins, and an
     * unknown name leaves the spinner unchanged; the looper is not run, so the selection listener
     * has not acted yet.
     */
    private void select(int spinnerId, String name) {
        Spinner s = spinner(spinnerId);
        for (int i = 0; i < s.getCount(); i++) {
            if (s.getItemAtPosition(i).toString().equals(name)) {
                s.setSelection(i);
            }
        }
    }

    /**
     * Idling runs the spinner's selection callback and any map update it posts before the test
     * asserts.
     */
    private void pick(int spinnerId, String name) {
        select(spinnerId, name);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * One letter per marker in the map's order, by latitude band: 41.06 gives I, 39.92 gives A,
     * 38.437 gives Z, so two markers above latitude 40 read "II".
     */
    private String markers() {
        StringBuilder b = new StringBuilder();
        for (Marker m : map.getMarkers()) {
            b.append(m.getPosition().latitude > 40 ? "I" : m.getPosition().latitude > 39 ? "A" : "Z");
        }
        return b.toString();
    }

    @Test
    public void storesBecomeMarkersWithLogoPinsAndCameraFitsThem() throws Exception {
        openStores(null);
        // Each icon is a file whose bitmap must be as wide as the pin drawable.
        for (Marker m : map.getMarkers()) {
            assertEquals(BitmapFactory.decodeResource(page.getResources(), R.drawable.pin).getWidth(),
                    BitmapFactory.decodeFile(m.getIcon().getPath()).getWidth());
        }
        // The bounds span the extreme store coordinates; the expected values are float literals,
        // matching coordinates kept as floats as the loader test shows, so the widened doubles
        // compare exactly.
        CameraUpdate camera = map.getCameraUpdate();
        assertEquals(new LatLng(38.437f, 27.143f), camera.getBounds().southwest);
        assertEquals(new LatLng(41.0602f, 32.86f), camera.getBounds().northeast);
        assertEquals(page.getResources().getDimensionPixelSize(R.dimen.map_camera_padding), camera.getPadding());

        // The third marker is a Lale store; after its pin file is deleted and the filter set to
        // Lale, every shown marker uses the default drawable.
        File lalePin = new File(map.getMarkers().get(2).getIcon().getPath());
        assertTrue(lalePin.delete());
        pick(R.id.brands, "Lale");
        for (Marker m : map.getMarkers()) {
            assertEquals(R.drawable.default_map_marker, m.getIcon().getResourceId());
        }
    }

    @Test
    public void brandAndCityFiltersNarrowTheMarkers() throws Exception {
        openStores(null);
        Spinner cities = spinner(R.id.cities);
        // At first all brands are chosen and the city spinner is disabled yet already holds four
        // entries.
        assertEquals("Seçiniz", cities.getSelectedItem().toString());
        assertEquals("TÜMÜ", spinner(R.id.brands).getSelectedItem().toString());
        assertFalse(cities.isEnabled());
        assertEquals(4, cities.getCount());

        pick(R.id.brands, "Lale");
        assertTrue(cities.isEnabled());
        // Choosing Lale enables the city spinner with three entries and shows three stores.
        assertEquals(3, cities.getCount());
        assertEquals(3, map.getMarkers().size());
        pick(R.id.cities, "İstanbul");
        assertEquals("II", markers());
        // Changing brand keeps the chosen city when the new brand has a store there; with one
        // marker left, the camera update carries zoom 14.
        pick(R.id.brands, "Kuzey");
        assertEquals("İstanbul", cities.getSelectedItem().toString());
        assertEquals("I", markers());
        assertEquals(14f, map.getCameraUpdate().getZoom(), 0);

        // No Mercan store in İstanbul: the camera goes to the city's stores, then the city
        // falls back to "Seçiniz" and all Mercan stores show.
        select(R.id.brands, "Mercan");
        // Runs queued tasks one at a time, at most 50, stopping once the markers are cleared, so
        // the state between the camera move and the city reset is caught, which idle would run
        // straight past.
        for (int i = 0; i < 50 && !map.getMarkers().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals("", markers());
        assertEquals(new LatLng(40.9903f, 28.9877f), map.getCameraUpdate().getBounds().southwest);
        // Only after the rest of the queue runs does the city spinner fall back, showing one
        // Mercan store below latitude 39 and one between 39 and 40.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Seçiniz", cities.getSelectedItem().toString());
        assertEquals("ZA", markers());

        // Returning to all brands disables the city spinner again and restores all seven markers.
        pick(R.id.brands, "TÜMÜ");
        assertFalse(cities.isEnabled());
        assertEquals(7, map.getMarkers().size());
    }

    /** A down and up on the middle of view, which sits in the marker's shown info window. */
    private void tap(Marker marker, View view) {
        View window = marker.getInfoWindowView();
        // The window is drawn centered above the marker's screen point, raised by
        // map_below_offset, and half the view's size is added to aim at its center; e.g.
        // p=(500,800), window 200x100, offset 40, view 60x20 at the window's origin gives
        // x=500-100+30=430, y=800-40-100+10=670.
        Point p = map.getProjection().toScreenLocation(marker.getPosition());
        float x = p.x - window.getWidth() / 2 + view.getWidth() / 2f;
        float y = p.y - page.getResources().getDimensionPixelSize(R.dimen.map_below_offset)
                - window.getHeight() + view.getHeight() / 2f;
        // getLeft and getTop are relative to the parent, so each ancestor's offset is added up to
        // the window; the view must lie inside the window for this walk to reach it.
        for (View v = view; v != window; v = (View) v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        View frame = page.getView().findViewById(R.id.map);
        // The touches go to the map's view at the computed point; a down at time 0 and an up at
        // time 10 make a short tap.
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void infoWindowShowsTheStoreClosesAndCallsItsPhone() throws Exception {
        openStores(null);
        // Marker 1 is the Kuzey Kızılay store; showing its window builds the view that the asserts
        // and taps read.
        Marker marker = map.getMarkers().get(1);
        marker.showInfoWindow();
        View window = marker.getInfoWindowView();
        assertEquals("Kuzey Kızılay", ((TextView) window.findViewById(R.id.infoWindowTitle)).getText().toString());
        assertEquals("Atatürk Bulvarı No:45", ((TextView) window.findViewById(R.id.infoWindowAddress)).getText().toString());
        assertEquals("Çankaya", ((TextView) window.findViewById(R.id.infoWindowRegion)).getText().toString());
        TextView phone = window.findViewById(R.id.infoWindowPhone);
        assertEquals("0312 555 01 11", phone.getText().toString());

        tap(marker, phone);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Do you want to make a phone call?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Earlier started intents are drained until the ACTION_CALL one; if none is found, call
        // becomes null and the loop throws.
        Intent call;
        do {
            call = shadowOf(controller.get()).getNextStartedActivity();
        } while (!Intent.ACTION_CALL.equals(call.getAction()));
        // The number goes into the tel: URI with its spaces as shown.
        assertEquals("tel:0312 555 01 11", call.getDataString());

        tap(marker, window.findViewById(R.id.closeBtn));
        assertFalse(marker.isInfoWindowShown());
    }

    @Test
    public void rotationKeepsTheLoadedStoresWithoutLoadingAgain() throws Exception {
        openStores(null);
        // Pin bitmaps live in the cache directory, so deleting them after destroy means a fresh
        // load would have had to write them again.
        File cache = controller.get().getCacheDir();
        Bundle state = new Bundle();
        controller.saveInstanceState(state).pause().stop().destroy();
        for (File pin : cache.listFiles()) {
            pin.delete();
        }
        // Round-tripping the bundle through a parcel makes the restored state go through the same
        // marshalling as a process restore, so the saved stores must survive parceling.
        Parcel parcel = Parcel.obtain();
        state.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        Bundle restored = parcel.readBundle(getClass().getClassLoader());

        openStores(restored);
        // A new load would have made the pins again before giving its stores.
        for (Marker m : map.getMarkers()) {
            assertEquals(R.drawable.default_map_marker, m.getIcon().getResourceId());
        }
        // No pin_ files came back, so the restored screen did not run the loader.
        assertEquals(0, cache.list((dir, name) -> name.startsWith("pin_")).length);
    }

    /**
     * Column names joined with |; the first starts with a byte order mark character, so the name
     * column is found only if the loader's header matching copes with it.
     */
    private static final String HEADER = "\ufeffMAĞAZA İSMİ|Y|X|İLÇE|ŞEHİR|telefon|adres|image|marka";

    /** Runs the app's loader over the given lines in place of res/raw/stores. */
    private static StoresScreenModel load(String... lines) {
        // openRawResource is overridden for every id, so any raw file the loader opens yields
        // these lines joined with newlines in UTF-8.
        Context app = RuntimeEnvironment.getApplication();
        Resources res = app.getResources();
        Resources raw = new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
            @Override
            public InputStream openRawResource(int id) {
                return new ByteArrayInputStream(String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
            }
        };
        // The loader gets a context whose getResources returns the wrapper; loadInBackground runs
        // on the test thread and returns the model directly.
        return new StoresLoader(new ContextWrapper(app) {
            @Override
            public Resources getResources() {
                return raw;
            }
        }).loadInBackground();
    }

    @Test
    public void loaderFindsColumnsByHeaderAndSkipsBadRows() {
        // Y comes before X here, with comma decimals: the first row gives y 28.98 and x 41.06; the
        // Bad row has a non-numeric Y and the Short row too few columns, so both are dropped,
        // leaving two stores.
        StoresScreenModel model = load(HEADER,
                "Lale Şişli|28,98|41,06|Şişli|İstanbul|0212 1|Cad. 1|http://localhost:8080/images/lale.png|Lale",
                "Bad|east|41|Şişli|İstanbul|0212 2|Cad. 2|x|Lale",
                "Short|29",
                "Kuzey Ulus|32.85|39.92|Ulus|Ankara|0312 3|Cad. 3|http://localhost:8080/images/none.png|Kuzey");
        assertEquals(2, model.stores.size());
        StoresScreenModel.Store s = model.stores.get(0);
        assertEquals("Lale Şişli Lale Cad. 1 0212 1 İstanbul Şişli",
                String.join(" ", s.name, s.brand, s.address, s.phone, s.city, s.district));
        assertEquals(41.06f, s.x, 0);
        assertEquals(28.98f, s.y, 0);
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // The first store's logo URL is served by TestServer, so its pin file is written to the
        // cache and is non-empty.
        assertTrue(new File(cache, s.getMarkerBitmapName()).length() > 0);
        // A logo that can't be had leaves the store without a pin.
        assertFalse(new File(cache, model.stores.get(1).getMarkerBitmapName()).exists());
    }

    /**
     * Each item is followed by a comma, stores by name and others by toString: K1 and L2 give
     * "K1,L2,".
     */
    private static String names(List<?> items) {
        StringBuilder b = new StringBuilder();
        for (Object o : items) {
            b.append(o instanceof StoresScreenModel.Store ? ((StoresScreenModel.Store) o).name : o).append(',');
        }
        return b.toString();
    }

    /**
     * Returns the first item whose toString equals the name, and fails the test with that name
     * when there is none.
     */
    private static <T> T named(List<T> items, String name) {
        for (T t : items) {
            if (t.toString().equals(name)) {
                return t;
            }
        }
        throw new AssertionError(name);
    }

    @Test
    public void modelGroupsByCityAndBrandAndFilters() {
        // Four stores: Kuzey in Ankara and İzmir, Lale in lowercase ankara and in Ankara.
        StoresScreenModel model = load(HEADER, "K1|1|1|d|Ankara|p|a|x|Kuzey", "K2|1|1|d|İzmir|p|a|x|Kuzey",
                "L1|1|1|d|ankara|p|a|x|Lale", "L2|1|1|d|Ankara|p|a|x|Lale");
        assertEquals("Seçiniz", model.cities.get(0).name);
        // Ankara and ankara stay separate cities by case, making four with the placeholder; the
        // brands are the all-brands entry plus Kuzey and Lale.
        assertEquals(4, model.cities.size());
        StoresScreenModel.Brand all = model.brands.get(0);
        assertEquals("TÜMÜ", all.name);
        assertEquals(3, model.brands.size());
        // The all-brands entry with the placeholder city gives every store in file order.
        assertEquals("K1,K2,L1,L2,", names(all.getStores(model.cities.get(0))));

        StoresScreenModel.City ankara = named(model.cities, "Ankara");
        StoresScreenModel.Brand kuzey = named(model.brands, "Kuzey");
        StoresScreenModel.Brand lale = named(model.brands, "Lale");
        // A city's own store list keeps exact case: Ankara gets K1 and L2 but not L1, which is
        // listed under ankara.
        assertEquals("K1,L2,", names(ankara.getStores(all)));
        assertEquals("L2,", names(ankara.getStores(lale)));
        assertEquals("K1,", names(kuzey.getStores(ankara)));
        // Stores by city ignore case; a brand's cities don't.
        assertEquals("K1,", names(kuzey.getStores(named(model.cities, "ankara"))));
        // Lale's cities are the placeholder, ankara and Ankara.
        assertEquals(3, lale.getCities().size());
        assertEquals("Seçiniz", kuzey.getCities().get(0).name);
        assertFalse(kuzey.getCities().contains(named(model.cities, "ankara")));

        // updateCities replaces the model's city list with Kuzey's, while the all-brands entry
        // keeps its own four cities.
        model.updateCities(kuzey.getCities());
        assertEquals(names(kuzey.getCities()), names(model.cities));
        assertEquals(4, all.getCities().size());
    }
}
