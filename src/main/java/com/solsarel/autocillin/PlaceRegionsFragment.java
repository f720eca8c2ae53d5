/*
 * Lists the regions of one place category from the API in a searchable list, and opens
 * PlaceByRegionActivity for a tapped region with the title and both ids. Callers set the category
 * id and title with the setters before the view is created, since onCreateView starts the first
 * fetch with that id. Each fetch, on creation or by swipe-to-refresh, refills the shared regions
 * list and reapplies the last search. RegionAdapter's filter builds each matching subset on a
 * worker thread and swaps it in on the main thread.
 */
package com.solsarel.autocillin;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.solsarel.autocillin.classes.APIClient;
import com.solsarel.autocillin.classes.DialogUtils;
import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.RegionModel;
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

public class PlaceRegionsFragment extends Fragment {
    // Views
    private ProgressBar progressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ListView listView;

    // Variables
    private RegionAdapter regionAdapter;
    /**
     * The adapter reads this same list object until a filter publishes results. So fetches must
     * change its contents in place, not assign a new list; each then filters it again.
     */
    private ArrayList<RegionModel> regions;
    /**
     * Sent as the placeCategoryId query parameter and passed on to the region screen; it stays 0
     * unless setPlaceCategoryId runs before the view is created.
     */
    private int placeCategoryId;
    /**
     * Passed unchanged as the title extra; it is read when a row is tapped, not when the view is
     * built.
     */
    private String title;

    /**
     * Returns a fragment with no category id or title; set both before its view is created, or the
     * first fetch asks for category 0.
     */
    public static PlaceRegionsFragment newInstance() {
        return new PlaceRegionsFragment();
    }

    public PlaceRegionsFragment() {
        super();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_place_regions, container, false);

        progressBar = rootView.findViewById(R.id.place_regions_progress_bar);
        swipeRefreshLayout = rootView.findViewById(R.id.place_regions_swipe_refresh_layout);
        listView = rootView.findViewById(R.id.place_regions_list_view);
        // Assigned before the adapter is built, because the adapter's constructor keeps this same
        // list object as its first rows.
        regions = new ArrayList<>();
        regionAdapter = new RegionAdapter(inflater);
        listView.setAdapter(regionAdapter);

