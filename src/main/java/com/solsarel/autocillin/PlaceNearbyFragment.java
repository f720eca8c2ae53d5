/*
 * Shows a list of places near the device, whose first row is a map with one marker per place and
 * whose other rows are the places, filterable by name. onCreateView builds the adapter and asks
 * for location permission. Once permission is granted, onResume registers this fragment for
 * network and GPS location updates. Each fix it gets, last-known or new, goes to
 * fetchNearbyPlaces, which sends the coordinates and category id to the API. A successful response
 * replaces nearbyPlaces, builds placeMap and re-applies the last search. The fragment's fetch and
 * the adapter's filter share nearbyPlaces and lock on it while touching it.
 */
package com.solsarel.autocillin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.solsarel.autocillin.classes.APIClient;
import com.solsarel.autocillin.classes.DialogUtils;
import com.solsarel.autocillin.classes.ListItemMapView;
import com.solsarel.autocillin.classes.StoreManager;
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
import com.koushikdutta.ion.Response;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.lang.reflect.Type;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PlaceNearbyFragment extends Fragment implements LocationListener {
    /**
     * Both limits go to every requestLocationUpdates call: 30 * 1000 = 30000 ms between updates,
     * and at least 10 meters of movement.
     */
    private final int REQUEST_LOCATION_UPDATES_MIN_TIME = 30 * 1000; // 30 seconds
    private final int REQUEST_LOCATION_UPDATES_MIN_DISTANCE = 10; // 10 meters

    private ProgressBar progressBar;
    private ListView listView;

    private NearbyPlaceAdapter nearbyPlaceAdapter;
    private LocationManager locationManager;
    /**
     * Holds the places of the latest fetch. The adapter starts on this same list, and after
     * onCreateView it is only cleared and refilled, never reassigned.
     */
    private ArrayList<PlaceModel> nearbyPlaces;
    /**
     * Holds the device coordinate and places for the map row. It stays null until the first
     * successful fetch, and while it is null the map stays hidden.
     */
    private PlaceMapModel placeMap;
    /** The map of the list's first row once that row is built; it follows the fragment. */
    private ListItemMapView mapView;
    /**
     * Set only by the permission callback. It gates location requests, their removal in onPause,
     * and the map's my-location layer.
     */
    private boolean locationPermissionGranted = false;

    /**
     * Keeps the last prompt shown so a later fetch or an enabled provider can dismiss it.
     */
    private Snackbar gpsRequiredSnackBar;

    /**
     * Sent with every fetch. It is 0 unless setPlaceCategoryId was called first.
     */
    private int placeCategoryId;

    public static PlaceNearbyFragment newInstance() { return new PlaceNearbyFragment(); }

    public PlaceNearbyFragment() {
        // Required empty public constructor
    }

    public View onCreateView(@NonNull final LayoutInflater inflater, ViewGroup container,
                             final Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_place_nearby, container, false);

        this.progressBar = root.findViewById(R.id.place_nearby_progress_bar);
        this.listView = root.findViewById(R.id.place_nearby_list_view);

        // Reset so a rebuilt view hides the map until a new fetch comes back.
        this.placeMap = null;
        this.nearbyPlaces = new ArrayList<>();
        // The list must exist before this line, because the adapter constructor keeps a reference
        // to it.
        this.nearbyPlaceAdapter = new NearbyPlaceAdapter(inflater, savedInstanceState);
        listView.setAdapter(this.nearbyPlaceAdapter);
        // Edge-to-edge: Add bottom padding only
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Converts 80dp to pixels: at density 2.0 this is 160 px, added to any bottom padding
            // the layout already has.
            int bottomPaddingPx = (int) (80 * getResources().getDisplayMetrics().density); // 80dp padding

            listView.setPadding(
                listView.getPaddingLeft(),
                listView.getPaddingTop(),
                listView.getPaddingRight(),
                listView.getPaddingBottom() + bottomPaddingPx
            );
            // Lets rows scroll into the padded area instead of being cut off at its edge.
            listView.setClipToPadding(false);
        }
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Index 0 is Map
                if (position >= 1) {
                    // getItemAtPosition goes through the adapter's getItem, which returns
                    // filteredPlaces.get(position - 1), so position 1 is the first filtered place.
                    PlaceModel place = (PlaceModel) parent.getItemAtPosition(position);
                    Gson gson = StoreManager.getManager().getGson();
                    if (getActivity() != null) {
                        Intent intent = new Intent(getActivity(), PlaceDetailActivity.class);
                        // The place travels as a JSON string made with the shared Gson, and the
                        // flag asks the detail screen to show its distance.
                        intent.putExtra("place", gson.toJson(place, PlaceModel.class));
                        intent.putExtra("showDistance", true);
                        startActivity(intent);
                    }
                }
            }
        });

        String[] locationPermissions = {
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION
        };
        // Asks for fine and coarse location. Until onGranted runs, onResume skips location
        // requests and no fetch happens.
        Permissions.check(getActivity(), locationPermissions, null, null, new PermissionHandler() {
            @Override
            public void onGranted() {
                locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
                locationPermissionGranted = true;
            }

            @Override
            public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                // On denial only a toast is shown; the flag stays false, so the list keeps just
                // the map row.
                Toast.makeText(context, R.string.permission_location_text, Toast.LENGTH_SHORT).show();
            }
        });

        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (locationPermissionGranted) {
            // Location requests are made again each time the fragment resumes and removed again in
            // onPause.
            requestLocationUpdatesAndFetch();
        }
        if (mapView != null) {
            // Forwards resume to the map row's MapView, which gets no lifecycle calls of its own.
            mapView.onResume();
        }
    }

    @Override
    public void onPause() {
        if (locationPermissionGranted && locationManager != null) {
            // One removeUpdates call drops this listener from both providers, so onLocationChanged
            // stops firing while the fragment is paused.
            this.locationManager.removeUpdates(this);
        }
        if (mapView != null) {
            mapView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // The map goes with the view it is in.
        if (mapView != null) {
            // Forwards the end of the view to the map held in the field, so its resources are
            // released.
            mapView.onDestroy();
        }
        super.onDestroyView();
    }

    /**
     * Registers for updates from each enabled provider and takes a starting fix from the
     * last-known locations. It fetches at once when one exists; otherwise it waits for
     * onLocationChanged. If neither provider is on, it shows a prompt to enable location instead.
     */
    @SuppressLint("MissingPermission")
    public void requestLocationUpdatesAndFetch() {
        if (!locationPermissionGranted) {
            return;
        }

        boolean hasProvider = false;

        String provider = "";
        Location location = null;
        if (this.locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            hasProvider = true;

            // Use Network location
            provider = LocationManager.NETWORK_PROVIDER;
            this.locationManager.requestLocationUpdates(provider,
                    REQUEST_LOCATION_UPDATES_MIN_TIME,
                    REQUEST_LOCATION_UPDATES_MIN_DISTANCE,
                    this);
            Location networkLocation = this.locationManager.getLastKnownLocation(provider);
            if (networkLocation != null) {
                location = networkLocation;
            }
        }
        // GPS is checked after network, so a GPS last-known fix replaces the network one when both
        // exist.
        if (this.locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            hasProvider = true;

            // Use device GPS
            provider = LocationManager.GPS_PROVIDER;
            this.locationManager.requestLocationUpdates(provider,
                    REQUEST_LOCATION_UPDATES_MIN_TIME,
                    REQUEST_LOCATION_UPDATES_MIN_DISTANCE,
                    this);
            Location gpsLocation = this.locationManager.getLastKnownLocation(provider);
            if (gpsLocation != null) {
                location = gpsLocation;
            }
        }
        // The spinner shows only while at most one place is loaded, so a refresh over a longer
        // list keeps the rows visible.
        if (this.nearbyPlaces.size() <= 1) {
            progressBar.setVisibility(View.VISIBLE);
        }
        if (hasProvider) {
            // With a provider on but no last-known fix, no request is sent yet. The spinner stays
            // until the first update arrives.
            if (location != null) {
                fetchNearbyPlaces(location);
            }
        } else {
            if (getActivity() != null) {
                // The prompt is indefinite and stays until a fetch or onProviderEnabled dismisses
                // it. Its action opens the system location settings.
                gpsRequiredSnackBar = Snackbar.make(getActivity().findViewById(android.R.id.content),
                        "Nyalakan fitur GPS Anda untuk mencari di dekat Anda", Snackbar.LENGTH_INDEFINITE);
                gpsRequiredSnackBar.setAction("Nyalakan", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
                gpsRequiredSnackBar.show();
            }
        }
    }

    /**
     * Runs for every fix the fragment receives, and each call sends a new request. The result
     * replaces the list rather than merging with it.
     */
    private void fetchNearbyPlaces(final Location location) {
        // A fetch means a location is available again, so the prompt to enable location is no
        // longer needed.
        if (gpsRequiredSnackBar != null && gpsRequiredSnackBar.isShown()) {
            gpsRequiredSnackBar.dismiss();
        }
        if (this.nearbyPlaces.size() <= 1) {
            progressBar.setVisibility(View.VISIBLE);
        }
        Map<String, String> params = new HashMap<>();
        params.put("latitude", String.valueOf(location.getLatitude()));
        params.put("longitude", String.valueOf(location.getLongitude()));
        // Sent as a decimal string, for example "0" when no category was set.
        params.put("placeCategoryId", String.valueOf(placeCategoryId));
        if (getActivity() != null) {
            APIClient.getClient().getNearbyPlaces(getActivity(), params, new FutureCallback<Response<String>>() {
                @Override
                public void onCompleted(Exception e, Response<String> result) {
                    // The spinner is hidden on every completion, whether the request failed or
                    // succeeded.
                    progressBar.setVisibility(View.GONE);
                    if (e != null) {
                        if (getActivity() != null) {
                            // On a request exception the previous list and map are kept unchanged.
                            DialogUtils.showExceptionDialog(getActivity(), e);
                        }
                        return;
                    }
                    // Only a 200 response with a JSON content type is parsed. Any other response
                    // has its body shown in the API error dialog.
                    if (result.getHeaders().code() == HttpURLConnection.HTTP_OK &&
                            result.getHeaders().getHeaders().get("Content-Type").contains("application/json")){
                        Gson gson = StoreManager.getManager().getGson();
                        // TypeToken keeps the generic List<PlaceModel> type, so Gson builds
                        // PlaceModel elements instead of untyped maps.
                        Type type = new TypeToken<List<PlaceModel>>(){}.getType();
                        List<PlaceModel> places = gson.fromJson(result.getResult(), type);
                        // The list is replaced, not appended, so each location update shows only
                        // the latest result set. This holds the list's lock, as a filter pass reads
                        // it on another thread.
                        synchronized (nearbyPlaces) {
                            nearbyPlaces.clear();
                            nearbyPlaces.addAll(places);
                        }

                        placeMap = new PlaceMapModel();
                        // The map row centers on the location that triggered this fetch, not on a
                        // later fix.
                        placeMap.setCurrentCoordinate(new LatLng(location.getLatitude(), location.getLongitude()));
                        placeMap.setPlaces(nearbyPlaces);

                        // Rebinds every row, including row 0, which reads the new placeMap to draw
                        // its markers.
                        nearbyPlaceAdapter.notifyDataSetChanged();
                        // After a search the rows come from its own list, so the last query
                        // filters the new places into it.
                        nearbyPlaceAdapter.getFilter().filter(nearbyPlaceAdapter.query);
                    } else {
                        if (getActivity() != null) {
                            DialogUtils.showAPIExceptionDialog(getActivity(), result.getResult());
                        }
                    }
                }
            });

        }
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        // Each update that passes the 30 s and 10 m thresholds starts a new request.
        fetchNearbyPlaces(location);
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
        if (gpsRequiredSnackBar != null && gpsRequiredSnackBar.isShown()) {
            gpsRequiredSnackBar.dismiss();
        }
        if (locationPermissionGranted) {
            // Registers for the provider that was just turned on, and fetches at once if it has a
            // last-known fix.
            locationManager.requestLocationUpdates(provider, REQUEST_LOCATION_UPDATES_MIN_TIME,
                    REQUEST_LOCATION_UPDATES_MIN_DISTANCE,
                    this);
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                fetchNearbyPlaces(location);
            }
        }
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
        // Runs for whichever provider is turned off, so the prompt appears even if the other
        // provider is still on.
        if (getActivity() != null) {
            gpsRequiredSnackBar = Snackbar.make(getActivity().findViewById(android.R.id.content),
                    "Nyalakan fitur GPS Anda untuk mencari di dekat Anda", Snackbar.LENGTH_INDEFINITE);
            gpsRequiredSnackBar.setAction("Nyalakan", new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivity(intent);
                }
            });
            gpsRequiredSnackBar.show();
        }

    }

    /**
     * Status changes need no handling here; availability is tracked through onProviderEnabled and
     * onProviderDisabled.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    /**** GETTER ****/
    public NearbyPlaceAdapter getAdapter() {
        // Gives callers the adapter, whose search method filters the place rows.
        return this.nearbyPlaceAdapter;
    }
    public int getPlaceCategoryId() {
        return placeCategoryId;
    }

    /**** SETTER ****/
    public void setPlaceCategoryId(final int placeCategoryId) {
        // The new id is used from the next fetch on; places already shown are not refetched.
        this.placeCategoryId = placeCategoryId;
    }

    /**** CUSTOM CLASS ****/
    public static class MapViewHolder {
        /**
         * A map-row holder on a view's tag marks that view as the map row.
         */
        ListItemMapView mapView;
    }

    public static class NearbyPlaceViewHolder {
        TextView distanceTextView, nameTextView, addressTextView, locationTextView, tagsTextView;
    }

    /**
     * Row 0 is always the map, and rows 1 to n show filteredPlaces at index i - 1.
     */
    public class NearbyPlaceAdapter extends BaseAdapter implements Filterable {

        private LayoutInflater inflater;
        /**
         * Kept so it can be passed to MapView.onCreate when the map row is first built.
         */
        private Bundle savedInstanceState;

        /**
         * The places behind rows 1 to n. This starts as nearbyPlaces itself and becomes a
         * filter-built list after the first published result.
         */
        private ArrayList<PlaceModel> filteredPlaces;
        /** The last search; each later fetch filters its places by it too. */
        private CharSequence query = "";
        /**
         * One filter for every search: its passes run in turn, so the last query's result is
         * published last.
         */
        private Filter filter;

        public NearbyPlaceAdapter(final LayoutInflater inflater, final Bundle savedInstanceState) {
            // This shares the fragment's own nearbyPlaces list, so the clear and addAll in
            // fetchNearbyPlaces show up here directly. Once a filter result is published, this
            // points at a separate list, which each later fetch has the filter fill again.
            this.filteredPlaces = nearbyPlaces;
            this.inflater = inflater;
            this.savedInstanceState = savedInstanceState;
        }

        /** Filters the places by the search's query. */
        public void search(CharSequence query) {
            // Stored before filtering, so fetchNearbyPlaces re-filters by it. An empty query
            // matches every place, because contains("") is always true.
            this.query = query;
            getFilter().filter(query);
        }

        @Override
        public int getCount() {
            // Adds one for the map row, so with no places the count is 1 and only the map shows.
            return filteredPlaces.size() + 1;
        }

        @Override
        public int getViewTypeCount() {
            // The map row's view is recycled only as the map row, so its map is made only once.
            return 2;
        }

        @Override
        public int getItemViewType(int i) {
            // Type 0 for the map and 1 for places, so ListView never hands a place view to row 0
            // or the map view to a place row.
            return i == 0 ? 0 : 1;
        }

        @Override
        public Object getItem(int i) {
            if (i == 0) {
                // Null until the first successful fetch.
                return placeMap;
            }

            return filteredPlaces.get(i - 1);
        }

        @Override
        public long getItemId(int i) {
            // Every row has id 0; the click handler works by position instead.
            return 0;
        }

        @Override
        public View getView(int i, View convertView, ViewGroup viewGroup) {
            View view = convertView;
            if (i == 0) {
                MapViewHolder mapViewHolder ;
                // Reuses the map view only if its tag is a map-row holder. Otherwise a new row is
                // inflated and its map is created.
                if (convertView != null && (convertView.getTag() instanceof MapViewHolder)) {
                    mapViewHolder = (MapViewHolder) convertView.getTag();
                } else {
                    view = inflater.inflate(R.layout.li_nearby_place_map, viewGroup, false);
                    mapViewHolder = new MapViewHolder();
                    mapViewHolder.mapView = view.findViewById(R.id.li_nearby_place_map_map_view);
                    // Stored in the fragment field so onResume, onPause and onDestroyView can
                    // forward to this map.
                    mapView = mapViewHolder.mapView;
                    mapViewHolder.mapView.setVisibility(View.GONE);
                    // A MapView inside a list row gets no lifecycle calls of its own, so onCreate
                    // and onResume are forwarded by hand when the row is first built, and the
                    // fragment forwards its pause, resume and the end of its view. The map stays
                    // hidden until there is a placeMap to show.
                    mapViewHolder.mapView.onCreate(savedInstanceState);
                    mapViewHolder.mapView.onResume();
                    mapViewHolder.mapView.getMapAsync(new OnMapReadyCallback() {
                        @Override
                        public void onMapReady(@NonNull GoogleMap googleMap) {
                            // setMyLocationEnabled needs location permission, so the my-location
                            // layer is turned on only when the flag says it was granted.
                            if (locationPermissionGranted) {
                                // Access to the location has been granted to the app.
                                googleMap.setMyLocationEnabled(true);
                            }
                            if (getActivity() != null) {
                                MapsInitializer.initialize(getActivity());
                            }
                        }
                    });
                    view.setTag(mapViewHolder);
                }
                // This runs on every bind of row 0, including reused rows. It shows the map only
                // after a fetch has set placeMap. It then centers on the device position at zoom
                // 12 and puts one marker per place in place of those of an earlier fetch.
                mapViewHolder.mapView.getMapAsync(new OnMapReadyCallback() {
                    @Override
                    public void onMapReady(@NonNull GoogleMap googleMap) {
                        if (placeMap != null) {
                            mapViewHolder.mapView.setVisibility(View.VISIBLE);

                            // Centers on the device coordinate at zoom 12.
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(placeMap.getCurrentCoordinate(), 12f));
                            // Clearing first removes the markers of an earlier fetch before the
                            // new ones are added.
                            googleMap.clear();
                            for (PlaceModel place : placeMap.getPlaces()) {
                                googleMap.addMarker(new MarkerOptions().position(new LatLng(place.getLatitude(), place.getLongitude())).title(place.getName()));
                            }
                        }
                    }
                });
            } else {
                // Position i maps to filteredPlaces.get(i - 1) through getItem.
                PlaceModel place = (PlaceModel) getItem(i);
                NearbyPlaceViewHolder nearbyPlaceViewHolder;
                if (convertView != null && convertView.getTag() instanceof NearbyPlaceViewHolder) {
                    nearbyPlaceViewHolder = (NearbyPlaceViewHolder) convertView.getTag();
                } else {
                    view = inflater.inflate(R.layout.li_nearby_place, viewGroup, false);

                    nearbyPlaceViewHolder = new NearbyPlaceViewHolder();
                    nearbyPlaceViewHolder.distanceTextView = view.findViewById(R.id.li_nearby_place_distance_text_view);
                    nearbyPlaceViewHolder.nameTextView = view.findViewById(R.id.li_nearby_place_name_text_view);
                    nearbyPlaceViewHolder.addressTextView = view.findViewById(R.id.li_nearby_place_address_text_view);
                    nearbyPlaceViewHolder.locationTextView = view.findViewById(R.id.li_nearby_place_location_text_view);
                    nearbyPlaceViewHolder.tagsTextView = view.findViewById(R.id.li_nearby_place_tags_text_view);
                    view.setTag(nearbyPlaceViewHolder);
                }
                // The distance is shown as String.valueOf renders it, with no unit or rounding
                // added here.
                nearbyPlaceViewHolder.distanceTextView.setText(String.valueOf(place.getDistanceInKm()));
                nearbyPlaceViewHolder.nameTextView.setText(place.getName());
                nearbyPlaceViewHolder.addressTextView.setText(place.getAddress());
                nearbyPlaceViewHolder.locationTextView.setText(place.getRegionName() + ", " + place.getProvinceName());
                // Tags arrive as one comma-separated string. Each exact known key becomes a label,
                // and unknown keys are dropped. For example, "anchor,pickUp" shows as "Anchor,
                // Pick up available", but " pickUp" with a leading space matches nothing.
                String[] separatedTags = place.getTags().split(",");
                ArrayList<String> namedTags = new ArrayList<>();
                for (int j = 0; j < separatedTags.length; j++) {
                    if (separatedTags[j].equals("anchor")) {
                        namedTags.add("Anchor");
                    } else if (separatedTags[j].equals("appointed")) {
                        namedTags.add("Appointed");
                    } else if (separatedTags[j].equals("sameDayRepair")) {
                        namedTags.add("Same day repair");
                    } else if (separatedTags[j].equals("pickUp")) {
                        namedTags.add("Pick up available");
                    } else if (separatedTags[j].equals("recommended")) {
                        namedTags.add("Recommended");
                    }
                }
                // With no known tag, including an empty tags string that splits to [""], the tags
                // line is hidden instead of left blank.
                if (namedTags.size() > 0) {
                    String namedTagsString = TextUtils.join(", ", namedTags);
                    nearbyPlaceViewHolder.tagsTextView.setText(namedTagsString);
                    nearbyPlaceViewHolder.tagsTextView.setVisibility(View.VISIBLE);
                } else {
                    nearbyPlaceViewHolder.tagsTextView.setVisibility(View.GONE);
                }
            }

            return view;
        }

        /**
         * Created once on first use and then returned again, so search and fetch share one Filter.
         */
        public Filter getFilter() {
            if (filter != null) {
                return filter;
            }
            return filter = new Filter() {
                @Override
                protected FilterResults performFiltering(final CharSequence charSequence) {
                    // The query and each name are lowercased with Locale.US, so matching is a
                    // case-insensitive substring test: "beng" matches "Bengkel Jaya".
                    final String filterString = charSequence.toString().toLowerCase(Locale.US);

                    final FilterResults results = new FilterResults();
                    final ArrayList<PlaceModel> newFilteredPlaces = new ArrayList<>();
                    // Under the list's lock, as a fetch refills it on the main thread.
                    synchronized (nearbyPlaces) {
                        // The result is built in a new list and never written into nearbyPlaces.
                        for (final PlaceModel place : nearbyPlaces) {
                            String lcPlace = place.getName().toLowerCase(Locale.US);

                            if (lcPlace.contains(filterString)) {
                                newFilteredPlaces.add(place);
                            }
                        }
                    }
                    results.values = newFilteredPlaces;
                    results.count = newFilteredPlaces.size();
                    return results;
                }

                @Override
                protected void publishResults(final CharSequence charSequence, final FilterResults filterResults) {
                    // Replaces filteredPlaces with the new list. From here on, rows come from this
                    // list instead of nearbyPlaces until the next pass publishes.
                    filteredPlaces = (ArrayList<PlaceModel>) filterResults.values;
                    notifyDataSetChanged();
                }
            };
        }
    }
}
