/*
 * Collects a photo for each additional document a claim ticket still lacks and passes their file
 * paths on to AddClaimSubmitActivity. onCreate reads the serialized ticket, builds one tappable
 * row per comma-separated name in its incomplete-document list, and registers the photo picker. A
 * tap records the row in currentDocumentItem, and the options dialog then starts the camera, the
 * picker, the viewer or a reset. Camera and picker results show a thumbnail and have Glide save a
 * larger copy to the row's path. The submit item is enabled only while the consent box is checked,
 * and submitDocuments also requires a path on every required row.
 */
package com.solsarel.autocillin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.solsarel.autocillin.classes.CommonUtils;
import com.solsarel.autocillin.classes.DialogUtils;
import com.solsarel.autocillin.classes.GlideSaveFileTarget;
import com.solsarel.autocillin.models.ClaimTicketModel;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.StringSignature;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class AddClaimAdditionalDocumentActivity extends AppCompatActivity {

    /**
     * onActivityResult matches this code to tell a camera result apart.
     */
    private static final int CAMERA_REQUEST_CODE = 1000;
    private static final int SELECT_PICTURE_REQUEST_CODE = 2000;
    /**
     * Authority given to FileProvider.getUriForFile; it must match a FileProvider the app
     * declares, or the call throws.
     */
    private static final String CAMERA_IMAGE_FILE_PROVIDER = "com.solsarel.autocillin.fileprovider";

    private Toolbar toolbar;
    private TextView toolbarTitle;
    private LinearLayout documentsContainer;
    private CheckBox customerConsentCheckbox;
    private ProgressDialog progressDialog;

    // Photo picker
    private ActivityResultLauncher<PickVisualMediaRequest> pickMedia;
    private ActivityResultCallback<Uri> photoPickerCallback;

    //data
    private ClaimTicketModel ticket;
    /**
     * One entry per row, in the order the names appear on the ticket; submitDocuments walks it for
     * both the check and the extras.
     */
    private List<DocumentItem> documentItems = new ArrayList<>();
    /**
     * Row that the open dialog or pending result applies to; a row's tap sets it, and the dialog,
     * the camera result and the picker callback read it.
     */
    private DocumentItem currentDocumentItem;
    /**
     * The file the camera was asked to write. The recorded row takes it only when the camera
     * returns OK, so a cancelled capture leaves the row as it was.
     */
    private String cameraImageFilePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_add_claim_additional_document);

        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        toolbarTitle.setText("Additional documents");

        Bundle incomingExtras = getIntent().getExtras();
        // Without extras there is no ticket, so the screen closes; the return skips the rest of
        // setup.
        if(incomingExtras == null) { finish(); return; }
        ticket = (ClaimTicketModel) incomingExtras.getSerializable("ticket");

        initViews();
        // registerForActivityResult has to run before the activity is started, which is why it is
        // called from onCreate.
        setupPhotoPickerCallback();
        loadDocumentRequirements();
    }

    private void initViews() {
        documentsContainer = findViewById(R.id.documents_container);
        customerConsentCheckbox = findViewById(R.id.customer_consent_checkbox);

        customerConsentCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            invalidateOptionsMenu(); // Refresh menu state when checkbox state changes
        });
    }

    private void setupPhotoPickerCallback() {
        photoPickerCallback = new ActivityResultCallback<Uri>() {
            @Override
            public void onActivityResult(Uri uri) {
                // A null Uri means the picker was closed without a choice.
                if (uri != null && currentDocumentItem != null) {
                    handleSelectedImageWithGlide(uri);
                }
            }
        };

        pickMedia = registerForActivityResult(
            new ActivityResultContracts.PickVisualMedia(),
            photoPickerCallback
        );
    }

    private void loadDocumentRequirements() {
        // Load required documents from ticket
        if (ticket == null) return;

        String documentNotCompletedWhich = ticket.getDocumentNotCompletedWhich();
        // A ticket with no pending names leaves the list empty, so submit then needs only consent.
        if (TextUtils.isEmpty(documentNotCompletedWhich)) return;

        // Parse comma-separated document names
        String[] documentNames = documentNotCompletedWhich.split(",");

        for (String documentName : documentNames) {
            documentName = documentName.trim();

            // Create a required document item for each name
            createDocumentItem(documentName, documentName, true, R.drawable.placeholder_additional);
        }
    }

    private void createDocumentItem(String title, String description, boolean required, int placeholderResource) {
        DocumentItem item = new DocumentItem(title, description, required, placeholderResource);
        documentItems.add(item);

        // Create UI for this document
        View documentView = LayoutInflater.from(this).inflate(R.layout.item_additional_document, documentsContainer, false);

        TextView titleView = documentView.findViewById(R.id.document_title);
        ImageView imageView = documentView.findViewById(R.id.document_image);

        titleView.setText(title);
        imageView.setImageResource(placeholderResource);

        // The row keeps its ImageView so later async loads and a reset update the right thumbnail.
        item.imageView = imageView;

        imageView.setOnClickListener(v -> {
            // Stored before the dialog opens, because the dialog and the results read
            // currentDocumentItem rather than the row.
            currentDocumentItem = item;
            showPhotoOptions();
        });

        documentsContainer.addView(documentView);
    }

    private void showPhotoOptions() {
        if (currentDocumentItem == null) {
            return;
        }

        // The branches below read the dialog index: 0 camera, 1 gallery, 2 view, any other reset.
        // The remove variant is used only when the row has a path, so the view and reset entries
        // appear only then.
        int options = R.array.choose_photo_options;

        if (!TextUtils.isEmpty(currentDocumentItem.imageFilePath)) {
            options = R.array.choose_photo_with_remove_options;
        }

        new AlertDialog.Builder(this)
                .setTitle("Pilih Foto")
                .setItems(options, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == 0) {
                            // The capture starts only in onGranted; a denial shows a toast and
                            // leaves the row unchanged.
                            Permissions.check(AddClaimAdditionalDocumentActivity.this, Manifest.permission.CAMERA, null, new PermissionHandler() {
                                @Override
                                public void onGranted() {
                                    // Each capture gets a random file name, so a retake never
                                    // overwrites the file of another row or an earlier take.
                                    String imagePath = "additional_doc_camera_" + UUID.randomUUID().toString() + ".jpg";
                                    File imageFile = new File(CommonUtils.getApplicationDocumentDirectory(AddClaimAdditionalDocumentActivity.this), imagePath);

                                    // The path is kept before the camera starts because
                                    // onActivityResult reads it back. The result intent carries
                                    // no path when EXTRA_OUTPUT is set.
                                    cameraImageFilePath = imageFile.getAbsolutePath();
                                    Uri imageFileUri = FileProvider.getUriForFile(AddClaimAdditionalDocumentActivity.this, CAMERA_IMAGE_FILE_PROVIDER, imageFile);

                                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imageFileUri);
                                    startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
                                }

                                @Override
                                public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                                    Toast.makeText(context, R.string.permission_camera_text, Toast.LENGTH_SHORT).show();
                                }

                            });
                        } else if(which == 1) {
                            // Picker results arrive at photoPickerCallback, not at
                            // onActivityResult.
                            pickMedia.launch(new PickVisualMediaRequest.Builder()
                                    .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                                    .build());
                        } else if(which == 2) {
                            if (!TextUtils.isEmpty(currentDocumentItem.imageFilePath)) {
                                Intent intent = new Intent(AddClaimAdditionalDocumentActivity.this, ImageViewerActivity.class);
                                intent.putExtra("filePath", currentDocumentItem.imageFilePath);
                                intent.putExtra("title", currentDocumentItem.title);
                                startActivity(intent);
                            }
                        } else {
                            // Reset clears the path, so submit counts this row as missing again.
                            currentDocumentItem.imageFilePath = "";
                            currentDocumentItem.imageView.setImageResource(currentDocumentItem.placeholderResource);
                        }
                    }
                })
                .create()
                .show();
    }

    /**
     * Shows a 320x240 thumbnail in the row. Once that is ready, it loads the image again for
     * GlideSaveFileTarget with the stored path and 960x640. The path is set before loading, so
     * submit sees it straight away. The row is kept, so the picture stays on it even when another
     * row is tapped before the load ends, and a failed load clears its path again.
     */
    private void handleSelectedImageWithGlide(Uri imageUri) {
        if (currentDocumentItem == null || imageUri == null) return;
        DocumentItem item = currentDocumentItem;

        try {
            String imagePath = "additional_doc_gallery_" + UUID.randomUUID().toString() + ".jpg";
            // The file name is random, like the camera's, and sits in the same application
            // document directory.
            currentDocumentItem.imageFilePath = CommonUtils.getApplicationDocumentDirectory(this) + "/" + imagePath;

            // The signature is the current time, so each pick gets a fresh cache key; the save
            // load reuses it and decodes under the same key.
            StringSignature signature = new StringSignature(String.valueOf(System.currentTimeMillis()));

            Glide.with(this)
                    .load(imageUri)
                    .asBitmap()
                    .override(320, 240)
                    .fitCenter()
                    .signature(signature)
                    .dontAnimate()
                    .into(new SimpleTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                            item.imageView.setImageBitmap(bitmap);

                            // The save load starts only after the thumbnail is ready, so a failed
                            // thumbnail writes no file.
                            Glide.with(AddClaimAdditionalDocumentActivity.this)
                                    .load(imageUri)
                                    .asBitmap()
                                    .signature(signature)
                                    .into(new GlideSaveFileTarget(item.imageFilePath, 960, 640));
                        }

                        @Override
                        public void onLoadFailed(Exception e, Drawable errorDrawable) {
                            item.imageFilePath = "";
                            item.imageView.setImageResource(item.placeholderResource);
                        }
                    });

        } catch (Exception e) {
            // Clears the path of the row that was current when the error was thrown; the dialog
            // shows the message.
            currentDocumentItem.imageFilePath = "";
            DialogUtils.showErrorDialog(this, e.getLocalizedMessage());
        }
    }

    private void submitDocuments() {
        // Check if all required documents are provided
        for (DocumentItem item : documentItems) {
            // Rows are checked in list order, and the first required row without a path stops the
            // submit.
            if (item.required && TextUtils.isEmpty(item.imageFilePath)) {
                Toast.makeText(this, "Please upload all required documents", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Check if customer consent is checked
        if (!customerConsentCheckbox.isChecked()) {
            Toast.makeText(this, "Please accept the terms and conditions", Toast.LENGTH_SHORT).show();
            return;
        }

        // Navigate to AddClaimSubmitActivity with the documents
        Intent mIntent = new Intent(AddClaimAdditionalDocumentActivity.this, AddClaimSubmitActivity.class);
        mIntent.putExtra("ticket", ticket);
        // Marks this launch as an additional-document submission for the next screen.
        mIntent.putExtra("isAdditionalDocumentSubmission", true);

        // Pass document data to next step
        for (DocumentItem item : documentItems) {
            if (!TextUtils.isEmpty(item.imageFilePath)) {
                // The key is the lowercased title plus "ImageFilepath"; e.g. title "Surat" gives
                // "suratImageFilepath". Titles that lowercase to the same text share one key, and
                // the later row wins.
                mIntent.putExtra(item.title.toLowerCase() + "ImageFilepath", item.imageFilePath);
            }
        }

        startActivity(mIntent);
        // Finishing removes this screen, so going back from the submit screen does not return
        // here.
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_add_claim_additional_document, menu);

        MenuItem submitItem = menu.findItem(R.id.action_submit_documents);
        // Starts disabled; onPrepareOptionsMenu runs after creation and sets the state from the
        // checkbox.
        submitItem.setEnabled(false);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Enable the submit button only if the consent checkbox is checked
        MenuItem submitItem = menu.findItem(R.id.action_submit_documents);
        // The null check covers a menu prepared before initViews assigns the checkbox.
        submitItem.setEnabled(customerConsentCheckbox != null && customerConsentCheckbox.isChecked());
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else if (item.getItemId() == R.id.action_submit_documents) {
            submitDocuments();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // With no recorded row there is nothing to attach a result to, so the result is dropped,
        // even when the camera has already written a file.
        if (currentDocumentItem == null) {
            return;
        }

        // A result other than OK skips this branch, leaving the row's earlier path and thumbnail
        // as they were.
        if (requestCode == CAMERA_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            // The row is kept, so the picture stays on it even when another row is tapped before
            // the load ends.
            DocumentItem item = currentDocumentItem;
            try {
                // The camera wrote its picture to the path kept before launch.
                item.imageFilePath = cameraImageFilePath;
                // The same File object feeds both the thumbnail load and the save load below.
                File imageFile = new File(item.imageFilePath);

                // A fresh time-based signature keeps Glide from serving an earlier capture cached
                // under the same key.
                StringSignature signature = new StringSignature(String.valueOf(System.currentTimeMillis()));
                Glide.with(this)
                        .load(imageFile)
                        .asBitmap()
                        .override(320, 240)
                        .fitCenter()
                        .signature(signature)
                        .dontAnimate()
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                item.imageView.setImageBitmap(bitmap);

                                // The resized copy goes to item.imageFilePath, which is the same
                                // path the camera wrote to.
                                Glide.with(AddClaimAdditionalDocumentActivity.this)
                                        .load(imageFile)
                                        .asBitmap()
                                        .signature(signature)
                                        .into(new GlideSaveFileTarget(item.imageFilePath, 960, 640));
                            }
                        });
            } catch (Exception e) {
                // Clears the path of the row kept above, so submit treats it as missing.
                item.imageFilePath = "";
                DialogUtils.showErrorDialog(this, e.getLocalizedMessage());
            }
        } else if (requestCode == SELECT_PICTURE_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            if (data != null) {
                Uri selectedImage = data.getData();
                handleSelectedImageWithGlide(selectedImage);
            }
        }
    }

    /**
     * One document row: its name from the ticket, whether it is required, the placeholder to
     * restore, the chosen file path (null until a photo is chosen and empty after a reset or
     * failure) and its thumbnail view.
     */
    private static class DocumentItem {
        String title;
        String description;
        boolean required;
        int placeholderResource;
        String imageFilePath;
        ImageView imageView;

        DocumentItem(String title, String description, boolean required, int placeholderResource) {
            this.title = title;
            this.description = description;
            this.required = required;
            this.placeholderResource = placeholderResource;
        }
    }
}
