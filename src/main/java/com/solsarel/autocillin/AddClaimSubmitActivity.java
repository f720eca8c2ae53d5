/*
 * Handles the last step of a car insurance claim: it shows the terms in a dialog and, once the
 * user accepts, sends the claim data and photos as a multipart request through APIClient.
 * submitClaim picks one of three requests. A new ticket goes through submitTicket. Incomplete
 * documents go through resubmitTicketImages. Documents for a processed ticket go through
 * resubmitProcessedTicketImages. The claim profile from the StoreManager singleton, the "ticket"
 * intent extra and the "isAdditionalDocumentSubmission" extra decide the path. After a new ticket
 * succeeds, the incident fields are cleared and the profile is saved back into the stored list
 * before the success screen opens.
 */
package com.solsarel.autocillin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solsarel.autocillin.classes.APIClient;
import com.solsarel.autocillin.classes.CommonUtils;
import com.solsarel.autocillin.classes.DialogUtils;
import com.solsarel.autocillin.classes.OkHttpMainThreadCallback;
import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.AddClaimProfileDamageModel;
import com.solsarel.autocillin.models.AddClaimProfileModel;
import com.solsarel.autocillin.models.ClaimTicketModel;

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

import org.json.JSONObject;

public class AddClaimSubmitActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private Button submitButton;

    /**
     * Built again on each submission and not cancelable, so the user cannot start a second request
     * while one is pending. Every callback dismisses it before doing anything else.
     */
    private ProgressDialog progressDialog;

    /**
     * Read once from StoreManager in onCreate. onCreate lets it be null only when the screen was
     * opened for an additional-document submission.
     */
    private AddClaimProfileModel addClaimProfile;
    /**
     * Taken from the "ticket" extra. Additional-document submissions need it. The resubmission
     * path also checks its status and subStatus to choose the endpoint.
     */
    private ClaimTicketModel ticket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_add_claim_submit);

        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        toolbarTitle.setText("Submit Klaim");

        // Each failed guard below shows a dialog and returns before the submit button's listener
        // is attached. That makes submitClaim unreachable from the button, and the screen closes
        // only when the user taps the dialog's button.
        addClaimProfile = StoreManager.getManager().getAddClaimProfile();
        ticket = (ClaimTicketModel) getIntent().getSerializableExtra("ticket");
        boolean isAdditionalDocument = getIntent().getBooleanExtra("isAdditionalDocumentSubmission", false);
        // A missing profile is fine for an additional-document submission, because that path takes
        // its data from the ticket and from intent extras.
        if (addClaimProfile == null && ! isAdditionalDocument) {
            DialogUtils.showErrorDialog(this, "Data untuk melakukan klaim tidak ditemukan. Mohon ulang dari awal.", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            return;
        }
        if (isAdditionalDocument && ticket == null) {
            DialogUtils.showErrorDialog(this, "Ticket data tidak ditemukan.", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
            return;
        }

        submitButton = findViewById(R.id.add_claim_submit_submit_button);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog and its WebView are built fresh on each tap, so the current terms
                // text from StoreManager is shown every time.
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AddClaimSubmitActivity.this);
                alertDialogBuilder.setTitle("Syarat dan ketentuan");
                WebView wv = new WebView(AddClaimSubmitActivity.this);
                String content = StoreManager.getManager().getTermsAndConditions();
                // Both null and empty terms fall through to the fixed fallback page.
                if (content != null && ! content.isEmpty()) {
                    // The stored terms are treated as an HTML fragment and wrapped in a full
                    // document with a UTF-8 meta tag and simple body styling.
                    String htmlContent = "<html><head><meta charset='UTF-8'><style>body{font-family: Arial, sans-serif; font-size: 14px; padding: 16px; line-height: 1.4;}</style></head><body>" + content + "</body></html>";
                    wv.loadDataWithBaseURL(null, htmlContent, "text/html", "UTF-8", null);
                } else {
                    wv.loadData("<html><body><p>Terms and conditions not available</p></body></html>", "text/html", "UTF-8");
                }
                wv.getSettings().setJavaScriptEnabled(false);
                // ViewGroup.LayoutParams sizes are in pixels, so the terms view is 400 px tall and
                // its visible height changes with screen density.
                wv.setLayoutParams(new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        400
                ));
                alertDialogBuilder.setView(wv);
                // Only the positive button sends anything. The negative button has no listener and
                // just closes the dialog.
                alertDialogBuilder.setPositiveButton("Ya", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        submitClaim();
                    }
                });
                alertDialogBuilder.setNegativeButton("Tidak", null);
                alertDialogBuilder.create().show();
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The toolbar's up arrow closes this screen. The item is still passed to super, and its
        // return value is what this method returns.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the submission-type extra again instead of keeping it from onCreate. It then builds
     * two maps of form-part name to values, text parts and file parts, which the APIClient methods
     * take.
     */
    public void submitClaim() {
        boolean isAdditionalDocument = getIntent().getBooleanExtra("isAdditionalDocumentSubmission", false);

        // New-ticket path when this is not an additional-document submission and the profile is
        // not marked as resubmitting incomplete documents. For example, additional=false with
        // resubmit flag=false sends a new ticket; additional=false with the flag=true, or
        // additional=true, goes to the else branch.
        if (! isAdditionalDocument && (addClaimProfile == null || ! addClaimProfile.isResubmitDocumentNotCompleted())) {
            Map<String, List<String>> textData = new HashMap<>();
            Map<String, List<File>> fileData = new HashMap<>();
            
            // Device info
            textData.put("deviceOS", Arrays.asList("android"));
            // Each value is wrapped in a one-element list because the maps hold lists, which lets
            // keys such as damageDescriptions[] carry several values.
            textData.put("deviceToken", Arrays.asList(StoreManager.getManager().getGcmToken()));
            
            // Customer information
            textData.put("name", Arrays.asList(addClaimProfile.getName()));
            textData.put("email", Arrays.asList(addClaimProfile.getEmail()));
            textData.put("handphone1", Arrays.asList(addClaimProfile.getHandphone1()));
            textData.put("handphone2", Arrays.asList(addClaimProfile.getHandphone2()));
            
            // Vehicle and policy information
            textData.put("driverName", Arrays.asList(addClaimProfile.getDriverName()));
            textData.put("carLicenseNumber", Arrays.asList(addClaimProfile.getCarLicenseNumber()));
            textData.put("chassisNumber", Arrays.asList(addClaimProfile.getChassisNumber()));
            textData.put("machineNumber", Arrays.asList(addClaimProfile.getMachineNumber()));
            textData.put("policyNumber", Arrays.asList(addClaimProfile.getPolicyNumber()));
            
            // Incident details
            textData.put("incidentType", Arrays.asList(addClaimProfile.getIncidentType()));
            // Date and time are kept apart in the profile and sent as one field: the formatted
            // date, a single space, then the formatted time.
            textData.put("incidentDateTime", Arrays.asList(
                CommonUtils.formatStandardDate(addClaimProfile.getIncidentDate()) + " " + 
                CommonUtils.formatStandardTime(addClaimProfile.getIncidentTime())
            ));
            // Numeric fields are sent as their decimal string, so an unset region or speed goes
            // out as "0".
            textData.put("incidentRegionId", Arrays.asList(String.valueOf(addClaimProfile.getIncidentRegionId())));
            textData.put("incidentVehicleSpeed", Arrays.asList(String.valueOf(addClaimProfile.getIncidentVehicleSpeed())));
            textData.put("incidentDescription", Arrays.asList(addClaimProfile.getIncidentDescription()));
            
            // Optional workshop information
            if (addClaimProfile.getWorkshopPlaceId() != 0) {
                textData.put("workshopPlaceId", Arrays.asList(String.valueOf(addClaimProfile.getWorkshopPlaceId())));
            }
            // The workshop date-time is sent only when both date and time are set. Having just one
            // of them drops the field.
            if (addClaimProfile.getVehicleDateInWorkshop() != null && addClaimProfile.getVehicleTimeInWorkshop() != null) {
                textData.put("vehicleDateTimeInWorkshop", Arrays.asList(
                    CommonUtils.formatStandardDate(addClaimProfile.getVehicleDateInWorkshop()) + " " + 
                    CommonUtils.formatStandardTime(addClaimProfile.getVehicleTimeInWorkshop())
                ));
            }
            
            // Document images
            if (!addClaimProfile.getKtpImageFilepath().equals(""))
                fileData.put("ktpImage", Arrays.asList(new File(addClaimProfile.getKtpImageFilepath())));
            // An empty file path means that document photo was never captured, so its part is left
            // out. A non-empty path is sent without checking that the file exists.
            if (!addClaimProfile.getSimImageFilepath().equals(""))
                fileData.put("simImage", Arrays.asList(new File(addClaimProfile.getSimImageFilepath())));
            if (!addClaimProfile.getStnkImageFilepath().equals(""))
                fileData.put("stnkImage", Arrays.asList(new File(addClaimProfile.getStnkImageFilepath())));

            // Damage photos, each paired with its description by position
            ArrayList<File> damageImages = new ArrayList<File>();
            ArrayList<String> damageDescriptions = new ArrayList<String>();
            // Each damage adds exactly one file and one description, so the two lists always have
            // the same length. Both keys are sent even when there are no damages, as empty lists.
            for (AddClaimProfileDamageModel damage : addClaimProfile.getDamages()) {
                damageImages.add(new File(damage.getImageFilepath()));
                damageDescriptions.add(damage.getDescription());
            }
            fileData.put("damageImages[]", damageImages);
            textData.put("damageDescriptions[]", damageDescriptions);

            // Show progress dialog
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Loading");
            progressDialog.setMessage("Mengirim data klaim...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            // Both callbacks dismiss the progress dialog first. A network failure shows the
            // IOException, and any response is checked in onMainThreadResponse.
            APIClient.getClient().submitTicket(this, textData, fileData, new OkHttpMainThreadCallback() {
                @Override
                public void onMainThreadFailure(Call call, IOException e) {
                    progressDialog.dismiss();
                    DialogUtils.showExceptionDialog(AddClaimSubmitActivity.this, e);
                }

                @Override
                public void onMainThreadResponse(Call call, Response response) throws IOException {
                    progressDialog.dismiss();
                    // A response with no body is reported as a failure to reach the server,
                    // whatever its status code.
                    ResponseBody rb = response.body();
                    if (rb == null) {
                        DialogUtils.showErrorDialog(AddClaimSubmitActivity.this, "Tidak berhasil terhubung dengan server.");
                        return;
                    }

                    // OkHttp's ResponseBody can be read only once, so the text is kept here for
                    // both the success parse and the error dialog.
                    String bodyString = rb.string();

                    // Success needs status 200 and a JSON content type. Any other response passes
                    // the raw body to showAPIExceptionDialog.
                    if (response.code() == 200 && response.header("Content-Type").contains("application/json")) {
                        try {
                            // The new ticket's number and verification code come with the answer.
                            JSONObject responseJSONObject = new JSONObject(bodyString);
                            Intent i = new Intent(AddClaimSubmitActivity.this, AddClaimTicketSuccessActivity.class);
                            // getString throws if "number" or "verificationCode" is missing. The
                            // catch below then shows the message, and the profile is neither
                            // cleared nor saved and no navigation happens.
                            i.putExtra("number", responseJSONObject.getString("number"));
                            i.putExtra("verificationCode", responseJSONObject.getString("verificationCode"));

                            // Only the incident data and damages are reset. Customer, vehicle,
                            // policy, document photo and workshop fields stay, so the next claim
                            // starts with them filled in.
                            addClaimProfile.setDamages(new ArrayList<AddClaimProfileDamageModel>());
                            addClaimProfile.setIncidentType("");
                            addClaimProfile.setIncidentDate(null);
                            addClaimProfile.setIncidentTime(null);
                            addClaimProfile.setIncidentRegionId(0);
                            addClaimProfile.setIncidentVehicleSpeed(0);
                            addClaimProfile.setIncidentDescription("");
                            StoreManager.getManager().setAddClaimProfile(addClaimProfile);

                            ArrayList<AddClaimProfileModel> addClaimProfiles = StoreManager.getManager().getAddClaimProfiles();
                            // The edited profile replaces the entry at the selected index in the
                            // stored list. An index out of range throws inside the try, so it ends
                            // in the error dialog and the success screen does not open.
                            addClaimProfiles.set(StoreManager.getManager().getSelectedAddClaimProfileIndex(), addClaimProfile);
                            StoreManager.getManager().setAddClaimProfiles(addClaimProfiles);
                            // Persisted before navigating, so the cleared incident data survives
                            // even if the app is closed on the success screen.
                            StoreManager.getManager().save(AddClaimSubmitActivity.this);

                            // This screen is not finished, so it stays on the back stack behind
                            // the success screen.
                            startActivity(i);
                        } catch (Exception e) {
                            DialogUtils.showErrorDialog(AddClaimSubmitActivity.this, e.getLocalizedMessage());
                        }
                    } else {
                        DialogUtils.showAPIExceptionDialog(AddClaimSubmitActivity.this, bodyString);
                    }
                }
            });
        } else {
            // Additional document submission or resubmission of incomplete documents
            Map<String, List<String>> textData = new HashMap<String, List<String>>();
            // Reached for an additional-document submission, or when the profile is marked as
            // resubmitting incomplete documents. Both cases send the device info and then identify
            // an existing ticket by number and verification code.
            Map<String, List<File>> fileData = new HashMap<String, List<File>>();
            textData.put("deviceOS", Arrays.asList("android"));
            textData.put("deviceToken", Arrays.asList(StoreManager.getManager().getGcmToken()));

            ArrayList<File> damageImages = new ArrayList<File>();
            ArrayList<String> damageDescriptions = new ArrayList<String>();

            // For additional documents the ticket comes from the intent extra. onCreate makes sure
            // it is non-null before the button can call this method.
            if (isAdditionalDocument) {
                // Additional document submission for processed ticket
                textData.put("number", Arrays.asList(ticket.getNumber()));
                textData.put("verificationCode", Arrays.asList(ticket.getVerificationCode()));

                // Get which documents are not completed
                String documentNotCompletedWhich = ticket.getDocumentNotCompletedWhich();
                if (documentNotCompletedWhich != null && !documentNotCompletedWhich.isEmpty()) {
                    // The ticket lists the missing documents as comma-separated codes. Each code
                    // is trimmed, so "KTP, SIM" gives "KTP" and "SIM".
                    String[] parts = documentNotCompletedWhich.split(",");
                    for (String item : parts) {
                        String trimmedItem = item.trim();
                        // Map document code to intent extra key
                        String intentKey = trimmedItem.toLowerCase() + "ImageFilepath";
                        String filepath = getIntent().getStringExtra(intentKey);
                        if (filepath != null && !filepath.isEmpty()) {
                            File f = new File(filepath);
                            // Codes with no extra, an empty path or a file missing on disk are
                            // skipped without any message. Each file found goes into the damage
                            // lists with its code as the description.
                            if (f.exists()) {
                                damageImages.add(f);
                                damageDescriptions.add(trimmedItem);
                            }
                        }
                    }
                    
                    if (!damageImages.isEmpty()) {
                        fileData.put("damageImages[]", damageImages);
                        textData.put("damageDescriptions[]", damageDescriptions);
                    }
                }
            } else if (addClaimProfile != null) {
                // Regular resubmit flow
                textData.put("number", Arrays.asList(addClaimProfile.getTicketNumber()));
                textData.put("verificationCode", Arrays.asList(addClaimProfile.getVerificationCode()));
                
                // Add document images if they exist
                if (!addClaimProfile.getKtpImageFilepath().equals(""))
                    fileData.put("ktpImage", Arrays.asList(new File(addClaimProfile.getKtpImageFilepath())));
                if (!addClaimProfile.getSimImageFilepath().equals(""))
                    fileData.put("simImage", Arrays.asList(new File(addClaimProfile.getSimImageFilepath())));
                if (!addClaimProfile.getStnkImageFilepath().equals(""))
                    fileData.put("stnkImage", Arrays.asList(new File(addClaimProfile.getStnkImageFilepath())));
            }

            // Add damage images from the claim profile, when one is stored
            if (addClaimProfile != null) {
                for (AddClaimProfileDamageModel damage : addClaimProfile.getDamages()) {
                    damageImages.add(new File(damage.getImageFilepath()));
                    damageDescriptions.add(damage.getDescription());
                }
            }

            // Always add the damageImages array (empty if no damages)
            fileData.put("damageImages[]", damageImages);
            textData.put("damageDescriptions[]", damageDescriptions);

            // Show progress dialog
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Loading");
            progressDialog.setMessage("Mengirim data klaim...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            // Determine which API to call based on submission type and ticket status
            // Additional document submissions, or tickets with status "processed" and subStatus "additionalDocumentRequest", use resubmitProcessedTicketImages
            // Otherwise, use resubmitTicketImages for regular ticket resubmission
            if (!isAdditionalDocument && (ticket == null || !"processed".equals(ticket.getStatus()) || !"additionalDocumentRequest".equals(ticket.getSubStatus()))) {
                // Regular ticket resubmission
                APIClient.getClient().resubmitTicketImages(AddClaimSubmitActivity.this, textData, fileData, new OkHttpMainThreadCallback() {
                    @Override
                    public void onMainThreadFailure(Call call, IOException e) {
                        progressDialog.dismiss();
                        DialogUtils.showExceptionDialog(AddClaimSubmitActivity.this, e);
                    }

                    @Override
                    public void onMainThreadResponse(Call call, Response response) throws IOException {
                        progressDialog.dismiss();
                        ResponseBody rb = response.body();
                        if (rb == null) {
                            DialogUtils.showErrorDialog(AddClaimSubmitActivity.this, "Tidak berhasil terhubung dengan server.");
                            return;
                        }

                        String bodyString = rb.string();

                        if (response.code() == 200 && response.header("Content-Type").contains("application/json")) {
                            // Navigation waits until the user taps the success dialog. This branch
                            // runs only when the submission is not additional, which here means
                            // the profile is non-null and marked for resubmission, so its ticket
                            // number and code can be read.
                            DialogUtils.showSuccessDialog(AddClaimSubmitActivity.this, "Dokumen sudah berhasil dikirim", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent i = new Intent(AddClaimSubmitActivity.this, AddClaimTicketSuccessActivity.class);
                                    i.putExtra("number", addClaimProfile.getTicketNumber());
                                    i.putExtra("verificationCode", addClaimProfile.getVerificationCode());
                                    startActivity(i);
                                }
                            });
                        } else {
                            // Non-200 or non-JSON answers show the raw body through the API error
                            // dialog and leave the user on this screen so they can retry.
                            DialogUtils.showAPIExceptionDialog(AddClaimSubmitActivity.this, bodyString);
                        }
                    }
                });
            } else {
                // Additional document submission or processed ticket with additional document request
                APIClient.getClient().resubmitProcessedTicketImages(AddClaimSubmitActivity.this, textData, fileData, new OkHttpMainThreadCallback() {
                    @Override
                    public void onMainThreadFailure(Call call, IOException e) {
                        progressDialog.dismiss();
                        DialogUtils.showExceptionDialog(AddClaimSubmitActivity.this, e);
                    }

                    @Override
                    public void onMainThreadResponse(Call call, Response response) throws IOException {
                        progressDialog.dismiss();
                        ResponseBody rb = response.body();
                        if (rb == null) {
                            DialogUtils.showErrorDialog(AddClaimSubmitActivity.this, "Tidak berhasil terhubung dengan server.");
                            return;
                        }

                        String bodyString = rb.string();

                        if (response.code() == 200 && response.header("Content-Type").contains("application/json")) {
                            // Same success handling as the regular resubmission, but the success
                            // screen gets the ticket's number and code instead of the profile's,
                            // because the profile may be null on this path.
                            DialogUtils.showSuccessDialog(AddClaimSubmitActivity.this, "Dokumen sudah berhasil dikirim", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // This branch always has the ticket whose documents were sent.
                                    Intent i = new Intent(AddClaimSubmitActivity.this, AddClaimTicketSuccessActivity.class);
                                    i.putExtra("number", ticket.getNumber());
                                    i.putExtra("verificationCode", ticket.getVerificationCode());
                                    startActivity(i);
                                }
                            });
                        } else {
                            // Errors keep the user here with the progress dialog already
                            // dismissed, so pressing submit again re-sends the same form parts.
                            DialogUtils.showAPIExceptionDialog(AddClaimSubmitActivity.this, bodyString);
                        }
                    }
                });
            }
        }
    }
}
