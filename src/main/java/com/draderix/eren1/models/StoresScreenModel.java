/*
 * Groups a flat list of stores into City and Brand views for a stores screen, and each list starts
 * with a placeholder entry that means no filter. The constructor builds these groupings once.
 * Brand.getStores and City.getStores then filter by the other dimension, and Brand.getCities
 * narrows the shared city list to the cities where that brand has stores. Only the store list is
 * parcelled, and the groupings are rebuilt when it is read back.
 */
package com.draderix.eren1.models;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class StoresScreenModel implements Parcelable {
    public final ArrayList<Store> stores;
    public final ArrayList<City> cities;
    /**
     * Snapshot of the city list taken at construction. updateCities changes cities but not this
     * list, and every Brand reads its cities from this list.
     */
    private final ArrayList<City> allCities;
    public final ArrayList<Brand> brands;

    /**
     * Groups the stores by city and by brand
     * @param stores list of stores
     */
    public StoresScreenModel(ArrayList<Store> stores) {
        this.stores = stores;

        // Stores are keyed by the exact city and brand strings, so values that differ only in case
        // become separate groups.
        HashMap<String, ArrayList<Store>> citiesStores = new HashMap<>();
        HashMap<String, ArrayList<Store>> brandsStores = new HashMap<>();

        for (Store store: stores) {
            if (!citiesStores.containsKey(store.city))
                citiesStores.put(store.city, new ArrayList<Store>());
            citiesStores.get(store.city).add(store);

            if (!brandsStores.containsKey(store.brand))
                brandsStores.put(store.brand, new ArrayList<Store>());
            brandsStores.get(store.brand).add(store);
        }

        // The Seçiniz placeholder city goes first and has no stores of its own. HashMap iteration
        // then adds the remaining cities in no defined order.
        cities = new ArrayList<>(citiesStores.size()+1);
        City emptyCity = new City("Seçiniz", new ArrayList<Store>());
        cities.add(emptyCity);

        for (Map.Entry<String, ArrayList<Store>> cityStores : citiesStores.entrySet()) {
            City city = new City(cityStores.getKey(), cityStores.getValue());
            cities.add(city);
        }

        allCities = new ArrayList<>(cities.size());
        allCities.addAll(cities);

        brands = new ArrayList<>(brandsStores.size()+1);
        // The TÜMÜ placeholder brand holds every store, so choosing it filters nothing.
        Brand emptyBrand = new Brand("TÜMÜ", stores, allCities);
        brands.add(emptyBrand);

        for (Map.Entry<String, ArrayList<Store>> brandStores : brandsStores.entrySet()) {
            Brand brand = new Brand(brandStores.getKey(), brandStores.getValue(), allCities);
            brands.add(brand);
        }
    }

    /**
     * Replaces the contents of cities in place, so anything holding the same list object sees the
     * change, while allCities keeps the original set.
     */
    public void updateCities(ArrayList<City> newList) {
        cities.clear();
        cities.addAll(newList);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only stores are written, and createFromParcel regroups them, so a list set by
        // updateCities is not carried across.
        dest.writeTypedList(stores);
    }

    public static final Creator<StoresScreenModel> CREATOR = new Creator<StoresScreenModel>() {
        @Override
        public StoresScreenModel createFromParcel(Parcel in) {
            ArrayList<Store> tmpStores = new ArrayList<>();
            in.readTypedList(tmpStores, Store.CREATOR);
            return new StoresScreenModel(tmpStores);
        }

        @Override
        public StoresScreenModel[] newArray(int size) {
            return new StoresScreenModel[size];
        }
    };

    public static class Store implements Parcelable {
        /**
         * Column indices into a pipe-separated line, shared by every Store. They stay -1 until
         * set, and the line constructor throws ArrayIndexOutOfBoundsException if any index is
         * still -1 or lies past the line's column count.
         */
        public static int storeNameColumn = -1;
        public static int brandColumn = -1;
        public static int imageColumn = -1;
        public static int addressColumn = -1;
        public static int phoneColumn = -1;
        public static int cityColumn = -1;
        public static int districtColumn = -1;
        public static int xColumn = -1;
        public static int yColumn = -1;

        public final String name;
        public final String brand;
        public final String image;
        public final String address;
        public final String phone;
        public final String city;
        public final String district;
        public final float x;
        public final float y;

        public Store(String line) {
            // split takes a regex, so the pipe must be escaped. split also drops trailing empty
            // columns, which can push an index out of range.
            String[] data = line.split("\\|");

            name = data[storeNameColumn].trim();
            brand = data[brandColumn].trim();
            image = data[imageColumn].trim();
            address = data[addressColumn].trim();
            phone = data[phoneColumn].trim();
            city = data[cityColumn].trim();
            district = data[districtColumn].trim();
            // Coordinates may use a decimal comma, so 41,05 is read as 41.05; a non-numeric value
            // throws NumberFormatException.
            x = Float.parseFloat(data[xColumn].replace(',', '.').trim());
            y = Float.parseFloat(data[yColumn].replace(',', '.').trim());
        }

        private Store(Parcel parcel) {
            name = parcel.readString();
            brand = parcel.readString();
            image = parcel.readString();
            address = parcel.readString();
            phone = parcel.readString();
            city = parcel.readString();
            district = parcel.readString();
            x = parcel.readFloat();
            y = parcel.readFloat();
        }

        /**
         * Builds a marker name from the URL-encoded image field; for example, image a b gives
         * pin_a+b. Returns an empty string if encoding fails.
         */
        public String getMarkerBitmapName() {
            String markerName = "";
            try {
                markerName = "pin_" + URLEncoder.encode(image, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            return markerName;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(name);
            dest.writeString(brand);
            dest.writeString(image);
            dest.writeString(address);
            dest.writeString(phone);
            dest.writeString(city);
            dest.writeString(district);
            dest.writeFloat(x);
            dest.writeFloat(y);
        }

        public static final Creator<Store> CREATOR = new Creator<Store>() {
            @Override
            public Store createFromParcel(Parcel in) {
                return new Store(in);
            }

            @Override
            public Store[] newArray(int size) {
                return new Store[size];
            }
        };
    }

    public static class Brand {
        public final String name;
        private final ArrayList<Store> stores;
        /**
         * Filled on the first getCities call and reused after that.
         */
        private ArrayList<City> cities;
        private ArrayList<City> allCities;

        public Brand(String name, ArrayList<Store> stores, ArrayList<City> allCities) {
            this.name = name;
            this.stores = stores;
            this.allCities = allCities;
        }

        /**
         * A placeholder city returns this brand's own store list itself, not a copy. Otherwise,
         * stores are matched on city name ignoring case.
         */
        public ArrayList<Store> getStores(City selectedCity) {
            ArrayList<Store> filteredStores;
            if (selectedCity.hasEmptyName())
                filteredStores = stores;
            else {
                filteredStores = new ArrayList<>();
                for (Store store : stores) {
                    if (store.city.equalsIgnoreCase(selectedCity.name))
                        filteredStores.add(store);
                }
            }
            return filteredStores;
        }

        /**
         * TÜMÜ keeps every city. Any other brand drops the cities that have none of its stores,
         * comparing names case-sensitively. The placeholder city is kept whenever the brand has at
         * least one store.
         */
        public ArrayList<City> getCities() {
            if (cities == null) {
                cities = new ArrayList<>();
                cities.addAll(allCities);

                if (!hasEmptyName()) {
                    for (int cityIndex = 0; cityIndex < cities.size(); ++cityIndex) {
                        boolean removeCity = true;
                        City city = cities.get(cityIndex);
                        for (Store store : stores) {
                            if (city.hasEmptyName() || store.city.equals(city.name)) {
                                removeCity = false;
                                break;
                            }
                        }

                        if (removeCity) {
                            cities.remove(cityIndex);
                            // Steps back after a removal so the element shifted into this index is
                            // still checked.
                            --cityIndex;
                        }
                    }
                }
            }

            return cities;
        }

        /**
         * True only for the placeholder brand that stands for all stores.
         */
        public boolean hasEmptyName() {
            return "TÜMÜ".equals(name);
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public static class City {
        public final String name;
        public final ArrayList<Store> stores;

        public City(String name, ArrayList<Store> stores) {
            this.name = name;
            this.stores = stores;
        }

        /**
         * The TÜMÜ brand returns this city's own list, not a copy; otherwise, stores match on
         * brand name ignoring case.
         */
        public ArrayList<Store> getStores(Brand brand) {
            ArrayList<Store> filteredStores;
            if (brand.hasEmptyName())
                filteredStores = stores;
            else {
                filteredStores = new ArrayList<>();
                for (Store store : stores) {
                    if (store.brand.equalsIgnoreCase(brand.name))
                        filteredStores.add(store);
                }
            }
            return filteredStores;
        }

        /**
         * Marks the placeholder city that the StoresScreenModel constructor puts first.
         */
        public boolean hasEmptyName() {
            return "Seçiniz".equals(name);
        }

        @Override
        public String toString() {
            return name;
        }
    }
}
