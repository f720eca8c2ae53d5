/*
 * Shows one place passed as a JSON string extra: its name, address, region, tags and, when asked,
 * its distance, plus a map view centred on it with a marker. onCreate decodes the place, fills the
 * views and wires the call and route buttons. The activity's onResume, onPause and onDestroy are
 * forwarded to the map view. If the place extra is missing, the activity finishes before any view
 * is set.
 */
package com.solsarel.autocillin;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.PlaceModel;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.util.ArrayList;

/**
 * One place: the place of extra "place" (JSON PlaceModel) on a map with its marker, its address
 * and tags, its distance when extra "showDistance" is true (only the nearby list knows it), and
 * buttons to call it and to get a route to it.
 */
public class PlaceDetailActivity extends AppCompatActivity {
    // Views
    private Toolbar toolbar;
    private TextView toolbarTitle;
    /**
     * The map view keeps its own lifecycle, so it gets onCreate, onResume, onPause and onDestroy
     * from the matching activity callbacks.
     */
    private MapView mapView;
    private TextView nameTextView;
    private TextView addressTextView;
    private TextView locationTextView;
    private TextView tagsTextView;
    private LinearLayout distanceLinearLayout;
    private TextView distanceTextView;
    private FrameLayout callFrameLayout;
    private FrameLayout routeFrameLayout;

    // Variables (model)
    private PlaceModel place;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The extra holds a serialized PlaceModel and is decoded below with the Gson instance
        // shared through StoreManager.
        String placeJson = getIntent().getStringExtra("place");

        // Without a place there is nothing to show.
        if (placeJson == null) {
            finish();
            // The return is needed because finish() does not stop onCreate, so no layout is set
            // and every view field stays null.
            return;
        }

        place = StoreManager.getManager().getGson().fromJson(placeJson, PlaceModel.class);
        // Defaults to false, so the distance row stays hidden unless the caller sets the extra to
        // true.
        boolean showDistance = getIntent().getBooleanExtra("showDistance", false);

        setContentView(R.layout.activity_place_detail);

        // Setup the toolbar
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        toolbarTitle.setText("Detail lokasi");

        mapView = findViewById(R.id.place_detail_map_view);
        nameTextView = findViewById(R.id.place_detail_name_text_view);
        addressTextView = findViewById(R.id.place_detail_address_text_view);
        locationTextView = findViewById(R.id.place_detail_location_text_view);
        tagsTextView = findViewById(R.id.place_detail_tags_text_view);
        distanceLinearLayout = findViewById(R.id.place_detail_distance_linear_layout);
        distanceTextView = findViewById(R.id.place_detail_distance_text_view);
        callFrameLayout = findViewById(R.id.place_detail_call_frame_layout);
        routeFrameLayout = findViewById(R.id.place_detail_route_frame_layout);

        nameTextView.setText(place.getName());
        addressTextView.setText(place.getAddress());
        // For region "A" and province "B" this shows "A, B".
        locationTextView.setText(place.getRegionName() + ", " + place.getProvinceName());

        // Tags are labelled as in the place lists; unknown tags are dropped.
        String[] tags = place.getTags() == null ? new String[0] : place.getTags().split(",");
        // Matching is exact and case-sensitive on each comma-separated piece, so
        // "anchor,pickUp,other" gives ["Anchor", "Pick up available"]. An empty tags string splits
        // to one empty piece, which matches nothing.
        ArrayList<String> namedTags = new ArrayList<>();
        for (String tag : tags) {
            if (tag.equals("anchor")) {
                namedTags.add("Anchor");
            } else if (tag.equals("appointed")) {
                namedTags.add("Appointed");
            } else if (tag.equals("sameDayRepair")) {
                namedTags.add("Same day repair");
            } else if (tag.equals("pickUp")) {
                namedTags.add("Pick up available");
            } else if (tag.equals("recommended")) {
                namedTags.add("Recommended");
            }
        }

        if (namedTags.size() > 0) {
            // For the list above this shows "Anchor, Pick up available"; with no known tags the
            // view is removed from the layout.
            tagsTextView.setText(TextUtils.join(", ", namedTags));
            tagsTextView.setVisibility(View.VISIBLE);
        } else {
            tagsTextView.setVisibility(View.GONE);
        }

        if (showDistance) {
            // The distance is shown in the string form of getDistanceInKm() with " km" appended.
            distanceTextView.setText(place.getDistanceInKm() + " km");
            distanceLinearLayout.setVisibility(View.VISIBLE);
        } else {
            distanceLinearLayout.setVisibility(View.GONE);
        }

        // The map centres on the place and marks it.
        mapView.onCreate(savedInstanceState);
        // The callback runs later, once the map is ready; it reads the place field, which has
        // already been set by then.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                MapsInitializer.initialize(PlaceDetailActivity.this);

                LatLng placeCoordinate = new LatLng(place.getLatitude(), place.getLongitude());

                // Zoom level 15 is centred on the place's own coordinates.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(placeCoordinate, 15));
                googleMap.addMarker(new MarkerOptions().position(placeCoordinate).title(place.getName()));
            }
        });

        callFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                call();
            }
        });

        routeFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Navigasi ke tempat ini di aplikasi peta
                Intent routeIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com/maps/dir/?api=1&destination=" + place.getLatitude() + "," + place.getLongitude()));

                // The directions URL uses the place's latitude and longitude as the destination,
                // for example destination=-6.2,106.8. An app that handles the URL, such as a maps
                // app or a browser, shows the route.
                startActivity(routeIntent);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // The map is resumed after the activity's own super call.
        mapView.onResume();
    }

    @Override
    public void onPause() {
        // The map is paused before the activity's super call, which mirrors the order in onResume.
        mapView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The view is absent when onCreate finished early.
        if (mapView != null) {
            mapView.onDestroy();
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Finishing on the toolbar's up arrow closes this screen, and the item still goes on
            // to the superclass.
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Calls the place once the phone permission is held.
     */
    private void call() {
        // There is no rationale text (null). The handler's onGranted starts the call, and onDenied
        // shows a toast.
        Permissions.check(this, Manifest.permission.CALL_PHONE, null, new PermissionHandler() {
            @Override
            public void onGranted() {
                // ACTION_CALL places the call directly without opening the dialer, which is why
                // CALL_PHONE is needed.
                Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + place.getPhoneNumber()));

                startActivity(callIntent);
            }

            @Override
            public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                Toast.makeText(context, R.string.permission_call_phone, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
