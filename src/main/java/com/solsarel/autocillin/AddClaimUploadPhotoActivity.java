/*
 * Runs the claim step where the user attaches up to ten vehicle photos, each shown in its own text
 * field whose end icon either opens the system photo picker or clears the attached photo. Clicking
 * an icon records the field in currentEditText and launches the picker. The result callback checks
 * the image's size, extension, resolution and landscape shape, then copies its bytes and selected
 * EXIF tags into a file under the app's external files directory. It writes that file's path into
 * the shared claim profile and saves the profile through StoreManager. The per-field booleans
 * mirror whether a path is attached and decide what each icon does. The Next button only moves on
 * when all eight body photos have paths; the odometer and VIN photos are optional.
 */
package com.solsarel.autocillin;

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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solsarel.autocillin.classes.DialogUtils;
import com.solsarel.autocillin.classes.ImageSliderDialog;
import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.AddClaimProfileModel;
import com.solsarel.autocillin.models.InstructionImageData;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AddClaimUploadPhotoActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private TextView toolbarTitle;
    /**
     * Claim data shared with the other claim screens through StoreManager. The ten image paths are
     * written into it here, and it is put back into the store and saved after each accepted pick.
     */
    private AddClaimProfileModel addClaimProfile;

    private static final int SELECT_PICTURE_REQUEST_CODE = 2000;
    /**
     * A limit in whole mebibytes. isValidFile compares it with the byte count divided down and
     * floored, so the real cut-off sits just under 4 MiB rather than at 3 MiB.
     */
    private static final int MAX_FILE_SIZE_MB = 3;

    private TextInputLayout odometerLayout, vinNumberLayout, frontLayout, rearLayout, rightLayout, leftLayout,
            frontRightLayout, frontLeftLayout, rearRightLayout, rearLeftLayout;
    /**
     * currentEditText is the field a pick was started for. The picker callback compares it by
     * reference with the ten fields to decide where the result goes, and onSaveInstanceState keeps
     * its id across a recreation.
     */
    private EditText odometerEditText, vinEditText, frontEditText, rearEditText, rightEditText, leftEditText,
            frontRightEditText, frontLeftEditText, rearRightEditText, rearLeftEditText, currentEditText;
    private ImageView optionalPhotoImageButton, mandatoryPhotoImageButton;
    private Button nextButton;
    /**
     * The callback and launcher are created at the end of onCreate. Every end-icon listener
     * reaches the picker through pickMedia when clicked.
     */
    private ActivityResultCallback<Uri> photoPickerCallback;
    private ActivityResultLauncher<PickVisualMediaRequest> pickMedia;

    /**
     * Each flag is true while its field holds an attached photo. The field's end-icon click reads
     * it to choose between clearing and picking. It is always set together with the icon, so the
     * two stay in step.
     */
    private boolean isOdometerSelected = false;
    private boolean isVinSelected = false;
    private boolean isFrontSelected = false;
    private boolean isRearSelected = false;
    private boolean isRightSelected = false;
    private boolean isLeftSelected = false;
    private boolean isFrontRightSelected = false;
    private boolean isFrontLeftSelected = false;
    private boolean isRearRightSelected = false;
    private boolean isRearLeftSelected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Upload foto");

        setContentView(R.layout.activity_add_claim_upload_photo);

        // Inisialisasi Toolbar
        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);  // Show back button
            // The toolbar carries its own title TextView, so hiding the action bar's title avoids
            // showing the text twice.
            getSupportActionBar().setDisplayShowTitleEnabled(false);  // Hide default title
        }

        toolbarTitle.setText("Upload foto");
        // Inisialisasi komponen
        addClaimProfile = StoreManager.getManager().getAddClaimProfile();
        // Without a profile there is nowhere to store paths. The screen shows an error dialog that
        // finishes it when dismissed, and returns before any view is wired or the picker is
        // registered.
        if (addClaimProfile == null) {
            DialogUtils.showErrorDialog( this, "Data untuk melakukan klaim tidak ditemukan. Mohon ulang dari awal.", (dialog, which) -> {
                finish();
            });
            return;
        }

        // Each edit text sits inside an inner frame of its TextInputLayout, so two getParent steps
        // reach the layout that owns the end icon. The cast throws if the XML nests a field any
        // other way.
        odometerLayout = (TextInputLayout) findViewById(R.id.odometer_edit_text).getParent().getParent();
        vinNumberLayout = (TextInputLayout) findViewById(R.id.vin_number_edit_text).getParent().getParent();
        frontLayout = (TextInputLayout) findViewById(R.id.front_edit_text).getParent().getParent();
        rearLayout = (TextInputLayout) findViewById(R.id.rear_edit_text).getParent().getParent();
        rightLayout = (TextInputLayout) findViewById(R.id.right_edit_text).getParent().getParent();
        leftLayout = (TextInputLayout) findViewById(R.id.left_edit_text).getParent().getParent();
        frontRightLayout = (TextInputLayout) findViewById(R.id.front_right_edit_text).getParent().getParent();
        frontLeftLayout = (TextInputLayout) findViewById(R.id.front_left_edit_text).getParent().getParent();
        rearRightLayout = (TextInputLayout) findViewById(R.id.rear_right_edit_text).getParent().getParent();
        rearLeftLayout = (TextInputLayout) findViewById(R.id.rear_left_edit_text).getParent().getParent();

        odometerEditText = findViewById(R.id.odometer_edit_text);
        vinEditText = findViewById(R.id.vin_number_edit_text);
        frontEditText = findViewById(R.id.front_edit_text);
        rearEditText = findViewById(R.id.rear_edit_text);
        rightEditText = findViewById(R.id.right_edit_text);
        leftEditText = findViewById(R.id.left_edit_text);
        frontRightEditText = findViewById(R.id.front_right_edit_text);
        frontLeftEditText = findViewById(R.id.front_left_edit_text);
        rearRightEditText = findViewById(R.id.rear_right_edit_text);
        rearLeftEditText = findViewById(R.id.rear_left_edit_text);

        nextButton = findViewById(R.id.next_button);
        optionalPhotoImageButton = findViewById(R.id.optional_photo_image_button);
        mandatoryPhotoImageButton = findViewById(R.id.mandatory_photo_image_button);


        // Shows sample pictures for the two optional photos, odometer and VIN, in a slider dialog.
        optionalPhotoImageButton.setOnClickListener(v -> {
            // Create a list of images with titles
            List<InstructionImageData> images = Arrays.asList(
                    new InstructionImageData(R.drawable.odometer, "Foto Odometer", ""),
                    new InstructionImageData(R.drawable.vin_atau_peneng, "Foto Nomor VIN", "")
            );

            // Show the dialog
            ImageSliderDialog dialog = new ImageSliderDialog(images);
            dialog.show(getSupportFragmentManager(), "ImageSliderDialog");
        });

        // Shows sample pictures for the eight body views, the same eight that validateInputs
        // requires before the next screen opens.
        mandatoryPhotoImageButton.setOnClickListener(v -> {

            // Create a list of images with titles
            List<InstructionImageData> images = Arrays.asList(
                    new InstructionImageData(R.drawable.tampak_depan, "Foto Tampak depan", ""),
                    new InstructionImageData(R.drawable.tampak_belakang, "Foto Tampak belakang", ""),
                    new InstructionImageData(R.drawable.tampak_kanan, "Foto Tampak kanan", ""),
                    new InstructionImageData(R.drawable.tampak_kiri, "Foto Tampak kiri", ""),
                    new InstructionImageData(R.drawable.sudut_kanan_depan, "Foto Sudut kanan depan", ""),
                    new InstructionImageData(R.drawable.sudut_kiri_depan, "Foto Sudut kiri depan", ""),
                    new InstructionImageData(R.drawable.sudut_kanan_belakang, "Foto Sudut kanan belakang", ""),
                    new InstructionImageData(R.drawable.sudut_kiri_belakang, "Foto Sudut kiri belakang", "")
            );

            // Show the dialog
            ImageSliderDialog dialog = new ImageSliderDialog(images);
            dialog.show(getSupportFragmentManager(), "ImageSliderDialog");
        });

        // Each end icon toggles on its flag: with a photo attached it clears the field, otherwise
        // it opens the picker for that field. pickMedia is only read when an icon is clicked, and
        // by then onCreate has assigned it below.
        odometerLayout.setEndIconOnClickListener(v -> {
            if (isOdometerSelected) {
                deleteImage(odometerEditText);
            } else {
                selectImage(odometerEditText);
            }
        });

        vinNumberLayout.setEndIconOnClickListener(v -> {
            if (isVinSelected) {
                deleteImage(vinEditText);
            } else {
                selectImage(vinEditText);
            }
        });

        frontLayout.setEndIconOnClickListener(v -> {
            if (isFrontSelected) {
                deleteImage(frontEditText);
            } else {
                selectImage(frontEditText);
            }
        });

        rearLayout.setEndIconOnClickListener(v -> {
            if (isRearSelected) {
                deleteImage(rearEditText);
            } else {
                selectImage(rearEditText);
            }
        });

        rightLayout.setEndIconOnClickListener(v -> {
            if (isRightSelected) {
                deleteImage(rightEditText);
            } else {
                selectImage(rightEditText);
            }
        });

        leftLayout.setEndIconOnClickListener(v -> {
            if (isLeftSelected) {
                deleteImage(leftEditText);
            } else {
                selectImage(leftEditText);
            }
        });

        frontRightLayout.setEndIconOnClickListener(v -> {
            if (isFrontRightSelected) {
                deleteImage(frontRightEditText);
            } else {
                selectImage(frontRightEditText);
            }
        });

        frontLeftLayout.setEndIconOnClickListener(v -> {
            if (isFrontLeftSelected) {
                deleteImage(frontLeftEditText);
            } else {
                selectImage(frontLeftEditText);
            }
        });

        rearRightLayout.setEndIconOnClickListener(v -> {
            if (isRearRightSelected) {
                deleteImage(rearRightEditText);
            } else {
                selectImage(rearRightEditText);
            }
        });

        rearLeftLayout.setEndIconOnClickListener(v -> {
            if (isRearLeftSelected) {
                deleteImage(rearLeftEditText);
            } else {
                selectImage(rearLeftEditText);
            }
        });

        nextButton.setOnClickListener(v -> {
            nextStep();
        });

        // A new visit starts with all ten paths empty and the selected flags false, so the icons,
        // flags and paths begin in step. A recreation after a configuration change keeps the
        // paths and sets each field's label, icon and flag back from them, and a pick still open
        // goes to the field it was started for.
        if (savedInstanceState == null) {
            addClaimProfile.setOdometerImageFilePath("");
            addClaimProfile.setVinImageFilePath("");
            addClaimProfile.setFrontImageFilePath("");
            addClaimProfile.setRearImageFilePath("");
            addClaimProfile.setRightImageFilePath("");
            addClaimProfile.setLeftImageFilePath("");
            addClaimProfile.setFrontRightImageFilePath("");
            addClaimProfile.setFrontLeftImageFilePath("");
            addClaimProfile.setRearRightImageFilePath("");
            addClaimProfile.setRearLeftImageFilePath("");
        } else {
            // The labels passed here must match loadFilePath's switch cases exactly. They are also
            // the same texts the picker callback writes, so a restored field looks the same as a
            // freshly picked one.
            loadFilePath(addClaimProfile.getOdometerImageFilePath(), odometerEditText, "Foto Odometer.jpg");
            loadFilePath(addClaimProfile.getVinImageFilePath(), vinEditText, "Nomor VIN.jpg");
            loadFilePath(addClaimProfile.getFrontImageFilePath(), frontEditText, "Tampak depan.jpg");
            loadFilePath(addClaimProfile.getRearImageFilePath(), rearEditText, "Tampak belakang.jpg");
            loadFilePath(addClaimProfile.getRightImageFilePath(), rightEditText, "Tampak kanan.jpg");
            loadFilePath(addClaimProfile.getLeftImageFilePath(), leftEditText, "Tampak kiri.jpg");
            loadFilePath(addClaimProfile.getFrontRightImageFilePath(), frontRightEditText, "Sudut kanan depan.jpg");
            loadFilePath(addClaimProfile.getFrontLeftImageFilePath(), frontLeftEditText, "Sudut kiri depan.jpg");
            loadFilePath(addClaimProfile.getRearRightImageFilePath(), rearRightEditText, "Sudut kanan belakang.jpg");
            loadFilePath(addClaimProfile.getRearLeftImageFilePath(), rearLeftEditText, "Sudut kiri belakang.jpg");
            currentEditText = findViewById(savedInstanceState.getInt("currentEditText", View.NO_ID));
        }

        photoPickerCallback = new ActivityResultCallback<Uri>() {
            @Override
            public void onActivityResult(Uri uri) {
                // A null uri means the picker was closed without a choice, so only a debug line is
                // logged and nothing changes.
                if (uri != null) {
                    try {
                        // isValidFile shows its own dialog for each rejection and returns false,
                        // which leaves the field untouched. Any IOException it throws while
                        // reading the image ends up in the catch below.
                        if (isValidFile(uri)) {
                            getFileName(uri);
                            // A copy in the app's own storage is what gets stored, so the profile
                            // holds a plain file path rather than the picker's uri.
                            String selectedFilePath = handleImageSelection(uri);
                            // A copy that failed leaves the field as it was.
                            if (selectedFilePath == null) {
                                DialogUtils.showErrorDialog(AddClaimUploadPhotoActivity.this, "Foto tidak berhasil disimpan. Silakan coba lagi.");
                                return;
                            }
                            // Fields are matched by reference. On a match, the label, the profile
                            // path, the delete icon and the selected flag are all set together;
                            // deleteImage undoes the same four.
                            if (currentEditText == odometerEditText) {
                                odometerEditText.setText("Foto Odometer.jpg");
                                addClaimProfile.setOdometerImageFilePath(selectedFilePath);
                                changeEndIcon(odometerLayout, R.drawable.icon_delete_input);
                                isOdometerSelected = true;
                            } else if (currentEditText == vinEditText) {
                                vinEditText.setText("Nomor VIN.jpg");
                                addClaimProfile.setVinImageFilePath(selectedFilePath);
                                changeEndIcon(vinNumberLayout, R.drawable.icon_delete_input);
                                isVinSelected = true;
                            } else if (currentEditText == frontEditText) {
                                frontEditText.setText("Tampak depan.jpg");
                                addClaimProfile.setFrontImageFilePath(selectedFilePath);
                                changeEndIcon(frontLayout, R.drawable.icon_delete_input);
                                isFrontSelected = true;
                            } else if (currentEditText == rearEditText) {
                                rearEditText.setText("Tampak belakang.jpg");
                                addClaimProfile.setRearImageFilePath(selectedFilePath);
                                changeEndIcon(rearLayout, R.drawable.icon_delete_input);
                                isRearSelected = true;
                            } else if (currentEditText == rightEditText) {
                                rightEditText.setText("Tampak kanan.jpg");
                                addClaimProfile.setRightImageFilePath(selectedFilePath);
                                changeEndIcon(rightLayout, R.drawable.icon_delete_input);
                                isRightSelected = true;
                            } else if (currentEditText == leftEditText) {
                                leftEditText.setText("Tampak kiri.jpg");
                                addClaimProfile.setLeftImageFilePath(selectedFilePath);
                                changeEndIcon(leftLayout, R.drawable.icon_delete_input);
                                isLeftSelected = true;
                            } else if (currentEditText == frontRightEditText) {
                                frontRightEditText.setText("Sudut kanan depan.jpg");
                                addClaimProfile.setFrontRightImageFilePath(selectedFilePath);
                                changeEndIcon(frontRightLayout, R.drawable.icon_delete_input);
                                isFrontRightSelected = true;
                            } else if (currentEditText == frontLeftEditText) {
                                frontLeftEditText.setText("Sudut kiri depan.jpg");
                                addClaimProfile.setFrontLeftImageFilePath(selectedFilePath);
                                changeEndIcon(frontLeftLayout, R.drawable.icon_delete_input);
                                isFrontLeftSelected = true;
                            } else if (currentEditText == rearRightEditText) {
                                rearRightEditText.setText("Sudut kanan belakang.jpg");
                                addClaimProfile.setRearRightImageFilePath(selectedFilePath);
                                changeEndIcon(rearRightLayout, R.drawable.icon_delete_input);
                                isRearRightSelected = true;
                            } else if (currentEditText == rearLeftEditText) {
                                rearLeftEditText.setText("Sudut kiri belakang.jpg");
                                addClaimProfile.setRearLeftImageFilePath(selectedFilePath);
                                changeEndIcon(rearLeftLayout, R.drawable.icon_delete_input);
                                isRearLeftSelected = true;
                            }
                            // The profile is put back into the store and persisted after every
                            // accepted and copied pick, even if currentEditText matched none of
                            // the ten fields.
                            StoreManager.getManager().setAddClaimProfile(addClaimProfile);
                            StoreManager.getManager().save(AddClaimUploadPhotoActivity.this);
                        }
                    } catch (Exception e) {
                        // Any exception from validating, copying or saving is shown to the user in
                        // an error dialog, using the exception's localized message.
                        DialogUtils.showErrorDialog(AddClaimUploadPhotoActivity.this, e.getLocalizedMessage());
                    }
                } else {
                    Log.d("PhotoPicker", "No media selected");
                }
            }
        };

        // Registration happens in onCreate, before the activity starts, as the activity result API
        // requires. Because of that, a result that arrives after a recreation is delivered to this
        // callback.
        pickMedia = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), photoPickerCallback);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen. The item then still goes on to the default
        // handling.
        if (item.getItemId() == android.R.id.home) {
            // Handle back button click
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The field a pick was started for, so that its result still finds it after a recreation.
        outState.putInt("currentEditText", currentEditText == null ? View.NO_ID : currentEditText.getId());
    }

    private void changeEndIcon(TextInputLayout layout, int drawableResId) {
        layout.setEndIconDrawable(drawableResId);
    }

    /**
     * Clears one field. Its label goes back to the name without .jpg, its profile path becomes
     * empty, its icon returns to the upload icon and its flag to false. The copied file is left on
     * disk; only the path is cleared.
     */
    private void deleteImage(EditText editText) {
        if (editText == odometerEditText) {
            odometerEditText.setText("Foto Odometer");
            addClaimProfile.setOdometerImageFilePath("");
            changeEndIcon(odometerLayout, R.drawable.icon_photo_need_upload);
            isOdometerSelected = false;
        } else if (editText == vinEditText) {
            vinEditText.setText("Nomor VIN");
            addClaimProfile.setVinImageFilePath("");
            changeEndIcon(vinNumberLayout, R.drawable.icon_photo_need_upload);
            isVinSelected = false;
        } else if (editText == frontEditText) {
            frontEditText.setText("Tampak depan");
            addClaimProfile.setFrontImageFilePath("");
            changeEndIcon(frontLayout, R.drawable.icon_photo_need_upload);
            isFrontSelected = false;
        } else if (editText == rearEditText) {
            rearEditText.setText("Tampak belakang");
            addClaimProfile.setRearImageFilePath("");
            changeEndIcon(rearLayout, R.drawable.icon_photo_need_upload);
            isRearSelected = false;
        } else if (editText == rightEditText) {
            rightEditText.setText("Tampak kanan");
            addClaimProfile.setRightImageFilePath("");
            changeEndIcon(rightLayout, R.drawable.icon_photo_need_upload);
            isRightSelected = false;
        } else if (editText == leftEditText) {
            leftEditText.setText("Tampak kiri");
            addClaimProfile.setLeftImageFilePath("");
            changeEndIcon(leftLayout, R.drawable.icon_photo_need_upload);
            isLeftSelected = false;
        } else if (editText == frontRightEditText) {
            frontRightEditText.setText("Sudut kanan depan");
            addClaimProfile.setFrontRightImageFilePath("");
            changeEndIcon(frontRightLayout, R.drawable.icon_photo_need_upload);
            isFrontRightSelected = false;
        } else if (editText == frontLeftEditText) {
            frontLeftEditText.setText("Sudut kiri depan");
            addClaimProfile.setFrontLeftImageFilePath("");
            changeEndIcon(frontLeftLayout, R.drawable.icon_photo_need_upload);
            isFrontLeftSelected = false;
        } else if (editText == rearRightEditText) {
            rearRightEditText.setText("Sudut kanan belakang");
            addClaimProfile.setRearRightImageFilePath("");
            changeEndIcon(rearRightLayout, R.drawable.icon_photo_need_upload);
            isRearRightSelected = false;
        } else if (editText == rearLeftEditText) {
            rearLeftEditText.setText("Sudut kiri belakang");
            addClaimProfile.setRearLeftImageFilePath("");
            changeEndIcon(rearLeftLayout, R.drawable.icon_photo_need_upload);
            isRearLeftSelected = false;
        }
    }

    /**
     * The field is recorded before launching, because the result comes back later to the callback
     * with only a uri. The request limits the picker to images.
     */
    private void selectImage(EditText editText) {
        currentEditText = editText;
        pickMedia.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }

    /**
     * Returns the absolute path of the copy, or null if the byte copy or any EXIF step throws; the
     * caller treats null as a failed save. Naming the file temp_ plus the current time in
     * milliseconds stops picks made in different milliseconds from overwriting each other.
     */
    private String handleImageSelection(Uri selectedImageUri) {
        try {
            // Step 1: Create destination file
            File destinationFile = new File(getExternalFilesDir(null),
                    "temp_" + System.currentTimeMillis() + ".jpg");

            // Step 2: Copy actual image content
            copyImageContent(selectedImageUri, destinationFile);

            // Step 3: Copy EXIF metadata
            try (InputStream isOriginal = getContentResolver().openInputStream(selectedImageUri)) {
                if (isOriginal != null) {
                    ExifInterface exifOriginal = new ExifInterface(isOriginal);
                    // The destination is opened by path so that saveAttributes in copyExifData can
                    // rewrite the file in place.
                    ExifInterface exifDestination = new ExifInterface(destinationFile.getAbsolutePath());

                    // Copy important EXIF tags
                    copyExifData(exifOriginal, exifDestination);
                }
            }

            // Reached only when both the copy and the EXIF step finish without throwing.
            return destinationFile.getAbsolutePath();

        } catch (Exception e) {
            Log.e("TAG", "Error handling image: " + e.getMessage(), e);
            return null;
        }
    }

    /**
     * Streams the picked content in 4096-byte chunks, writing only the count each read returned,
     * so the last partial chunk is not padded. Both streams close on exit, and a null input stream
     * becomes an IOException that handleImageSelection turns into null.
     */
    private void copyImageContent(Uri sourceUri, File destinationFile) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(sourceUri);
             OutputStream out = new FileOutputStream(destinationFile)) {

            if (in == null) throw new IOException("Failed to open input stream");

            byte[] buffer = new byte[4096];
            int length;
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            out.flush();
        }
    }

    /**
     * Copies each listed tag the source has, then the GPS position, then writes everything into
     * the destination file. An IOException from saving reaches handleImageSelection, which then
     * returns null for the whole pick even though the bytes were already copied.
     */
    private void copyExifData(ExifInterface src, ExifInterface dest) throws IOException {
        String[] tags = {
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

        // Each listed tag with a value in the source is copied as its raw string, and tags the
        // source lacks are left unset. The latitude and longitude tags and their refs are set only
        // in the step below, from getLatLong.
        for (String tag : tags) {
            if (!tag.equals(ExifInterface.TAG_GPS_LATITUDE)
                    && !tag.equals(ExifInterface.TAG_GPS_LONGITUDE)
                    && !tag.equals(ExifInterface.TAG_GPS_LATITUDE_REF)
                    && !tag.equals(ExifInterface.TAG_GPS_LONGITUDE_REF)) {

                String value = src.getAttribute(tag);
                if (value != null) {
                    dest.setAttribute(tag, value);
                }
            }
        }

        // getLatLong returns signed decimal degrees and false when the source has no GPS position.
        // The coordinates are copied as the source's own degree/minute/second rationals, which
        // carry no sign, and the hemisphere refs come from the sign, so a latitude of -6.2 gets
        // "S" and a longitude of 106.8 gets "E".
        float[] latLong = new float[2];
        if (src.getLatLong(latLong)) {
            dest.setAttribute(ExifInterface.TAG_GPS_LATITUDE, src.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
            dest.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, src.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
            dest.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF,
                    latLong[0] >= 0 ? "N" : "S");
            dest.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF,
                    latLong[1] >= 0 ? "E" : "W");
        }

        dest.saveAttributes();
    }

    private void checkExifData(String filePath) {
        try {
            Log.d("EXIF", "Checkking");
            ExifInterface exif = new ExifInterface(filePath);
            float[] latLong = new float[2];
            boolean hasLatLong = exif.getLatLong(latLong);

            StringBuilder result = new StringBuilder();
            // GPS Coordinates
            if (hasLatLong) {
                result.append("Latitude: ").append(latLong[0]).append("\n");
                result.append("Longitude: ").append(latLong[1]).append("\n");
            } else {
                result.append("No GPS coordinates found in this image\n");
            }
            Log.d("EXIF RESULT", result.toString());
        } catch (IOException e) {
            Log.e("EXIF", "Error reading EXIF data", e);
        }
    }

    /**
     * Reloads the profile from the store, then checks it. The additional-photo screen is started
     * only when all eight body photos have paths.
     */
    private void nextStep() {

        addClaimProfile = StoreManager.getManager().getAddClaimProfile();

        if (validateInputs()) {
            Intent intent = new Intent(this, AddClaimUploadAdditionalPhotoActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Checks run in order and stop at the first failure, each showing its own dialog: size, then
     * extension, then resolution, then orientation. A null uri gets a dialog, but failures while
     * opening or reading the stream are thrown to the caller.
     */
    private boolean isValidFile(Uri uri) throws IOException {
        if (uri == null) {
            DialogUtils.showErrorDialog(this, "File tidak ditemukan!");
            return false;
        }

        // Check file size
        InputStream inputStream = getContentResolver().openInputStream(uri);
        // The picked image is read through to count its bytes, since a provider's stream need not
        // report its whole size as available.
        long fileSize = 0;
        byte[] buffer = new byte[8192];
        for (int read; (read = inputStream.read(buffer)) != -1; ) fileSize += read;
        inputStream.close();

        // Integer division floors to whole MiB. With the limit of 3, a file of 4,194,303 bytes
        // gives 3 and passes, while 4,194,304 bytes gives 4 and fails.
        int fileSizeMB = (int) (fileSize / (1024 * 1024));
        if (fileSizeMB > MAX_FILE_SIZE_MB) {
            DialogUtils.showErrorDialog(this, "File terlalu besar! Maksimum " + MAX_FILE_SIZE_MB + "MB");
            return false;
        }

        // Check file extension
        String fileName = getFileName(uri);
        if (!fileName.toLowerCase().endsWith(".jpg") && !fileName.toLowerCase().endsWith(".jpeg") && !fileName.toLowerCase().endsWith(".png")) {
            DialogUtils.showErrorDialog(this, "Format tidak valid! Hanya mendukung JPEG/PNG");
            return false;
        }

        // Check image dimensions using BitmapFactory
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true; // Just decode dimensions
        InputStream imageStream = getContentResolver().openInputStream(uri);
        // With inJustDecodeBounds set, only the header is read and no bitmap is returned. If the
        // stream cannot be decoded, BitmapFactory sets the sizes to -1, which fails the resolution
        // check.
        BitmapFactory.decodeStream(imageStream, null, options);
        imageStream.close();

        int width = options.outWidth;
        int height = options.outHeight;
        // These are the stored pixel sizes, before any EXIF rotation. 1920x1080 passes both
        // checks. 1080x1920 fails here because its width is below 1920. 2000x2000 passes, since
        // equal sides count as landscape.
        if (width < 1920 || height < 1080) {
            DialogUtils.showErrorDialog(this, "Resolusi gambar terlalu kecil! Minimum 1920x1080");
            return false;
        }
        if (width < height) {
            DialogUtils.showErrorDialog(this, "Orientasi gambar harus landscape");
            return false;
        }

        return true;
    }

    /**
     * Uses the provider's DISPLAY_NAME for content uris. For other schemes, or when the query
     * gives nothing, it takes the last segment of the uri path: a path ending in /photos/car.jpg
     * gives car.jpg, and a path with no slash is returned whole.
     */
    private String getFileName(Uri uri) {
        String result = null;

        // Jika URI menggunakan scheme "content://", ambil nama file dengan `ContentResolver`
        if (uri.getScheme().equals("content")) {
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    // getColumnIndexOrThrow throws if the provider has no display-name column. The
                    // cursor is still closed by the finally block, and the exception reaches the
                    // picker callback's catch.
                    result = cursor.getString(cursor.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME));
                }
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        // Jika URI menggunakan scheme "file://", gunakan `uri.getPath()`
        if (result == null) {
            result = uri.getPath();
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1); // Ambil hanya nama file
            }
        }
        return result;
    }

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
     * Restores one field after a recreation, but only if its stored path is non-empty and the file
     * still exists. The label passed in becomes the field text and, through the switch, picks
     * which flag and icon to set. Otherwise the field keeps its layout defaults and its flag stays
     * false.
     */
    private void loadFilePath(String filePath, EditText editText, String imageFileName) {
        if (filePath != null && !filePath.isEmpty()) {
            File file = new File(filePath);
            if (file.exists()) {
                editText.setText(imageFileName);
                switch (imageFileName) {
                    case "Foto Odometer.jpg":
                        isOdometerSelected = true;
                        changeEndIcon(odometerLayout, R.drawable.icon_delete_input);
                        break;
                    case "Nomor VIN.jpg":
                        isVinSelected = true;
                        changeEndIcon(vinNumberLayout, R.drawable.icon_delete_input);
                        break;
                    case "Tampak depan.jpg":
                        isFrontSelected = true;
                        changeEndIcon(frontLayout, R.drawable.icon_delete_input);
                        break;
                    case "Tampak belakang.jpg":
                        isRearSelected = true;
                        changeEndIcon(rearLayout, R.drawable.icon_delete_input);
                        break;
                    case "Tampak kanan.jpg":
                        isRightSelected = true;
                        changeEndIcon(rightLayout, R.drawable.icon_delete_input);
                        break;
                    case "Tampak kiri.jpg":
                        isLeftSelected = true;
                        changeEndIcon(leftLayout, R.drawable.icon_delete_input);
                        break;
                    case "Sudut kanan depan.jpg":
                        isFrontRightSelected = true;
                        changeEndIcon(frontRightLayout, R.drawable.icon_delete_input);
                        break;
                    case "Sudut kiri depan.jpg":
                        isFrontLeftSelected = true;
                        changeEndIcon(frontLeftLayout, R.drawable.icon_delete_input);
                        break;
                    case "Sudut kanan belakang.jpg":
                        isRearRightSelected = true;
                        changeEndIcon(rearRightLayout, R.drawable.icon_delete_input);
                        break;
                    case "Sudut kiri belakang.jpg":
                        isRearLeftSelected = true;
                        changeEndIcon(rearLeftLayout, R.drawable.icon_delete_input);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Checks only the eight body photos; odometer and VIN are optional. Every missing photo is
     * collected, so with front and rear missing a single dialog shows two lines. The method
     * returns true only when the list stays empty.
     */
    private boolean validateInputs() {
        List<String> missingFields = new ArrayList<>();

        if (addClaimProfile.getFrontImageFilePath() == null || addClaimProfile.getFrontImageFilePath().isEmpty()) {
            missingFields.add("Foto Depan harus diisi");
        }

        if (addClaimProfile.getRearImageFilePath() == null || addClaimProfile.getRearImageFilePath().isEmpty()) {
            missingFields.add("Foto Belakang harus diisi");
        }

        if (addClaimProfile.getRightImageFilePath() == null || addClaimProfile.getRightImageFilePath().isEmpty()) {
            missingFields.add("Foto Sisi Kanan harus diisi");
        }

        if (addClaimProfile.getLeftImageFilePath() == null || addClaimProfile.getLeftImageFilePath().isEmpty()) {
            missingFields.add("Foto Sisi Kiri harus diisi");
        }

        if (addClaimProfile.getFrontRightImageFilePath() == null || addClaimProfile.getFrontRightImageFilePath().isEmpty()) {
            missingFields.add("Foto Depan Kanan harus diisi");
        }

        if (addClaimProfile.getFrontLeftImageFilePath() == null || addClaimProfile.getFrontLeftImageFilePath().isEmpty()) {
            missingFields.add("Foto Depan Kiri harus diisi");
        }

        if (addClaimProfile.getRearRightImageFilePath() == null || addClaimProfile.getRearRightImageFilePath().isEmpty()) {
            missingFields.add("Foto Belakang Kanan harus diisi");
        }

        if (addClaimProfile.getRearLeftImageFilePath() == null || addClaimProfile.getRearLeftImageFilePath().isEmpty()) {
            missingFields.add("Foto Belakang Kiri harus diisi");
        }

        if (!missingFields.isEmpty()) {
            DialogUtils.showErrorDialog(this, String.join("\n", missingFields));
            return false;
        }

        return true;
    }
}