        // Only on API 35 (VANILLA_ICE_CREAM) and later, the list gets extra bottom padding in
        // pixels: 80 times the screen density. A density of 2.0 adds 160 px on top of the padding
        // already set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Set bawah padding sebesar 80dp di list view
            int bottomPaddingPx = (int) (80 * getResources().getDisplayMetrics().density);
            listView.setPadding(
                    listView.getPaddingLeft(), listView.getPaddingTop(),
                    listView.getPaddingRight(), listView.getPaddingBottom() + bottomPaddingPx
            );
            // With clipping off, rows draw into the padded area while scrolling, and the last row
            // can scroll up clear of the padding.
            listView.setClipToPadding(false);
        }

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Goes through the adapter, so the position indexes the filtered rows, not the
                // full regions list.
                RegionModel region = (RegionModel) adapterView.getItemAtPosition(position);

                // The launch is skipped when the fragment is no longer attached to an activity.
                if (PlaceRegionsFragment.this.getActivity() != null) {
                    Intent placeByRegionIntent = new Intent(PlaceRegionsFragment.this.getActivity(), PlaceByRegionActivity.class);

                    placeByRegionIntent.putExtra("title", PlaceRegionsFragment.this.title);
                    placeByRegionIntent.putExtra("regionId", region.getId());
                    placeByRegionIntent.putExtra("placeCategoryId", PlaceRegionsFragment.this.placeCategoryId);

                    startActivity(placeByRegionIntent);
                }
            }
        });

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                fetchRegions();
            }
        });

        // The first load runs while the view is built, with whatever placeCategoryId was set
        // beforehand.
        fetchRegions();

        return rootView;
    }

    /**
     * Requests the regions for placeCategoryId. On a 200 JSON response it replaces the list
     * contents and reapplies the current search; a network exception or any other response shows
     * an error dialog instead.
     */
    private void fetchRegions() {
        // The full-screen spinner shows only for a load that has no rows yet; during a
        // pull-to-refresh the swipe indicator already shows progress.
        if (regions.size() == 0 && !swipeRefreshLayout.isRefreshing()) {
            progressBar.setVisibility(View.VISIBLE);
        }

        Map<String, String> placeRegionsQuery = new HashMap<>();

        placeRegionsQuery.put("placeCategoryId", String.valueOf(placeCategoryId));

        if (getActivity() != null) {
            APIClient.getClient().getRegions(getActivity(), placeRegionsQuery, new FutureCallback<Response<String>>() {
                @Override
                public void onCompleted(Exception e, Response<String> response) {
                    // Both indicators are hidden first, so they clear on success and on failure
                    // alike.
                    PlaceRegionsFragment.this.progressBar.setVisibility(View.GONE);
                    PlaceRegionsFragment.this.swipeRefreshLayout.setRefreshing(false);

                    if (e != null) {
                        if (PlaceRegionsFragment.this.getActivity() != null) {
                            DialogUtils.showExceptionDialog(PlaceRegionsFragment.this.getActivity(), e);
                        }
                    } else {
                        // Only a 200 whose Content-Type includes application/json is parsed; any
                        // other response, a 200 of another type included, goes to the API error
                        // dialog with the body.
                        if (response.getHeaders().code() == 200 && response.getHeaders().getHeaders().get("Content-Type").contains("application/json")) {
                            Gson gson = StoreManager.getManager().getGson();

                            Type type = new TypeToken<List<RegionModel>>(){}.getType();
                            List<RegionModel> serverList = gson.fromJson(response.getResult(), type);

                            // Clearing and refilling keeps the list the adapter references, so
                            // notifyDataSetChanged shows the new rows. This holds the list's lock,
                            // as a filter pass reads it on another thread.
                            synchronized (PlaceRegionsFragment.this.regions) {
                                PlaceRegionsFragment.this.regions.clear();
                                PlaceRegionsFragment.this.regions.addAll(serverList);
                            }
                            PlaceRegionsFragment.this.regionAdapter.notifyDataSetChanged();
                            // After a search the rows come from its own list, so the last query
                            // filters the new regions into it.
                            PlaceRegionsFragment.this.regionAdapter.getFilter().filter(PlaceRegionsFragment.this.regionAdapter.query);
                        } else {
                            if (PlaceRegionsFragment.this.getActivity() != null) {
                                DialogUtils.showAPIExceptionDialog(PlaceRegionsFragment.this.getActivity(), response.getResult());
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Gives code outside the fragment access to search on the adapter.
     */
    public RegionAdapter getAdapter() {
        return regionAdapter;
    }

    public int getPlaceCategoryId() {
        return placeCategoryId;
    }

    public String getTitle() {
        return title;
    }

    public void setPlaceCategoryId(int placeCategoryId) {
        this.placeCategoryId = placeCategoryId;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Keeps a row's child views in its tag, so a recycled row needs no new findViewById calls.
     */
    public static class RegionViewHolder {
        TextView nameTextView;
        ImageView chevronImageView;
    }

    /**
     * Shows filteredRegions. It starts as the fragment's own regions list and becomes a separate
     * list after each published filter pass.
     */
    public class RegionAdapter extends BaseAdapter implements Filterable {
        private LayoutInflater inflater;
        private ArrayList<RegionModel> filteredRegions;
        /**
         * The last search; each later fetch filters its regions by it too.
         */
        private CharSequence query = "";
        /**
         * One filter for every search: its passes run in turn, so the last query's result is
         * published last.
         */
        private Filter filter;

        /**
         * Relies on regions being assigned first, as onCreateView does before building this
         * adapter.
         */
        public RegionAdapter(LayoutInflater inflater) {
            this.filteredRegions = PlaceRegionsFragment.this.regions;
            this.inflater = inflater;
        }

        /**
         * Filters the regions by the search's query.
         */
        public void search(CharSequence query) {
            // Stored before filtering, so a fetch that finishes later filters its new regions by
            // this query.
            this.query = query;
            getFilter().filter(query);
        }

        @Override
        public int getCount() {
            // Counts the current filtered rows, which after a search can be fewer than the
            // regions.
            return filteredRegions.size();
        }

        @Override
        public Object getItem(int i) {
            return filteredRegions.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row has id 0; the click handler goes by position instead.
            return 0;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            RegionModel regionAtIndex = (RegionModel) getItem(i);
            RegionViewHolder viewHolder;

            // A recycled view is reused only if its tag is a RegionViewHolder; otherwise a new row
            // is inflated and tagged.
            if (view != null && view.getTag() instanceof RegionViewHolder) {
                viewHolder = (RegionViewHolder) view.getTag();
            } else {
                view = inflater.inflate(R.layout.li_place_region, viewGroup, false);

                viewHolder = new RegionViewHolder();

                viewHolder.nameTextView = view.findViewById(R.id.li_place_region_name_text_view);
                viewHolder.chevronImageView = view.findViewById(R.id.li_place_region_chevron_image_view);

                view.setTag(viewHolder);
            }

            viewHolder.nameTextView.setText(regionAtIndex.getName());

            return view;
        }

        @Override
        public Filter getFilter() {
            // Built on first use and reused after that, so every search and fetch goes through the
            // same filter.
            if (filter != null) {
                return filter;
            }

            return filter = new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence charSequence) {
                    // The query and names are both lowercased with Locale.US, so matching ignores
                    // case. An empty query keeps every region, since contains("") is true. The
                    // query "Ri" keeps "North Ridge", because "north ridge" contains "ri".
                    String filterString = charSequence.toString().toLowerCase(Locale.US);
                    FilterResults filterResults = new FilterResults();
                    ArrayList<RegionModel> filteredList = new ArrayList<>();

                    // Always filters the full regions list, never the previous filtered result, so
                    // widening the query brings rows back. Under the list's lock, as a fetch
                    // refills it on the main thread.
                    synchronized (PlaceRegionsFragment.this.regions) {
                        for (RegionModel region : PlaceRegionsFragment.this.regions) {
                            if (region.getName().toLowerCase(Locale.US).contains(filterString)) {
                                filteredList.add(region);
                            }
                        }
                    }

                    // values carries the list and count its size; publishResults reads only
                    // values.
                    filterResults.values = filteredList;
                    filterResults.count = filteredList.size();

                    return filterResults;
                }

                @Override
                protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                    // The adapter now reads this new list. Later changes to regions are seen once
                    // the filter runs again, as each fetch has it do.
                    RegionAdapter.this.filteredRegions = (ArrayList<RegionModel>) filterResults.values;

                    // Redraws the list from the new rows; publishing runs on the main thread.
                    RegionAdapter.this.notifyDataSetChanged();
                }
            };
        }
    }
}
