/*
 * Shows a list whose first row is a map of places near the device and whose other rows are place
 * categories from the API; tapping a category opens PlaceListActivity with its name and id.
 * onCreate asks for location permission and loads the categories. Once permission is granted, each
 * onResume registers network and GPS updates and fetches nearby places from the latest last known
 * fix, and onPause unregisters them. Every new fix replaces placeMap and rebinds the map row,
 * which redraws the markers. The map view of row 0 is kept in mapView so the activity can forward
 * pause, resume and destroy to it.
 */
package com.solsarel.autocillin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solsarel.autocillin.classes.APIClient;
import com.solsarel.autocillin.classes.DialogUtils;
import com.solsarel.autocillin.classes.ListItemMapView;
import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.PlaceCategoryModel;
import com.solsarel.autocillin.models.PlaceMapModel;
import com.solsarel.autocillin.models.PlaceModel;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlacesActivity extends AppCompatActivity implements LocationListener {
    // Views
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private ProgressBar progressBar;
    private ListView listView;

    // Views (Widget)
    private Snackbar gpsRequiredSnackBar;

    // Variables
    private final int REQUEST_LOCATION_UPDATES_MIN_TIME = 30 * 1000;
    /**
     * The minimum distance, in metres, between location updates.
     */
    private final int REQUEST_LOCATION_UPDATES_MIN_DISTANCE = 10;
    /**
     * Set only by the permission callback, together with locationManager, so code that checks this
     * flag finds the manager set.
     */
    private boolean locationPermissionGranted = false;

    // Variables (adapter)
    private PlaceCategoryAdapter placeCategoryAdapter;

    // Variables (model)
    private LocationManager locationManager;
    /**
     * Filled in place by fetchPlaceCategories; the adapter reads it on each call, shifted by one
     * row for the map.
     */
    private ArrayList<PlaceCategoryModel> placeCategories;
    /**
     * Null until the first nearby fetch succeeds, and while it is null the map row stays hidden.
     * Each successful fetch replaces it with a new model.
     */
    private PlaceMapModel placeMap;
    /**
     * The map of row 0 once that row is inflated. It is paused, resumed and destroyed with the
     * activity.
     */
    private ListItemMapView mapView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_places);

        // Setup the views
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);

        // Setup the toolbar
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        toolbarTitle.setText("Places");

        progressBar = findViewById(R.id.places_progress_bar);
        listView = findViewById(R.id.places_list_view);
        // There is no map data yet, so row 0 starts with its map hidden.
        placeMap = null;
        placeCategories = new ArrayList<>();
        // The saved state goes to the adapter, which passes it to the map view's onCreate when the
        // map row is first inflated.
        placeCategoryAdapter = new PlaceCategoryAdapter(savedInstanceState);
        listView.setAdapter(placeCategoryAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Klik segera keluar jika indeksnya lebih kecil dari 1, karena index 0 adalah maps
                if (position < 1) {
                    return;
                }

                // Ambil place category model dari adapter
                PlaceCategoryModel placeCategory = (PlaceCategoryModel) adapterView.getItemAtPosition(position);
                Intent placeListIntent = new Intent(PlacesActivity.this, PlaceListActivity.class);

                placeListIntent.putExtra("title", placeCategory.getName());
                placeListIntent.putExtra("placeCategoryId", placeCategory.getId());

                startActivity(placeListIntent);
            }
        });

        // Meminta izin untuk mengakses data lokasi (jika diizinkan ambil location manager)
        Permissions.check(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, null, null, new PermissionHandler() {
            @Override
            public void onGranted() {
                // Ambil location manager service
                locationManager = (LocationManager) PlacesActivity.this.getSystemService(LOCATION_SERVICE);
                // No updates are requested here. They start at the next
                // requestLocationUpdatesAndFetch, which onResume runs only if this flag is already
                // set.
                locationPermissionGranted = true;
            }

            @Override
            public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                // On denial the flag stays false, so no updates are requested and placeMap stays
                // null, which keeps the map row hidden.
                Toast.makeText(context, R.string.permission_location_text, Toast.LENGTH_SHORT).show();
            }
        });

        // Categories load whether or not permission is granted; this request shares progressBar
        // with the nearby request.
        fetchPlaceCategories();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers updates again on each resume, undoing the removal done in onPause.
        if (locationPermissionGranted) {
            // Minta pembaruan lokasi
            requestLocationUpdatesAndFetch();
        }

        // mapView stays null until row 0 has been inflated.
        if (mapView != null) {
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        // Removes this listener from every provider it was registered with, so no fix arrives
        // while the activity is paused.
        if (locationPermissionGranted && locationManager != null) {
            // Hapus pembaruan lokasi
            locationManager.removeUpdates(PlacesActivity.this);
        }

        if (mapView != null) {
            mapView.onPause();
        }

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Forwards destroy to the map of row 0, if that row was ever inflated.
        if (mapView != null) {
            mapView.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_place, menu);
        // Returning true shows the menu_place items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow closes this screen; the item is still passed on to super.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Loads all place categories with an empty query. On a 200 JSON response it replaces the list
     * contents, and the adapter's count and rows follow after the notify; an exception or any
     * other response shows an error dialog.
     */
    private void fetchPlaceCategories() {
        progressBar.setVisibility(View.VISIBLE);

        HashMap<String, String> placeCategoriesQuery = new HashMap<>();

        APIClient.getClient().getPlaceCategories(this, placeCategoriesQuery, new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> response) {
                // Hidden whatever the outcome, even if the nearby request is still running.
                PlacesActivity.this.progressBar.setVisibility(View.GONE);

                if (e != null) {
                    DialogUtils.showExceptionDialog(PlacesActivity.this, e);
                } else {
                    if (response.getHeaders().code() == 200 && response.getHeaders().getHeaders().get("Content-Type").contains("application/json")) {
                        Gson gson = StoreManager.getManager().getGson();

                        Type type = new TypeToken<List<PlaceCategoryModel>>(){}.getType();
                        List<PlaceCategoryModel> serverList = gson.fromJson(response.getResult(), type);

                        PlacesActivity.this.placeCategories.clear();
                        PlacesActivity.this.placeCategories.addAll(serverList);
                        PlacesActivity.this.placeCategoryAdapter.notifyDataSetChanged();
                    } else {
                        DialogUtils.showAPIExceptionDialog(PlacesActivity.this, response.getResult());
                    }
                }
            }
        });
    }

    /**
     * Registers this activity for updates from each enabled provider, network first and then GPS,
     * and fetches nearby places from the latest last known fix. With neither provider enabled it
     * shows a snackbar whose action opens the location settings. It does nothing unless permission
     * was granted, which also means locationManager is set.
     */
    public void requestLocationUpdatesAndFetch() {
        if (locationPermissionGranted) {
            // Stays empty unless at least one provider is enabled; that choice picks between the
            // fetch branch and the snackbar below.
            String locationProvider = "";

            Location lastNetworkLocation = null;
            Location lastGpsLocation = null;
            Location location = null;

            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationProvider = LocationManager.NETWORK_PROVIDER;

                // Request location update from network location provider
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, REQUEST_LOCATION_UPDATES_MIN_TIME, REQUEST_LOCATION_UPDATES_MIN_DISTANCE, PlacesActivity.this);

                // Retrieve last location update from network location provider
                lastNetworkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                if (lastNetworkLocation != null) {
                    location = lastNetworkLocation;
                }
            }

            // GPS is checked after the network provider, so when both have a last fix the GPS one
            // wins. If GPS is enabled but has no fix, the network fix is kept.
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                locationProvider = LocationManager.GPS_PROVIDER;

                // Request location update from GPS location provider
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, REQUEST_LOCATION_UPDATES_MIN_TIME, REQUEST_LOCATION_UPDATES_MIN_DISTANCE, this);

                // Retrieve last location update from GPS location provider
                lastGpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);

                if (lastGpsLocation != null) {
                    location = lastGpsLocation;
                }
            }

            // The spinner shows while the category list has at most one entry, and whichever fetch
            // callback runs first hides it.
            if (placeCategories.size() <= 1) {
                progressBar.setVisibility(View.VISIBLE);
            }

            if (!(locationProvider.equals(""))) {
                // called when location is not null
                if (location != null) {
                    fetchNearbyPlaces(location);
                }
            } else {
                // Prompt user to turn on location services
                gpsRequiredSnackBar = Snackbar.make(findViewById(android.R.id.content), "Nyalakan fitur GPS Anda untuk mencari di dekat Anda", Snackbar.LENGTH_INDEFINITE);

                gpsRequiredSnackBar.setAction("Nyalakan", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Show the location selector dialog
                        Intent locationSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                        startActivity(locationSettingsIntent);
                    }
                });

                gpsRequiredSnackBar.show();
            }
        }
    }

    /**
     * Sends the fix's latitude and longitude as query parameters. On a 200 JSON response it stores
     * a new PlaceMapModel with that coordinate and the parsed places, then notifies the adapter so
     * row 0 rebinds and redraws. The location is final because the callback reads it when the
     * response arrives.
     */
    private void fetchNearbyPlaces(final Location location) {
        // A fix has arrived, so any GPS prompt still showing is closed.
        if (gpsRequiredSnackBar != null && gpsRequiredSnackBar.isShown()) {
            gpsRequiredSnackBar.dismiss();
        }

        Map<String, String> nearbyPlacesQuery = new HashMap<>();

        nearbyPlacesQuery.put("latitude", String.valueOf(location.getLatitude()));
        nearbyPlacesQuery.put("longitude", String.valueOf(location.getLongitude()));

        APIClient.getClient().getNearbyPlaces(this, nearbyPlacesQuery, new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> response) {
                PlacesActivity.this.progressBar.setVisibility(View.GONE);

                if (e != null) {
                    DialogUtils.showExceptionDialog(PlacesActivity.this, e);
                } else {
                    if (response.getHeaders().code() == 200 && response.getHeaders().getHeaders().get("Content-Type").contains("application/json")) {
                        Gson gson = StoreManager.getManager().getGson();

                        Type type = new TypeToken<List<PlaceModel>>(){}.getType();
                        ArrayList<PlaceModel> nearbyPlaces = gson.fromJson(response.getResult(), type);

                        // A new model each time, so the map shows the coordinate and places of the
                        // most recently completed request.
                        PlacesActivity.this.placeMap = new PlaceMapModel();
                        PlacesActivity.this.placeMap.setCurrentCoordinate(new LatLng(location.getLatitude(), location.getLongitude()));
                        PlacesActivity.this.placeMap.setPlaces(nearbyPlaces);
                        PlacesActivity.this.placeCategoryAdapter.notifyDataSetChanged();
                    } else {
                        DialogUtils.showAPIExceptionDialog(PlacesActivity.this, response.getResult());
                    }
                }
            }
        });
    }

    @Override
    public void onLocationChanged(Location location) {
        fetchNearbyPlaces(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderDisabled(String provider) {
        // Prompt user to turn on location services
        gpsRequiredSnackBar = Snackbar.make(findViewById(android.R.id.content), "Nyalakan fitur GPS Anda untuk mencari di dekat Anda", Snackbar.LENGTH_INDEFINITE);

        gpsRequiredSnackBar.setAction("Nyalakan", new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Show the location selector dialog
                Intent locationSettingsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);

                startActivity(locationSettingsIntent);
            }
        });

        gpsRequiredSnackBar.show();
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Closes the prompt, then registers for the newly enabled provider and fetches at once if
        // that provider already has a last fix.
        if (gpsRequiredSnackBar != null && gpsRequiredSnackBar.isShown()) {
            gpsRequiredSnackBar.dismiss();
        }

        if (locationPermissionGranted) {
            locationManager.requestLocationUpdates(provider, REQUEST_LOCATION_UPDATES_MIN_TIME, REQUEST_LOCATION_UPDATES_MIN_DISTANCE, PlacesActivity.this);

            // Ambil lokasi terakhir dari provider yang baru aktif
            Location location = locationManager.getLastKnownLocation(provider);

            if (location != null) {
                fetchNearbyPlaces(location);
            }
        }
    }

    // Adapter
    public static class PlaceCategoryViewHolder {
        /**
         * Holds a category row's three child views in its tag.
         */
        ImageView iconImageView;
        TextView nameTextView;
        ImageView chevronImageView;
    }

    public static class MapViewHolder {
        /**
         * A separate holder type, so the tag checks in getView tell map rows from category rows.
         */
        ListItemMapView mapView;
    }

    /**
     * Shows the map as row 0 and category i - 1 at each row i, reading the activity's fields on
     * every call.
     */
    public class PlaceCategoryAdapter extends BaseAdapter {
        /**
         * The activity's saved state from onCreate, used once to create the map view.
         */
        private Bundle savedInstanceState;

        public PlaceCategoryAdapter(Bundle savedInstanceState) {
            this.savedInstanceState = savedInstanceState;
        }

        @Override
        public int getCount() {
            // One more than the categories, for the map row. With 3 categories the count is 4, and
            // with none the map row still shows.
            return PlacesActivity.this.placeCategories.size() + 1;
        }

        @Override
        public Object getItem(int i) {
            if (i == 0) {
                // Can be null before the first nearby fetch.
                return PlacesActivity.this.placeMap;
            } else {
                // Row 2, for example, gives placeCategories[1].
                return PlacesActivity.this.placeCategories.get(i - 1);
            }
        }

        @Override
        public long getItemId(int i) {
            // All rows share id 0; the click listener goes by position.
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // The map row's view is recycled only as the map row, so its map is inflated only once.
            return 2;
        }

        @Override
        public int getItemViewType(int i) {
            // Position 0 is type 0 and every other row is type 1, within the two types declared.
            return i == 0 ? 0 : 1;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            if (i == 0) {
                final MapViewHolder mapViewHolder;

                // A recycled view is reused only when its tag is a MapViewHolder, so each inflated
                // map row creates its map once.
                if (view != null && view.getTag() instanceof MapViewHolder) {
                    mapViewHolder = (MapViewHolder) view.getTag();
                } else {
                    view = PlacesActivity.this.getLayoutInflater().inflate(R.layout.li_nearby_place_map, viewGroup, false);

                    mapViewHolder = new MapViewHolder();

                    mapViewHolder.mapView = view.findViewById(R.id.li_nearby_place_map_map_view);
                    // Kept on the activity so that onResume, onPause and onDestroy reach this map.
                    PlacesActivity.this.mapView = mapViewHolder.mapView;

                    // The map starts hidden and is shown only once placeMap exists. It is created
                    // and resumed here, when the row is first inflated; the activity forwards its
                    // later lifecycle calls.
                    mapViewHolder.mapView.setVisibility(View.GONE);
                    mapViewHolder.mapView.onCreate(savedInstanceState);
                    mapViewHolder.mapView.onResume();

                    // Runs once, when the row is inflated. It turns on the my-location layer only
                    // if permission had already been granted at that moment.
                    mapViewHolder.mapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(GoogleMap googleMap) {
                            if (PlacesActivity.this.locationPermissionGranted) {
                                googleMap.setMyLocationEnabled(true);
                            }

                            MapsInitializer.initialize(PlacesActivity.this);
                        }
                    });

                    view.setTag(mapViewHolder);
                }

                // Registered on every bind of row 0. It does nothing until placeMap is set, then
                // centres at zoom 12 on the current coordinate and puts one marker per place in
                // place of those of an earlier fetch.
                mapViewHolder.mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(GoogleMap googleMap) {
                        if (PlacesActivity.this.placeMap != null) {
                            mapViewHolder.mapView.setVisibility(View.VISIBLE);
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(PlacesActivity.this.placeMap.getCurrentCoordinate(), 12));
                            googleMap.clear();

                            for (PlaceModel place : PlacesActivity.this.placeMap.getPlaces()) {
                                LatLng placeCoordinate = new LatLng(place.getLatitude(), place.getLongitude());

                                googleMap.addMarker(new MarkerOptions().position(placeCoordinate).title(place.getName()));
                            }
                        }
                    }
                });
            } else {
                // Rows after 0 always hold a PlaceCategoryModel, so this cast holds.
                PlaceCategoryModel placeCategoryAtIndex = (PlaceCategoryModel) getItem(i);
                PlaceCategoryViewHolder viewHolder;

                if (view != null && view.getTag() instanceof PlaceCategoryViewHolder) {
                    viewHolder = (PlaceCategoryViewHolder) view.getTag();
                } else {
                    view = PlacesActivity.this.getLayoutInflater().inflate(R.layout.li_place_category, viewGroup, false);

                    viewHolder = new PlaceCategoryViewHolder();

                    viewHolder.iconImageView = view.findViewById(R.id.li_place_category_icon_image_view);
                    viewHolder.nameTextView = view.findViewById(R.id.li_place_category_name_text_view);
                    viewHolder.chevronImageView = view.findViewById(R.id.li_place_category_chevron_image_view);

                    view.setTag(viewHolder);
                }

                // Ion loads the icon from the category's image URL into the row's image view.
                Ion.with(viewHolder.iconImageView).load(placeCategoryAtIndex.getImageUrl());
                viewHolder.nameTextView.setText(placeCategoryAtIndex.getName());
                // The chevron is tinted with the accent colour on every bind.
                viewHolder.chevronImageView.setColorFilter(PlacesActivity.this.getResources().getColor(R.color.accent));
            }

            return view;
        }
    }
}
