/*
 * Collects the date and time a vehicle will enter the workshop for a claim, checks them and writes
 * them into the claim profile held by StoreManager. onCreate loads that profile, restores any
 * earlier choices and wires a date picker and a 24-hour time picker to the two read-only-style
 * fields. The date and the time are kept as two separate Date fields, and nextStep joins them into
 * one moment before validating. If validation passes, nextStep saves the profile and opens either
 * the submit screen or the sign-up screen, depending on whether an access token is stored.
 */
package com.solsarel.autocillin;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solsarel.autocillin.classes.CommonUtils;
import com.solsarel.autocillin.classes.DialogUtils;
import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.AddClaimProfileModel;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

public class AddClaimVehicleInWorkshopActivity extends AppCompatActivity {

    private TextView headerTextView;
    private EditText vehicleDateInWorkshopEditText, vehicleTimeInWorkshopEditText;
    /**
     * Each field stays null until the user picks a value or one is restored from the profile;
     * nextStep rejects the step while either is null.
     */
    private Date vehicleDateInWorkshop, vehicleTimeInWorkshop;
    /**
     * Shared claim state read from StoreManager; it is written back and saved only when nextStep
     * passes.
     */
    private AddClaimProfileModel addClaimProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle("Workshop Plan Schedule");

        setContentView(R.layout.activity_add_claim_vehicle_in_workshop);

        headerTextView = findViewById(R.id.add_claim_vehicle_in_workshop_header_text_view);
        vehicleDateInWorkshopEditText = findViewById(R.id.add_claim_vehicle_in_workshop_date_edit_text);
        vehicleTimeInWorkshopEditText = findViewById(R.id.add_claim_vehicle_in_workshop_time_edit_text);

        // The screen cannot work without this profile, so a null profile shows an error dialog
        // that closes the activity when dismissed.
        addClaimProfile = StoreManager.getManager().getAddClaimProfile();

        if (addClaimProfile == null) {
            String message = "Data untuk melakukan klaim tidak ditemukan. Mohon ulang dari awal.";
            DialogUtils.showErrorDialog(this, message, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });

