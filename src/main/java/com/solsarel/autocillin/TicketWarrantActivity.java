/*
 * Shows a read-only warranty screen for a repaired vehicle. It reads the plate, machine number,
 * chassis number and repair-finish date from the launching Intent and fills the text views with
 * them. It then derives a warranty end date 14 days after the finish date and labels the warranty
 * active or not by comparing that end date with the current time. The toolbar's up arrow closes
 * the screen.
 */
package com.solsarel.autocillin;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solsarel.autocillin.classes.CommonUtils;

import java.util.Calendar;
import java.util.Date;

public class TicketWarrantActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView toolbarTitle;

    private TextView licensePlateTextView, vehicleTypeTextView, machineNumberTextView, chassisNumberTextView, finishedFixDateTextView, warrantyStatusTextView, warrantyEndDateTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticket_warrant);

        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // The built-in title is hidden so that only the custom toolbarTitle view shows the
            // heading.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        toolbarTitle.setText("Ticket Warrant");

        licensePlateTextView = findViewById(R.id.license_plate_text_view);
        vehicleTypeTextView = findViewById(R.id.vehicle_type_text_view);
        machineNumberTextView = findViewById(R.id.machine_number_text_view);
        chassisNumberTextView = findViewById(R.id.chassis_number_text_view);
        finishedFixDateTextView = findViewById(R.id.finished_fix_date_text_view);
        warrantyStatusTextView = findViewById(R.id.warranty_status_text_view);
        warrantyEndDateTextView = findViewById(R.id.warranty_end_date_text_view);


        Intent intent = getIntent();
        String licensePlate = intent.getStringExtra("licensePlate");
        String machineNumber = intent.getStringExtra("machineNumber");
        String chassisNumber = intent.getStringExtra("chassisNumber");
        // The "finishedFixDate" extra must be a Date and must be present, because setTime below
        // throws on null.
        Date finishedFixDate = (Date) getIntent().getSerializableExtra("finishedFixDate");

        licensePlateTextView.setText(licensePlate);
        // The vehicle type is not read from the Intent, so it is always shown as a dash.
        vehicleTypeTextView.setText("-");
        machineNumberTextView.setText(machineNumber);
        chassisNumberTextView.setText(chassisNumber);
        finishedFixDateTextView.setText(CommonUtils.formatDisplayDate(finishedFixDate));

        // Warranty lasts 14 days after the repair was finished
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(finishedFixDate);
        // Adding to DAY_OF_MONTH rolls over into the next month, so day 25 of a 31-day month
        // becomes day 8. The time of day is kept.
        calendar.add(Calendar.DAY_OF_MONTH, 14);

        Date warrantyEndDate = calendar.getTime();
        warrantyEndDateTextView.setText(CommonUtils.formatDisplayDate(warrantyEndDate));

        Date today = new Date();
        // The status stays "Aktif" up to the exact end instant, including the finish time of day
        // on the last day.
        String warrantyStatus = today.after(warrantyEndDate) ? "Tidak Aktif" : "Aktif";
        warrantyStatusTextView.setText(warrantyStatus);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate.
        if (item.getItemId() == android.R.id.home) {
            finish();   // Handle the back button click
        }
        return super.onOptionsItemSelected(item);
    }
}
