/*
 * Collects a name and phone number, prefilled from the stored customer account, and posts them
 * with the device's latest location fix to the panic endpoint through APIClient. Once location
 * permission is granted, onResume registers this activity as listener on the enabled network and
 * GPS providers and onPause removes it, while onLocationChanged and onProviderEnabled keep
 * currentLocation up to date. The submit button calls submitPanic only when both fields are
 * non-empty and currentLocation is set. A progress dialog covers the request, and its callback
 * shows a success, exception or API error dialog.
 */
package com.solsarel.autocillin;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solsarel.autocillin.classes.APIClient;
import com.solsarel.autocillin.classes.DialogUtils;
import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.CustomerAccountModel;
import com.google.android.material.snackbar.Snackbar;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PanicActivity extends AppCompatActivity implements LocationListener {

    private Toolbar toolbar;
    private TextView toolbarTitle;

    private EditText nameEditText;
    private EditText handphoneEditText;
    private Button submitButton;

    private ProgressDialog progressDialog;
    /**
     * Indefinite bar asking the user to turn GPS on; held in a field so onProviderEnabled can
     * dismiss the one being shown.
     */
    private Snackbar gpsRequiredSnackBar;

    /*
     * Location attributes
     */
    private LocationManager locationManager;
    /**
     * Passed to requestLocationUpdates as the minimum gap between updates: 30000 ms (30 s) and 10
     * meters.
     */
    private final int REQUEST_LOCATION_UPDATES_MIN_TIME = 30000;
    private final int REQUEST_LOCATION_UPDATES_MIN_DISTANCE = 10;
    /**
     * Set only by the permission handler's onGranted; every LocationManager call checks it first,
     * because locationManager stays null until that handler runs.
     */
    private boolean locationPermissionGranted = false;
    /**
     * Latest fix, taken from a provider's last known location or from an update; null until the
     * first one arrives, and while null the submit button refuses to send.
     */
    private Location currentLocation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_panic);

        /*
         * Set toolbar
         */
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        toolbarTitle.setText("Layanan darurat");

        /*
         * Initialize attributes
         */
        currentLocation = null;

        /*
         * Initialize PanicActivity's views
         */
        nameEditText = findViewById(R.id.panic_name_edit_text);
        handphoneEditText = findViewById(R.id.panic_handphone_edit_text);
        submitButton = findViewById(R.id.panic_submit_button);

        /*
         * Set the views with the customer account data
         */
        final CustomerAccountModel accountModel = StoreManager.getManager().getAccount();
        // With no stored account the prefill is skipped and both fields start empty for the user
        // to type.
        if (accountModel != null) {
            nameEditText.setText(accountModel.getName());
            handphoneEditText.setText(accountModel.getHandphone1());
        }

        /*
         * PanicActivity's submit button event handler
         */
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checks run in the order name, phone, location and stop at the first failure;
                // only an exact empty string fails, so a field holding only spaces passes.
                if (nameEditText.getText().toString().equals("")) {
                    nameEditText.setError("Nama harus diisi");
                    nameEditText.requestFocus();
                } else if (handphoneEditText.getText().toString().equals("")) {
                    handphoneEditText.setError("Handphone harus diisi");
                    handphoneEditText.requestFocus();
                } else if (currentLocation == null) {
                    DialogUtils.showErrorDialog(PanicActivity.this, "Lokasi Anda belum terdeteksi, pastikan fitur lokasi GPS Anda aktif");
                } else {
                    submitPanic();
                }
            }
        });

        /*
         * Check location permission
         */
        Permissions.check(this, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, null, null, new PermissionHandler() {
            @Override
            public void onGranted() {
                locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                locationPermissionGranted = true;
            }

            @Override
            public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                Toast.makeText(context, R.string.permission_location_text, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen; every item, including that one, still falls
        // through to the superclass.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration is redone on each resume and undone in onPause, so updates only arrive
        // while this screen is in front.
        if (locationPermissionGranted) {
            requestLocationUpdatesAndFetch();
        }
    }

    @Override
    public void onPause() {
        // removeUpdates with this listener drops every provider it was registered on, network and
        // GPS alike.
        if (locationPermissionGranted && locationManager != null) {
            locationManager.removeUpdates(this);
        }
        super.onPause();
    }

    @Override
    public void onLocationChanged(Location location) {
        // Each update simply replaces the stored fix; no accuracy or age comparison is made.
        currentLocation = location;
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Only losing GPS brings up the prompt; a disabled network provider is ignored here.
        if (!LocationManager.GPS_PROVIDER.equals(provider)) return;
        gpsRequiredSnackBar = Snackbar.make(findViewById(android.R.id.content), "Nyalakan fitur GPS Anda untuk mengirim lokasi", Snackbar.LENGTH_INDEFINITE);
        gpsRequiredSnackBar.setAction("Nyalakan", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                startActivity(intent);
            }
        });
        gpsRequiredSnackBar.show();
    }

    @Override
    public void onProviderEnabled(String provider) {
        // Any provider coming back clears the GPS prompt; that provider is then registered and its
        // last known fix, if any, replaces currentLocation.
        if (gpsRequiredSnackBar != null && gpsRequiredSnackBar.isShown()) {
            gpsRequiredSnackBar.dismiss();
        }
        if (locationPermissionGranted) {
            locationManager.requestLocationUpdates(provider, REQUEST_LOCATION_UPDATES_MIN_TIME, REQUEST_LOCATION_UPDATES_MIN_DISTANCE, this);
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                currentLocation = location;
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * Registers network first, then GPS, each only if enabled, and reads its last known fix; a GPS
     * fix overwrites a network one because it is read second. Example: network enabled with a fix
     * and GPS enabled with none, so currentLocation gets the network fix. provider ends as the
     * last enabled one and stays empty only when neither is enabled, which shows the GPS prompt
     * instead.
     */
    public void requestLocationUpdatesAndFetch() {
        if (locationPermissionGranted) {
            String provider = "";
            Location bestLocation = null;
            if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                provider = LocationManager.NETWORK_PROVIDER;
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, REQUEST_LOCATION_UPDATES_MIN_TIME, REQUEST_LOCATION_UPDATES_MIN_DISTANCE, this);
                Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                if (location != null) {
                    bestLocation = location;
                }
            }
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                provider = LocationManager.GPS_PROVIDER;
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, REQUEST_LOCATION_UPDATES_MIN_TIME, REQUEST_LOCATION_UPDATES_MIN_DISTANCE, this);
                Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (location != null) {
                    bestLocation = location;
                }
            }
            // A null best fix leaves any earlier currentLocation in place rather than clearing it.
            if (!provider.equals("")) {
                if (bestLocation != null) {
                    currentLocation = bestLocation;
                }
            } else {
                gpsRequiredSnackBar = Snackbar.make(findViewById(android.R.id.content), "Nyalakan fitur GPS Anda untuk mengirim lokasi", Snackbar.LENGTH_INDEFINITE);
                gpsRequiredSnackBar.setAction("Nyalakan", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivity(intent);
                    }
                });
                gpsRequiredSnackBar.show();
            }
        }
    }

    /**
     * Sending form PanicActivity's data to web service
     */
    private void submitPanic() {
        // A new dialog is built per submission, and the callback dismisses whichever one the field
        // holds when the reply arrives.
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Mengirim data...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        // Cancelling the dialog hands this activity to APIClient.cancelAll, the same object passed
        // as first argument to sendPanic below.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                APIClient.getClient().cancelAll(PanicActivity.this);
            }
        });
        progressDialog.show();

        Map<String, String> parameters = new HashMap<>();
        parameters.put("name", nameEditText.getText().toString());
        parameters.put("handphone", handphoneEditText.getText().toString());
        if (currentLocation != null) {
            // Coordinates go as decimal strings of the double values, so a latitude of -6.2 is
            // sent as -6.2.
            parameters.put("latitude", String.valueOf(currentLocation.getLatitude()));
            parameters.put("longitude", String.valueOf(currentLocation.getLongitude()));
        } else {
            parameters.put("latitude", String.valueOf(0));
            parameters.put("longitude", String.valueOf(0));
        }

        APIClient.getClient().sendPanic(PanicActivity.this, parameters, new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                // The dialog is dismissed before any outcome is shown, on error and on success
                // alike.
                progressDialog.dismiss();
                if (e != null) {
                    DialogUtils.showExceptionDialog(PanicActivity.this, e);
                } else {
                    // Success needs both status 200 and a Content-Type containing
                    // application/json; any other reply passes its body text to the API error
                    // dialog.
                    if (result.getHeaders().code() == 200 && result.getHeaders().getHeaders().get("Content-Type").contains("application/json")) {
                        DialogUtils.showSuccessDialog(PanicActivity.this, "Data Anda telah berhasil terkirim, Zurich Rescue akan segera menghubungi Anda.");
                    } else {
                        DialogUtils.showAPIExceptionDialog(PanicActivity.this, result.getResult());
                    }
                }
            }
        });
    }
}
