/*
 * Lets the user choose where a claim's vehicle will be repaired, and writes that choice into the
 * add-claim profile held by StoreManager. One ListView shows either regions or workshops, both
 * read from the prepared submit data. A dialog on the select text swaps the adapter, and the
 * search view filters both adapters by name. Picking a workshop, or the region with id 0, stores
 * that workshop place id in the profile and opens the vehicle-in-workshop screen; any other region
 * opens the region workshop screen with its id. Without a profile the screen shows an error and
 * closes, and no list is set up.
 */
package com.solsarel.autocillin;

import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;

import com.solsarel.autocillin.classes.DialogUtils;
import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.AddClaimProfileModel;
import com.solsarel.autocillin.models.RegionModel;
import com.solsarel.autocillin.models.WorkshopModel;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AddClaimWorkshopActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private TextView toolbarTitle;

    /**
     * Read once in onCreate; changed and stored back to StoreManager on each final choice.
     */
    private AddClaimProfileModel addClaimProfile;

    private TextView selectTextView;
    private ListView listView;
    private RegionAdapter regionAdapter;
    /**
     * Backing list refilled in place by reloadListViewWithRegions; the region adapter starts out
     * showing this same list object.
     */
    private ArrayList<RegionModel> regions;
    private WorkshopAdapter workshopAdapter;
    private ArrayList<WorkshopModel> workshops;
    /**
     * Last text from the search view, kept so a later workshop reload can reapply it; it starts
     * empty, which matches every name.
     */
    private String query = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        StoreManager manager = StoreManager.getManager();
        setContentView(R.layout.activity_add_claim_workshop);

        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        toolbarTitle.setText("Workshop");

        addClaimProfile = manager.getAddClaimProfile();
        // With no profile the rest of setup is skipped, so the list, adapters and click handlers
        // stay unset; the dialog's button closes the screen.
        if (addClaimProfile == null) {
            DialogUtils.showErrorDialog(this, "Data untuk melakukan klaim tidak ditemukan. Mohon ulang dari awal.", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    finish();
                }
            });

            return;
        }

        selectTextView = findViewById(R.id.add_claim_workshop_select_text_view);
        listView = findViewById(R.id.add_claim_workshop_list_view);
        // Each list must exist before its adapter is built, because the adapter's filtered-list
        // field is initialised from it at construction; building the adapter first would leave
        // that field null.
        regions = new ArrayList<>();
        regionAdapter = new RegionAdapter();
        workshops = new ArrayList<>();
        workshopAdapter = new WorkshopAdapter();
        // Region mode is the starting mode.
        reloadListViewWithRegions();

        selectTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final List<String> listItems = new ArrayList<>();
                listItems.add("Cari Berdasar Kota");
                listItems.add("Cari Berdasar Nama Workshop");

                // Item 0 means region mode and item 1 workshop mode; the chosen label replaces the
                // select text, and each choice reloads its list from the store even if that mode
                // is already showing.
                AlertDialog searchDialog = new AlertDialog.Builder(AddClaimWorkshopActivity.this)
                        .setTitle("Cari Workshop")
                        .setItems(listItems.toArray(new CharSequence[listItems.size()]), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                selectTextView.setText(listItems.get(which));
                                if (which == 0) {
                                    reloadListViewWithRegions();
                                } else {
                                    reloadListViewWithWorkshops();
                                }

                                dialog.dismiss();
                            }
                        })
                        .create();

                searchDialog.show();
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The current adapter tells which mode is on screen, and so which model type the
                // tapped row holds.
                if (listView.getAdapter() == regionAdapter) {
                    RegionModel region = (RegionModel) parent.getItemAtPosition(position);
                    // Id 0 is the extra entry added by reloadListViewWithRegions; it stores
                    // workshop place id 0 and goes straight on, as a workshop pick would.
                    if (region.getId() == 0) {
                        addClaimProfile.setWorkshopPlaceId(0);
                        StoreManager.getManager().setAddClaimProfile(addClaimProfile);

                        Intent intent = new Intent(AddClaimWorkshopActivity.this, AddClaimVehicleInWorkshopActivity.class);
                        startActivity(intent);
                    } else {
                        // A real region opens the next screen with its id under the key regionId;
                        // the profile is not changed here.
                        Intent intent = new Intent(AddClaimWorkshopActivity.this, AddClaimRegionWorkshopActivity.class);
                        intent.putExtra("regionId", region.getId());
                        startActivity(intent);
                    }
                } else {
                    // Rows are taken by position from the adapter's filtered list, so a narrowed
                    // list still yields the tapped workshop.
                    WorkshopModel workshop = (WorkshopModel) parent.getItemAtPosition(position);
                    addClaimProfile.setWorkshopPlaceId(workshop.getId());
                    StoreManager.getManager().setAddClaimProfile(addClaimProfile);

                    Intent intent = new Intent(AddClaimWorkshopActivity.this, AddClaimVehicleInWorkshopActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow closes this screen; the event is still passed on to the superclass.
        if (id == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_claim_workshop, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        MenuItem searchMenuItem = menu.findItem(R.id.action_add_claim_workshop_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);
        // Ties the search view to this activity's searchable configuration, taken from the system
        // SearchManager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));

        // Every query filters both adapters, so the list not on screen is already narrowed when
        // the user switches mode. The query is kept so that the workshop list, filled only when
        // its mode is first chosen, is narrowed by it then.
        SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                query = s;
                regionAdapter.getFilter().filter(s);
                workshopAdapter.getFilter().filter(s);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                query = s;
                regionAdapter.getFilter().filter(s);
                workshopAdapter.getFilter().filter(s);
                return true;
            }
        };
        searchView.setOnQueryTextListener(queryTextListener);

        return true;
    }

    /**
     * Caches a region row's views in the row's tag, so a recycled row needn't look them up again.
     */
    public static class RegionViewHolder {
        TextView nameTextView;
        ImageView chevronImageView;
    }

    public class RegionAdapter extends BaseAdapter implements Filterable {
        /**
         * Starts as the same object as regions, so reloads show at once; after the first published
         * filter result it is a separate list that only a new filter run replaces.
         */
        private ArrayList<RegionModel> filteredRegions = regions;

        @Override
        public int getCount() {
            return filteredRegions.size();
        }

        @Override
        public Object getItem(int position) {
            return filteredRegions.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0; the click handler uses the position instead.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            RegionModel region = (RegionModel) getItem(position);

            RegionViewHolder holder;
            // A row whose tag is not a region holder, such as one built for workshops, is inflated
            // afresh rather than reused.
            if (convertView == null || !(convertView.getTag() instanceof RegionViewHolder)) {
                convertView = getLayoutInflater().inflate(R.layout.li_claim_region, viewGroup, false);
                holder = new RegionViewHolder();
                holder.nameTextView = convertView.findViewById(R.id.li_claim_region_name_text_view);
                holder.chevronImageView = convertView.findViewById(R.id.li_claim_region_chevron_image_view);
                convertView.setTag(holder);
            } else {
                holder = (RegionViewHolder) convertView.getTag();
            }

            holder.nameTextView.setText(region.getName());

            return convertView;
        }

        @Override
        public Filter getFilter() {
            // The filter runs on its own thread, so it reads a copy taken here, on the main
            // thread, which a reload of regions cannot change under it.
            final ArrayList<RegionModel> allRegions = new ArrayList<>(regions);
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Matching is a case-insensitive substring test on the name: the query "nor"
                    // matches a region named "North Area" through its lowercase form "north area",
                    // and an empty query matches every region.
                    String filterString = constraint.toString().toLowerCase(Locale.US);
                    FilterResults results = new FilterResults();

                    ArrayList<RegionModel> filtered = new ArrayList<>();
                    for (RegionModel region : allRegions) {
                        String compareToName = region.getName().toLowerCase(Locale.US);
                        if (!compareToName.contains(filterString)) continue;
                        filtered.add(region);
                    }

                    results.values = filtered;
                    results.count = filtered.size();

                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Runs on the main thread; the new list replaces the shown one and the
                    // ListView is told to redraw.
                    filteredRegions = (ArrayList<RegionModel>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
    }

    /**
     * Same role as the region holder, for the larger workshop row.
     */
    public static class WorkshopViewHolder {
        TextView nameTextView;
        TextView addressTextView;
        TextView locationTextView;
        TextView tagsTextView;
        ImageView chevronImageView;
    }

    public class WorkshopAdapter extends BaseAdapter implements Filterable {
        /**
         * Aliased the same way as the region adapter: it shares workshops until the first filter
         * result replaces it.
         */
        private ArrayList<WorkshopModel> filteredWorkshops = workshops;

        @Override
        public int getCount() {
            return filteredWorkshops.size();
        }

        @Override
        public Object getItem(int position) {
            return filteredWorkshops.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            WorkshopModel workshop = (WorkshopModel) getItem(position);

            WorkshopViewHolder holder;
            if (convertView == null || !(convertView.getTag() instanceof WorkshopViewHolder)) {
                convertView = getLayoutInflater().inflate(R.layout.li_claim_workshop, viewGroup, false);
                holder = new WorkshopViewHolder();
                holder.nameTextView = convertView.findViewById(R.id.li_claim_workshop_name_text_view);
                holder.addressTextView = convertView.findViewById(R.id.li_claim_workshop_address_text_view);
                holder.locationTextView = convertView.findViewById(R.id.li_claim_workshop_location_text_view);
                holder.tagsTextView = convertView.findViewById(R.id.li_claim_workshop_tags_text_view);
                holder.chevronImageView = convertView.findViewById(R.id.li_claim_workshop_chevron_image_view);
                convertView.setTag(holder);
            } else {
                holder = (WorkshopViewHolder) convertView.getTag();
            }

            holder.nameTextView.setText(workshop.getName());
            holder.addressTextView.setText(workshop.getAddress());
            // Shown as the region name, a comma, then the province name.
            holder.locationTextView.setText(workshop.getRegionName() + ", " + workshop.getProvinceName());

            // Tags come as one comma-separated string, and each piece is matched exactly, with no
            // trimming; unknown pieces are dropped. For example, "anchor,pickUp" shows "Anchor,
            // Pick up available". An empty string splits into one empty piece, which matches
            // nothing, so the tags view is hidden.
            String[] tags = workshop.getTags().split(",");
            ArrayList<String> tagNames = new ArrayList();

            // tags: ['anchor', 'appointed', 'sameDayRepair', 'pickUp', 'recommended']
            for (int i = 0; i < tags.length; i++) {
                if (tags[i].equals("anchor")) {
                    tagNames.add("Anchor");
                } else if (tags[i].equals("appointed")) {
                    tagNames.add("Appointed");
                } else if (tags[i].equals("sameDayRepair")) {
                    tagNames.add("Same day repair");
                } else if (tags[i].equals("pickUp")) {
                    tagNames.add("Pick up available");
                } else if (tags[i].equals("recommended")) {
                    tagNames.add("Recommended");
                }
            }

            if (tagNames.size() > 0) {
                holder.tagsTextView.setText(TextUtils.join(", ", tagNames));
                holder.tagsTextView.setVisibility(View.VISIBLE);
            } else {
                holder.tagsTextView.setVisibility(View.GONE);
            }

            // The chevron is tinted with the accent colour on every bind.
            holder.chevronImageView.setColorFilter(getResources().getColor(R.color.accent));

            return convertView;
        }

        @Override
        public Filter getFilter() {
            // A copy taken on the main thread, as for regions.
            final ArrayList<WorkshopModel> allWorkshops = new ArrayList<>(workshops);
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Same case-insensitive substring match on the workshop name as for regions;
                    // an empty query keeps every workshop.
                    String filterString = constraint.toString().toLowerCase(Locale.US);
                    FilterResults results = new FilterResults();

                    ArrayList<WorkshopModel> filtered = new ArrayList<>();
                    for (WorkshopModel workshop : allWorkshops) {
                        String compareToName = workshop.getName().toLowerCase(Locale.US);
                        if (!compareToName.contains(filterString)) continue;
                        filtered.add(workshop);
                    }

                    results.values = filtered;
                    results.count = filtered.size();

                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Replaces the shown list on the main thread and redraws.
                    filteredWorkshops = (ArrayList<WorkshopModel>) results.values;
                    notifyDataSetChanged();
                }
            };
        }
    }

    /**
     * Switches the list to regions first, then rebuilds the backing list from the prepared submit
     * data.
     */
    public void reloadListViewWithRegions() {
        listView.setAdapter(regionAdapter);
        regions.clear();
        for (RegionModel region : StoreManager.getManager().getPrepareSubmitData().getWorkshopRegions()) {
            regions.add(region);
        }

        // An extra entry with id 0 is always appended last, so region mode never shows an empty
        // list; picking it stores workshop place id 0.
        RegionModel lainnyaRegion = new RegionModel();
        lainnyaRegion.setId(0);
        lainnyaRegion.setName("Lainnya");
        regions.add(lainnyaRegion);

        // The current query is not reapplied here, unlike in the workshop reload.
        regionAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds from the prepared submit data on every call; unlike regions, no extra entry is
     * added, so the list can be empty. The rebuilt list is filtered again with the query typed
     * so far, which may have filtered the list before it was filled.
     */
    public void reloadListViewWithWorkshops() {
        listView.setAdapter(workshopAdapter);
        workshops.clear();
        for (WorkshopModel workshop : StoreManager.getManager().getPrepareSubmitData().getWorkshops()) {
            workshops.add(workshop);
        }

        workshopAdapter.notifyDataSetChanged();
        // Filtering runs asynchronously, and its result replaces the shown list only when it is
        // published.
        workshopAdapter.getFilter().filter(query);
    }
}
