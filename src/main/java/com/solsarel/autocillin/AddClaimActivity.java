/*
 * Collects the incident report for a new claim (reporter, vehicle and incident details), validates
 * it, writes it into the shared claim profile held by StoreManager, and then opens the document
 * step. On creation it fetches submit-preparation data from the API, caches the province, region
 * and terms data in StoreManager, fills the form from the stored claim profile, and may offer to
 * fill it from the signed-in account, which also downloads that account's image files one after
 * another. Picker dialogs keep the chosen incident type index, date, time, province id and region
 * id in fields that nextStep later reads. The location icon asks for location permission,
 * registers the activity for location updates, and sends the coordinates to the API to resolve a
 * region and its province. The menu's next action checks camera permission before nextStep runs,
 * and onDestroy removes any location updates that were registered.
 */
package com.solsarel.autocillin;

import android.Manifest;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.MenuHost;
import androidx.core.view.MenuProvider;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.solsarel.autocillin.classes.APIClient;
import com.solsarel.autocillin.classes.CommonUtils;
import com.solsarel.autocillin.classes.DialogUtils;
import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.AddClaimProfileModel;
import com.solsarel.autocillin.models.CustomerAccountModel;
import com.solsarel.autocillin.models.PrepareSubmitDataModel;
import com.solsarel.autocillin.models.ProvinceModel;
import com.solsarel.autocillin.models.RegionModel;
import com.solsarel.autocillin.utils.KeyboardHandlerUtil;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Implements LocationListener so the activity itself can be passed to requestLocationUpdates; the
 * MenuHost methods at the end are empty overrides, so the options menu comes only from
 * onCreateOptionsMenu.
 */
public class AddClaimActivity extends AppCompatActivity implements LocationListener, MenuHost {

    /**
     * Request code that onRequestPermissionsResult matches to resume the next step after the
     * camera prompt.
     */
    private static final int CAMERA_PERMISSION_REQUEST_CODE = 100;

    /**
     * Shared by readLocation, fetchPrepareSubmit and fillWithSignedInAccount, each of which
     * assigns a new dialog; every callback dismisses whatever dialog the field holds when it runs.
     */
    private ProgressDialog progressDialog;
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private ScrollView mainScrollView;
    private EditText nameEditText;
    private EditText emailEditText;
    private EditText handphone1EditText;
    private EditText handphone2EditText;
    private EditText driverNameEditText;
    private EditText carLicenseNumberFirstEditText;
    private EditText carLicenseNumberMiddleEditText;
    private EditText carLicenseNumberLastEditText;
    private EditText chassisNumberEditText;
    private EditText machineNumberEditText;
    private EditText policyNumberEditText;
    private EditText incidentTypeEditText;
    private EditText incidentDateEditText;
    private EditText incidentTimeEditText;
    private EditText incidentProvinceEditText;
    private EditText incidentRegionEditText;
    private EditText incidentDescriptionEditText;
    /**
     * Ordered pairs of the key stored in the profile and the label shown in the picker; list
     * position is the index the picker reports.
     */
    private ArrayList<Map.Entry<String, String>> incidentTypes;
    /**
     * Index into incidentTypes from the picker's which; nextStep reads the key at this index only
     * after checking that the field's text is not empty.
     */
    private int incidentTypeIndex;
    /**
     * The chosen day at 00:00; only its date part is used when combined with incidentTime.
     */
    private Date incidentDate;
    /**
     * Today's date with the chosen hour and minute; only its HH:mm part is used when combined with
     * incidentDate.
     */
    private Date incidentTime;
    /**
     * Zero means no province chosen, which makes the region picker refuse to open.
     */
    private int incidentProvinceId;
    /**
     * Zero means no region chosen, and nextStep will not save while it stays zero.
     */
    private int incidentRegionId;
    /**
     * Read from StoreManager in onCreate; fillWithAddClaimData handles a null value, and nextStep
     * writes the form back into it before saving.
     */
    private AddClaimProfileModel addClaimProfile;
    private ImageView locationImageView;

    /**
     * Stays null until location permission is granted, which is why onDestroy checks it before
     * removing updates.
     */
    private LocationManager locationManager;
    /**
     * Minimum interval of 30,000 ms (30 s) and minimum movement of 10 m between location updates.
     */
    private final int REQUEST_LOCATION_UPDATES_MIN_TIME = 1000 * 30;
    private final int REQUEST_LOCATION_UPDATES_MIN_DISTANCE = 10;
    /**
     * Set on grant so that onProviderEnabled only registers for a newly enabled provider after
     * permission was given.
     */
    private boolean locationPermissionGranted = false;
    /**
     * Latest known fix; readLocation sends it, and onLocationChanged and onProviderEnabled
     * overwrite it.
     */
    private Location currentLocation;

    /**
     * Queue of pending downloads; startDownloadTask always works on the head and removes it only
     * after it succeeds.
     */
    private ArrayList<DownloadTask> downloadTasks;

    /**
     * One file to download: id decides which profile path receives the saved file, and the URL and
     * path feed the Ion request.
     */
    private class DownloadTask {
        private String id;
        private String title;
        private String downloadUrl;
        private String saveFilePath;

