/*
 * Lists the workshops of one region, taken from the prepared submit data in StoreManager, and lets
 * the user narrow them by name through a search box in the action bar. onCreate builds the region
 * list once, and the adapter starts out showing that same list. Each search query builds a new
 * filtered list from the region list, which the adapter then shows in its place. Tapping a row
 * writes that workshop's id into the shared add-claim profile, stores the profile back and opens
 * AddClaimVehicleInWorkshopActivity.
 */
package com.solsarel.autocillin;

import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.core.view.MenuItemCompat;

import com.solsarel.autocillin.classes.DialogUtils;
import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.AddClaimProfileModel;
import com.solsarel.autocillin.models.WorkshopModel;

import java.util.ArrayList;
import java.util.Locale;

public class AddClaimRegionWorkshopActivity extends AppCompatActivity {

    /**
     * Holds only the workshops whose region id equals regionId. It is built once in onCreate, and
     * every filter pass starts from it.
     */
    private ListView listView;
    private ArrayList<WorkshopModel> workshops;
    private WorkshopAdapter workshopAdapter;

    private int regionId;
    private AddClaimProfileModel addClaimProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Without extras there is no region to show, so the screen closes at once.
        Bundle b = getIntent().getExtras();
        if (b == null) {
            finish();
            return;
        }
        // Bundle.getInt gives 0 when "regionId" is absent, so the list would then keep only
        // workshops whose region id is 0.
        this.regionId = b.getInt("regionId");

        this.setTitle("Pilih Workshop");
        setContentView(R.layout.activity_add_claim_region_workshop);

        // The profile is shared across the claim screens through StoreManager. When it is null,
        // the error dialog closes this screen once the user dismisses it.
        addClaimProfile = StoreManager.getManager().getAddClaimProfile();
        if (addClaimProfile == null) {
            DialogUtils.showErrorDialog(this, "Data untuk melakukan klaim tidak ditemukan. Mohon ulang dari awal.", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            return;
        }

        listView = findViewById(R.id.add_claim_region_workshop_list_view);

        workshops = new ArrayList<>();
        ArrayList<WorkshopModel> allWorkshops = StoreManager.getManager().getPrepareSubmitData().getWorkshops();
        // Keeps only workshops of the requested region. For example, with regionId 5, a workshop
        // whose getRegionId() is 7 is dropped.
        for (WorkshopModel wm : allWorkshops) {
            if (wm.getRegionId() == regionId) {
                workshops.add(wm);
            }
        }

        workshopAdapter = new WorkshopAdapter();
        listView.setAdapter(workshopAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition reads through the adapter's getItem, so the position points
                // into the list currently shown. After a search it still picks the tapped
                // workshop, not the one at that index in the full list.
                WorkshopModel selectedWorkshop = (WorkshopModel) parent.getItemAtPosition(position);
                addClaimProfile.setWorkshopPlaceId(selectedWorkshop.getId());
                // Storing the profile back lets the next claim screen read the chosen workshop id.
                StoreManager.getManager().setAddClaimProfile(addClaimProfile);

                Intent intent = new Intent(AddClaimRegionWorkshopActivity.this, AddClaimVehicleInWorkshopActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Up navigation closes this screen and returns to the region list below it.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_add_claim_workshop, menu);

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.action_add_claim_workshop_search));

