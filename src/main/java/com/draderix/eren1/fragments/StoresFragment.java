/*
 * Shows stores as markers on a Google map, filtered by a brand spinner and a city spinner. When
 * the view is created, it builds one info-window view with touch listeners for its close and phone
 * controls, attaches a child SupportMapFragment, and asks for the map asynchronously. When the map
 * is ready, the fragment pads the map and either starts loader 0 to fetch the model or, if the
 * model was restored from saved state under "data", fills the spinners straight away. Each spinner
 * selection narrows the store list, and updateMarkers redraws the map from it. The markers it
 * records in storesPopup are what PopupAdapter reads to fill the shared popup.
 */
package com.draderix.eren1.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.draderix.eren1.R;
import com.draderix.eren1.custom.MapWrapperFrame;
import com.draderix.eren1.custom.OnInfoWindowElemTouchListener;
import com.draderix.eren1.loaders.StoresLoader;
import com.draderix.eren1.models.StoresScreenModel;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class StoresFragment extends BaseInnerFragment
        implements LoaderManager.LoaderCallbacks<StoresScreenModel>,
        AdapterView.OnItemSelectedListener, OnMapReadyCallback {
    private Spinner citiesSpinner;
    private Spinner brandsSpinner;
    private MapWrapperFrame mapWrapperFrame;
    private View topPanelView;
    private StoresScreenModel model;
    /**
     * Maps each marker now on the map to its store. updateMarkers clears it together with
     * googleMap.clear(), so it only holds markers from the latest redraw.
     */
    private final HashMap<Marker, StoresScreenModel.Store> storesPopup =
            new HashMap<Marker, StoresScreenModel.Store>();
    private View infoWindow;
    private TextView infoWindowTitle;
    private TextView infoWindowAddress;
    private TextView infoWindowRegion;
    private TextView infoWindowPhone;
    private OnInfoWindowElemTouchListener closeBtnListener;
    private OnInfoWindowElemTouchListener phoneBtnListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A model restored here makes onMapReady skip the loader and go straight to initSpinners.
        if (savedInstanceState != null) {
            model = savedInstanceState.getParcelable("data");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_stores, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mapWrapperFrame = (MapWrapperFrame) view.findViewById(R.id.map);
        topPanelView = view.findViewById(R.id.topPanel);

        citiesSpinner = (Spinner) view.findViewById(R.id.cities);
        citiesSpinner.setOnItemSelectedListener(this);
        brandsSpinner = (Spinner) view.findViewById(R.id.brands);
        brandsSpinner.setOnItemSelectedListener(this);

        // setup infoWindow
        infoWindow = getLayoutInflater(savedInstanceState).inflate(
                R.layout.store_info_window, null);
        // The info window is one view, inflated without a parent, that PopupAdapter refills and
        // returns for every store marker.
        infoWindowTitle = (TextView) infoWindow
                .findViewById(R.id.infoWindowTitle);
        infoWindowAddress = (TextView) infoWindow
                .findViewById(R.id.infoWindowAddress);
        infoWindowRegion = (TextView) infoWindow
                .findViewById(R.id.infoWindowRegion);
        infoWindowPhone = (TextView) infoWindow
                .findViewById(R.id.infoWindowPhone);
        ImageButton closeBtn = (ImageButton) infoWindow
                .findViewById(R.id.closeBtn);
        // These listeners react to touches on views inside the popup. PopupAdapter.getInfoWindow
        // gives both of them the current marker through setMarker each time a store popup is
        // built.
        closeBtnListener = new OnInfoWindowElemTouchListener(closeBtn) {

            @Override
            protected void onClickConfirmed(View v, Marker marker) {
                marker.hideInfoWindow();
            }
        };
        closeBtn.setOnTouchListener(closeBtnListener);
        phoneBtnListener = new OnInfoWindowElemTouchListener(infoWindowPhone) {
            @Override
            protected void onClickConfirmed(final View v, Marker marker) {
                // The call only starts after the user confirms. The Yes handler builds the URI
                // from the phone view's current text, which getInfoWindow set to store.phone; a
                // phone of "5550100" gives "tel:5550100". ACTION_CALL dials at once instead of
                // opening the dialer and needs the CALL_PHONE permission.
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(
                        getActivity())
                        .setMessage("Do you want to make a phone call?")
                        .setPositiveButton("Yes",
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        dialog.dismiss();
                                        String uri = "tel:"
                                                + ((TextView) v).getText();
                                        Intent intent = new Intent(
                                                Intent.ACTION_CALL);
                                        intent.setData(Uri.parse(uri));
                                        startActivity(intent);
                                    }
                                });
                alertDialog
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        };
        infoWindowPhone.setOnTouchListener(phoneBtnListener);

        // After recreation, the child fragment manager may already have restored a map fragment in
        // R.id.map, so a new one is added only when none is found, which avoids stacking two maps.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        if (mapFragment == null) {
            mapFragment = new SupportMapFragment();
            getChildFragmentManager().beginTransaction()
                    .add(R.id.map, mapFragment).commit();
        }
        // onMapReady runs once the map exists, and every later map access in this class goes
        // through the fragment found by R.id.map.
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Until the loader delivers, model is null and nothing is saved, so a recreated fragment
        // loads again.
        if (model != null) {
            outState.putParcelable("data", model);
        }
    }

    @Override
    public void onDestroyView() {
        // Drops the views and listeners that belong to the destroyed view hierarchy. The model is
        // kept until onDestroy, so it can serve a new view without reloading.
        citiesSpinner = null;
        brandsSpinner = null;
        topPanelView = null;
        mapWrapperFrame = null;
        infoWindow = null;
        infoWindowTitle = null;
        infoWindowAddress = null;
        infoWindowRegion = null;
        infoWindowPhone = null;
        closeBtnListener = null;
        phoneBtnListener = null;
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        model = null;
        super.onDestroy();
    }

    @Override
    public Loader<StoresScreenModel> onCreateLoader(int id, Bundle args) {
        // Builds a fresh loader on every call; id and args are not used.
        return new StoresLoader(getActivity());
    }

    @Override
    public void onLoadFinished(Loader<StoresScreenModel> loader,
                               StoresScreenModel data) {
        Log.d("Map", "onLoadFinished");
        model = data;
        // Once the result is stored in model, loader 0 is removed, and a later onMapReady finds
        // model set and only calls initSpinners.
        getLoaderManager().destroyLoader(0);
        initSpinners();
    }

    @Override
    public void onLoaderReset(Loader<StoresScreenModel> loader) {

    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        Log.d("Map", "onMapReady");
        mapWrapperFrame.init(googleMap,
                getResources().getDimensionPixelSize(R.dimen.map_below_offset));
        googleMap.setMyLocationEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        // The top padding is twice the panel's measured height, so a 48px panel gives 96px. If the
        // panel has not been measured yet, this is 0.
        int topPadding = topPanelView.getMeasuredHeight() * 2;
        int bottomPadding = getResources().getDimensionPixelSize(
                R.dimen.map_bottom_padding_with_toolbar);
        googleMap.setPadding(0, topPadding, 0, bottomPadding);

        // The Handler is built on the main thread, so the loader start or spinner setup runs as a
        // later message, after this callback returns. restartLoader replaces any existing loader
        // 0, and forceLoad starts it.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (model == null) {
                    getLoaderManager()
                            .restartLoader(0, Bundle.EMPTY, StoresFragment.this)
                            .forceLoad();
                } else {
                    initSpinners();
                }
            }
        });
    }

    /**
     * Installs the popup adapter and gives each spinner an adapter only if it has none yet, so a
     * second call keeps the current selections. A spinner that gets an adapter reports its first
     * selection to onItemSelected, which draws the first markers.
     */
    private void initSpinners() {
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        GoogleMap googleMap = mapFragment.getMap();
        googleMap.setInfoWindowAdapter(new PopupAdapter(infoWindow));
        if (citiesSpinner.getAdapter() == null) {
            ArrayAdapter<StoresScreenModel.City> citiesAdapter = new ArrayAdapter<StoresScreenModel.City>(
                    getActivity(), R.layout.spinner_item_white,
                    R.id.typeSpinnerTextView, model.cities);
            citiesSpinner.setAdapter(citiesAdapter);
        }
        if (brandsSpinner.getAdapter() == null) {
            ArrayAdapter<StoresScreenModel.Brand> brandsAdapter = new ArrayAdapter<StoresScreenModel.Brand>(
                    getActivity(), R.layout.spinner_item_white,
                    R.id.typeSpinnerTextView, model.brands);
            brandsSpinner.setAdapter(brandsAdapter);
        }
    }

    private void showAllBrands() {
        updateMarkers(model.stores);
    }

    /**
     * Replaces every marker with one per given store. The icon is the cached file named by
     * getMarkerBitmapName in the app cache directory when that file exists, otherwise the default
     * drawable. The camera then moves to fit the new set.
     */
    private void updateMarkers(ArrayList<StoresScreenModel.Store> stores) {
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        GoogleMap googleMap = mapFragment.getMap();
        googleMap.clear();
        storesPopup.clear();
        for (StoresScreenModel.Store store : stores) {
            final BitmapDescriptor icon;
            File logoMarkerBitmap = new File(getActivity().getCacheDir()
                    .getPath(), store.getMarkerBitmapName());
            if (logoMarkerBitmap.exists()) {
                icon = BitmapDescriptorFactory.fromPath(logoMarkerBitmap
                        .getAbsolutePath());
            } else {
                icon = BitmapDescriptorFactory
                        .fromResource(R.drawable.default_map_marker);
            }
            // store.x is used as latitude and store.y as longitude.
            LatLng latLng = new LatLng(store.x, store.y);
            Marker m = googleMap.addMarker(new MarkerOptions().position(latLng)
                    .icon(icon));
            storesPopup.put(m, store);
        }
        animateCamera(stores);
    }

    /**
     * With two or more stores, the camera fits their bounding box with map_camera_padding around
     * it. With exactly one store, it centres on that store at zoom 14. With an empty list, the
     * camera does not move.
     */
    private void animateCamera(ArrayList<StoresScreenModel.Store> stores) {
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        GoogleMap googleMap = mapFragment.getMap();
        if (stores.size() > 1) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            for (StoresScreenModel.Store store : stores) {
                LatLng latLng = new LatLng(store.x, store.y);
                builder.include(latLng);
            }
            googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(
                    builder.build(),
                    getResources().getDimensionPixelSize(
                            R.dimen.map_camera_padding)));
        } else if (stores.size() == 1) {
            StoresScreenModel.Store store = stores.get(0);
            googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                    new LatLng(store.x, store.y), 14.0f));
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position,
                               long id) {
        // Both spinners are read whichever one fired. A brand whose name is empty stands for all
        // brands, and while it is selected the city spinner is disabled.
        final StoresScreenModel.Brand selectedBrand =
                (StoresScreenModel.Brand) brandsSpinner.getSelectedItem();
        StoresScreenModel.City selectedCity =
                (StoresScreenModel.City) citiesSpinner.getSelectedItem();
        citiesSpinner.setEnabled(!selectedBrand.hasEmptyName());

        // A brand change replaces the city list with that brand's cities. The previously chosen
        // city keeps its place if it is still in the list; for example, if it is now at index 3,
        // the selection becomes 3. Otherwise, and always for the all-brands entry, the selection
        // goes to position 0.
        if (parent == brandsSpinner) {
            ArrayList<StoresScreenModel.City> newCities = selectedBrand
                    .getCities();
            model.updateCities(newCities);

            ((ArrayAdapter) citiesSpinner.getAdapter()).notifyDataSetChanged();

            // set different default positions depending on spinner selections
            if (selectedBrand.hasEmptyName()) {
                citiesSpinner.setSelection(0);
            } else {
                if (newCities.contains(selectedCity)) {
                    citiesSpinner.setSelection((newCities
                            .indexOf(selectedCity)));
                } else {
                    citiesSpinner.setSelection(0);
                }
            }
        }

        // selectedCity is the value read before setSelection above. If both names are empty, every
        // store is shown. Otherwise the side whose name is not empty does the filtering, using the
        // other side as its argument.
        if (selectedBrand.hasEmptyName() && selectedCity.hasEmptyName()) {
            showAllBrands();
        } else {
            ArrayList<StoresScreenModel.Store> stores;
            if (selectedBrand.hasEmptyName()) {
                stores = selectedCity.getStores(selectedBrand);
                updateMarkers(stores);
            } else {
                stores = selectedBrand.getStores(selectedCity);
                updateMarkers(stores);
            }
            // If the filter leaves no stores, the map has no markers, and the camera frames all of
            // the selected city's stores instead.
            if (stores.size() == 0) {
                animateCamera(selectedCity.stores);
            }
        }
    }

    /**
     * getInfoWindow fills the shared view only for markers found in storesPopup. It also registers
     * the marker and view with mapWrapperFrame and hands the marker to both touch listeners. For
     * any other marker it returns null, so the map falls back to getInfoContents.
     */
    private class PopupAdapter implements GoogleMap.InfoWindowAdapter {
        private final View infoWindow;

        public PopupAdapter(View infoWindow) {
            this.infoWindow = infoWindow;
        }

        @Override
        public View getInfoWindow(final Marker marker) {
            View infoWindow = null;
            final StoresScreenModel.Store store = storesPopup.get(marker);
            if (store != null) {
                infoWindow = this.infoWindow;
                mapWrapperFrame
                        .setMarkerWithInfoWindow(marker, this.infoWindow);
                closeBtnListener.setMarker(marker);
                phoneBtnListener.setMarker(marker);
                infoWindowTitle.setText(store.name);
                infoWindowAddress.setText(store.address);
                infoWindowRegion.setText(store.district);
                infoWindowPhone.setText(store.phone);
            }
            return infoWindow;
        }

        @Override
        public View getInfoContents(Marker marker) {
            // Because this also returns null, markers not in storesPopup get the map's default
            // info window.
            return null;
        }
    }

    /**
     * No selection needs no handling; the map keeps its current markers.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
