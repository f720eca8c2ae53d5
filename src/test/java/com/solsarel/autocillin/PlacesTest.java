/*
 * Checks the places screens under Robolectric against the server's "places" data. The screens are
 * the category list, a category's nearby and region tabs, a region's list and a place's detail.
 * fixAtMonas grants location and sets a GPS fix, without which no nearby map row appears. rows
 * reads lists by binding each row through the adapter; in the category and nearby lists row 0
 * holds a map, so names start at row 1. Private fields of MapView, GoogleMap and
 * SwipeRefreshLayout are reached by reflection to count markers, read a map's last lifecycle call
 * and fire a refresh. Tests waitFor adapter counts before asserting on them.
 */
package com.solsarel.autocillin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.nabinbhandari.android.permissions.PermissionsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlacesTest extends ServerTestCase {
    /** Location allowed, network off, and the GPS fix at Monas, Jakarta. */
    private static void fixAtMonas() {
        Application app = RuntimeEnvironment.getApplication();
        // Both fine and coarse location are granted, so no permission screen is started.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE));
        // With the network provider off, the GPS fix below is the only location available.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location monas = new Location(LocationManager.GPS_PROVIDER);
        monas.setLatitude(-6.1754);
        monas.setLongitude(106.8272);
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, monas);
    }

    /** Opens the places screen from the home's left sidebar. */
    private static PlacesActivity openPlaces() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.sidebar_autocillin_garage_text_view).performClick();
        return next(main, PlacesActivity.class);
    }

    /** The text of one view of each row from the first row on, as the list's adapter binds them. */
    private static List<String> rows(ListView list, int first, int textId) {
        List<String> texts = new ArrayList<>();
        for (int i = first; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build a fresh row, so the text comes from its
            // data and not from what is laid out.
            texts.add(text(list.getAdapter().getView(i, null, list), textId));
        }
        return texts;
    }

    /** The markers on the map of the list's first row, once the list has bound that row again. */
    private static int markersAfterRebind(ListView list) throws Exception {
        // Passing the current first child rebinds that same view; idling then runs what the bind
        // posted to the map.
        View row = list.getAdapter().getView(0, list.getChildAt(0), list);
        shadowOf(Looper.getMainLooper()).idle();
        Field map = MapView.class.getDeclaredField("map");
        Field markers = GoogleMap.class.getDeclaredField("markers");
        map.setAccessible(true);
        markers.setAccessible(true);
        // Reads the MapView's map, then that map's markers list, both by reflection, and counts
        // it.
        return ((List<?>) markers.get(map.get(row.findViewById(R.id.li_nearby_place_map_map_view)))).size();
    }

    /** The last lifecycle call that the map had from its screen. */
    private static String lifecycle(View map) throws Exception {
        Field lifecycle = MapView.class.getDeclaredField("lifecycle");
        lifecycle.setAccessible(true);
        // The map view keeps its last lifecycle call as a string.
        return (String) lifecycle.get(map);
    }

    private static SearchView search(Activity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The search view is the action view of the toolbar's search item.
        return (SearchView) toolbar.getMenu().findItem(R.id.action_place_search).getActionView();
    }

    /** The list pulled down far enough to refresh, as the swipe ends. */
    private static void pull(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The layout is put in the refreshing state first, as it is when a real swipe calls the
        // listener held in mListener.
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    private static PlaceListActivity openWorkshops() throws Exception {
        // Category 1 under the title the list shows.
        return Robolectric.buildActivity(PlaceListActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlaceListActivity.class)
                .putExtra("title", "Bengkel rekanan").putExtra("placeCategoryId", 1)).setup().get();
    }

    @Test
    public void nearbyListsThePlacesOfTheCategoryByDistanceFromTheFix() throws Exception {
        fixAtMonas();
        PlacesActivity places = openPlaces();
        ListView categories = places.findViewById(R.id.places_list_view);
        // Four rows means the map row plus three categories; item 0 turns non-null once the fix's
        // nearby row is set.
        waitFor(() -> categories.getAdapter().getCount() == 4 && categories.getAdapter().getItem(0) != null);
        assertEquals(Arrays.asList("Bengkel rekanan", "Rumah sakit", "Kantor cabang"), rows(categories, 1, R.id.li_place_category_name_text_view));
        assertEquals(5, markersAfterRebind(categories)); // one a place near the fix

        // Position 1 is the first category, "Bengkel rekanan".
        categories.performItemClick(null, 1, 0);
        PlaceListActivity list = next(places, PlaceListActivity.class);
        assertEquals("Bengkel rekanan", text(list, R.id.toolbar_title));
        ListView nearby = list.findViewById(R.id.place_nearby_list_view);
        waitFor(() -> nearby.getAdapter().getCount() > 1);
        // Bandung's workshop is out of reach; the hospital is of another category.
        assertEquals(Arrays.asList("Bengkel Menteng", "Auto Prima Kebayoran", "Bengkel Maju Jaya"), rows(nearby, 1, R.id.li_nearby_place_name_text_view));
        // Ascending kilometres from the fix with two decimals; the detail screen adds " km" to the
        // same figure.
        assertEquals(Arrays.asList("2.03", "8.28", "13.39"), rows(nearby, 1, R.id.li_nearby_place_distance_text_view));
        assertEquals(3, markersAfterRebind(nearby));

        nearby.performItemClick(null, 1, 0);
        PlaceDetailActivity detail = next(list, PlaceDetailActivity.class);
        assertEquals("Bengkel Menteng", text(detail, R.id.place_detail_name_text_view));
        assertEquals("2.03 km", text(detail, R.id.place_detail_distance_text_view));
    }

    @Test
    public void aRegionListsOnlyItsPlacesOfTheCategory() throws Exception {
        PlaceListActivity list = openWorkshops();
        ListView regions = list.findViewById(R.id.place_regions_list_view);
        waitFor(() -> regions.getAdapter().getCount() > 0);
        // The region list has no map row, so names start at row 0.
        assertEquals(Arrays.asList("Jakarta Selatan", "Jakarta Pusat", "Bandung"), rows(regions, 0, R.id.li_place_region_name_text_view));

        // Position 0 is "Jakarta Selatan".
        regions.performItemClick(null, 0, 0);
        PlaceByRegionActivity byRegion = next(list, PlaceByRegionActivity.class);
        assertEquals("Bengkel rekanan", text(byRegion, R.id.toolbar_title));
        ListView places = byRegion.findViewById(R.id.place_by_region_list_view);
        waitFor(() -> places.getAdapter().getCount() > 0);
        // The hospital in Jakarta Selatan and the workshop in Jakarta Pusat are left out.
        assertEquals(Arrays.asList("Bengkel Maju Jaya", "Auto Prima Kebayoran"), rows(places, 0, R.id.li_place_by_region_name_text_view));
        assertEquals("Jakarta Selatan, DKI Jakarta", rows(places, 0, R.id.li_place_by_region_location_text_view).get(0));
    }

    @Test
    public void searchFiltersBothTabsByName() throws Exception {
        fixAtMonas();
        PlaceListActivity list = openWorkshops();
        ListView nearby = list.findViewById(R.id.place_nearby_list_view);
        ListView regions = list.findViewById(R.id.place_regions_list_view);
        waitFor(() -> nearby.getAdapter().getCount() == 4 && regions.getAdapter().getCount() == 3);

        SearchView search = search(list);
        // The upper-case query still matches, so the filter ignores case: three nearby rows (map
        // plus two names) and no region name contains it.
        search.setQuery("BENGKEL", false);
        waitFor(() -> nearby.getAdapter().getCount() == 3 && regions.getAdapter().getCount() == 0);
        assertEquals(Arrays.asList("Bengkel Menteng", "Bengkel Maju Jaya"), rows(nearby, 1, R.id.li_nearby_place_name_text_view));

        // "pusat" matches only the region "Jakarta Pusat", and the nearby list keeps just its map
        // row.
        search.setQuery("pusat", false);
        waitFor(() -> regions.getAdapter().getCount() == 1 && nearby.getAdapter().getCount() == 1);
        assertEquals("Jakarta Pusat", rows(regions, 0, R.id.li_place_region_name_text_view).get(0));
    }

    @Test
    public void detailShowsThePlaceAndCallsItsNumber() throws Exception {
        // CALL_PHONE is granted so the call button can start ACTION_CALL directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        PlaceByRegionActivity byRegion = Robolectric.buildActivity(PlaceByRegionActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlaceByRegionActivity.class)
                .putExtra("title", "Bengkel rekanan").putExtra("regionId", 1).putExtra("placeCategoryId", 1)).setup().get();
        ListView places = byRegion.findViewById(R.id.place_by_region_list_view);
        waitFor(() -> places.getAdapter().getCount() > 0);

        // Position 1 is the region's second place, "Auto Prima Kebayoran", in the order the region
        // test asserts.
        places.performItemClick(null, 1, 0);
        PlaceDetailActivity detail = next(byRegion, PlaceDetailActivity.class);
        assertEquals("Auto Prima Kebayoran", text(detail, R.id.place_detail_name_text_view));
        assertEquals("Jl. Panglima Polim No. 5", text(detail, R.id.place_detail_address_text_view));
        assertEquals("Appointed, Pick up available", text(detail, R.id.place_detail_tags_text_view));
        // No fix behind this list, so no distance.
        assertEquals(View.GONE, detail.findViewById(R.id.place_detail_distance_linear_layout).getVisibility());

        detail.findViewById(R.id.place_detail_call_frame_layout).performClick();
        Intent call = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0217201234", call.getDataString());

        detail.findViewById(R.id.place_detail_route_frame_layout).performClick();
        // The route intent ends with the place's latitude and longitude as its destination.
        assertTrue(shadowOf(detail).getNextStartedActivity().getDataString().endsWith("destination=-6.2446,106.7996"));
    }

    @Test
    public void refusingLocationShowsItsMessageAndStillListsCategories() throws Exception {
        PlacesActivity places = openPlaces();
        // Without granted location the screen starts the permissions library's screen.
        PermissionsActivity ask = next(places, PermissionsActivity.class);
        String[] asked = ask.getIntent().getStringArrayExtra("permissions");
        int[] refused = new int[asked.length];
        // Every asked permission is answered as denied, under request code 1.
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        ask.onRequestPermissionsResult(1, asked, refused);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.permission_location_text), ShadowToast.getTextOfLatestToast());

        ListView categories = places.findViewById(R.id.places_list_view);
        waitFor(() -> categories.getAdapter().getCount() == 4);
        // No fix, so no nearby map.
        assertEquals(null, categories.getAdapter().getItem(0));
    }

    @Test
    public void aSearchAlsoFiltersThePlacesOfALaterFetch() throws Exception {
        fixAtMonas();
        PlaceListActivity list = openWorkshops();
        ListView nearby = list.findViewById(R.id.place_nearby_list_view);
        ListView regions = list.findViewById(R.id.place_regions_list_view);
        waitFor(() -> nearby.getAdapter().getCount() == 4 && regions.getAdapter().getCount() == 3);
        // "be" matches the workshops named Bengkel and none of the three region names.
        search(list).setQuery("be", false);
        waitFor(() -> nearby.getAdapter().getCount() == 3 && regions.getAdapter().getCount() == 0);

        // A workshop opens in Bekasi; the phone moves a kilometre and the regions are pulled down.
        Map<String, Object> bekasi = new LinkedHashMap<>(server.find("places", "id", 1));
        // A copy of place 1 under a new id, region 4, name and coordinates.
        bekasi.put("id", 7);
        bekasi.put("regionId", 4);
        bekasi.put("name", "Bengkel Bekasi");
        bekasi.put("latitude", -6.2383);
        bekasi.put("longitude", 106.9756);
        server.list("places").add(bekasi);
        Location moved = new Location(LocationManager.GPS_PROVIDER);
        // 0.01 degrees of latitude south of the first fix, about 1.1 km.
        moved.setLatitude(-6.1854);
        moved.setLongitude(106.8272);
        // A current time marks the simulated fix as fresh.
        moved.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) list.getSystemService(Application.LOCATION_SERVICE)).simulateLocation(moved);
        pull(list.findViewById(R.id.place_regions_swipe_refresh_layout));
        // Four nearby rows are the map plus three matching workshops; the one region left matches
        // "be".
        waitFor(() -> nearby.getAdapter().getCount() == 4 && regions.getAdapter().getCount() == 1);
        // Ordered by distance from the moved fix, with the Bekasi copy last.
        assertEquals(Arrays.asList("Bengkel Menteng", "Bengkel Maju Jaya", "Bengkel Bekasi"), rows(nearby, 1, R.id.li_nearby_place_name_text_view));
        assertEquals("Bekasi", rows(regions, 0, R.id.li_place_region_name_text_view).get(0));
    }

    @Test
    public void aSearchAlsoFiltersTheRefreshedPlacesOfARegion() throws Exception {
        PlaceByRegionActivity byRegion = Robolectric.buildActivity(PlaceByRegionActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlaceByRegionActivity.class)
                .putExtra("title", "Bengkel rekanan").putExtra("regionId", 1).putExtra("placeCategoryId", 1)).setup().get();
        ListView places = byRegion.findViewById(R.id.place_by_region_list_view);
        waitFor(() -> places.getAdapter().getCount() == 2);
        search(byRegion).setQuery("bengkel", false);
        waitFor(() -> places.getAdapter().getCount() == 1);

        // The renamed place now matches "bengkel", so a count of 2 after the refresh shows the
        // query applied to the fresh data.
        server.find("places", "id", 2).put("name", "Bengkel Prima Kebayoran");
        pull(byRegion.findViewById(R.id.place_by_region_swipe_refresh_layout));
        waitFor(() -> places.getAdapter().getCount() == 2);
        assertEquals(Arrays.asList("Bengkel Maju Jaya", "Bengkel Prima Kebayoran"), rows(places, 0, R.id.li_place_by_region_name_text_view));
    }

    @Test
    public void theMapsArePausedResumedAndDestroyedWithTheirScreens() throws Exception {
        fixAtMonas();
        ActivityController<PlacesActivity> places = Robolectric.buildActivity(PlacesActivity.class).setup();
        ActivityController<PlaceListActivity> list = Robolectric.buildActivity(PlaceListActivity.class, new Intent(RuntimeEnvironment.getApplication(), PlaceListActivity.class)
                .putExtra("title", "Bengkel rekanan").putExtra("placeCategoryId", 1)).setup();
        ListView categories = places.get().findViewById(R.id.places_list_view);
        ListView nearby = list.get().findViewById(R.id.place_nearby_list_view);
        // The map views are taken from each list's first laid-out child, so the test waits until
        // both lists have one.
        waitFor(() -> categories.getChildCount() > 0 && nearby.getChildCount() > 0);
        View[] maps = {categories.getChildAt(0).findViewById(R.id.li_nearby_place_map_map_view),
                nearby.getChildAt(0).findViewById(R.id.li_nearby_place_map_map_view)};

        places.pause();
        list.pause();
        // Each map's lifecycle follows its own screen's pause, resume and destroy.
        assertEquals(Arrays.asList("paused", "paused"), Arrays.asList(lifecycle(maps[0]), lifecycle(maps[1])));
        places.resume();
        list.resume();
        assertEquals(Arrays.asList("resumed", "resumed"), Arrays.asList(lifecycle(maps[0]), lifecycle(maps[1])));
        places.pause().stop().destroy();
        list.pause().stop().destroy();
        assertEquals(Arrays.asList("destroyed", "destroyed"), Arrays.asList(lifecycle(maps[0]), lifecycle(maps[1])));
    }
}
