package com.solsarel.autocillin;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

/**
 * The places of one category in two tabs: nearby (PlaceNearbyFragment) and by region
 * (PlaceRegionsFragment). The search in the toolbar filters both tabs' lists by name.
 */
public class PlaceListActivity extends AppCompatActivity {
    // Views
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private TabLayout tabLayout;
    private ViewPager viewPager;

    // Variables
    private String title;
    private int placeCategoryId;

    // Variables (fragment)
    private PlaceNearbyFragment placeNearbyFragment;
    private PlaceRegionsFragment placeRegionsFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        title = getIntent().getStringExtra("title");
        placeCategoryId = getIntent().getIntExtra("placeCategoryId", 0);

        setContentView(R.layout.activity_place_list);

        // Setup the toolbar
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        toolbarTitle.setText(title);

        // Setup the tabs; only the shown tab is resumed, so the nearby tab asks for location
        // updates only while it is shown.
        tabLayout = findViewById(R.id.place_list_tab_layout);
        viewPager = findViewById(R.id.place_list_view_pager);
        viewPager.setAdapter(new PlaceListPagerAdapter());
        tabLayout.setupWithViewPager(viewPager);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_place_by_region, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.action_place_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchMenuItem);

        // Both tabs are filtered on every keystroke, so switching tabs keeps the same query.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                filter(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                filter(newText);
                return true;
            }
        });

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Filters the list of each tab whose view exists; a tab's adapter is made with its view.
     */
    private void filter(String query) {
        if (placeNearbyFragment != null && placeNearbyFragment.getAdapter() != null) {
            placeNearbyFragment.getAdapter().search(query);
        }

        if (placeRegionsFragment != null && placeRegionsFragment.getAdapter() != null) {
            placeRegionsFragment.getAdapter().search(query);
        }
    }

    public class PlaceListPagerAdapter extends FragmentPagerAdapter {
        public PlaceListPagerAdapter() {
            super(getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                return PlaceNearbyFragment.newInstance();
            } else {
                return PlaceRegionsFragment.newInstance();
            }
        }

        /**
         * Also gets the fragments that the fragment manager restored; each is given the category
         * here, before its view (and its fetch) is made.
         */
        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            Fragment fragment = (Fragment) super.instantiateItem(container, position);

            if (fragment instanceof PlaceNearbyFragment) {
                placeNearbyFragment = (PlaceNearbyFragment) fragment;
                placeNearbyFragment.setPlaceCategoryId(placeCategoryId);
            } else {
                placeRegionsFragment = (PlaceRegionsFragment) fragment;
                placeRegionsFragment.setPlaceCategoryId(placeCategoryId);
                placeRegionsFragment.setTitle(title);
            }

            return fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return position == 0 ? "Terdekat" : "Per wilayah";
        }
    }
}