            // Returning here skips the restore and listener wiring, so the fields stay inert until
            // the dialog closes the activity.
            return;
        }

        // Restores earlier choices so that returning to this screen shows them, and clears any
        // error left on the field.
        if (addClaimProfile.getVehicleDateInWorkshop() != null) {
            vehicleDateInWorkshop = addClaimProfile.getVehicleDateInWorkshop();
            vehicleDateInWorkshopEditText.setText(CommonUtils.formatDisplayDate(vehicleDateInWorkshop));
            vehicleDateInWorkshopEditText.setError(null);
        }

        if (addClaimProfile.getVehicleTimeInWorkshop() != null) {
            vehicleTimeInWorkshop = addClaimProfile.getVehicleTimeInWorkshop();
            vehicleTimeInWorkshopEditText.setText(CommonUtils.formatDisplayTime(vehicleTimeInWorkshop));
            vehicleTimeInWorkshopEditText.setError(null);
        }

        vehicleDateInWorkshopEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker opens on the stored date if there is one, otherwise on the current
                // date.
                final Calendar calendar = Calendar.getInstance();
                if (vehicleDateInWorkshop != null) {
                    calendar.setTime(vehicleDateInWorkshop);
                }
                int yy = calendar.get(Calendar.YEAR);
                int mm = calendar.get(Calendar.MONTH);
                int dd = calendar.get(Calendar.DAY_OF_MONTH);

                DatePickerDialog datePicker = new DatePickerDialog(
                        AddClaimVehicleInWorkshopActivity.this,
                        new DatePickerDialog.OnDateSetListener() {
                            @Override
                            public void onDateSet(DatePicker view, int year, int month, int date) {
                                // The callback is acted on only while the picker view is still
                                // shown.
                                if (view.isShown()) {
                                    // The picked day is set to 00:01 with zero seconds, while
                                    // today below is set to 00:00 and keeps the current seconds.
                                    // Example: picking today gives 00:01:00 against 00:00:ss,
                                    // which is not before, so it is accepted; picking yesterday is
                                    // rejected.
                                    GregorianCalendar pickedCalendar = new GregorianCalendar(year, month, date);
                                    pickedCalendar.set(Calendar.HOUR_OF_DAY, 0);
                                    pickedCalendar.set(Calendar.MINUTE, 1);
                                    Date pickedDate = pickedCalendar.getTime();

                                    GregorianCalendar todayCalendar = new GregorianCalendar();
                                    todayCalendar.setTime(new Date());
                                    todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
                                    todayCalendar.set(Calendar.MINUTE, 0);
                                    Date today = todayCalendar.getTime();

                                    // Only the day is checked here; whether the time on that day
                                    // has passed is checked in nextStep.
                                    if (pickedDate.before(today)) {
                                        String message = "Tanggal yang sudah berlalu tidak dapat dipilih";
                                        DialogUtils.showErrorDialog(AddClaimVehicleInWorkshopActivity.this, message);
                                    } else {
                                        vehicleDateInWorkshop = pickedDate;

                                        vehicleDateInWorkshopEditText.setText(CommonUtils.formatDisplayDate(vehicleDateInWorkshop));
                                        vehicleDateInWorkshopEditText.setError(null);
                                    }
                                }
                            }
                        }, yy, mm, dd);

                datePicker.show();
            }
        });

        vehicleTimeInWorkshopEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Opens on the stored time if set, otherwise on the current time.
                final Calendar calendar = Calendar.getInstance();
                if (vehicleTimeInWorkshop != null) {
                    calendar.setTime(vehicleTimeInWorkshop);
                }
                int hh = calendar.get(Calendar.HOUR_OF_DAY);
                int mm = calendar.get(Calendar.MINUTE);

                TimePickerDialog timePicker = new TimePickerDialog(
                        AddClaimVehicleInWorkshopActivity.this,
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hours, int minutes) {
                                if (view.isShown()) {
                                    // Starts from the current date and moment, replacing only hour
                                    // and minute, so this Date carries today's date and its time
                                    // part is the only part nextStep uses.
                                    GregorianCalendar pickedCalendar = new GregorianCalendar();
                                    pickedCalendar.set(Calendar.HOUR_OF_DAY, hours);
                                    pickedCalendar.set(Calendar.MINUTE, minutes);

                                    int hh = pickedCalendar.get(Calendar.HOUR_OF_DAY);
                                    int mm = pickedCalendar.get(Calendar.MINUTE);

                                    // Only 08:00 to 17:00 is accepted
                                    if (hh < 8 || hh > 17 || (hh == 17 && mm > 0)) {
                                        // Example: 17:00 passes because the minute is 0, 17:30
                                        // fails on the third clause, and 07:59 fails on hours
                                        // below 8.
                                        String message = "Jam masuk kendaraan ke workshop harus antara jam 8 pagi sampai jam 5 sore";
                                        DialogUtils.showErrorDialog(AddClaimVehicleInWorkshopActivity.this, message);
                                    } else {

                                        vehicleTimeInWorkshop = pickedCalendar.getTime();
                                        vehicleTimeInWorkshopEditText.setText(CommonUtils.formatDisplayTime(vehicleTimeInWorkshop));
                                        vehicleTimeInWorkshopEditText.setError(null);

                                    }
                                }
                            }
                        }, hh, mm, true);

                timePicker.show();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add_claim_vehicle_in_workshop, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Both branches still fall through to the superclass call, whose result is returned.
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.action_add_claim_vehicle_in_workshop_next) {
            nextStep();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs all checks before deciding, so several errors can be set at once; later checks
     * overwrite earlier error text on the same field.
     */
    public void nextStep() {
        boolean ok = true;

        if (vehicleDateInWorkshopEditText.getText().toString().equals("")) {
            ok = false;
            vehicleDateInWorkshopEditText.setError("Tanggal masuk kendaraan ke workshop harus diisi");
        }
        if (vehicleTimeInWorkshopEditText.getText().toString().equals("")) {
            ok = false;
            vehicleTimeInWorkshopEditText.setError("Jam masuk kendaraan ke workshop harus diisi");
        }

        // The combined past-moment check runs only when both fields show text.
        if (!vehicleDateInWorkshopEditText.getText().toString().equals("") && !vehicleTimeInWorkshopEditText.getText().toString().equals("")) {
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                // The date part of one Date and the time part of the other are formatted, joined
                // with a space and parsed as one local moment.
                Date vehicleDateTimeInWorkshop = sdf.parse(CommonUtils.formatStandardDate(vehicleDateInWorkshop) + " " + CommonUtils.formatStandardTime(vehicleTimeInWorkshop));

                Date today = new Date();

                // Example: today with 09:00 picked, checked at 10:30, is in the past, so both
                // fields are flagged.
                if (vehicleDateTimeInWorkshop.before(today)) {
                    ok = false;
                    vehicleDateInWorkshopEditText.setError("Tanggal dan jam masuk kendaraan ke workshop sudah berlalu");
                    vehicleTimeInWorkshopEditText.setError("Tanggal dan jam masuk kendaraan ke workshop sudah berlalu");
                }

            } catch (Exception e) {
            }
        }

        // These null checks catch a field that shows text without a matching stored value.
        if (vehicleDateInWorkshop == null) {
            ok = false;
            vehicleDateInWorkshopEditText.setError("Harap set ulang tanggal masuk kendaraan ke workshop");
        }

        if (vehicleTimeInWorkshop == null) {
            ok = false;
            vehicleTimeInWorkshopEditText.setError("Harap set ulang jam masuk kendaraan ke workshop");
        }

        if (ok) {
            // Clears errors set by earlier attempts before leaving the screen.
            vehicleDateInWorkshopEditText.setError(null);
            vehicleTimeInWorkshopEditText.setError(null);

            addClaimProfile.setVehicleDateInWorkshop(vehicleDateInWorkshop);
            addClaimProfile.setVehicleTimeInWorkshop(vehicleTimeInWorkshop);

            StoreManager.getManager().setAddClaimProfile(addClaimProfile);
            // Persists the updated profile before starting the next screen.
            StoreManager.getManager().save(this);

            // A non-empty access token goes to the submit screen; an empty one goes to sign-up
            // first.
            if (!StoreManager.getManager().getAccessToken().equals("")) {
                startActivity(new Intent(this, AddClaimSubmitActivity.class));
            } else {
                startActivity(new Intent(this, AddClaimSignUpActivity.class));
            }
        } else {
            // Only one dialog is shown; the date field's error takes precedence over the time
            // field's.
            if (vehicleDateInWorkshopEditText.getError() != null) {
                vehicleDateInWorkshopEditText.requestFocus();
                DialogUtils.showErrorDialog(this, vehicleDateInWorkshopEditText.getError().toString());
            } else if (vehicleTimeInWorkshopEditText.getError() != null) {
                vehicleTimeInWorkshopEditText.requestFocus();
                DialogUtils.showErrorDialog(this, vehicleTimeInWorkshopEditText.getError().toString());
            }
        }
    }
}