        // Ties the search view to this activity's searchable configuration.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String query) {
                // Each keystroke runs the filter again. Filter does its matching off the UI thread
                // and hands the result to publishResults on the UI thread.
                workshopAdapter.getFilter().filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                workshopAdapter.getFilter().filter(query);
                return true;
            }
        });

        return true;
    }

    public class WorkshopAdapter extends BaseAdapter implements Filterable {

        /**
         * Starts as the same list object as workshops, not a copy. Each filter pass replaces it
         * with a new list.
         */
        private ArrayList<WorkshopModel> filteredWorkshops;

        public WorkshopAdapter() {
            filteredWorkshops = workshops;
        }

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
            // Every row reports id 0, so the click listener relies only on position.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            WorkshopModel workshop = (WorkshopModel) getItem(position);

            WorkshopViewHolder viewHolder;

            // A recycled row is reused only when it carries a WorkshopViewHolder tag. Otherwise a
            // new row is inflated and tagged, so findViewById runs once per row view.
            if (convertView != null && convertView.getTag() instanceof WorkshopViewHolder) {
                viewHolder = (WorkshopViewHolder) convertView.getTag();
            } else {
                convertView = getLayoutInflater().inflate(R.layout.li_claim_workshop, parent, false);

                viewHolder = new WorkshopViewHolder();
                viewHolder.nameTextView = convertView.findViewById(R.id.li_claim_workshop_name_text_view);
                viewHolder.addressTextView = convertView.findViewById(R.id.li_claim_workshop_address_text_view);
                viewHolder.locationTextView = convertView.findViewById(R.id.li_claim_workshop_location_text_view);
                viewHolder.tagsTextView = convertView.findViewById(R.id.li_claim_workshop_tags_text_view);
                viewHolder.chevronImageView = convertView.findViewById(R.id.li_claim_workshop_chevron_image_view);
                convertView.setTag(viewHolder);
            }

            viewHolder.nameTextView.setText(workshop.getName());
            viewHolder.addressTextView.setText(workshop.getAddress());
            viewHolder.locationTextView.setText(workshop.getRegionName() + ", " + workshop.getProvinceName());

            String delimiter = ",";
            // Tags come as one comma-separated string and must match a known key exactly, with no
            // trimming. For example, "anchor,pickUp" shows "Anchor, Pick up Available", while
            // "anchor, pickUp" shows only "Anchor" and unknown keys are dropped.
            String[] tags = workshop.getTags().split(delimiter);
            ArrayList<String> displayTags = new ArrayList<>();
            for (int i = 0; i < tags.length; i++) {
                if (tags[i].equals("anchor")) {
                    displayTags.add("Anchor");
                } else if (tags[i].equals("appointed")) {
                    displayTags.add("Appointed");
                } else if (tags[i].equals("sameDayRepair")) {
                    displayTags.add("Same Day Repair");
                } else if (tags[i].equals("pickUp")) {
                    displayTags.add("Pick up Available");
                }
            }
            // When no tag matches, including an empty tags string, which splits to one empty
            // element, the tag line is hidden instead of left blank.
            if (displayTags.size() > 0) {
                viewHolder.tagsTextView.setText(TextUtils.join(", ", displayTags));
                viewHolder.tagsTextView.setVisibility(View.VISIBLE);
            } else {
                viewHolder.tagsTextView.setVisibility(View.GONE);
            }

            // The chevron is tinted on every bind, so reused and new rows look the same.
            viewHolder.chevronImageView.setColorFilter(getResources().getColor(R.color.accent));

            return convertView;
        }

        @Override
        public Filter getFilter() {
            // A new Filter is made on each call, so calls from different keystrokes share no
            // state.
            return new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    // Lowercasing both sides with a fixed locale makes the match case-insensitive.
                    // An empty query matches every workshop, because every string contains "".
                    String filterString = constraint.toString().toLowerCase(Locale.US);

                    FilterResults results = new FilterResults();

                    ArrayList filteredArray = new ArrayList();
                    // Filtering always starts from the full region list, not from the last result,
                    // so deleting characters widens the list again.
                    for (WorkshopModel workshop : workshops) {
                        String workshopName = workshop.getName().toLowerCase(Locale.US);
                        if (workshopName.contains(filterString)) {
                            filteredArray.add(workshop);
                        }
                    }

                    results.values = filteredArray;
                    results.count = filteredArray.size();

                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    // Replaces the shown list with the filter's result, and notifyDataSetChanged
                    // redraws the rows from it.
                    filteredWorkshops = (ArrayList<WorkshopModel>) results.values;
                    notifyDataSetChanged();
                }

            };
        }

    }

    /**
     * Caches the row's child views so that getView can rebind a recycled row without looking them
     * up again.
     */
    public static class WorkshopViewHolder {
        TextView nameTextView;
        TextView addressTextView;
        TextView locationTextView;
        TextView tagsTextView;
        ImageView chevronImageView;
    }

}