        private DownloadTask(String id, String title, String downloadUrl, String saveFilePath) {
            this.id = id;
            this.title = title;
            this.downloadUrl = downloadUrl;
            this.saveFilePath = saveFilePath;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public String getId() {
            return id;
        }

        public String getSaveFilePath() {
            return saveFilePath;
        }

        public String getTitle() {
            return title;
        }

        public void setDownloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setSaveFilePath(String saveFilePath) {
            this.saveFilePath = saveFilePath;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: views are bound before the pickers and fetchPrepareSubmit use them, and
        // the listeners are attached last.
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_add_claim);

        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);

        // The action bar shows the up arrow but no title of its own; the visible title is the
        // custom toolbar TextView.
        if(getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setTitle("");
        }

        toolbarTitle.setText("Input incident report");

        setTitle("Input incident report");

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        mainScrollView = findViewById(R.id.add_claim_main_scroll_view);
        nameEditText = findViewById(R.id.add_claim_name_edit_text);
        emailEditText = findViewById(R.id.add_claim_email_edit_text);
        handphone1EditText = findViewById(R.id.add_claim_handphone1_edit_text);
        handphone2EditText = findViewById(R.id.add_claim_handphone2_edit_text);
        driverNameEditText = findViewById(R.id.add_claim_driver_name_edit_text);
        carLicenseNumberFirstEditText = findViewById(R.id.add_claim_car_license_number_first_edit_text);
        carLicenseNumberMiddleEditText = findViewById(R.id.add_claim_car_license_number_middle_edit_text);
        carLicenseNumberLastEditText = findViewById(R.id.add_claim_car_license_number_last_edit_text);
        chassisNumberEditText = findViewById(R.id.add_claim_chassis_number_edit_text);
        machineNumberEditText = findViewById(R.id.add_claim_machine_number_edit_text);
        policyNumberEditText = findViewById(R.id.add_claim_policy_number_edit_text);
        incidentTypeEditText = findViewById(R.id.add_claim_incident_type_edit_text);
        incidentDateEditText = findViewById(R.id.add_claim_incident_date_edit_text);
        incidentTimeEditText = findViewById(R.id.add_claim_incident_time_edit_text);
        incidentProvinceEditText = findViewById(R.id.add_claim_incident_province_edit_text);
        incidentRegionEditText = findViewById(R.id.add_claim_incident_region_edit_text);
        incidentDescriptionEditText = findViewById(R.id.add_claim_incident_description_edit_text);
        locationImageView = findViewById(R.id.add_claim_location_image_view);

        // Hands the scroll view id and every form field to KeyboardHandlerUtil; the description,
        // the form's last field, also gets the separate bottom-field setup.
        KeyboardHandlerUtil.setupModernKeyboardHandling(this, R.id.add_claim_main_scroll_view,
                nameEditText, emailEditText, handphone1EditText, handphone2EditText,
                driverNameEditText, carLicenseNumberFirstEditText, carLicenseNumberMiddleEditText,
                carLicenseNumberLastEditText, chassisNumberEditText, machineNumberEditText,
                policyNumberEditText, incidentTypeEditText, incidentDateEditText,
                incidentTimeEditText, incidentProvinceEditText, incidentRegionEditText,
                incidentDescriptionEditText);
        
        KeyboardHandlerUtil.setupBottomFieldHandling(this, R.id.add_claim_main_scroll_view, incidentDescriptionEditText);

