/*
 * Lists the saved claim profiles from StoreManager as rows that can slide open to show a delete
 * action. The floating button adds a blank profile and saves the list, and the menu's edit item
 * opens or closes every row at once. Tapping a row stores it, with its index, as the current
 * profile, then opens verification if it has no policy number or the claim form if it does. Slide
 * state lives in each profile model, so a row shows the right state when its view is rebound.
 */
package com.solsarel.autocillin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.AddClaimProfileModel;
import com.d.lib.slidelayout.SlideLayout;
import com.d.lib.slidelayout.SlideManager;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.util.ArrayList;

public class AddClaimProfileActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private ListView listView;
    private AddClaimProfileAdapter addClaimProfileAdapter;
    /**
     * True while all rows are held open for deletion. The toggle and the delete handler both
     * change it.
     */
    private boolean editMode = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_claim_profile);

        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        toolbarTitle.setText("Ajukan klaim");

        listView = findViewById(R.id.add_claim_profile_list_view);

        ArrayList<AddClaimProfileModel> addClaimProfiles = StoreManager.getManager().getAddClaimProfiles();
        // An empty list gets one blank profile so there is always a row to tap. This step does not
        // save, so the blank profile is stored only if a later action saves the list.
        if (addClaimProfiles.size() == 0) {
            addClaimProfiles.add(new AddClaimProfileModel());
        }

        addClaimProfileAdapter = new AddClaimProfileAdapter(this, addClaimProfiles);
        listView.setAdapter(addClaimProfileAdapter);

        FloatingActionButton addClaimProfileFab = findViewById(R.id.add_claim_profile_fab);
        addClaimProfileFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddClaimProfileModel newAddClaimProfile = new AddClaimProfileModel();
                ArrayList<AddClaimProfileModel> addClaimProfiles = StoreManager.getManager().getAddClaimProfiles();
                addClaimProfiles.add(newAddClaimProfile);
                StoreManager.getManager().setAddClaimProfiles(addClaimProfiles);
                StoreManager.getManager().save(AddClaimProfileActivity.this);

                // The adapter is rebuilt from its list on notify, so the new row appears without
                // creating a new adapter.
                addClaimProfileAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // This adds item to the ActionBar
        getMenuInflater().inflate(R.menu.menu_add_claim_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_add_claim_profile_edit) {
            // The title shows the next action: entering edit mode sets "Done", leaving it sets
            // "Edit".
            item.setTitle(editMode ? "Edit" : "Done");

            ArrayList<AddClaimProfileModel> addClaimProfiles = StoreManager.getManager().getAddClaimProfiles();
            for (int i = 0; i < addClaimProfiles.size(); i++) {
                AddClaimProfileModel addClaimProfile = addClaimProfiles.get(i);
                // Each model gets the new slide state. getView reads it when rows are redrawn, so
                // every row follows edit mode.
                addClaimProfile.setSwipeLayoutOpen(!editMode);
                addClaimProfiles.set(i, addClaimProfile);
            }
            addClaimProfileAdapter.notifyDataSetChanged();

            editMode = !editMode;
        }

        return super.onOptionsItemSelected(item);
    }

    public class AddClaimProfileAdapter extends ArrayAdapter<AddClaimProfileModel> {
        /**
         * Shared by all rows, so a state change in one row's slide layout is coordinated with the
         * others.
         */
        private SlideManager manager = new SlideManager();

        public AddClaimProfileAdapter(Context context, ArrayList<AddClaimProfileModel> addClaimProfiles) {
            super(context, 0, addClaimProfiles);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final AddClaimProfileViewHolder viewHolder;
            final AddClaimProfileModel addClaimProfile = getItem(position);

            // A recycled view is reused only if its tag is this holder type. Otherwise a new row
            // is inflated and its views are looked up once.
            if (convertView != null && convertView.getTag() instanceof AddClaimProfileViewHolder) {
                viewHolder = (AddClaimProfileViewHolder) convertView.getTag();
            } else {
                convertView = getLayoutInflater().inflate(R.layout.li_claim_profile, parent, false);
                viewHolder = new AddClaimProfileViewHolder();
                viewHolder.slideLayout = convertView.findViewById(R.id.li_claim_profile_slide_layout);
                viewHolder.frontLayout = convertView.findViewById(R.id.li_claim_profile_front_layout);
                viewHolder.iconImageView = convertView.findViewById(R.id.li_claim_profile_icon_image_view);
                viewHolder.titleTextView = convertView.findViewById(R.id.li_claim_profile_title_text_view);
                viewHolder.valueTextView = convertView.findViewById(R.id.li_claim_profile_value_text_view);
                viewHolder.deleteTextView = convertView.findViewById(R.id.li_claim_profile_delete_text_view);
                convertView.setTag(viewHolder);
            }

            // The slide state is set from the model on every bind, because a recycled view still
            // shows the state of the row it last held.
            viewHolder.slideLayout.setOpen(addClaimProfile.isSwipeLayoutOpen(), false);
            // The listener is replaced on each bind so it updates the model of the row now shown,
            // not the one the view held before.
            viewHolder.slideLayout.setOnStateChangeListener(new SlideLayout.OnStateChangeListener() {
                @Override
                public void onChange(SlideLayout slideLayout, boolean open) {
                    // Store swipe layout state into memory
                    addClaimProfile.setSwipeLayoutOpen(open);

                    // Close other swipe layout
                    manager.onChange(slideLayout, open);
                }

                @Override
                public boolean closeAll(SlideLayout slideLayout) {
                    // Close slided views
                    return manager.closeAll(slideLayout);
                }
            });

            String title;
            String value;
            // An empty license number marks a blank profile, which shows placeholder text instead
            // of license and policy numbers.
            if (addClaimProfile.getCarLicenseNumber().equals("")) {
                title = "Form Klaim Baru";
                value = "Isi dengan profile baru";
            } else {
                title = addClaimProfile.getCarLicenseNumber();
                value = addClaimProfile.getPolicyNumber();
            }

            viewHolder.titleTextView.setText(title);
            viewHolder.valueTextView.setText(value);

            viewHolder.deleteTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ArrayList<AddClaimProfileModel> addClaimProfiles = StoreManager.getManager().getAddClaimProfiles();

                    // Removes by the position captured when this row was last bound.
                    addClaimProfiles.remove(position);

                    StoreManager.getManager().setAddClaimProfiles(addClaimProfiles);
                    StoreManager.getManager().save(AddClaimProfileActivity.this);

                    addClaimProfileAdapter.notifyDataSetChanged();

                    // Exit edit mode
                    editMode = false;
                    invalidateOptionsMenu();
                }
            });

            viewHolder.frontLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The current profile and its index are stored for later screens; the failure
                    // screen writes the updated profile back at this index.
                    StoreManager.getManager().setAddClaimProfile(addClaimProfile);
                    StoreManager.getManager().setSelectedAddClaimProfileIndex(position);

                    // A profile with no policy number goes to verification first; one with a
                    // policy number goes straight to the claim form.
                    if (addClaimProfile.getPolicyNumber().equals("")) {
                        Intent intent = new Intent(AddClaimProfileActivity.this, AddClaimVerifyActivity.class);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(AddClaimProfileActivity.this, AddClaimActivity.class);
                        startActivity(intent);
                    }
                }
            });

            return convertView;
        }
    }

    /**
     * Caches a row's views so recycled rows skip findViewById.
     */
    public static class AddClaimProfileViewHolder {
        SlideLayout slideLayout;
        RelativeLayout frontLayout;
        ImageView iconImageView;
        TextView titleTextView;
        TextView valueTextView;
        TextView deleteTextView;
    }
}
