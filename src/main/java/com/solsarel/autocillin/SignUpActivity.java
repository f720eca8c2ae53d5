/*
 * Runs the account sign-up screen: it checks the required form fields, asks the user to accept the
 * terms, then posts every text field and any chosen photos to the API client and stores the
 * returned tokens and account. Four image views (avatar and three document photos) share one click
 * listener, and the one last tapped is kept in whichPhotoImageView so the later camera or picker
 * result knows where to go. Each view's ImageViewData tag holds its own file path, kind and a set
 * flag. Camera, picker and activity-result paths all show a small preview, hand the same source to
 * a GlideSaveFileTarget for the tag's path, and mark the tag set. signUp attaches only the files
 * of tags whose flag is set.
 */
package com.solsarel.autocillin;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.solsarel.autocillin.classes.APIClient;
import com.solsarel.autocillin.classes.CommonUtils;
import com.solsarel.autocillin.classes.DialogUtils;
import com.solsarel.autocillin.classes.GlideSaveFileTarget;
import com.solsarel.autocillin.classes.OkHttpMainThreadCallback;
import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.CustomerAccountModel;
import com.solsarel.autocillin.utils.KeyboardHandlerUtil;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.signature.StringSignature;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class SignUpActivity extends AppCompatActivity {

    /**
     * Authority passed to FileProvider.getUriForFile; it has to match a provider declared in the
     * manifest, otherwise getUriForFile throws.
     */
    private static final String CAMERA_IMAGE_FILE_PROVIDER = "com.solsarel.autocillin.fileprovider";
    /**
     * Request code for the camera intent, matched in onActivityResult to pick the branch that
     * loads the photo from the tag's file path.
     */
    private static final int CAMERA_REQUEST_CODE = 1000;
    /**
     * Request code checked by the second branch of onActivityResult, which reads the image Uri
     * from the result intent's data.
     */
    private static final int SELECT_PICTURE_REQUEST_CODE = 2000;

    private Toolbar toolbar;
    private TextView toolbarTitle;

    private ImageView avatarImageView;
    private EditText emailEditText;
    private EditText passwordEditText;
    private EditText confirmPasswordEditText;
    private EditText nameEditText;
    private EditText handphone1EditText;
    private EditText handphone2EditText;
    private EditText carLicenseNumberFirstEditText;
    private EditText carLicenseNumberMiddleEditText;
    private EditText carLicenseNumberLastEditText;
    private EditText chassisNumberEditText;
    private EditText machineNumberEditText;
    private EditText policyNumberEditText;
    private ImageView ktpImageView;
    private ImageView simImageView;
    private ImageView stnkImageView;

    private Button submitButton;

    private ProgressDialog progressDialog;

    /**
     * Image view whose photo dialog was opened last; set on each tap and read when a camera,
     * picker or activity result arrives.
     */
    private ImageView whichPhotoImageView;
    /**
     * Launcher for the system photo picker, registered at the end of onCreate and launched from
     * the photo options dialog.
     */
    private ActivityResultLauncher<PickVisualMediaRequest> pickMedia;
    /**
     * Handles the picker result; the Uri is null when the user closes the picker without choosing.
     */
    private ActivityResultCallback<Uri> photoPickerCallback;

    /**
     * State kept as the tag of each photo view; signUp and the result handlers read it back by
     * casting getTag().
     */
    public static class ImageViewData {
        /**
         * True once a photo has been chosen for this view; only then does signUp attach the file,
         * and the options dialog offers view and remove.
         */
        public boolean set;
        /**
         * Fixed path in the app document directory; the camera writes to it directly and signUp
         * uploads whatever file is there.
         */
        public String filePath;
        /**
         * One of "avatar", "ktp", "sim" or "stnk", set in onCreate; picks the viewer title and the
         * placeholder drawable to restore.
         */
        public String type;
    }

    /**
     * Shared by all four photo views; it opens an options dialog whose chosen index picks camera,
     * picker, viewer or remove.
     */
    private View.OnClickListener documentImageViewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Stored before the dialog opens, because the camera and picker results arrive later
            // with no reference to the view.
            whichPhotoImageView = (ImageView) view;
            // Every view with this listener gets its ImageViewData tag in onCreate, so the cast
            // holds for these four views.
            final ImageViewData imageViewData = (ImageViewData) whichPhotoImageView.getTag();

            int imageOptions = R.array.choose_photo_options;
            // A view that already has a photo gets the longer option list, which is the only one
            // holding the view and remove entries at indexes 2 and up.
            if (imageViewData.set) {
                imageOptions = R.array.choose_photo_with_remove_options;
            }

            AlertDialog.Builder alertDialog = new AlertDialog.Builder(SignUpActivity.this)
                    .setTitle("Pilih Foto")
                    .setItems(imageOptions, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // Indexes follow the order of the chosen string array: 0 camera, 1
                            // picker, 2 view, anything else remove.
                            if (i == 0) {
                                // The camera intent is started only after the runtime CAMERA
                                // permission is granted; a denial just shows a toast and leaves
                                // the view as it was.
                                Permissions.check(SignUpActivity.this, Manifest.permission.CAMERA, null, new PermissionHandler() {
                                    @Override
                                    public void onGranted() {
                                        // The camera gets a content Uri for the tag's fixed file,
                                        // so a new shot overwrites the previous file for this
                                        // view.
                                        File file = new File(imageViewData.filePath);
                                        Uri uri = FileProvider.getUriForFile(SignUpActivity.this, CAMERA_IMAGE_FILE_PROVIDER, file);
                                        Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        // With EXTRA_OUTPUT the camera writes the full image to
                                        // the Uri, which is why the camera branch of
                                        // onActivityResult reloads from the file rather than from
                                        // the result intent.
                                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                        startActivityForResult(cameraIntent, CAMERA_REQUEST_CODE);
                                    }

                                    @Override
                                    public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                                        Toast.makeText(context, R.string.permission_camera_text, Toast.LENGTH_SHORT).show();
                                    }
                                });
                            } else if (i == 1) {
                                // Limits the system picker to images; the result goes to
                                // photoPickerCallback, not onActivityResult.
                                PickVisualMediaRequest pickVisualMediaRequest = new PickVisualMediaRequest.Builder()
                                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                                        .build();
                                pickMedia.launch(pickVisualMediaRequest);
                            } else if (i == 2) {
                                // Reads the tag again instead of the outer one; both come from the
                                // same view, which was stored at the start of the click.
                                ImageViewData imageViewData = (ImageViewData) whichPhotoImageView.getTag();

                                Intent intent = new Intent(SignUpActivity.this, ImageViewerActivity.class);
                                intent.putExtra("filePath", imageViewData.filePath);
                                // Empty title is the fallback kept when the type matches none of
                                // the four kinds.
                                intent.putExtra("title", "");

                                if (imageViewData.type.equals("avatar")) {
                                    intent.putExtra("title", "Profil");
                                } else if (imageViewData.type.equals("ktp")) {
                                    intent.putExtra("title", "KTP");
                                } else if (imageViewData.type.equals("sim")) {
                                    intent.putExtra("title", "SIM");
                                } else if (imageViewData.type.equals("stnk")) {
                                    intent.putExtra("title", "STNK");
                                }

                                // Opens the viewer on the saved file; the tag and the image view
                                // stay unchanged.
                                startActivity(intent);
                            } else {
                                ImageViewData imageViewData = (ImageViewData) whichPhotoImageView.getTag();
                                // Removing only clears the flag and restores the placeholder; the
                                // file stays on disk, but signUp skips it because set is false.
                                imageViewData.set = false;
                                whichPhotoImageView.setTag(imageViewData);

                                if (imageViewData.type.equals("avatar")) {
                                    whichPhotoImageView.setImageResource(R.drawable.placeholder_photo);
                                } else if (imageViewData.type.equals("ktp")) {
                                    whichPhotoImageView.setImageResource(R.drawable.placeholder_ktp);
                                } else if (imageViewData.type.equals("sim")) {
                                    whichPhotoImageView.setImageResource(R.drawable.placeholder_sim);
                                } else if (imageViewData.type.equals("stnk")) {
                                    whichPhotoImageView.setImageResource(R.drawable.placeholder_stnk);
                                }
                            }
                        }
                    });

            AlertDialog alert = alertDialog.create();
            alert.show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_sign_up);

        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // Hides the bar's built-in title because the text is shown in the separate
            // toolbarTitle view instead.
            actionBar.setDisplayShowTitleEnabled(false);
        }
        toolbarTitle.setText("Sign up");

        // The photo picker callback and both result paths in onActivityResult skip the result while
        // this is null, that is, until a photo view has been tapped in this activity instance.
        whichPhotoImageView = null;
        avatarImageView = findViewById(R.id.sign_up_avatar_image_view);
        emailEditText = findViewById(R.id.sign_up_email_edit_text);
        passwordEditText = findViewById(R.id.sign_up_password_edit_text);
        confirmPasswordEditText = findViewById(R.id.sign_up_confirm_password_edit_text);
        nameEditText = findViewById(R.id.sign_up_name_edit_text);
        handphone1EditText = findViewById(R.id.sign_up_handphone1_edit_text);
        handphone2EditText = findViewById(R.id.sign_up_handphone2_edit_text);
        carLicenseNumberFirstEditText = findViewById(R.id.sign_up_car_license_number_first_edit_text);
        carLicenseNumberMiddleEditText = findViewById(R.id.sign_up_car_license_number_middle_edit_text);
        carLicenseNumberLastEditText = findViewById(R.id.sign_up_car_license_number_last_edit_text);
        chassisNumberEditText = findViewById(R.id.sign_up_chassis_number_edit_text);
        machineNumberEditText = findViewById(R.id.sign_up_machine_number_edit_text);
        policyNumberEditText = findViewById(R.id.sign_up_policy_number_edit_text);
        ktpImageView = findViewById(R.id.sign_up_ktp_image_view);
        simImageView = findViewById(R.id.sign_up_sim_image_view);
        stnkImageView = findViewById(R.id.sign_up_stnk_image_view);
        submitButton = findViewById(R.id.sign_up_submit_button);

        // Keyboard handling is given the scroll view id and every text field of the form.
        KeyboardHandlerUtil.setupModernKeyboardHandling(
            this, 
            R.id.add_claim_main_scroll_view,
            emailEditText,
            passwordEditText,
            confirmPasswordEditText,
            nameEditText,
            handphone1EditText,
            handphone2EditText,
            carLicenseNumberFirstEditText,
            carLicenseNumberMiddleEditText,
            carLicenseNumberLastEditText,
            chassisNumberEditText,
            machineNumberEditText,
            policyNumberEditText
        );
        
        // The policy number field, the last one on the form, gets extra handling for when it is at
        // the bottom of the screen.
        KeyboardHandlerUtil.setupBottomFieldHandling(
            this,
            R.id.add_claim_main_scroll_view,
            policyNumberEditText
        );

        // Listeners are attached before the tags below are set; no click can come in until
        // onCreate has returned, so each tag exists by then.
        avatarImageView.setOnClickListener(documentImageViewOnClickListener);
        ktpImageView.setOnClickListener(documentImageViewOnClickListener);
        simImageView.setOnClickListener(documentImageViewOnClickListener);
        stnkImageView.setOnClickListener(documentImageViewOnClickListener);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks stop at the first failing field, so each tap shows at most one new error;
                // the later fields are not checked until earlier ones pass.
                if (emailEditText.getText().toString().equals("")) {
                    emailEditText.setError(getString(R.string.validation_email_empty));
                } else if (!CommonUtils.isValidEmail(emailEditText.getText().toString())) {
                    emailEditText.setError(getString(R.string.validation_email_invalid));
                } else if (passwordEditText.getText().toString().equals("")) {
                    passwordEditText.setError("Password harus diisi");
                } else if (!passwordEditText.getText().toString().equals(confirmPasswordEditText.getText().toString())) {
                    passwordEditText.setError("Password harus sama dengan konfirmasi password");
                } else if (nameEditText.getText().toString().equals("")) {
                    nameEditText.setError("Nama harus diisi");
                } else {
                    // Handphone, car, chassis, machine and policy fields have no checks here and
                    // are sent as typed, even when empty.
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(SignUpActivity.this)
                        .setTitle("Persetujuan")
                        .setMessage("Dengan ini saya setuju dengan Privacy Policy dan Terms & Conditions Autocillin Mobile Claim")
                        .setPositiveButton("Setuju", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Only the positive button starts the request; the negative button
                                // has no listener and just dismisses the dialog.
                                signUp();
                            }
                        })
                        .setNegativeButton("Tidak Setuju", null);

                    AlertDialog alert = alertDialog.create();
                    alert.show();
                    // Returns so the focus logic below runs only after a failed check.
                    return;
                }

                // Moves focus to the first of the three checked fields that still shows an error,
                // in form order.
                if (emailEditText.getError() != null) {
                    emailEditText.requestFocus();
                } else if (passwordEditText.getError() != null) {
                    passwordEditText.requestFocus();
                } else if (nameEditText.getError() != null) {
                    nameEditText.requestFocus();
                }
            }
        });

        final ImageViewData avatarImageViewData = new ImageViewData();
        avatarImageViewData.set = false;
        // Each view gets its own file name in the same directory, so the four photos never
        // overwrite each other.
        avatarImageViewData.filePath = CommonUtils.getApplicationDocumentDirectory(SignUpActivity.this) + "/avatar.jpg";
        avatarImageViewData.type = "avatar";
        avatarImageView.setTag(avatarImageViewData);

        final ImageViewData ktpImageViewData = new ImageViewData();
        ktpImageViewData.set = false;
        ktpImageViewData.filePath = CommonUtils.getApplicationDocumentDirectory(SignUpActivity.this) + "/ktp.jpg";
        ktpImageViewData.type = "ktp";
        ktpImageView.setTag(ktpImageViewData);

        final ImageViewData simImageViewData = new ImageViewData();
        simImageViewData.set = false;
        simImageViewData.filePath = CommonUtils.getApplicationDocumentDirectory(SignUpActivity.this) + "/sim.jpg";
        simImageViewData.type = "sim";
        simImageView.setTag(simImageViewData);

        final ImageViewData stnkImageViewData = new ImageViewData();
        stnkImageViewData.set = false;
        stnkImageViewData.filePath = CommonUtils.getApplicationDocumentDirectory(SignUpActivity.this) + "/stnk.jpg";
        stnkImageViewData.type = "stnk";
        stnkImageView.setTag(stnkImageViewData);

        // define callback for photo picker
        photoPickerCallback = new ActivityResultCallback<Uri>() {
            @Override
            public void onActivityResult(Uri uri) {
                // Skips the result when nothing was picked or no view has been tapped since the
                // activity was created.
                if (uri != null && whichPhotoImageView != null) {
                    ImageViewData imageViewData = (ImageViewData) whichPhotoImageView.getTag();
                    try {
                        // A new time-based signature makes a fresh cache key, so a new photo
                        // loaded from the same source is not served from Glide's cache.
                        final StringSignature stringSignature = new StringSignature(String.valueOf(System.currentTimeMillis()));

                        // The avatar gets a square 240x240 center-cropped preview; the three
                        // documents get a 320x240 fit-center preview that keeps the whole page.
                        if (whichPhotoImageView == avatarImageView) {
                            Glide.with(SignUpActivity.this)
                                .load(uri)
                                .asBitmap()
                                .override(240, 240)
                                .centerCrop()
                                .signature(stringSignature)
                                .dontAnimate()
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                        // whichPhotoImageView is read when the bitmap arrives, not
                                        // when the load started, while imageViewData was captured
                                        // before the load began.
                                        whichPhotoImageView.setImageBitmap(bitmap);

                                        // The second load starts only once the preview is ready
                                        // and sends the same Uri, center-cropped, to
                                        // GlideSaveFileTarget with the tag's path and 640x640.
                                        Glide.with(SignUpActivity.this)
                                                .load(uri)
                                                .asBitmap()
                                                .centerCrop()
                                                .signature(stringSignature)
                                                .into(new GlideSaveFileTarget(imageViewData.filePath, 640, 640));
                                    }
                                });
                        } else {
                            Glide.with(SignUpActivity.this)
                                .load(uri)
                                .asBitmap()
                                .override(320, 240)
                                .fitCenter()
                                .signature(stringSignature)
                                .dontAnimate()
                                .into(new SimpleTarget<Bitmap>() {
                                    @Override
                                    public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                        whichPhotoImageView.setImageBitmap(bitmap);

                                        // Documents are handed to GlideSaveFileTarget with 960x640
                                        // and no crop or fit transform.
                                        Glide.with(SignUpActivity.this)
                                                .load(uri)
                                                .asBitmap()
                                                .signature(stringSignature)
                                                .into(new GlideSaveFileTarget(imageViewData.filePath, 960, 640));
                                    }
                                });
                        }

                        // The flag is set as soon as both loads have been queued, before either
                        // finishes; the catch below only sees exceptions thrown while the requests
                        // are being started.
                        imageViewData.set = true;
                        whichPhotoImageView.setTag(imageViewData);
                    } catch (Exception e) {
                        // On such an exception the view is marked empty, so signUp will not attach
                        // the file for it.
                        imageViewData.set = false;
                        whichPhotoImageView.setTag(imageViewData);
                        DialogUtils.showErrorDialog(SignUpActivity.this, e.getLocalizedMessage());
                    }
                }
            }
        };

        // Init the photo picker
        pickMedia = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), photoPickerCallback);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the toolbar's up arrow is handled; it closes the screen, and the call still goes on
        // to super.
        switch (menuItem.getItemId()) {
            case android.R.id.home:
                finish();
                break;
        }

        return super.onOptionsItemSelected(menuItem);
    }

    public void signUp() {
        // A new dialog is built on each call; the response callbacks dismiss this field's current
        // dialog.
        progressDialog = new ProgressDialog(SignUpActivity.this);
        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Membuat akun...");
        progressDialog.setIndeterminate(true);
        // Cancelling the dialog (for example with back) asks the API client to cancel the calls
        // made for this activity; the form stays as filled in.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                APIClient.getClient().cancelAll(SignUpActivity.this);
            }
        });
        progressDialog.show();

        // Form data is sent as name to list of values; each field here has exactly one value.
        Map<String, List<String>> datas = new HashMap<String, List<String>>();
        Map<String, List<File>> files = new HashMap<String, List<File>>();

        // Values are sent untrimmed as typed; only the car license number below is trimmed.
        datas.put("email", Arrays.asList(emailEditText.getText().toString()));
        datas.put("password", Arrays.asList(passwordEditText.getText().toString()));
        datas.put("name", Arrays.asList(nameEditText.getText().toString()));
        datas.put("handphone1", Arrays.asList(handphone1EditText.getText().toString()));
        datas.put("handphone2", Arrays.asList(handphone2EditText.getText().toString()));
        // The three plate parts are joined with no separator and only the outer whitespace is
        // trimmed, so " B"+"1234"+"XY " gives "B1234XY", while a space inside a part stays.
        datas.put("carLicenseNumber", Arrays.asList((carLicenseNumberFirstEditText.getText().toString() + carLicenseNumberMiddleEditText.getText().toString() + carLicenseNumberLastEditText.getText().toString()).trim()));
        datas.put("chassisNumber", Arrays.asList(chassisNumberEditText.getText().toString()));
        datas.put("machineNumber", Arrays.asList(machineNumberEditText.getText().toString()));
        datas.put("policyNumber", Arrays.asList(policyNumberEditText.getText().toString()));
        // Fixed client id sent with every sign-up.
        datas.put("clientId", Arrays.asList("autocillin"));

        ImageViewData avatarImageViewData = (ImageViewData) avatarImageView.getTag();
        ImageViewData ktpImageViewData = (ImageViewData) ktpImageView.getTag();
        ImageViewData simImageViewData = (ImageViewData) simImageView.getTag();
        ImageViewData stnkImageViewData = (ImageViewData) stnkImageView.getTag();

        // A file part is added only for views whose set flag is true, so a sign-up with no photos
        // sends an empty files map.
        if (avatarImageViewData.set) {
            files.put("avatarImage", Arrays.asList(new File(avatarImageViewData.filePath)));
        }

        if (ktpImageViewData.set) {
            files.put("ktpImage", Arrays.asList(new File(ktpImageViewData.filePath)));
        }

        if (simImageViewData.set) {
            files.put("simImage", Arrays.asList(new File(simImageViewData.filePath)));
        }

        if (stnkImageViewData.set) {
            files.put("stnkImage", Arrays.asList(new File(stnkImageViewData.filePath)));
        }

        // Both callbacks dismiss the progress dialog first, so it is closed on every outcome.
        APIClient.getClient().signUp(this, datas, files, new OkHttpMainThreadCallback() {
            @Override
            public void onMainThreadFailure(Call call, IOException e) {
                progressDialog.dismiss();
                DialogUtils.showExceptionDialog(SignUpActivity.this, e);
            }

            @Override
            public void onMainThreadResponse(Call call, Response response) throws IOException {
                progressDialog.dismiss();

                // A missing body is treated as a failed connection, whatever the status code.
                ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    DialogUtils.showErrorDialog(SignUpActivity.this, "Tidak berhasil terhubung dengan server.");
                } else {
                    // string() consumes the body, so it is read once here and the same text is
                    // used by both the success and the error branch.
                    String responseContent = responseBody.string();
                    // Success needs both status 200 and a Content-Type containing
                    // application/json; anything else goes to the API error dialog with the raw
                    // body.
                    if (response.code() == 200 && response.header("Content-Type").contains("application/json")) {
                        try {
                            JSONObject responseJSONObject = new JSONObject(responseContent);
                            // Tokens are stored in this order before the account is parsed; if a
                            // later key such as expires is missing, the earlier values are already
                            // set in the manager but save has not run yet.
                            StoreManager.getManager().setAccessToken(responseJSONObject.getString("accessToken"));
                            StoreManager.getManager().setRefreshToken(responseJSONObject.getString("refreshToken"));
                            StoreManager.getManager().setExpires(responseJSONObject.getLong("expires"));

                            // The same JSON body is read a second time by Gson to fill the account
                            // model alongside the token fields.
                            CustomerAccountModel accountModel = StoreManager.getManager().getGson().fromJson(responseContent, CustomerAccountModel.class);
                            StoreManager.getManager().setAccount(accountModel);
                            // Stores everything set above in one call, after all fields have been
                            // set.
                            StoreManager.getManager().save(SignUpActivity.this);

                            // The success dialog's button closes this screen; the message uses the
                            // email still shown in the form.
                            DialogUtils.showSuccessDialog(SignUpActivity.this, "Akun Anda sudah berhasil dibuat dengan email " + emailEditText.getText().toString(), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    finish();
                                }
                            });
                        } catch (JSONException e) {
                            DialogUtils.showExceptionDialog(SignUpActivity.this, e);
                        }
                    } else {
                        // The raw body text is passed as is for the dialog to show.
                        DialogUtils.showAPIExceptionDialog(SignUpActivity.this, responseContent);
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // With EXTRA_OUTPUT the result intent may carry no data, so this branch does not check
        // data and loads from the tag's file instead.
        if (requestCode == CAMERA_REQUEST_CODE && resultCode == RESULT_OK && whichPhotoImageView != null) {
            final ImageViewData imageViewData = (ImageViewData) whichPhotoImageView.getTag();
            try {
                // The file is the one the camera was told to write to, since whichPhotoImageView
                // still holds the view whose dialog started it.
                final File imageFile = new File(imageViewData.filePath);
                // The file path is the same for every shot of this view, so the time-based
                // signature is what keeps Glide from showing a cached older photo.
                final StringSignature stringSignature = new StringSignature(String.valueOf(System.currentTimeMillis()));

                // Same avatar and document sizes as the picker callback: previews of 240x240 or
                // 320x240, files handed over at 640x640 or 960x640.
                if (whichPhotoImageView == avatarImageView) {
                    Glide.with(SignUpActivity.this)
                        .load(imageFile)
                        .asBitmap()
                        .override(240, 240)
                        .centerCrop()
                        .signature(stringSignature)
                        .dontAnimate()
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                whichPhotoImageView.setImageBitmap(bitmap);

                                // The saved copy is made from the camera file itself, with the
                                // tag's path as the target of GlideSaveFileTarget.
                                Glide.with(SignUpActivity.this)
                                        .load(imageFile)
                                        .asBitmap()
                                        .centerCrop()
                                        .signature(stringSignature)
                                        .into(new GlideSaveFileTarget(imageViewData.filePath, 640, 640));
                            }
                        });
                } else {
                    Glide.with(SignUpActivity.this)
                        .load(imageFile)
                        .asBitmap()
                        .override(320, 240)
                        .fitCenter()
                        .signature(stringSignature)
                        .dontAnimate()
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                whichPhotoImageView.setImageBitmap(bitmap);

                                Glide.with(SignUpActivity.this)
                                        .load(imageFile)
                                        .asBitmap()
                                        .signature(stringSignature)
                                        .into(new GlideSaveFileTarget(imageViewData.filePath, 960, 640));
                            }
                        });
                }

                // As in the picker path, the flag is set once the loads are queued, not when the
                // files have been written.
                imageViewData.set = true;
                whichPhotoImageView.setTag(imageViewData);
            } catch (Exception e) {
                imageViewData.set = false;
                whichPhotoImageView.setTag(imageViewData);
                DialogUtils.showErrorDialog(SignUpActivity.this, e.getLocalizedMessage());
            }
        }

        // Unlike the camera branch, this one needs the result intent, because the chosen image's
        // Uri comes only from data.
        if (requestCode == SELECT_PICTURE_REQUEST_CODE && resultCode == RESULT_OK && data != null && whichPhotoImageView != null) {
            Uri uri = data.getData();
            ImageViewData imageViewData = (ImageViewData) whichPhotoImageView.getTag();

            try {
                final StringSignature stringSignature = new StringSignature(String.valueOf(System.currentTimeMillis()));

                // Same preview and save sizes as the other two paths, here loaded from the
                // returned Uri.
                if (whichPhotoImageView == avatarImageView) {
                    Glide.with(SignUpActivity.this)
                        .load(uri)
                        .asBitmap()
                        .override(240, 240)
                        .centerCrop()
                        .signature(stringSignature)
                        .dontAnimate()
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                whichPhotoImageView.setImageBitmap(bitmap);

                                Glide.with(SignUpActivity.this)
                                        .load(uri)
                                        .asBitmap()
                                        .centerCrop()
                                        .signature(stringSignature)
                                        .into(new GlideSaveFileTarget(imageViewData.filePath, 640, 640));
                            }
                        });
                } else {
                    Glide.with(SignUpActivity.this)
                        .load(uri)
                        .asBitmap()
                        .override(320, 240)
                        .fitCenter()
                        .signature(stringSignature)
                        .dontAnimate()
                        .into(new SimpleTarget<Bitmap>() {
                            @Override
                            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> glideAnimation) {
                                whichPhotoImageView.setImageBitmap(bitmap);

                                Glide.with(SignUpActivity.this)
                                        .load(uri)
                                        .asBitmap()
                                        .signature(stringSignature)
                                        .into(new GlideSaveFileTarget(imageViewData.filePath, 960, 640));
                            }
                        });
                }

                // Marks the view as having a photo so signUp attaches its file and the dialog
                // offers view and remove.
                imageViewData.set = true;
                whichPhotoImageView.setTag(imageViewData);
            } catch (Exception e) {
                imageViewData.set = false;
                whichPhotoImageView.setTag(imageViewData);
                DialogUtils.showErrorDialog(SignUpActivity.this, e.getLocalizedMessage());
            }
        }
    }
}