        // The status bar colour and layout flags are set directly only below API 35; from 35 on
        // this block is skipped.
        if(Build.VERSION.SDK_INT < 35) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.zurich_dark_blue));
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        if(Build.VERSION.SDK_INT >= 30 && Build.VERSION.SDK_INT < 35) {
            // Only apply WindowInsets for older Android versions
            ViewCompat.setOnApplyWindowInsetsListener(findViewById(android.R.id.content), (v, insets) -> {
                // Only the top system-bar inset is applied as padding, the other sides keep their
                // existing padding, and returning CONSUMED stops the insets from reaching child
                // views.
                Insets insetsBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
                v.setPadding(v.getPaddingLeft(), insetsBars.top, v.getPaddingRight(), v.getPaddingBottom());

                return WindowInsetsCompat.CONSUMED;
            });
        }

        // Each key becomes the profile's incident type in nextStep, while each value is the label
        // shown in the picker and the field.
        incidentTypes = new ArrayList<>();
        incidentTypes.add(new AbstractMap.SimpleEntry("collision", "Tabrakan"));
        incidentTypes.add(new AbstractMap.SimpleEntry("overturning", "Terbalik/Terperosok"));
        incidentTypes.add(new AbstractMap.SimpleEntry("crime", "Kriminal/Tindak Kejahatan"));
        incidentTypes.add(new AbstractMap.SimpleEntry("burnt", "Kebakaran"));
        incidentTypes.add(new AbstractMap.SimpleEntry("flood", "Banjir/Bencana Alam"));
        incidentTypes.add(new AbstractMap.SimpleEntry("civilCommotion", "Huru-hara"));
        incidentTypes.add(new AbstractMap.SimpleEntry("stolen", "Mobil Hilang/Dicuri"));
        incidentTypes.add(new AbstractMap.SimpleEntry("motorcycleStolen", "Motor Hilang/Total Loss Accident"));
        // Reset all picker state so nothing counts as chosen until a dialog sets it.
        incidentTypeIndex = 0;
        incidentDate = null;
        incidentTime = null;
        incidentProvinceId = 0;
        incidentRegionId = 0;
        currentLocation = null;
        addClaimProfile = StoreManager.getManager().getAddClaimProfile();

        // Started before the listeners are attached; the province and region pickers read
        // StoreManager's cached data, which this fetch replaces when it succeeds.
        fetchPrepareSubmit();

        incidentTypeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Labels are added in incidentTypes order, so the dialog's which is also the index
                // into incidentTypes.
                List listItems = new ArrayList();
                for(Map.Entry<String, String> entry : incidentTypes) {
                    listItems.add(entry.getValue());
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(AddClaimActivity.this);
                builder.setTitle("Pilih Tipe Insiden")
                        .setItems((CharSequence[])listItems.toArray(new CharSequence[listItems.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // which indexes both listItems and incidentTypes because both
                                // share the same order.
                                incidentTypeIndex = which;
                                incidentTypeEditText.setText((String) listItems.get(which));
                                incidentTypeEditText.setError(null);
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        });

        incidentDateEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens on the previously chosen date if there is one, otherwise on
                // today.
                Calendar calendar = Calendar.getInstance();
                if(incidentDate != null) {
                    calendar.setTime(incidentDate);
                }
                DatePickerDialog.OnDateSetListener onDateSetListener = new DatePickerDialog.OnDateSetListener() {
                    public void onDateSet(DatePicker view, int year, int month, int day) {
                        // The selection is applied only while the picker view is shown.
                        if(view.isShown()) {
                            Date previousDate = incidentDate;
                            // Month arrives zero-based from the picker, which matches
                            // GregorianCalendar; the time is set to 00:00 so the date carries no
                            // time part.
                            GregorianCalendar gregorianCalendar = new GregorianCalendar(year, month, day);
                            gregorianCalendar.set(GregorianCalendar.HOUR_OF_DAY, 0);
                            gregorianCalendar.set(GregorianCalendar.MINUTE, 0);
                            incidentDate = gregorianCalendar.getTime();
                            // The future check runs only once both parts exist; picking a time
                            // first and a date later is checked here when the date is picked.
                            if(incidentDate != null && incidentTime != null) {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                                try {
                                    // Builds the combined moment from both parts and parses it
                                    // with pattern yyyy-MM-dd HH:mm; if today's time is 23:50
                                    // while the current time is 10:00, the result lies after now
                                    // and is rejected.
                                    Date incidentDateTime = sdf.parse(CommonUtils.formatStandardDate(incidentDate) + " " + CommonUtils.formatStandardTime(incidentTime));
                                    if (incidentDateTime.after(new Date())) {
                                        // Do not allow future date/time
                                        incidentDate = previousDate;
                                        DialogUtils.showErrorDialog(AddClaimActivity.this, "Tanggal dan jam insiden harus sudah berlalu");
                                        return;
                                    }
                                }
                                catch (ParseException e) { }
                            }
                            // The displayed text is updated only when the value was accepted; a
                            // rejected pick leaves the old text and value in place.
                            incidentDateEditText.setText(CommonUtils.formatDisplayDate(incidentDate));
                            incidentDateEditText.setError(null);
                        }
                    }
                };
                DatePickerDialog dateDialog = new DatePickerDialog(AddClaimActivity.this, onDateSetListener, calendar.get(Calendar.YEAR) ,calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
                dateDialog.show();
            }
        });

        incidentTimeEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Once a date is chosen the picker opens at that date's 00:00, because
                // incidentDate is stored at midnight; otherwise it opens at the current time.
                Calendar calendar = Calendar.getInstance();
                if(incidentDate != null) {
                    calendar.setTime(incidentDate);
                }
                TimePickerDialog.OnTimeSetListener onTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        if(view.isShown()) {
                            Date previousTime = incidentTime;
                            // A no-argument GregorianCalendar starts at now, so incidentTime keeps
                            // today's date and the current seconds, and only the hour and minute
                            // are replaced.
                            GregorianCalendar gregorianCalendar = new GregorianCalendar();
                            gregorianCalendar.set(GregorianCalendar.HOUR_OF_DAY, hourOfDay);
                            gregorianCalendar.set(GregorianCalendar.MINUTE, minute);
                            incidentTime = gregorianCalendar.getTime();

                            if(incidentDate != null && incidentTime != null) {
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
                                try {
                                    Date incidentDateTime = sdf.parse(CommonUtils.formatStandardDate(incidentDate) + " " + CommonUtils.formatStandardTime(incidentTime));
                                    if (incidentDateTime.after(new Date())) {
                                        // Do not allow future date/time
                                        incidentTime = previousTime;
                                        DialogUtils.showErrorDialog(AddClaimActivity.this, "Tanggal dan jam insiden harus sudah berlalu");
                                        return;
                                    }
                                }
                                catch (ParseException e) { }
                            }
                            incidentTimeEditText.setText(CommonUtils.formatDisplayTime(incidentTime));
                            incidentTimeEditText.setError(null);
                        }
                    }
                };
                // The final true selects the 24-hour view, matching the HH pattern used in the
                // check.
                TimePickerDialog timeDialog = new TimePickerDialog(AddClaimActivity.this, onTimeSetListener, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);
                timeDialog.show();
            }
        });

        incidentProvinceEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Names are added in getProvinces order, so the clicked index maps straight back
                // to a ProvinceModel.
                final List listItems = new ArrayList();
                final PrepareSubmitDataModel prepareSubmitData = StoreManager.getManager().getPrepareSubmitData();
                // With no cached data no dialog appears at all.
                if (prepareSubmitData != null) {
                    for (ProvinceModel province : prepareSubmitData.getProvinces()) {
                        listItems.add(province.getName());
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(AddClaimActivity.this);
                    builder.setTitle("Lokasi Insiden (Provinsi)")
                            .setItems((CharSequence[]) listItems.toArray(new CharSequence[listItems.size()]), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    ProvinceModel province = prepareSubmitData.getProvinces().get(which);
                                    // Choosing a different province clears the region, since
                                    // regions are filtered by province; choosing the same one
                                    // changes nothing.
                                    if (incidentProvinceId != province.getId()) {
                                        incidentRegionId = 0;
                                        incidentRegionEditText.setText("");
                                        incidentProvinceId = province.getId();
                                        incidentProvinceEditText.setText(province.getName());
                                        incidentProvinceEditText.setError(null);
                                        dialog.dismiss();
                                    }
                                }
                            });
                    builder.create().show();
                }
            }
        });

        incidentRegionEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Regions are listed per province, so a province id of 0 stops here with an error
                // dialog.
                if (incidentProvinceId == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(AddClaimActivity.this);
                    builder.setTitle("Error")
                            .setMessage("Provinsi harus diisi terlebih dahulu")
                            .setPositiveButton("OK", null)
                            .create().show();
                    return;
                }

                // provinceRegions and listItems are filled together, so which picks the matching
                // RegionModel.
                final ArrayList<RegionModel> provinceRegions = new ArrayList();
                final List listItems = new ArrayList();
                final PrepareSubmitDataModel prepareSubmitData = StoreManager.getManager().getPrepareSubmitData();
                // Without cached data the dialog below still opens but has no items.
                if (prepareSubmitData != null) {
                    for (RegionModel region : prepareSubmitData.getRegions()) {
                        if (region.getProvinceId() == incidentProvinceId) {
                            listItems.add(region.getName());
                            provinceRegions.add(region);
                        }
                    }
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(AddClaimActivity.this);
                builder.setTitle("Lokasi Insiden (Kabupaten / Kota)")
                        .setItems((CharSequence[]) listItems.toArray(new CharSequence[listItems.size()]), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                RegionModel region = provinceRegions.get(which);
                                incidentRegionId = region.getId();
                                incidentRegionEditText.setText(region.getName());
                                incidentRegionEditText.setError(null);
                                dialog.dismiss();
                            }
                        });
                builder.create().show();
            }
        });

        locationImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both coarse and fine location are requested together.
                String[] permissions = new String[] {
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                };

                Permissions.check(AddClaimActivity.this, permissions, null, null, new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        // Permission is known to be granted from here on, which onProviderEnabled
                        // relies on.
                        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                        locationPermissionGranted = true;

                        Location location = null;
                        String provider = "";

                        // When both providers are enabled, updates are registered for both, and a
                        // non-null GPS last-known fix replaces the network one.
                        if (locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                            // First register for upcoming location changes and return immediately last known location
                            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, REQUEST_LOCATION_UPDATES_MIN_TIME, REQUEST_LOCATION_UPDATES_MIN_DISTANCE, AddClaimActivity.this);
                            Location locationProviderLast = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                            if (locationProviderLast != null) {
                                location = locationProviderLast;
                            }
                            provider = LocationManager.NETWORK_PROVIDER;
                        }

                        // A GPS fix, when available, takes precedence over the network one
                        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, REQUEST_LOCATION_UPDATES_MIN_TIME, REQUEST_LOCATION_UPDATES_MIN_DISTANCE, AddClaimActivity.this);
                            Location locationProviderLast = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                            if (locationProviderLast != null) {
                                location = locationProviderLast;
                            }
                            provider = LocationManager.GPS_PROVIDER;
                        }

                        // provider stays empty only when neither provider is enabled; without a
                        // last-known fix nothing is sent, and later fixes are stored by
                        // onLocationChanged until the next tap calls readLocation.
                        if (!provider.equals("") && location != null) {
                            currentLocation = location;
                            readLocation();
                        }
                    }

                    @Override
                    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                        // A denial only shows a toast, and no location state changes.
                        Toast.makeText(context, R.string.permission_location_text, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu contains the next action handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.menu_add_claim, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes this screen and leaves the profile unchanged.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_add_claim_next) {
            // Check camera permission before proceeding
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) 
                    != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, 
                    new String[]{Manifest.permission.CAMERA}, 
                    CAMERA_PERMISSION_REQUEST_CODE);
            } else {
                nextStep();
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is interrupted, which is handled like a
        // denial.
        if (requestCode == CAMERA_PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                nextStep();
            } else {
                DialogUtils.showErrorDialog(this, "Camera permission is required");
            }
        }
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        // Only stores the fix; region lookup happens solely through readLocation.
        currentLocation = location;
    }

    @Override
    public void onProviderEnabled(@NonNull String provider) {
        // Registers updates for the provider that was just enabled and takes its last-known fix,
        // without sending it to the API.
        if (locationPermissionGranted) {
            locationManager.requestLocationUpdates(provider, REQUEST_LOCATION_UPDATES_MIN_TIME, REQUEST_LOCATION_UPDATES_MIN_DISTANCE, this);
            Location locationProviderLast = locationManager.getLastKnownLocation(provider);
            if (locationProviderLast != null) {
                currentLocation = locationProviderLast;
            }
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderDisabled(@NonNull String provider) {
    }

    /**
     * Sends currentLocation to the API and fills region and province from the reply; a reply with
     * regionId 0 means the location was not resolved.
     */
    public void readLocation() {
        if (currentLocation == null) return;

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Mendeteksi lokasi...");
        progressDialog.setIndeterminate(true);
        // Cancelling the dialog cancels every API request tagged with this activity, including
        // this lookup.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                APIClient.getClient().cancelAll(AddClaimActivity.this);
            }
        });
        progressDialog.show();

        Map<String, String> data = new HashMap<>();
        // Coordinates are sent as decimal-degree strings made by String.valueOf.
        data.put("lat", String.valueOf(currentLocation.getLatitude()));
        data.put("lng", String.valueOf(currentLocation.getLongitude()));

        APIClient.getClient().readCoordinate(this, data, new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                progressDialog.dismiss();

                if (e != null) {
                    DialogUtils.showExceptionDialog(AddClaimActivity.this, e);
                    return;
                }

                // Success needs status 200 and a JSON Content-Type; any other reply body goes to
                // showAPIExceptionDialog.
                if (result.getHeaders().code() == 200 && result.getHeaders().getHeaders().get("Content-Type").contains("application/json")) {
                    try {
                        JSONObject data = new JSONObject(result.getResult());
                        // The value is not used, but a missing provinceId throws a JSONException
                        // that the catch below reports; the province is taken from the matched
                        // region.
                        data.getInt("provinceId");
                        int regionId = data.getInt("regionId");

                        if (regionId != 0) {
                            // The region id is stored in the field and the profile even if the
                            // cached list has no such region.
                            incidentRegionId = regionId;
                            addClaimProfile.setIncidentRegionId(incidentRegionId);

                            final PrepareSubmitDataModel prepareSubmitData = StoreManager.getManager().getPrepareSubmitData();
                            if (prepareSubmitData != null) {
                                for (RegionModel region : prepareSubmitData.getRegions()) {
                                    // Text fields change only when the region exists in the cached
                                    // data, and the province is then looked up through the
                                    // region's provinceId.
                                    if (region.getId() == incidentRegionId) {
                                        incidentRegionEditText.setText(region.getName());

                                        // Get province too
                                        incidentProvinceId = region.getProvinceId();
                                        for (ProvinceModel province : prepareSubmitData.getProvinces()) {
                                            if (province.getId() == incidentProvinceId) {
                                                incidentProvinceEditText.setText(province.getName());
                                                break;
                                            }
                                        }
                                        break;
                                    }
                                }
                            }
                        } else {
                            DialogUtils.showErrorDialog(AddClaimActivity.this, "Sistem tidak berhasil mendeteksi lokasi Anda. Silakan isi provinsi dan kabupaten/kota menggunakan input.");
                        }
                    } catch (Exception e2) {
                        // Covers malformed JSON and missing keys by showing the exception message.
                        DialogUtils.showErrorDialog(AddClaimActivity.this, e2.getMessage());
                    }
                } else {
                    DialogUtils.showAPIExceptionDialog(AddClaimActivity.this, result.getResult());
                }
            }
        });
    }

    /**
     * Copies the stored profile into the form; when there is no profile the user is sent to sign
     * in instead.
     */
    public void fillWithAddClaimData() {
        if (addClaimProfile == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Info")
                    .setMessage("Anda harus sign in terlebih dahulu sebelum melanjutkan proses")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(AddClaimActivity.this, SignInActivity.class);
                            startActivity(intent);
                        }
                    })
                    .create().show();
            return;
        }

        nameEditText.setText(addClaimProfile.getName());
        handphone1EditText.setText(addClaimProfile.getHandphone1());
        handphone2EditText.setText(addClaimProfile.getHandphone2());
        driverNameEditText.setText(addClaimProfile.getDriverName());

        // Matches capital letters, an optional space, digits, an optional space and optional
        // capital letters, e.g. "AB 123 CD" gives "AB", "123" and "CD"; find() accepts a match
        // anywhere in the string.
        Pattern pattern = Pattern.compile("([A-Z]+)\\s?(\\d+)\\s?([A-Z]+)?");
        Matcher matcher = pattern.matcher(addClaimProfile.getCarLicenseNumber());

        if (matcher.find()) {
            MatchResult matchResult = matcher.toMatchResult();
            // groupCount is always 3 for this pattern, so all three lines run; group 3 is null
            // when the plate has no letter suffix.
            if(matchResult.groupCount() >= 1) {
                carLicenseNumberFirstEditText.setText(matchResult.group(1));
            }
            if(matchResult.groupCount() >= 2) {
                carLicenseNumberMiddleEditText.setText(matchResult.group(2));
            }
            if(matchResult.groupCount() >= 3) {
                carLicenseNumberLastEditText.setText(matchResult.group(3));
            }
        }

        chassisNumberEditText.setText(addClaimProfile.getChassisNumber());
        machineNumberEditText.setText(addClaimProfile.getMachineNumber());
        emailEditText.setText(addClaimProfile.getEmail());
        policyNumberEditText.setText(addClaimProfile.getPolicyNumber());
    }

    public void fetchPrepareSubmit() {
        // Not cancelable, so the form stays covered until the fetch returns.
        progressDialog = new ProgressDialog(AddClaimActivity.this);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Mengambil data...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        APIClient.getClient().getPrepareSubmitTicket(this, new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                progressDialog.dismiss();

                if (e != null) {
                    // A network failure ends the activity once the dialog is acknowledged.
                    DialogUtils.showExceptionDialog(AddClaimActivity.this, e, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                    return;
                }

                if (result.getHeaders().code() == 200 && result.getHeaders().getHeaders().get("Content-Type").contains("application/json")) {
                    // Update checker
                    if (result.getHeaders().getHeaders().get("X-Required-App-Version") != null) {
                        try {
                            String requiredAppVersion = result.getHeaders().getHeaders().get("X-Required-App-Version");

                            String thisVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;

                            // A result below zero means the installed version is older than the
                            // one the server requires; the dialog's button finishes the activity
                            // and opens the app's store listing.
                            if(CommonUtils.versionCompare(thisVersion, requiredAppVersion) < 0) {
                                DialogUtils.showDialog(
                                        AddClaimActivity.this,
                                        "Update",
                                        "Maaf, Anda harus melakukan update aplikasi terlebih dahulu ke versi terakhir sebelum dapat mengajukan klaim baru",
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                finish();

                                                final String appPackageName = getPackageName();
                                                try {
                                                    // The store app's package is tried first, then any
                                                    // app that can view the listing URL, and if neither
                                                    // exists an error dialog leads back to MainActivity
                                                    // with CLEAR_TOP.
                                                    Intent openAppMarket = new Intent(Intent.ACTION_VIEW);
                                                    openAppMarket.setPackage("com.android.vending");
                                                    openAppMarket.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
                                                    startActivity(openAppMarket);
                                                } catch (ActivityNotFoundException e2) {
                                                    try {
                                                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                                                    } catch (ActivityNotFoundException e3) {
                                                        DialogUtils.showErrorDialog(AddClaimActivity.this, "Tidak dapat membuka Google Play", new DialogInterface.OnClickListener() {
                                                            @Override
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                                                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                                startActivity(intent);
                                                            }
                                                        });
                                                    }
                                                }
                                            }
                                        }
                                );
                            }
                        } catch (PackageManager.NameNotFoundException e2) { }
                    }

                    // The cache is replaced before fillWithAddClaimData and before any picker
                    // reads it.
                    PrepareSubmitDataModel prepareSubmitData = StoreManager.getManager().getGson().fromJson(result.getResult(), PrepareSubmitDataModel.class);
                    StoreManager.getManager().setPrepareSubmitData(prepareSubmitData);
                    // The terms are stored separately in StoreManager for use outside this screen.
                    StoreManager.getManager().setTermsAndConditions(prepareSubmitData.getTermsAndConditions());

                    fillWithAddClaimData();

                    // The offer to copy the account data appears only when the stored profile has
                    // an empty name; answering no leaves the form as it is.
                    if(addClaimProfile != null && addClaimProfile.getName().length() == 0) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(AddClaimActivity.this);
                        builder.setTitle("Informasi")
                                .setMessage("Isi form klaim dengan data profil?")
                                .setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        fillWithSignedInAccount();
                                    }
                                })
                                .setNegativeButton("Tidak", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .create().show();
                    }
                } else {
                    // Any non-JSON or non-200 reply ends the activity after its dialog.
                    DialogUtils.showAPIExceptionDialog(AddClaimActivity.this, result.getResult(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs every check so that all failing fields get errors at once, and saves and moves on only
     * when all pass and a region id is set.
     */
    public void nextStep() {
        boolean ok = true;

        // Name, phone 1, driver name, plate parts and description are trimmed before the empty
        // check, while the other fields are checked as typed.
        if (nameEditText.getText().toString().trim().equals("")) {
            nameEditText.setError("Nama pelapor harus diisi");
            ok = false;
        }

        if (handphone1EditText.getText().toString().trim().equals("")) {
            handphone1EditText.setError("Handphone harus diisi");
            ok = false;
        }

        if (driverNameEditText.getText().toString().trim().equals("")) {
            driverNameEditText.setError("Nama pengemudi harus diisi");
            ok = false;
        }

        if (carLicenseNumberFirstEditText.getText().toString().trim().equals("")) {
            carLicenseNumberFirstEditText.setError("Nomor pelat kendaraan harus diisi");
            ok = false;
        }

        if (carLicenseNumberMiddleEditText.getText().toString().trim().equals("")) {
            carLicenseNumberMiddleEditText.setError("Nomor pelat kendaraan harus diisi");
            ok = false;
        }

        // An empty email and a malformed email get different messages; CommonUtils.isValidEmail
        // decides the format.
        if (emailEditText.getText().toString().equals("")) {
            emailEditText.setError("Email harus diisi");
            ok = false;
        } else if (!CommonUtils.isValidEmail(emailEditText.getText().toString())) {
            emailEditText.setError("Format email tidak valid");
            ok = false;
        }

        if (incidentTypeEditText.getText().toString().equals("")) {
            incidentTypeEditText.setError("Tipe insiden harus diisi");
            ok = false;
        }

        if (incidentDateEditText.getText().toString().equals("")) {
            incidentDateEditText.setError("Tanggal insiden harus diisi");
            ok = false;
        }
        if (incidentTimeEditText.getText().toString().equals("")) {
            incidentTimeEditText.setError("Jam insiden harus diisi");
            ok = false;
        }

        if (incidentProvinceEditText.getText().toString().equals("")) {
            incidentProvinceEditText.setError("Lokasi provinsi insiden harus diisi");
            ok = false;
        }

        if (incidentRegionEditText.getText().toString().equals("")) {
            incidentRegionEditText.setError("Lokasi kabupaten / kota insiden harus diisi");
            ok = false;
        }

        if (incidentDescriptionEditText.getText().toString().trim().equals("")) {
            incidentDescriptionEditText.setError("Deskripsi insiden harus diisi");
            ok = false;
        }

        // A region id of 0 blocks saving whatever ok holds and sets the region error again, even
        // if the region text is filled in.
        if (incidentRegionId == 0) {
            incidentRegionEditText.setError("Lokasi kabupaten / kota insiden harus diisi");
        } else {
            if (ok) {
                addClaimProfile.setName(nameEditText.getText().toString());
                addClaimProfile.setHandphone1(handphone1EditText.getText().toString());
                addClaimProfile.setHandphone2(handphone2EditText.getText().toString());
                addClaimProfile.setDriverName(driverNameEditText.getText().toString());
                // The plate parts are joined with no separator, e.g. "AB", "123" and "CD" become
                // "AB123CD".
                addClaimProfile.setCarLicenseNumber((carLicenseNumberFirstEditText.getText().toString() + carLicenseNumberMiddleEditText.getText().toString() + carLicenseNumberLastEditText.getText().toString()).trim());
                addClaimProfile.setChassisNumber(chassisNumberEditText.getText().toString());
                addClaimProfile.setMachineNumber(machineNumberEditText.getText().toString());
                addClaimProfile.setEmail(emailEditText.getText().toString());
                addClaimProfile.setPolicyNumber(policyNumberEditText.getText().toString());

                // The stored incident type is the key, such as "collision", not the displayed
                // label.
                addClaimProfile.setIncidentType(incidentTypes.get(incidentTypeIndex).getKey());
                addClaimProfile.setIncidentDate(incidentDate);
                addClaimProfile.setIncidentTime(incidentTime);
                addClaimProfile.setIncidentRegionId(incidentRegionId);
                // Vehicle speed is always stored as 0 from this screen.
                addClaimProfile.setIncidentVehicleSpeed(0);
                addClaimProfile.setIncidentDescription(incidentDescriptionEditText.getText().toString());

                // The profile is stored and saved before the next activity starts, so that
                // activity can read the updated profile.
                StoreManager.getManager().setAddClaimProfile(addClaimProfile);
                StoreManager.getManager().save(AddClaimActivity.this);

                Intent intent = new Intent(AddClaimActivity.this, AddClaimDocumentActivity.class);
                startActivity(intent);
                // Returning here skips the focus handling below, which runs only when validation
                // failed.
                return;
            }
        }

        // Focus the first field that failed validation
        if (nameEditText.getError() != null) {
            nameEditText.requestFocus();
        }
        else if (handphone1EditText.getError() != null) {
            handphone1EditText.requestFocus();
        }
        else if (carLicenseNumberFirstEditText.getError() != null) {
            carLicenseNumberFirstEditText.requestFocus();
        }
        else if (carLicenseNumberMiddleEditText.getError() != null) {
            carLicenseNumberMiddleEditText.requestFocus();
        }
        else if (carLicenseNumberLastEditText.getError() != null) {
            carLicenseNumberLastEditText.requestFocus();
        }
        else if (emailEditText.getError() != null) {
            emailEditText.requestFocus();
        }
        else if (incidentTypeEditText.getError() != null) {
            incidentTypeEditText.requestFocus();
        }
        else if (incidentDateEditText.getError() != null) {
            incidentDateEditText.requestFocus();
            // The picker-backed fields are also scrolled into view, and their error text is
            // repeated in a dialog.
            mainScrollView.smoothScrollTo(0, incidentDateEditText.getBottom());
            DialogUtils.showErrorDialog(AddClaimActivity.this, incidentDateEditText.getError().toString());
        }
        else if (incidentTimeEditText.getError() != null) {
            incidentTimeEditText.requestFocus();
            mainScrollView.smoothScrollTo(0, incidentTimeEditText.getBottom());
            DialogUtils.showErrorDialog(AddClaimActivity.this, incidentTimeEditText.getError().toString());
        }
        else if (incidentProvinceEditText.getError() != null) {
            incidentProvinceEditText.requestFocus();
            mainScrollView.smoothScrollTo(0, incidentProvinceEditText.getBottom());
            DialogUtils.showErrorDialog(AddClaimActivity.this, incidentProvinceEditText.getError().toString());
        }
        else if (incidentRegionEditText.getError() != null) {
            incidentRegionEditText.requestFocus();
            mainScrollView.smoothScrollTo(0, incidentRegionEditText.getBottom());
            DialogUtils.showErrorDialog(AddClaimActivity.this, incidentRegionEditText.getError().toString());
        }
        else if (incidentDescriptionEditText.getError() != null) {
            incidentDescriptionEditText.requestFocus();
        }
    }

    /**
     * The MenuHost methods below have empty bodies, so providers passed to them are never
     * registered or removed.
     */
    @Override
    public void addMenuProvider(@NonNull MenuProvider provider) {

    }

    @Override
    public void addMenuProvider(@NonNull MenuProvider provider, @NonNull LifecycleOwner owner) {

    }

    @Override
    public void addMenuProvider(@NonNull MenuProvider provider, @NonNull LifecycleOwner owner, @NonNull Lifecycle.State state) {

    }

    @Override
    public void invalidateMenu() {

    }

    @Override
    public void removeMenuProvider(@NonNull MenuProvider provider) {

    }

    /**
     * Copies name, phones and email from the stored account into the profile and the form, uses
     * the account name as the driver name, and queues the account's image downloads.
     */
    public void fillWithSignedInAccount() {
        progressDialog = new ProgressDialog(AddClaimActivity.this);
        progressDialog.setIndeterminate(true);
        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Mengisi form dengan data akun...");
        progressDialog.setCancelable(false);
        // The dialog stays open through the downloads because startDownloadTask hands it to Ion
        // and dismisses it at the end.
        progressDialog.show();

        CustomerAccountModel account = StoreManager.getManager().getAccount();
        // Without an account the user gets an error dialog, and confirming it finishes the
        // activity.
        if(account == null) {
            DialogUtils.showErrorDialog(AddClaimActivity.this, "Data untuk melakukan klaim tidak ditemukan. Mohon ulang dari awal.", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            return;
        }

        addClaimProfile.setName(account.getName());
        addClaimProfile.setHandphone1(account.getHandphone1());
        addClaimProfile.setHandphone2(account.getHandphone2());
        addClaimProfile.setEmail(account.getEmail());
        addClaimProfile.setDriverName(account.getName());

        nameEditText.setText(account.getName());
        handphone1EditText.setText(account.getHandphone1());
        handphone2EditText.setText(account.getHandphone2());
        emailEditText.setText(account.getEmail());
        driverNameEditText.setText(account.getName());

        // A fresh queue is built each time; an image with an empty URL is not queued, and each
        // file is saved under the app's document directory with a fixed name that replaces any
        // earlier file.
        downloadTasks = new ArrayList<DownloadTask>();
        if(!account.getKtpImageUrl().equals("")) {
            String ktpImageFile = CommonUtils.getApplicationDocumentDirectory(AddClaimActivity.this) + "/ktp.jpg";
            // The URL is passed through APIClient.applyAPIKey before downloading.
            downloadTasks.add(new DownloadTask("ktpImage", "Foto KTP", APIClient.applyAPIKey(account.getKtpImageUrl()), ktpImageFile));
        }
        if(!account.getSimImageUrl().equals("")) {
            String simImageFile = CommonUtils.getApplicationDocumentDirectory(AddClaimActivity.this) + "/sim.jpg";
            downloadTasks.add(new DownloadTask("simImage", "Foto SIM", APIClient.applyAPIKey(account.getSimImageUrl()), simImageFile));
        }
        startDownloadTask();
    }

    /**
     * Downloads the head of the queue, records its saved path in the profile by id, removes it and
     * recurses, and dismisses the progress dialog once the queue is empty.
     */
    private void startDownloadTask() {
        if(downloadTasks.size() > 0) {
            final DownloadTask downloadTask = downloadTasks.get(0);
            Ion.with(AddClaimActivity.this)
                    .load(downloadTask.getDownloadUrl())
                    .progressDialog(progressDialog)
                    .write(new File(downloadTask.getSaveFilePath()))
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File file) {
                            // On failure the chain stops, with the remaining tasks left in the
                            // queue, and an error dialog is shown.
                            if (e != null) {
                                progressDialog.dismiss();
                                // A failure whose message contains "Pin verification failed" ends
                                // the whole process before any dialog appears.
                                if (e.getMessage() != null && e.getMessage().contains("Pin verification failed")) {
                                    System.exit(0);
                                }
                                DialogUtils.showExceptionDialog(AddClaimActivity.this, e);
                                return;
                            }

                            if (downloadTasks.size() > 0) {
                                // The task id picks which profile path is set; ids other than
                                // these two store nothing.
                                if (downloadTask.getId().equals("ktpImage")) {
                                    addClaimProfile.setKtpImageFilepath(file.getAbsolutePath());
                                } else if (downloadTask.getId().equals("simImage")) {
                                    addClaimProfile.setSimImageFilepath(file.getAbsolutePath());
                                }

                                // The head is removed only after success, so the recursive call
                                // always starts the next pending task.
                                downloadTasks.remove(0);
                                startDownloadTask();
                            }
                        }
                    });
        } else {
            progressDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The custom title is set again on each resume, and the action bar's own title is cleared.
        if (toolbarTitle != null) {
            toolbarTitle.setText("Input incident report");
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The updates asked for at the location icon end with the screen.
        if (locationManager != null) {
            // Unregisters this listener from every provider it was registered with.
            locationManager.removeUpdates(this);
        }
    }
}
