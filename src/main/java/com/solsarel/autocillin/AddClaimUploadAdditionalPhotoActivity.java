/*
 * Lets the user attach up to twelve optional photos of car body panels to a claim, then sends the
 * whole claim with its earlier fields and photos through APIClient.submitTicketWithImages. Each
 * panel is a text field whose end icon toggles: with no photo set it opens the system photo picker
 * through selectImage, and with one set it calls deleteImage. A picked image must pass
 * isValidFile, is copied into app storage by handleImageSelection with selected EXIF tags, and its
 * path is written into the claim profile held by StoreManager, which is then saved.
 * currentEditText ties a pick to its panel, and a per-panel flag mirrors whether a path is set.
 * submitData reads the profile back, builds the form and file maps, and on a good JSON reply opens
 * the ticket success screen.
 */
package com.solsarel.autocillin;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solsarel.autocillin.classes.APIClient;
import com.solsarel.autocillin.classes.CommonUtils;
import com.solsarel.autocillin.classes.DialogUtils;
import com.solsarel.autocillin.classes.OkHttpMainThreadCallback;
import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.AddClaimProfileModel;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class AddClaimUploadAdditionalPhotoActivity extends AppCompatActivity {
    /**
     * Panel whose picker is open. It is compared by reference with the twelve panel fields, so the
     * picker result finds its panel. It is null until the first pick, and after a recreation it is
     * looked up again by view id.
     */
    private EditText currentEditText;
    private static final int SELECT_PICTURE_REQUEST_CODE = 2000;
    /**
     * Compared with the size in whole mebibytes after integer division, so any file under 4 MiB
     * passes (see isValidFile).
     */
    private static final int MAX_FILE_SIZE_MB = 3;

    /**
     * Replaced by a new dialog on each submit. The one built in onCreate is never shown.
     */
    private ProgressDialog progressDialog;

    /**
     * Shared claim profile read from StoreManager. The empty string in any panel path means no
     * photo for that panel.
     */
    private AddClaimProfileModel addClaimProfile;

    private Toolbar toolbar;
    private TextView toolbarTitle;

    /**
     * Material layouts around the panel fields. Their end icons act as the pick or delete buttons.
     */
    private TextInputLayout frontBumperLayout;
    private TextInputLayout rearBumperLayout;
    private TextInputLayout rightFenderLayout;
    private TextInputLayout leftFenderLayout;
    private TextInputLayout rightRearQuarterLayout;
    private TextInputLayout leftRearQuarterLayout;
    private TextInputLayout rightFrontDoorLayout;
    private TextInputLayout leftFrontDoorLayout;
    private TextInputLayout rightRearDoorLayout;
    private TextInputLayout leftRearDoorLayout;
    private TextInputLayout trunkHoodLayout;
    private TextInputLayout hoodLayout;

    /**
     * Read-only labels for each panel. Their text shows either the bare panel name or the name
     * with ".jpg" once a photo is set.
     */
    private EditText frontBumperEditText;
    private EditText rearBumperEditText;
    private EditText rightFenderEditText;
    private EditText leftFenderEditText;
    private EditText rightRearQuarterEditText;
    private EditText leftRearQuarterEditText;
    private EditText rightFrontDoorEditText;
    private EditText leftFrontDoorEditText;
    private EditText rightRearDoorEditText;
    private EditText leftRearDoorEditText;
    private EditText trunkHoodEditText;
    private EditText hoodEditText;

    private Button submitButton;

    /**
     * Each flag is true exactly while its panel shows the delete icon and holds a path. It decides
     * whether an icon click deletes or picks. All start false, and a recreation sets them again
     * only through loadFilePath.
     */
    private boolean isFrontBumperSelected = false;
    private boolean isRearBumperSelected = false;
    private boolean isRightFenderSelected = false;
    private boolean isLeftFenderSelected = false;
    private boolean isRightRearQuarterSelected = false;
    private boolean isLeftRearQuarterSelected = false;
    private boolean isRightFrontDoorSelected = false;
    private boolean isLeftFrontDoorSelected = false;
    private boolean isRightRearDoorSelected = false;
    private boolean isLeftRearDoorSelected = false;
    private boolean isTrunkHoodSelected = false;
    private boolean isHoodSelected = false;

    /**
     * Launcher for the system photo picker, registered at the end of onCreate. Every panel shares
     * it, so currentEditText must be set before each launch.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> pickMedia;
    /**
     * Handles the picker result for whichever panel currentEditText names.
     */
    private ActivityResultCallback<Uri> photoPickerCallback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Built early so the field is never null. submitData replaces it before showing.
        progressDialog = new ProgressDialog(this);

        setContentView(R.layout.activity_add_claim_upload_additional_photo);

        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);

        setSupportActionBar(toolbar);
        // Custom toolbar title. The default action bar title is switched off below so that only
        // this text shows.
        toolbarTitle.setText("Upload foto");

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Show the back button
            getSupportActionBar().setDisplayShowTitleEnabled(false); // Disable the default title
        }

        // Ambil param data
        addClaimProfile = StoreManager.getManager().getAddClaimProfile();
        // Without a profile there is nothing to attach photos to, so the user is sent back. The
        // early return leaves every view field and pickMedia unset.
        if (addClaimProfile == null) {
            DialogUtils.showErrorDialog(this,"Data untuk melakukan klaim tidak ditemukan. Mohon ulang dari awal.", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    AddClaimUploadAdditionalPhotoActivity.this.finish();
                }
            });
            return;
        }

        // Each layout is reached two parents up from its edit text, because the Material text
        // field wraps its inner edit text in a frame inside the TextInputLayout. The cast fails at
        // runtime if the layout file nests these views differently.
        frontBumperLayout = (TextInputLayout) findViewById(R.id.front_bumper_edit_text).getParent().getParent();
        rearBumperLayout = (TextInputLayout) findViewById(R.id.rear_bumper_edit_text).getParent().getParent();
        rightFenderLayout = (TextInputLayout) findViewById(R.id.right_fender_edit_text).getParent().getParent();
        leftFenderLayout = (TextInputLayout) findViewById(R.id.left_fender_edit_text).getParent().getParent();
        rightRearQuarterLayout = (TextInputLayout) findViewById(R.id.right_rear_quarter_edit_text).getParent().getParent();
        leftRearQuarterLayout = (TextInputLayout) findViewById(R.id.left_rear_quarter_edit_text).getParent().getParent();
        rightFrontDoorLayout = (TextInputLayout) findViewById(R.id.right_front_door_edit_text).getParent().getParent();
        leftFrontDoorLayout = (TextInputLayout) findViewById(R.id.left_front_door_edit_text).getParent().getParent();
        rightRearDoorLayout = (TextInputLayout) findViewById(R.id.right_rear_door_edit_text).getParent().getParent();
        leftRearDoorLayout = (TextInputLayout) findViewById(R.id.left_rear_door_edit_text).getParent().getParent();
        trunkHoodLayout = (TextInputLayout) findViewById(R.id.trunk_hood_edit_text).getParent().getParent();
        hoodLayout = (TextInputLayout) findViewById(R.id.hood_edit_text).getParent().getParent();

        // Same twelve ids as the layout lookups above. The order of panels is kept the same in
        // every block below.
        frontBumperEditText = findViewById(R.id.front_bumper_edit_text);
        rearBumperEditText = findViewById(R.id.rear_bumper_edit_text);
        rightFenderEditText = findViewById(R.id.right_fender_edit_text);
        leftFenderEditText = findViewById(R.id.left_fender_edit_text);
        rightRearQuarterEditText = findViewById(R.id.right_rear_quarter_edit_text);
        leftRearQuarterEditText = findViewById(R.id.left_rear_quarter_edit_text);
        rightFrontDoorEditText = findViewById(R.id.right_front_door_edit_text);
        leftFrontDoorEditText = findViewById(R.id.left_front_door_edit_text);
        rightRearDoorEditText = findViewById(R.id.right_rear_door_edit_text);
        leftRearDoorEditText = findViewById(R.id.left_rear_door_edit_text);
        trunkHoodEditText = findViewById(R.id.trunk_hood_edit_text);
        hoodEditText = findViewById(R.id.hood_edit_text);

        submitButton = findViewById(R.id.submit_button);

        // Set up click listeners for image selection or removal
        frontBumperLayout.setEndIconOnClickListener(view -> {
            // The flag alone chooses the action, so it must stay in step with the icon. Every
            // block that changes one also changes the other.
            if (isFrontBumperSelected) deleteImage(frontBumperEditText);
            else selectImage(frontBumperEditText);
        });
        rearBumperLayout.setEndIconOnClickListener(view -> {
            if (isRearBumperSelected) deleteImage(rearBumperEditText);
            else selectImage(rearBumperEditText);
        });
        rightFenderLayout.setEndIconOnClickListener(view -> {
            if (isRightFenderSelected) deleteImage(rightFenderEditText);
            else selectImage(rightFenderEditText);
        });
        leftFenderLayout.setEndIconOnClickListener(view -> {
            if (isLeftFenderSelected) deleteImage(leftFenderEditText);
            else selectImage(leftFenderEditText);
        });
        rightRearQuarterLayout.setEndIconOnClickListener(view -> {
            if (isRightRearQuarterSelected) deleteImage(rightRearQuarterEditText);
            else selectImage(rightRearQuarterEditText);
        });
        leftRearQuarterLayout.setEndIconOnClickListener(view -> {
            if (isLeftRearQuarterSelected) deleteImage(leftRearQuarterEditText);
            else selectImage(leftRearQuarterEditText);
        });
        rightFrontDoorLayout.setEndIconOnClickListener(view -> {
            if (isRightFrontDoorSelected) deleteImage(rightFrontDoorEditText);
            else selectImage(rightFrontDoorEditText);

        });
        leftFrontDoorLayout.setEndIconOnClickListener(view -> {
            if (isLeftFrontDoorSelected) deleteImage(leftFrontDoorEditText);
            else selectImage(leftFrontDoorEditText);
        });
        rightRearDoorLayout.setEndIconOnClickListener(view -> {
            if (isRightRearDoorSelected) deleteImage(rightRearDoorEditText);
            else selectImage(rightRearDoorEditText);
        });
        leftRearDoorLayout.setEndIconOnClickListener(view -> {
            if (isLeftRearDoorSelected) deleteImage(leftRearDoorEditText);
            else selectImage(leftRearDoorEditText);
        });
        trunkHoodLayout.setEndIconOnClickListener(view -> {
            if (isTrunkHoodSelected) deleteImage(trunkHoodEditText);
            else selectImage(trunkHoodEditText);
        });
        hoodLayout.setEndIconOnClickListener(view -> {
            if (isHoodSelected) deleteImage(hoodEditText);
            else selectImage(hoodEditText);
        });

        submitButton.setOnClickListener(view -> {
            // No check runs here. Panels with no photo are simply left out of the upload.
            submitData();
        });

        // Every new visit to this screen clears all twelve panel paths to "", so photos picked on
        // an earlier visit are dropped. The empty string is what submitData tests for. The
        // odometer and VIN paths are not touched here and keep whatever was stored before. A
        // recreation after a configuration change keeps the paths and sets each panel's label,
        // icon and flag back from them, and a pick still open goes to the panel it was started for.
        if (savedInstanceState == null) {
            addClaimProfile.setFrontBumperImagePath("");
            addClaimProfile.setRearBumperImagePath("");
            addClaimProfile.setRightFenderImagePath("");
            addClaimProfile.setLeftFenderImagePath("");
            addClaimProfile.setRightRearQuarterImagePath("");
            addClaimProfile.setLeftRearQuarterImagePath("");
            addClaimProfile.setRightFrontDoorImagePath("");
            addClaimProfile.setLeftFrontDoorImagePath("");
            addClaimProfile.setRightRearDoorImagePath("");
            addClaimProfile.setLeftRearDoorImagePath("");
            addClaimProfile.setTrunkHoodImagePath("");
            addClaimProfile.setHoodImagePath("");
        } else {
            // Each label passed here is also the switch key in loadFilePath that chooses which
            // panel flag and icon to set. A new panel needs a matching case there.
            loadFilePath(addClaimProfile.getFrontBumperImagePath(), frontBumperEditText, "Bemper depan.jpg");
            loadFilePath(addClaimProfile.getRearBumperImagePath(), rearBumperEditText, "Bemper belakang.jpg");
            loadFilePath(addClaimProfile.getRightFenderImagePath(), rightFenderEditText, "Fender kanan.jpg");
            loadFilePath(addClaimProfile.getLeftFenderImagePath(), leftFenderEditText, "Fender kiri.jpg");
            loadFilePath(addClaimProfile.getRightRearQuarterImagePath(), rightRearQuarterEditText, "Quarter belakang kanan.jpg");
            loadFilePath(addClaimProfile.getLeftRearQuarterImagePath(), leftRearQuarterEditText, "Quarter belakang kiri.jpg");
            loadFilePath(addClaimProfile.getRightFrontDoorImagePath(), rightFrontDoorEditText, "Pintu depan kanan.jpg");
            loadFilePath(addClaimProfile.getLeftFrontDoorImagePath(), leftFrontDoorEditText, "Pintu depan kiri.jpg");
            loadFilePath(addClaimProfile.getRightRearDoorImagePath(), rightRearDoorEditText, "Pintu belakang kanan.jpg");
            loadFilePath(addClaimProfile.getLeftRearDoorImagePath(), leftRearDoorEditText, "Pintu belakang kiri.jpg");
            loadFilePath(addClaimProfile.getTrunkHoodImagePath(), trunkHoodEditText, "Kap bagasi.jpg");
            loadFilePath(addClaimProfile.getHoodImagePath(), hoodEditText, "Kap mesin.jpg");
            // View.NO_ID finds no view, so when no pick was open currentEditText comes back null.
            currentEditText = findViewById(savedInstanceState.getInt("currentEditText", View.NO_ID));
        }

        // Runs when the picker returns. A null uri means the user left the picker without
        // choosing, and nothing changes.
        photoPickerCallback = new ActivityResultCallback<Uri>() {
            @Override
            public void onActivityResult(Uri uri) {
                try {
                    // isValidFile shows its own dialog for each failed check and returns false, so
                    // a rejected file changes nothing. Its IOException reaches the catch below.
                    if (uri != null && isValidFile(uri)) {
                        getFileName(uri);
                        // Returns the absolute path of the private copy, or null when copying or
                        // EXIF handling threw.
                        String filePath = handleImageSelection(uri);
                        // A copy that failed leaves the panel as it was.
                        if (filePath == null) {
                            DialogUtils.showErrorDialog(AddClaimUploadAdditionalPhotoActivity.this, "Foto tidak berhasil disimpan. Silakan coba lagi.");
                            return;
                        }

                        // Matched by reference against the panel fields. If currentEditText
                        // matches none, for example after a recreation with no pick open, the copy
                        // is made but no panel is updated.
                        if (currentEditText == frontBumperEditText) {
                            frontBumperEditText.setText("Bemper depan.jpg");
                            addClaimProfile.setFrontBumperImagePath(filePath);
                            changeEndIcon(frontBumperLayout, R.drawable.icon_delete_input);

                            isFrontBumperSelected = true;
                        } else if (currentEditText == rearBumperEditText) {
                            rearBumperEditText.setText("Bemper Belakang.jpg");
                            addClaimProfile.setRearBumperImagePath(filePath);
                            changeEndIcon(rearBumperLayout, R.drawable.icon_delete_input);

                            isRearBumperSelected = true;
                        } else if (currentEditText == rightFenderEditText) {
                            rightFenderEditText.setText("Fender kanan.jpg");
                            addClaimProfile.setRightFenderImagePath(filePath);
                            changeEndIcon(rightFenderLayout, R.drawable.icon_delete_input);

                            isRightFenderSelected = true;
                        } else if (currentEditText == leftFenderEditText) {
                            leftFenderEditText.setText("Fender kiri.jpg");
                            addClaimProfile.setLeftFenderImagePath(filePath);
                            changeEndIcon(leftFenderLayout, R.drawable.icon_delete_input);

                            isLeftFenderSelected = true;
                        } else if (currentEditText == rightRearQuarterEditText) {
                            rightRearQuarterEditText.setText("Quarter belakang kanan.jpg");
                            addClaimProfile.setRightRearQuarterImagePath(filePath);
                            changeEndIcon(rightRearQuarterLayout, R.drawable.icon_delete_input);

                            isRightRearQuarterSelected = true;
                        } else if (currentEditText == leftRearQuarterEditText) {
                            leftRearQuarterEditText.setText("Quarter belakang kiri.jpg");
                            addClaimProfile.setLeftRearQuarterImagePath(filePath);
                            changeEndIcon(leftRearQuarterLayout, R.drawable.icon_delete_input);

                            isLeftRearQuarterSelected = true;
                        } else if (currentEditText == rightFrontDoorEditText) {
                            rightFrontDoorEditText.setText("Pintu depan kanan.jpg");
                            addClaimProfile.setRightFrontDoorImagePath(filePath);
                            changeEndIcon(rightFrontDoorLayout, R.drawable.icon_delete_input);

                            isRightFrontDoorSelected = true;
                        } else if (currentEditText == leftFrontDoorEditText) {
                            leftFrontDoorEditText.setText("Pintu depan kiri.jpg");
                            addClaimProfile.setLeftFrontDoorImagePath(filePath);
                            changeEndIcon(leftFrontDoorLayout, R.drawable.icon_delete_input);

                            isLeftFrontDoorSelected = true;
                        } else if (currentEditText == rightRearDoorEditText) {
                            rightRearDoorEditText.setText("Pintu belakang kanan.jpg");
                            addClaimProfile.setRightRearDoorImagePath(filePath);
                            changeEndIcon(rightRearDoorLayout, R.drawable.icon_delete_input);

                            isRightRearDoorSelected = true;
                        } else if (currentEditText == leftRearDoorEditText) {
                            leftRearDoorEditText.setText("Pintu belakang kiri.jpg");
                            addClaimProfile.setLeftRearDoorImagePath(filePath);
                            changeEndIcon(leftRearDoorLayout, R.drawable.icon_delete_input);

                            isLeftRearDoorSelected = true;
                        } else if (currentEditText == trunkHoodEditText) {
                            trunkHoodEditText.setText("Kap bagasi.jpg");
                            addClaimProfile.setTrunkHoodImagePath(filePath);
                            changeEndIcon(trunkHoodLayout, R.drawable.icon_delete_input);

                            isTrunkHoodSelected = true;
                        } else if (currentEditText == hoodEditText) {
                            hoodEditText.setText("Kap mesin.jpg");
                            addClaimProfile.setHoodImagePath(filePath);
                            changeEndIcon(hoodLayout, R.drawable.icon_delete_input);

                            isHoodSelected = true;
                        }

                        // The profile is stored and saved after each pick so that a recreated
                        // screen and submitData read the new path back.
                        StoreManager.getManager().setAddClaimProfile(addClaimProfile);
                        StoreManager.getManager().save(AddClaimUploadAdditionalPhotoActivity.this);
                    }
                } catch (Exception exc) {
                    // Covers I/O failures while isValidFile reads the stream. The error text comes
                    // straight from the exception.
                    DialogUtils.showErrorDialog(AddClaimUploadAdditionalPhotoActivity.this, exc.getLocalizedMessage());
                }
            }
        };

        // The result contract must be registered during onCreate, before the activity starts, or
        // the library throws. It therefore runs on every creation, including recreations.
        pickMedia = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), photoPickerCallback);
    }

    // Handle the back button
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Closes this screen, then still lets the superclass see the item.
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // The superclass saves the view hierarchy state. The panel labels are set again from the
        // profile through loadFilePath.
        super.onSaveInstanceState(outState);
        // The panel a pick was started for, so that its result still finds it after a recreation.
        outState.putInt("currentEditText", currentEditText == null ? View.NO_ID : currentEditText.getId());
    }

    private void changeEndIcon(TextInputLayout layout, int newDrawableResId) {
        // Sets which icon a panel shows, either the delete icon when a photo is set or the upload
        // icon when none is.
        layout.setEndIconDrawable(newDrawableResId);
    }

    private void submitData() {
        // Read again from StoreManager, so the request uses what was last stored there, including
        // the earlier screens' fields.
        addClaimProfile = StoreManager.getManager().getAddClaimProfile();

        // Each key maps to a list because the request can repeat a field. Most keys hold one
        // value, and the additional descriptions hold many.
        Map<String, List<String>> formData = new HashMap<>();
        Map<String, List<File>> fileFields = new HashMap<>();

        formData.put("deviceOS", Arrays.asList("android"));
        // The device token comes from StoreManager, not from the claim profile.
        formData.put("deviceToken", Arrays.asList(StoreManager.getManager().getGcmToken()));
        formData.put("name", Arrays.asList(addClaimProfile.getName()));
        formData.put("email", Arrays.asList(addClaimProfile.getEmail()));
        formData.put("handphone1", Arrays.asList(addClaimProfile.getHandphone1()));
        formData.put("handphone2", Arrays.asList(addClaimProfile.getHandphone2()));
        formData.put("driverName", Arrays.asList(addClaimProfile.getDriverName()));
        formData.put("carLicenseNumber", Arrays.asList(addClaimProfile.getCarLicenseNumber()));
        formData.put("chassisNumber", Arrays.asList(addClaimProfile.getChassisNumber()));
        formData.put("machineNumber", Arrays.asList(addClaimProfile.getMachineNumber()));
        formData.put("policyNumber", Arrays.asList(addClaimProfile.getPolicyNumber()));
        formData.put("incidentType", Arrays.asList(addClaimProfile.getIncidentType()));
        String incidentDate = CommonUtils.formatStandardDate(addClaimProfile.getIncidentDate());
        String incidentTime = CommonUtils.formatStandardTime(addClaimProfile.getIncidentTime());
        // Date and time are joined with one space, so a date "2024-05-01" and a time "13:05" would
        // give "2024-05-01 13:05". The exact formats are whatever CommonUtils produces.
        String incidentDateTime = incidentDate + " " + incidentTime;
        formData.put("incidentDateTime", Arrays.asList(incidentDateTime));
        formData.put("incidentRegionId", Arrays.asList(String.valueOf(addClaimProfile.getIncidentRegionId())));
        formData.put("incidentVehicleSpeed", Arrays.asList(String.valueOf(addClaimProfile.getIncidentVehicleSpeed())));
        formData.put("incidentDescription", Arrays.asList(addClaimProfile.getIncidentDescription()));
        // A workshop id of 0 means none was chosen, and the key is then left out entirely.
        if (addClaimProfile.getWorkshopPlaceId() != 0) {
            formData.put("workshopPlaceId", Arrays.asList(String.valueOf(addClaimProfile.getWorkshopPlaceId())));
        }
        // Sent only when both the workshop date and time are set. If either is null the whole
        // field is omitted.
        if (addClaimProfile.getVehicleDateInWorkshop() != null && addClaimProfile.getVehicleTimeInWorkshop() != null) {
            String vehicleDateInWorkshop = CommonUtils.formatStandardDate(addClaimProfile.getVehicleDateInWorkshop());
            String vehicleTimeInWorkshop = CommonUtils.formatStandardTime(addClaimProfile.getVehicleTimeInWorkshop());
            String vehicleDateTimeInWorkshop = vehicleDateInWorkshop + " " + vehicleTimeInWorkshop;
            formData.put("vehicleDateTimeInWorkshop", Arrays.asList(vehicleDateTimeInWorkshop));
        }

        // Identity-document and main vehicle photos from earlier screens. addFileToMap drops any
        // that are unset or whose file no longer exists.
        addFileToMap(fileFields, "ktpImage", addClaimProfile.getKtpImageFilepath());
        addFileToMap(fileFields, "simImage", addClaimProfile.getSimImageFilepath());
        addFileToMap(fileFields, "stnkImage", addClaimProfile.getStnkImageFilepath());
        addFileToMap(fileFields, "front", addClaimProfile.getFrontImageFilePath());
        addFileToMap(fileFields, "rear", addClaimProfile.getRearImageFilePath());
        addFileToMap(fileFields, "right", addClaimProfile.getRightImageFilePath());
        addFileToMap(fileFields, "left", addClaimProfile.getLeftImageFilePath());
        addFileToMap(fileFields, "frontRight", addClaimProfile.getFrontRightImageFilePath());
        addFileToMap(fileFields, "frontLeft", addClaimProfile.getFrontLeftImageFilePath());
        addFileToMap(fileFields, "rearRight", addClaimProfile.getRearRightImageFilePath());
        addFileToMap(fileFields, "rearLeft", addClaimProfile.getRearLeftImageFilePath());

        // These two lists are index-aligned: the description at position i names the image at
        // position i. Each block below adds to both or to neither.
        List<File> additionalImages = new ArrayList<>();
        List<String> additionalImageDescriptions = new ArrayList<>();

        // The odometer and VIN photos come first, then the twelve panels in a fixed order. With
        // only the odometer and hood set, images are [odometer file, hood file] and descriptions
        // are ["odometer", "hood"]. These blocks test only for a non-empty path, with no check
        // that the file exists.
        if (!addClaimProfile.getOdometerImageFilePath().equals("")) {
            additionalImages.add(new File(addClaimProfile.getOdometerImageFilePath()));
            additionalImageDescriptions.add("odometer");
        }

        if (!addClaimProfile.getVinImageFilePath().equals("")) {
            additionalImages.add(new File(addClaimProfile.getVinImageFilePath()));
            additionalImageDescriptions.add("vinNumber");
        }

        if (!addClaimProfile.getFrontBumperImagePath().equals("")) {
            additionalImages.add(new File(addClaimProfile.getFrontBumperImagePath()));
            additionalImageDescriptions.add("frontBumper");
        }

        if (!addClaimProfile.getRearBumperImagePath().equals("")) {
            additionalImages.add(new File(addClaimProfile.getRearBumperImagePath()));
            additionalImageDescriptions.add("rearBumper");
        }

        if (!addClaimProfile.getRightFenderImagePath().equals("")) {
            additionalImages.add(new File(addClaimProfile.getRightFenderImagePath()));
            additionalImageDescriptions.add("rightFender");
        }

        if (!addClaimProfile.getLeftFenderImagePath().equals("")) {
            additionalImages.add(new File(addClaimProfile.getLeftFenderImagePath()));
            additionalImageDescriptions.add("leftFender");
        }

        if (!addClaimProfile.getRightRearQuarterImagePath().equals("")) {
            additionalImages.add(new File(addClaimProfile.getRightRearQuarterImagePath()));
            additionalImageDescriptions.add("rightRearQuarter");
        }

        if (!addClaimProfile.getLeftRearQuarterImagePath().equals("")) {
            additionalImages.add(new File(addClaimProfile.getLeftRearQuarterImagePath()));
            additionalImageDescriptions.add("leftRearQuarter");
        }

        if (!addClaimProfile.getRightFrontDoorImagePath().equals("")) {
            additionalImages.add(new File(addClaimProfile.getRightFrontDoorImagePath()));
            additionalImageDescriptions.add("rightFrontDoor");
        }

        if (!addClaimProfile.getLeftFrontDoorImagePath().equals("")) {
            additionalImages.add(new File(addClaimProfile.getLeftFrontDoorImagePath()));
            additionalImageDescriptions.add("leftFrontDoor");
        }

        if (!addClaimProfile.getRightRearDoorImagePath().equals("")) {
            additionalImages.add(new File(addClaimProfile.getRightRearDoorImagePath()));
            additionalImageDescriptions.add("rightRearDoor");
        }

        if (!addClaimProfile.getLeftRearDoorImagePath().equals("")) {
            additionalImages.add(new File(addClaimProfile.getLeftRearDoorImagePath()));
            additionalImageDescriptions.add("leftRearDoor");
        }

        // The trunk panel is sent under the description "trunkLid".
        if (!addClaimProfile.getTrunkHoodImagePath().equals("")) {
            additionalImages.add(new File(addClaimProfile.getTrunkHoodImagePath()));
            additionalImageDescriptions.add("trunkLid");
        }

        if (!addClaimProfile.getHoodImagePath().equals("")) {
            additionalImages.add(new File(addClaimProfile.getHoodImagePath()));
            additionalImageDescriptions.add("hood");
        }

        // Both keys are always present, even as empty lists when no additional photo is set.
        fileFields.put("additionalImages[]", additionalImages);
        formData.put("additionalDescriptions[]", additionalImageDescriptions);

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Mengirim data klaim...");
        progressDialog.setIndeterminate(true);
        // The dialog cannot be dismissed by the user. Only the request callbacks below close it.
        progressDialog.setCancelable(false);
        progressDialog.show();

        // Both callbacks dismiss the progress dialog first, so every path out of the request
        // clears it.
        APIClient.getClient().submitTicketWithImages(this, formData, fileFields, new OkHttpMainThreadCallback() {
            @Override
            public void onMainThreadFailure(Call call, IOException exc) {
                progressDialog.dismiss();
                // Network-level failure with no HTTP reply, passed whole to the exception dialog.
                DialogUtils.showExceptionDialog(AddClaimUploadAdditionalPhotoActivity.this, exc);
            }

            @Override
            public void onMainThreadResponse(Call call, Response response) throws IOException {
                progressDialog.dismiss();

                ResponseBody body = response.body();
                if (body == null) {
                    DialogUtils.showErrorDialog(AddClaimUploadAdditionalPhotoActivity.this, "Tidak berhasil terhubung dengan server.");
                } else {
                    // The body is read once into a string here, because it is needed both for JSON
                    // parsing and for the error dialog.
                    String bodyString = body.string();
                    // Success needs status 200 and a JSON content type. Any other status or type
                    // is treated as an API error and its raw body is shown.
                    if (response.code() == 200 && response.header("Content-Type").contains("application/json")) {
                        try {
                            JSONObject jsonRoot = new JSONObject(bodyString);

                            Intent intent = new Intent(AddClaimUploadAdditionalPhotoActivity.this, AddClaimTicketSuccessActivity.class);
                            // Both keys must be present as strings. A missing key or malformed
                            // JSON falls into the catch below and shows a generic connection
                            // error.
                            intent.putExtra("number", jsonRoot.getString("number"));
                            intent.putExtra("verificationCode", jsonRoot.getString("verificationCode"));
                            // The success screen is started on top. This activity is not finished
                            // here.
                            startActivity(intent);
                        } catch (Exception exc) {
                            DialogUtils.showErrorDialog(AddClaimUploadAdditionalPhotoActivity.this, "Tidak berhasil terhubung dengan server.");
                        }
                    } else {
                        DialogUtils.showAPIExceptionDialog(AddClaimUploadAdditionalPhotoActivity.this, bodyString);
                    }
                }
            }
        });
    }

    /**
     * Copies the stream behind the uri into a new file in the cache directory, named from the
     * current time in milliseconds. The try-with-resources block closes both streams even when a
     * read or write throws.
     */
    private File copyUriToFile(Context context, Uri uri) throws IOException {
        File file = new File(context.getCacheDir(), "temp_image_" + System.currentTimeMillis() + ".jpg");
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri);
             OutputStream outputStream = Files.newOutputStream(file.toPath())) {
            // Bytes are copied in 1 KiB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, length);
            }
        }
        return file;
    }

    /**
     * Adds the file under the key only when the path is non-null, non-empty and the file exists.
     * The list for a key is created on first use, so a key with no valid file never appears in the
     * map.
     */
    private void addFileToMap(Map<String, List<File>> fileFields, String key, String filePath) {
        if (filePath != null && !filePath.isEmpty()) {
            File file = new File(filePath);
            if (file.exists()) {
                if (!fileFields.containsKey(key)) {
                    fileFields.put(key, new ArrayList<>());
                }
                fileFields.get(key).add(file);
            }
        }
    }

    /**
     * Puts a panel back to its empty state: label without ".jpg", empty path, upload icon and flag
     * cleared. Only the stored path changes. The profile is not saved to StoreManager here, and a
     * target that matches no panel does nothing.
     */
    private void deleteImage(EditText targetEditText) {
        if (targetEditText == frontBumperEditText) {
            frontBumperEditText.setText("Bemper depan");
            addClaimProfile.setFrontBumperImagePath("");
            changeEndIcon(frontBumperLayout, R.drawable.icon_photo_need_upload);
            isFrontBumperSelected = false;
        } else if (targetEditText == rearBumperEditText) {
            rearBumperEditText.setText("Bemper belakang");
            addClaimProfile.setRearBumperImagePath("");
            changeEndIcon(rearBumperLayout, R.drawable.icon_photo_need_upload);
            isRearBumperSelected = false;
        } else if (targetEditText == rightFenderEditText) {
            rightFenderEditText.setText("Fender kanan");
            addClaimProfile.setRightFenderImagePath("");
            changeEndIcon(rightFenderLayout, R.drawable.icon_photo_need_upload);
            isRightFenderSelected = false;
        } else if (targetEditText == leftFenderEditText) {
            leftFenderEditText.setText("Fender kiri");
            addClaimProfile.setLeftFenderImagePath("");
            changeEndIcon(leftFenderLayout, R.drawable.icon_photo_need_upload);
            isLeftFenderSelected = false;
        } else if (targetEditText == rightRearQuarterEditText) {
            rightRearQuarterEditText.setText("Quarter belakang kanan");
            addClaimProfile.setRightRearQuarterImagePath("");
            changeEndIcon(rightRearQuarterLayout, R.drawable.icon_photo_need_upload);
            isRightRearQuarterSelected = false;
        } else if (targetEditText == leftRearQuarterEditText) {
            leftRearQuarterEditText.setText("Quarter belakang kiri");
            addClaimProfile.setLeftRearQuarterImagePath("");
            changeEndIcon(leftRearQuarterLayout, R.drawable.icon_photo_need_upload);
            isLeftRearQuarterSelected = false;
        } else if (targetEditText == rightFrontDoorEditText) {
            rightFrontDoorEditText.setText("Pintu depan kanan");
            addClaimProfile.setRightFrontDoorImagePath("");
            changeEndIcon(rightFrontDoorLayout, R.drawable.icon_photo_need_upload);
            isRightFrontDoorSelected = false;
        } else if (targetEditText == leftFrontDoorEditText) {
            leftFrontDoorEditText.setText("Pintu depan kiri");
            addClaimProfile.setLeftFrontDoorImagePath("");
            changeEndIcon(leftFrontDoorLayout, R.drawable.icon_photo_need_upload);
            isLeftFrontDoorSelected = false;
        } else if (targetEditText == rightRearDoorEditText) {
            rightRearDoorEditText.setText("Pintu belakang kanan");
            addClaimProfile.setRightRearDoorImagePath("");
            changeEndIcon(rightRearDoorLayout, R.drawable.icon_photo_need_upload);
            isRightRearDoorSelected = false;
        } else if (targetEditText == leftRearDoorEditText) {
            leftRearDoorEditText.setText("Pintu belakang kiri");
            addClaimProfile.setLeftRearDoorImagePath("");
            changeEndIcon(leftRearDoorLayout, R.drawable.icon_photo_need_upload);
            isLeftRearDoorSelected = false;
        } else if (targetEditText == trunkHoodEditText) {
            trunkHoodEditText.setText("Kap bagasi");
            addClaimProfile.setTrunkHoodImagePath("");
            changeEndIcon(trunkHoodLayout, R.drawable.icon_photo_need_upload);
            isTrunkHoodSelected = false;
        } else if (targetEditText == hoodEditText) {
            hoodEditText.setText("Kap mesin");
            addClaimProfile.setHoodImagePath("");
            changeEndIcon(hoodLayout, R.drawable.icon_photo_need_upload);
            isHoodSelected = false;
        }
    }

    /**
     * The target panel must be stored before launching, because the shared callback has only the
     * uri to work with.
     */
    private void selectImage(EditText editText) {
        currentEditText = editText;

        // Asks the system picker for still images only, so videos cannot be chosen.
        pickMedia.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }

    /**
     * Makes a private copy of the picked image, then writes selected EXIF tags from the source
     * onto it. Any exception is logged and turned into a null return, which the picker callback
     * reports to the user.
     */
    private String handleImageSelection(Uri sourceUri) {
        try {
            // Copy image to app's private directory
            File destinationFile = new File(getExternalFilesDir(null), "temp_" + System.currentTimeMillis() + ".jpg");
            // The source is read twice, once for the bytes and once below for its EXIF data,
            // because one stream cannot serve both.
            copyImageContent(sourceUri, destinationFile);

            // Preserve EXIF data
            try (InputStream input = getContentResolver().openInputStream(sourceUri)) {
                if (input != null) {
                    // Source EXIF is read from a stream, while the destination is opened by path
                    // so that saveAttributes can write back to that file.
                    ExifInterface sourceExif = new ExifInterface(input);
                    ExifInterface destExif = new ExifInterface(destinationFile.getAbsolutePath());

                    copyExifData(sourceExif, destExif);
                }
            }

            // The absolute path is what gets stored in the profile and later turned back into a
            // File for upload.
            return destinationFile.getAbsolutePath();

        } catch (Exception e) {
            Log.e("TAG", "Error handling image: " + e.getMessage(), e);
        }
        return null;
    }

    /**
     * Copies the content behind the uri into dest in 4 KiB chunks. A provider that returns no
     * stream raises an IOException instead of leaving an empty file unreported.
     */
    private void copyImageContent(Uri source, File dest) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(source);
             OutputStream out = new FileOutputStream(dest)) {
            if (in != null) {
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
                // Flushed before the try-with-resources block closes the stream.
                out.flush();
            } else {
                throw new IOException("Failed to open input stream");
            }
        }
    }

    /**
     * Copies each listed tag that the source has onto dest and skips any that it lacks. The GPS
     * position is written separately from getLatLong, and the result is written to the file only
     * once saveAttributes runs at the end.
     */
    private void copyExifData(ExifInterface source, ExifInterface dest) throws IOException {
        // List of common EXIF attributes to copy
        String[] attributes = {
                ExifInterface.TAG_DATETIME,
                ExifInterface.TAG_EXPOSURE_TIME,
                ExifInterface.TAG_FLASH,
                ExifInterface.TAG_FOCAL_LENGTH,
                ExifInterface.TAG_GPS_ALTITUDE,
                ExifInterface.TAG_GPS_ALTITUDE_REF,
                ExifInterface.TAG_GPS_DATESTAMP,
                ExifInterface.TAG_GPS_PROCESSING_METHOD,
                ExifInterface.TAG_IMAGE_LENGTH,
                ExifInterface.TAG_IMAGE_WIDTH,
                ExifInterface.TAG_MAKE,
                ExifInterface.TAG_MODEL,
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.TAG_SUBSEC_TIME,
                ExifInterface.TAG_WHITE_BALANCE
        };

        // Skip GPS coordinates here, they are written below
        for (String attr : attributes) {
            if (attr.equals(ExifInterface.TAG_GPS_LATITUDE) ||
                    attr.equals(ExifInterface.TAG_GPS_LONGITUDE) ||
                    attr.equals(ExifInterface.TAG_GPS_LATITUDE_REF) ||
                    attr.equals(ExifInterface.TAG_GPS_LONGITUDE_REF)) {
                continue;
            }

            // A null value means the source lacks the tag. Tags are only copied across, never
            // cleared on dest.
            String value = source.getAttribute(attr);
            if (value != null) {
                dest.setAttribute(attr, value);
            }
        }

        // Handle GPS coordinates separately
        float[] latLong = new float[2];
        // getLatLong gives signed decimal degrees. The coordinates are written as the source's own
        // degree/minute/second rationals, which carry no sign, with the reference taken from the
        // sign. For example, latitude -6.2 gives "S" and longitude 106.8 gives "E". Nothing is
        // written when the source has no coordinates.
        if (source.getLatLong(latLong)) {
            dest.setAttribute(ExifInterface.TAG_GPS_LATITUDE, source.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
            dest.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, source.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
            dest.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latLong[0] >= 0 ? "N" : "S");
            dest.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, latLong[1] >= 0 ? "E" : "W");
        }

        // Earlier setAttribute calls only change the in-memory tags. This call writes them into
        // the destination file and can throw an IOException on failure.
        dest.saveAttributes();
    }

    /**
     * Logs whether an image file holds GPS coordinates, and which ones. It reads only and changes
     * nothing, and a read error is logged, not thrown.
     */
    private void checkExifData(String imagePath) {
        try {
            Log.d("EXIF", "Checkking");
            ExifInterface exif = new ExifInterface(imagePath);
            float[] latLong = new float[2];
            // getLatLong fills the array with signed decimal degrees and returns false when the
            // file has no usable position.
            boolean hasLatLong = exif.getLatLong(latLong);

            StringBuilder sb = new StringBuilder();

            if (hasLatLong) {
                sb.append("Latitude: ").append(latLong[0]).append("\n");
                sb.append("Longitude: ").append(latLong[1]).append("\n");
            } else {
                sb.append("No GPS coordinates found in this image\n");
            }

            Log.d("EXIF RESULT", sb.toString());
        } catch (IOException e) {
            Log.e("EXIF", "Error reading EXIF data", e);
        }
    }

    /**
     * Runs four checks in order, each showing its own dialog and returning false on failure: size,
     * file name extension, pixel size of at least 1920x1080, then landscape. Only when all pass
     * does it return true.
     */
    private boolean isValidFile(Uri fileUri) throws IOException {
        if (fileUri == null) {
            DialogUtils.showErrorDialog(this, "File tidak ditemukan!");
            return false;
        } else {
            // This first stream exists only to count the bytes and is closed before the stream
            // used to read the bounds is opened.
            InputStream fileInputStream = getContentResolver().openInputStream(fileUri);
            // The stream is read through to count the bytes, since a provider's stream need not
            // report its whole size as available.
            long fileSize = 0;
            byte[] buffer = new byte[8192];
            for (int read; (read = fileInputStream.read(buffer)) != -1; ) fileSize += read;
            fileInputStream.close();

            // Integer division floors to whole mebibytes. For example, 4,000,000 bytes gives 3 and
            // passes, while 4,194,304 bytes gives 4 and is rejected because 4 > 3.
            int fileSizeInMB = (int) (fileSize / (1024 * 1024));
            if (fileSizeInMB > MAX_FILE_SIZE_MB) {
                DialogUtils.showErrorDialog(this, "File terlalu besar! Maksimum " + MAX_FILE_SIZE_MB + "MB");
                return false;
            } else {
                String fileName = getFileName(fileUri);
                // The check uses the provider's display name, lower-cased, so "IMG.JPG" passes and
                // a ".heic" or ".webp" name is rejected even when the content is a JPEG.
                if (!fileName.toLowerCase().endsWith(".jpg") &&
                        !fileName.toLowerCase().endsWith(".jpeg") &&
                        !fileName.toLowerCase().endsWith(".png")) {
                    DialogUtils.showErrorDialog(this, "Format tidak valid! Hanya mendukung JPEG/PNG");
                    return false;
                } else {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // With inJustDecodeBounds set, the decoder reads only the header to fill
                    // outWidth and outHeight and allocates no pixels.
                    options.inJustDecodeBounds = true;

                    InputStream boundsStream = getContentResolver().openInputStream(fileUri);
                    BitmapFactory.decodeStream(boundsStream, null, options);
                    boundsStream.close();

                    int imageWidth = options.outWidth;
                    int imageHeight = options.outHeight;

                    // A 1080x1920 portrait image fails this size check before the orientation
                    // check, since its width is under 1920. A 2000x2500 image passes size and then
                    // fails orientation. A square 2000x2000 passes both. If the header cannot be
                    // decoded, the dimensions stay negative and the image fails here.
                    if (imageWidth < 1920 || imageHeight < 1080) {
                        DialogUtils.showErrorDialog(this, "Resolusi gambar terlalu kecil! Minimum 1920x1080");
                        return false;
                    } else if (imageWidth < imageHeight) {
                        DialogUtils.showErrorDialog(this, "Orientasi gambar harus landscape");
                        return false;
                    } else {
                        return true;
                    }
                }
            }
        }
    }

    /**
     * For content uris, the name comes from the provider's display name column. Otherwise, or when
     * the query gives no row, it falls back to the last path segment: "/storage/a/b.png" gives
     * "b.png". A path with no slash is returned as it is.
     */
    private String getFileName(Uri uri) {
        String result = null;
        if (uri.getScheme().equals("content")) {
            // The cursor is closed by the try-with-resources block. getColumnIndexOrThrow throws
            // if the provider has no display name column.
            try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME);
                    result = cursor.getString(index);
                }
            }
        }

        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    /**
     * Looks up the media store DATA column for the uri and returns its first row's value, or null
     * when the query gives no cursor.
     */
    private String getFilePathFromUri(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, projection, null, null, null);

        if (cursor != null) {
            int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String filePath = cursor.getString(columnIndex);
            cursor.close();
            return filePath;
        }
        return null;
    }

    /**
     * Restores one panel after a recreation. It sets the label, flag and delete icon only when the
     * stored path is non-empty and its file still exists. Otherwise the panel keeps its layout
     * defaults and its flag stays false.
     */
    private void loadFilePath(String filePath, EditText editText, String imageFileName) {
        if (filePath != null && !filePath.isEmpty()) {
            File imageFile = new File(filePath);
            if (imageFile.exists()) {
                editText.setText(imageFileName);

                // The label doubles as the panel key. A label with no matching case still sets the
                // text but leaves every flag and icon unchanged.
                switch (imageFileName) {
                    case "Bemper depan.jpg":
                        isFrontBumperSelected = true;
                        changeEndIcon(frontBumperLayout, R.drawable.icon_delete_input);
                        break;

                    case "Bemper belakang.jpg":
                        isRearBumperSelected = true;
                        changeEndIcon(rearBumperLayout, R.drawable.icon_delete_input);
                        break;

                    case "Fender kanan.jpg":
                        isRightFenderSelected = true;
                        changeEndIcon(rightFenderLayout, R.drawable.icon_delete_input);
                        break;

                    case "Fender kiri.jpg":
                        isLeftFenderSelected = true;
                        changeEndIcon(leftFenderLayout, R.drawable.icon_delete_input);
                        break;

                    case "Quarter belakang kanan.jpg":
                        isRightRearQuarterSelected = true;
                        changeEndIcon(rightRearQuarterLayout, R.drawable.icon_delete_input);
                        break;

                    case "Quarter belakang kiri.jpg":
                        isLeftRearQuarterSelected = true;
                        changeEndIcon(leftRearQuarterLayout, R.drawable.icon_delete_input);
                        break;

                    case "Pintu depan kanan.jpg":
                        isRightFrontDoorSelected = true;
                        changeEndIcon(rightFrontDoorLayout, R.drawable.icon_delete_input);
                        break;

                    case "Pintu depan kiri.jpg":
                        isLeftFrontDoorSelected = true;
                        changeEndIcon(leftFrontDoorLayout, R.drawable.icon_delete_input);
                        break;

                    case "Pintu belakang kanan.jpg":
                        isRightRearDoorSelected = true;
                        changeEndIcon(rightRearDoorLayout, R.drawable.icon_delete_input);
                        break;

                    case "Pintu belakang kiri.jpg":
                        isLeftRearDoorSelected = true;
                        changeEndIcon(leftRearDoorLayout, R.drawable.icon_delete_input);
                        break;

                    case "Kap bagasi.jpg":
                        isTrunkHoodSelected = true;
                        changeEndIcon(trunkHoodLayout, R.drawable.icon_delete_input);
                        break;

                    case "Kap mesin.jpg":
                        isHoodSelected = true;
                        changeEndIcon(hoodLayout, R.drawable.icon_delete_input);
                        break;

                    default:
                        break;
                }

            }
        }
    }
}
