/*
 * Lists the places for one region and place category, fetched as JSON from the web service, with a
 * search box that narrows the list by name. onCreate reads the title, region and category from the
 * intent extras and runs fetchPlaces, which a swipe-to-refresh repeats; each reply refills the
 * shared places list in place and reapplies the last query. PlaceAdapter shows places directly
 * until its Filter publishes a narrowed copy, and each later fetch or query replaces that copy.
 * Tapping a row opens PlaceDetailActivity with the place serialized to JSON and showDistance set
 * to false.
 */
package com.solsarel.autocillin;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solsarel.autocillin.classes.APIClient;
import com.solsarel.autocillin.classes.DialogUtils;
import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.PlaceModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PlaceByRegionActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView toolbarTitle;

    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;

    private ListView listView;
    private PlaceAdapter placeAdapter;
    /**
     * Holds the server's places and is only refilled in place, never reassigned; PlaceAdapter and
     * its filter both read this same object.
     */
    private ArrayList<PlaceModel> places;
    /** The last search; a refresh filters its places by it too. */
    private String query = "";

    /**
     * Sent with placeCategoryId as request parameters; read from the extras with defaults of 0 and
     * 1 when a key is absent.
     */
    private int regionId;
    private int placeCategoryId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // Without extras there is nothing to query, so the screen closes before any layout is set.
        if (extras == null) {
            finish();
            return;
        }

        String title = extras.getString("title", "");
        regionId = extras.getInt("regionId", 0);
        placeCategoryId = extras.getInt("placeCategoryId", 1);

        setContentView(R.layout.activity_place_by_region);

        /*
         * Set toolbar
         */
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        toolbarTitle.setText(title);

        /*
         * Initialize PlaceByRegionActivity's views
         */
        progressBar = findViewById(R.id.place_by_region_progress_bar);
        swipeRefreshLayout = findViewById(R.id.place_by_region_swipe_refresh_layout);
        listView = findViewById(R.id.place_by_region_list_view);

        /*
         * Initialize places which will be set as the listview's data source
         */
        places = new ArrayList<>();
        placeAdapter = new PlaceAdapter();
        listView.setAdapter(placeAdapter);
        // On API 35 and later the list gets 80 dp of extra bottom padding, converted to pixels
        // with the screen density, so at density 2.0 it adds 160 px. Turning off clip to padding
        // lets rows scroll through that space instead of stopping above it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            float bottomInset = 80 * getResources().getDisplayMetrics().density;
            listView.setPadding(
                    listView.getPaddingLeft(),
                    listView.getPaddingTop(),
                    listView.getPaddingRight(),
                    listView.getPaddingBottom() + (int) bottomInset
            );
            listView.setClipToPadding(false);
        }

        /*
         * PlaceByRegionActivity's list view's item click event handler
         */
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The item comes from the adapter by position, so after a search it is the row in
                // the filtered list, not the entry of places at that index.
                PlaceModel place = (PlaceModel) parent.getItemAtPosition(position);
                Gson gson = StoreManager.getManager().getGson();
                Intent intent = new Intent(PlaceByRegionActivity.this, PlaceDetailActivity.class);
                // The place crosses to the detail screen as a JSON string built by the shared
                // Gson.
                intent.putExtra("place", gson.toJson(place));
                intent.putExtra("showDistance", false);
                startActivity(intent);
            }
        });

        /*
         * PlaceByRegionActivity's swipe refresh layout's refresh event handler
         */
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull reruns the same request; fetchPlaces then skips the centre progress bar,
                // as the layout already shows its own spinner.
                fetchPlaces();
            }
        });

        fetchPlaces();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_place_by_region, menu);

        /*
         * Searchable configuration
         */
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        MenuItem searchMenuItem = menu.findItem(R.id.action_place_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

        // The search view takes its searchable configuration from this activity's own component.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The parameter shadows the field, so the field is reached through the activity;
                // submit and every keystroke both store the text and filter on it.
                PlaceByRegionActivity.this.query = query;
                placeAdapter.getFilter().filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Here the bare name reaches the field, since the parameter is called newText.
                query = newText;
                placeAdapter.getFilter().filter(newText);
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fetching places data from the web service
     */
    private void fetchPlaces() {
        // The centre progress bar shows only with nothing listed yet and no swipe in progress; a
        // reload over existing rows shows no extra indicator.
        if (places.size() == 0 && !swipeRefreshLayout.isRefreshing()) {
            progressBar.setVisibility(View.VISIBLE);
        }

        Map<String, String> parameters = new HashMap<>();
        parameters.put("regionId", String.valueOf(regionId));
        parameters.put("placeCategoryId", String.valueOf(placeCategoryId));

        APIClient.getClient().getPlaces(PlaceByRegionActivity.this, parameters, new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                // Both indicators are cleared first, whatever the outcome.
                progressBar.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);

                if (e != null) {
                    DialogUtils.showExceptionDialog(PlaceByRegionActivity.this, e);
                } else {
                    // A reply counts only with status 200 and a JSON Content-Type; its body is
                    // parsed as a list of PlaceModel, and anything else goes to the API error
                    // dialog.
                    if (result.getHeaders().code() == 200 && result.getHeaders().getHeaders().get("Content-Type").contains("application/json")) {
                        Gson gson = StoreManager.getManager().getGson();
                        Type responseType = new TypeToken<List<PlaceModel>>(){}.getType();
                        List<PlaceModel> serverList = gson.fromJson(result.getResult(), responseType);
                        // clear and addAll keep the same list object, because the adapter's
                        // filteredPlaces starts out as this very list. Reassigning places would
                        // leave the adapter showing the old list. They hold the list's lock, as a
                        // filter pass reads it on another thread.
                        synchronized (PlaceByRegionActivity.this.places) {
                            PlaceByRegionActivity.this.places.clear();
                            PlaceByRegionActivity.this.places.addAll(serverList);
                        }
                        // This redraws at once while no search has run, since the adapter then
                        // still shows places itself.
                        placeAdapter.notifyDataSetChanged();
                        // After a search the rows come from its own list, so the last query
                        // filters the new places into it.
                        placeAdapter.getFilter().filter(query);
                    } else {
                        DialogUtils.showAPIExceptionDialog(PlaceByRegionActivity.this, result.getResult());
                    }
                }
            }
        });
    }

    /**
     * Backs the list view from filteredPlaces, which is the places list itself until a filter pass
     * publishes a new list of matches.
     */
    public class PlaceAdapter extends BaseAdapter implements Filterable {
        private ArrayList<PlaceModel> filteredPlaces = places;
        /**
         * One filter for every search: its passes run in turn, so the last query's result is
         * published last.
         */
        private Filter filter;

        @Override
        public int getCount() {
            return filteredPlaces.size();
        }

        @Override
        public Object getItem(int position) {
            return filteredPlaces.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler works by position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PlaceModel place = (PlaceModel) getItem(position);
            PlaceViewHolder placeViewHolder;
            // A recycled view is reused only when its tag holds a PlaceViewHolder; otherwise a
            // fresh row is inflated and its four text views cached in a new holder.
            if (convertView == null || !(convertView.getTag() instanceof PlaceViewHolder)) {
                convertView = getLayoutInflater().inflate(R.layout.li_place_by_region, parent, false);
                placeViewHolder = new PlaceViewHolder();
                placeViewHolder.nameTextView = convertView.findViewById(R.id.li_place_by_region_name_text_view);
                placeViewHolder.addressTextView = convertView.findViewById(R.id.li_place_by_region_address_text_view);
                placeViewHolder.locationTextView = convertView.findViewById(R.id.li_place_by_region_location_text_view);
                placeViewHolder.tagsTextView = convertView.findViewById(R.id.li_place_by_region_tags_text_view);
                convertView.setTag(placeViewHolder);
            } else {
                placeViewHolder = (PlaceViewHolder) convertView.getTag();
            }

            placeViewHolder.nameTextView.setText(place.getName());
            placeViewHolder.addressTextView.setText(place.getAddress());
            placeViewHolder.locationTextView.setText(place.getRegionName() + ", " + place.getProvinceName());

            // Tags arrive as one comma-separated string; each known key maps to a label and
            // unknown keys are dropped, matched exactly and case-sensitively. Example:
            // anchor,pickUp,foo shows as Anchor, Pick up available.
            String[] tags = place.getTags().split(",");
            ArrayList<String> tagsFiltered = new ArrayList<>();
            for (int i = 0; i < tags.length; i++) {
                if (tags[i].equals("anchor")) {
                    tagsFiltered.add("Anchor");
                } else if (tags[i].equals("appointed")) {
                    tagsFiltered.add("Appointed");
                } else if (tags[i].equals("sameDayRepair")) {
                    tagsFiltered.add("Same day repair");
                } else if (tags[i].equals("pickUp")) {
                    tagsFiltered.add("Pick up available");
                } else if (tags[i].equals("recommended")) {
                    tagsFiltered.add("Recommended");
                }
            }

            // With no known tag the view is hidden, so a recycled row never keeps an earlier row's
            // labels visible.
            if (tagsFiltered.size() > 0) {
                placeViewHolder.tagsTextView.setText(TextUtils.join(", ", tagsFiltered));
                placeViewHolder.tagsTextView.setVisibility(View.VISIBLE);
            } else {
                placeViewHolder.tagsTextView.setVisibility(View.GONE);
            }

            return convertView;
        }

        @Override
        public Filter getFilter() {
            // The cached filter is returned on every later call, so all queries go through one
            // Filter.
            if (filter != null) {
                return filter;
            }

            filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Both sides are lowercased with Locale.US and tested by containment, so an
                    // empty query keeps every place. Example: query mot matches a name Central
                    // Motors.
                    String filterString = constraint.toString().toLowerCase(Locale.US);
                    FilterResults results = new FilterResults();
                    // A new list is built each pass, so filtering never changes places itself.
                    ArrayList<PlaceModel> filteredPlaces = new ArrayList<>();
                    // Under the list's lock, as a refresh refills it on the main thread.
                    synchronized (places) {
                        for (PlaceModel place : places) {
                            if (place.getName().toLowerCase(Locale.US).contains(filterString)) {
                                filteredPlaces.add(place);
                            }
                        }
                    }
                    results.values = filteredPlaces;
                    results.count = filteredPlaces.size();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the main thread; from here on the adapter shows this copy instead of
                    // places, until the next pass replaces it.
                    filteredPlaces = (ArrayList<PlaceModel>) results.values;
                    notifyDataSetChanged();
                }
            };

            return filter;
        }
    }

    /**
     * Caches a row's four text views in the row's tag so getView binds them without looking them
     * up again.
     */
    public static class PlaceViewHolder {
        TextView nameTextView;
        TextView addressTextView;
        TextView locationTextView;
        TextView tagsTextView;
    }
}
