/*
 * Shows a list of emergency contacts loaded from the server and lets the user act on one. onCreate
 * binds an EmergencyContactAdapter to an initially empty list and then calls
 * fetchEmergencyContacts. That method parses the JSON response with Gson and refills the same list
 * in place, so the adapter sees the new rows. Tapping a row with type "phone" opens the dialer
 * with its number; tapping any other row opens an email chooser addressed to its email.
 */
package com.solsarel.autocillin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solsarel.autocillin.classes.APIClient;
import com.solsarel.autocillin.classes.DialogUtils;
import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.EmergencyContactModel;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;

import java.util.ArrayList;
import java.util.List;

public class EmergencyContactActivity extends AppCompatActivity {
    private EmergencyContactAdapter emergencyContactAdapter;
    private ArrayList<EmergencyContactModel> emergencyContacts;
    private ListView listView;
    private Toolbar toolbar;
    private TextView toolbarTitle;

    /**
     * Renders each contact with an icon and a value chosen by its type. Any type other than
     * "phone" is rendered as an email contact.
     */
    public class EmergencyContactAdapter extends ArrayAdapter<EmergencyContactModel> {
        public EmergencyContactAdapter(Context context, ArrayList<EmergencyContactModel> arrayList) {
            super(context, 0, arrayList);
        }

        public View getView(int i, View view, ViewGroup viewGroup) {
            EmergencyContactViewHolder emergencyContactViewHolder;
            EmergencyContactModel emergencyContactModel = getItem(i);
            // A recycled row is reused only if its tag holds a view holder. Otherwise a fresh row
            // is inflated, and its child views are looked up once and cached in the tag.
            if (view == null || !(view.getTag() instanceof EmergencyContactViewHolder)) {
                view = EmergencyContactActivity.this.getLayoutInflater().inflate(R.layout.li_emergency_contact, viewGroup, false);
                emergencyContactViewHolder = new EmergencyContactViewHolder();
                emergencyContactViewHolder.iconImageView = view.findViewById(R.id.li_emergency_contact_icon_image_view);
                emergencyContactViewHolder.titleTextView = view.findViewById(R.id.li_emergency_contact_title_text_view);
                emergencyContactViewHolder.valueTextView = view.findViewById(R.id.li_emergency_contact_value_text_view);
                view.setTag(emergencyContactViewHolder);
            } else {
                emergencyContactViewHolder = (EmergencyContactViewHolder) view.getTag();
            }
            emergencyContactViewHolder.titleTextView.setText(emergencyContactModel.getTitle());
            // "phone" rows show the display form of the number, while the click handler dials
            // getPhoneNumber, so the two values can differ.
            if (emergencyContactModel.getType().equals("phone")) {
                emergencyContactViewHolder.iconImageView.setImageResource(R.drawable.cell_call);
                emergencyContactViewHolder.valueTextView.setText(emergencyContactModel.getDisplayPhoneNumber());
            } else {
                emergencyContactViewHolder.iconImageView.setImageResource(R.drawable.cell_mail);
                emergencyContactViewHolder.valueTextView.setText(emergencyContactModel.getEmail());
            }
            return view;
        }
    }

    /**
     * Caches a row's child views so getView does not call findViewById again for a reused row.
     */
    public static class EmergencyContactViewHolder {
        ImageView iconImageView;
        TextView titleTextView;
        TextView valueTextView;
    }

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_emergency_contact);
        this.toolbar = findViewById(R.id.toolbar);
        this.toolbarTitle = findViewById(R.id.toolbar_title);
        setSupportActionBar(this.toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        this.toolbarTitle.setText("Zurich care");
        this.listView = findViewById(R.id.emergency_contact_list_view);
        this.emergencyContacts = new ArrayList<>();
        // The adapter wraps this same list object, so later in-place changes to emergencyContacts
        // are what it displays.
        this.emergencyContactAdapter = new EmergencyContactAdapter(this, this.emergencyContacts);
        this.listView.setAdapter(this.emergencyContactAdapter);
        this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
                EmergencyContactModel emergencyContactModel = (EmergencyContactModel) adapterView.getItemAtPosition(i);
                if (emergencyContactModel.getType().equals("phone")) {
                    // ACTION_DIAL only opens the dialer with the number filled in. The user still
                    // has to place the call.
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    intent.setData(Uri.parse("tel:" + emergencyContactModel.getPhoneNumber()));
                    EmergencyContactActivity.this.startActivity(intent);
                    return;
                }
                // Non-phone contacts go to a send intent with the address in EXTRA_EMAIL, wrapped
                // in a chooser so the user picks the mail app.
                Intent emailIntent = new Intent(Intent.ACTION_SEND);
                emailIntent.setType("plain/text");
                emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emergencyContactModel.getEmail()});
                EmergencyContactActivity.this.startActivity(Intent.createChooser(emailIntent, "Kirim email"));
            }
        });
        fetchEmergencyContacts();
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Shows a blocking progress dialog and requests the contact list. The callback dismisses the
     * dialog first and then either reports an error or replaces the list contents.
     */
    public void fetchEmergencyContacts() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Mengambil data...");
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        APIClient.getClient().getEmergencyContacts(this, new FutureCallback<Response<String>>() {
            public void onCompleted(Exception exc, Response<String> response) {
                progressDialog.dismiss();
                if (exc != null) {
                    DialogUtils.showExceptionDialog(EmergencyContactActivity.this, exc);
                } else if (response.getHeaders().code() == 200 && response.getHeaders().getHeaders().get("Content-Type").contains("application/json")) {
                    // The anonymous TypeToken subclass keeps the generic List type at runtime, so
                    // Gson builds EmergencyContactModel objects rather than plain maps.
                    List<EmergencyContactModel> list = StoreManager.getManager().getGson().fromJson(response.getResult(), new TypeToken<List<EmergencyContactModel>>() {
                    }.getType());
                    // The list is cleared, refilled and then notified, rather than replaced,
                    // because the adapter holds a reference to this exact list.
                    EmergencyContactActivity.this.emergencyContacts.clear();
                    EmergencyContactActivity.this.emergencyContacts.addAll(list);
                    EmergencyContactActivity.this.emergencyContactAdapter.notifyDataSetChanged();
                } else {
                    DialogUtils.showAPIExceptionDialog(EmergencyContactActivity.this, response.getResult());
                }
            }
        });
    }
}
