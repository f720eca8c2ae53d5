/*
 * Shows the details of one SPK for a vehicle. The licence plate, machine number and chassis number
 * come as string extras from the launching intent, and a list of kind-of-loss entries comes as a
 * serializable extra. That list is shown through the inner RecyclerView adapter only when it is
 * present and non-empty; otherwise the list view is hidden. The toolbar's up button closes the
 * screen.
 */
package com.solsarel.autocillin;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solsarel.autocillin.models.TicketKindOfLossModel;

import java.util.ArrayList;
import java.util.List;

public class TicketSpkDetailActivity extends AppCompatActivity {

    private TextView licensePlateTextView;
    private TextView vehicleTypeTextView;
    private TextView machineNumberTextView;
    private TextView chassisNumberTextView;

    private ArrayList<TicketKindOfLossModel> kindOfLoses;
    private RecyclerView kindOfLosesRv;

    private Toolbar toolbar;
    private TextView toolbarTitle;

    private KindOfLosesAdapter kindOfLosesAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.activity_ticket_spk_detail);
        this.toolbar = findViewById(R.id.toolbar);
        this.toolbarTitle = findViewById(R.id.toolbar_title);

        setSupportActionBar(this.toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The default title is turned off so that only the custom toolbar TextView shows a
            // title.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        this.toolbarTitle.setText("SPK detail");

        this.licensePlateTextView = findViewById(R.id.license_plate_text_view);
        this.vehicleTypeTextView = findViewById(R.id.vehicle_type_text_view);
        this.machineNumberTextView = findViewById(R.id.machine_number_text_view);
        this.chassisNumberTextView = findViewById(R.id.chassis_number_text_view);

        this.kindOfLosesRv = findViewById(R.id.rv_ticket_kind_of_loses);

        Intent intent = getIntent();

        final String licensePlate = intent.getStringExtra("licensePlate");
        final String machineNumber = intent.getStringExtra("machineNumber");
        final String chassisNumber = intent.getStringExtra("chassisNumber");

        this.kindOfLoses = new ArrayList<TicketKindOfLossModel>();

        // The extra must hold an ArrayList of TicketKindOfLossModel; this cast replaces the empty
        // list created just above and leaves null when the extra is absent.
        this.kindOfLoses = (ArrayList<TicketKindOfLossModel>) getIntent().getSerializableExtra("kindOfLoses");

        // Null and empty lists are handled alike: no adapter is set and the RecyclerView is
        // hidden.
        if (this.kindOfLoses != null && !this.kindOfLoses.isEmpty()) {
            this.kindOfLosesAdapter = new KindOfLosesAdapter(this.kindOfLoses);
            this.kindOfLosesRv.setLayoutManager(new LinearLayoutManager(this));
            this.kindOfLosesRv.setAdapter(this.kindOfLosesAdapter);
            this.kindOfLosesRv.setVisibility(View.VISIBLE);
        } else {
            this.kindOfLosesRv.setVisibility(View.GONE);
        }

        this.licensePlateTextView.setText(licensePlate);
        // The vehicle type is always shown as a dash, since no extra supplies it.
        this.vehicleTypeTextView.setText("-");
        this.machineNumberTextView.setText(machineNumber);
        this.chassisNumberTextView.setText(chassisNumber);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            this.finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows one row per entry, with the entry's description and quantity as text; the row count
     * comes from the list given to the constructor.
     */
    public class KindOfLosesAdapter extends RecyclerView.Adapter<KindOfLosesAdapter.ViewHolder> {
        private List<TicketKindOfLossModel> kols;

        public KindOfLosesAdapter(List<TicketKindOfLossModel> kols) {
            this.kols = kols;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.li_kind_of_lose, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder viewHolder, int position) {
            // Binding reads the activity's kindOfLoses field, which is the same list onCreate
            // passes in as kols, so positions line up with getItemCount.
            TicketKindOfLossModel kindOfLoss = kindOfLoses.get(position);

            viewHolder.tvTitle.setText(kindOfLoss.getDescription());
            viewHolder.tvQuantity.setText(String.valueOf(kindOfLoss.getQuantity()));
        }

        @Override
        public int getItemCount() {
            return kols.size();
        }

        /**
         * Holds the two text views found once per inflated row, so binding does not search the
         * layout again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvTitle;
            TextView tvQuantity;

            public ViewHolder(View itemView) {
                super(itemView);

                this.tvTitle = itemView.findViewById(R.id.title_text_view);
                this.tvQuantity = itemView.findViewById(R.id.quantity_text_view);
            }
        }
    }
}
