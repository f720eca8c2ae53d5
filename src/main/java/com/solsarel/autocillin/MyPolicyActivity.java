/*
 * Shows the account's policy details in a card, fetched once when the screen opens. onCreate binds
 * each text view and then calls fetchPolicy. fetchPolicy hides the card behind a progress bar and
 * requests the policy with an empty query map. On a 200 JSON reply it parses one PolicyModel and
 * copies its fields into the text views. Network errors and other replies go to the shared error
 * dialogs.
 */
package com.solsarel.autocillin;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;

import com.solsarel.autocillin.classes.APIClient;
import com.solsarel.autocillin.classes.CommonUtils;
import com.solsarel.autocillin.classes.DialogUtils;
import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.PolicyModel;
import com.google.gson.Gson;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;

import java.util.HashMap;

public class MyPolicyActivity extends AppCompatActivity {

    // Stored variable(s)
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private ProgressBar progressBar;
    private CardView cardView;
    private TextView policyNumberTextView;
    private TextView licensePlateTextView;
    private TextView vehicleTypeTextView;
    private TextView machineNumberTextView;
    private TextView chassisNumberTextView;
    private TextView mainProtectionTextView;
    private TextView additionalProtectionTextView;
    private TextView policyPeriodTextView;

    // State variable(s)
    private PolicyModel policy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Init view(s)
        setContentView(R.layout.activity_my_policy);
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        toolbarTitle.setText("Polis saya");
        progressBar = findViewById(R.id.progress_bar);
        cardView = findViewById(R.id.card_view);
        policyNumberTextView = findViewById(R.id.policy_no_edit_text);
        licensePlateTextView = findViewById(R.id.license_plate_edit_text);
        vehicleTypeTextView = findViewById(R.id.vehicle_type_edit_text);
        machineNumberTextView = findViewById(R.id.machine_no_edit_text);
        chassisNumberTextView = findViewById(R.id.chassis_number_edit_text);
        mainProtectionTextView = findViewById(R.id.main_protection_edit_text);
        additionalProtectionTextView = findViewById(R.id.additional_protection_edit_text);
        policyPeriodTextView = findViewById(R.id.policy_period_edit_text);

        // Fetch policy
        fetchPolicy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The toolbar's up arrow closes this screen; the superclass still receives the item
            // afterwards.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    private void fetchPolicy() {
        // Show progress bar
        progressBar.setVisibility(View.VISIBLE);
        // The card stays hidden until the request finishes, so it is not visible before any data
        // arrives.
        cardView.setVisibility(View.GONE);

        // Fetch policy
        HashMap<String, String> query = new HashMap<String, String>();
        // Runs asynchronously; the callback below hides the progress bar and fills the views when
        // the reply comes back.
        APIClient.getClient().getPolicy(this, query, new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception error, Response<String> response) {
                // Hide progress bar
                progressBar.setVisibility(View.GONE);
                // The card is made visible on every outcome, errors included. In that case its
                // views keep whatever text they already held.
                cardView.setVisibility(View.VISIBLE);

                if (error != null) {
                    DialogUtils.showExceptionDialog(MyPolicyActivity.this, error);
                } else {
                    // Only a 200 reply with a JSON content type is parsed; any other body is
                    // handed to the API error dialog.
                    if (response.getHeaders().code() == 200 && response.getHeaders().getHeaders().get("Content-Type").contains("application/json")) {
                        Gson gson = StoreManager.getManager().getGson();
                        // The body is a single JSON object, parsed with StoreManager's Gson into
                        // the policy field, which keeps the model after the views are filled.
                        policy = gson.fromJson(response.getResult(), PolicyModel.class);
                        policyNumberTextView.setText(policy.getPolicyNumber());
                        licensePlateTextView.setText(policy.getLicensePlateNumber());
                        vehicleTypeTextView.setText(policy.getVehicleType());
                        machineNumberTextView.setText(policy.getMachineNumber());
                        chassisNumberTextView.setText(policy.getChassisNumber());
                        mainProtectionTextView.setText(policy.getMainCoverage());
                        additionalProtectionTextView.setText(policy.getAdditionalCoverage());
                        // Both dates go through CommonUtils.formatDisplayDate and are joined by
                        // space, hyphen, space, giving text of the form start - end.
                        policyPeriodTextView.setText(CommonUtils.formatDisplayDate(policy.getStartDate()) + " - " + CommonUtils.formatDisplayDate(policy.getEndDate()));
                    } else {
                        DialogUtils.showAPIExceptionDialog(MyPolicyActivity.this, response.getResult());
                    }
                }
            }
        });
    }
}
