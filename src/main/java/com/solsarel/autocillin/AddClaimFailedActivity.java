/*
 * Shows why a claim submission failed and lets the user retry it or go back to the main screen.
 * Retry rebuilds the request from the current claim profile held by StoreManager. If
 * isResubmitDocumentNotCompleted is true, it resends only the document and damage images;
 * otherwise it resends the whole form. Each path fills two multipart maps, one of text values and
 * one of files, shows a blocking progress dialog, and hands both maps to APIClient with a
 * main-thread callback. Most failures start a new copy of this activity carrying the ticket number
 * and a message. A successful full submission clears the incident data, saves the profile list and
 * opens the ticket success screen.
 */
package com.solsarel.autocillin;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.solsarel.autocillin.classes.APIClient;
import com.solsarel.autocillin.classes.CommonUtils;
import com.solsarel.autocillin.classes.DialogUtils;
import com.solsarel.autocillin.classes.OkHttpMainThreadCallback;
import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.AddClaimProfileDamageModel;
import com.solsarel.autocillin.models.AddClaimProfileModel;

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

public class AddClaimFailedActivity extends AppCompatActivity {
    /**
     * Ticket number from the launching intent. The callbacks put it back into each relaunch of
     * this screen, so it carries across repeated failures.
     */
    private String ticketNumber;
    /**
     * Kept in a field so the asynchronous callbacks can dismiss the same dialog that was shown
     * before the request started.
     */
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_claim_failed);

        Button retryButton = findViewById(R.id.retry_button);
        Button closeButton = findViewById(R.id.close_button);
        TextView failedDescription = findViewById(R.id.failed_description);

        // With no extras there is no ticket or message to show, so the activity closes at once.
        Bundle bundle = getIntent().getExtras();
        if (bundle == null) {
            finish();
            return;
        }

        String ticketNumber = bundle.getString("ticket_number");
        // The "" default makes a missing extra take the same path as an empty description below.
        String failedDescriptionString = bundle.getString("failed_description", "");

        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitClaim();
            }
        });

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Go back to main activity
                Intent intent = new Intent(AddClaimFailedActivity.this, MainActivity.class);
                // NEW_TASK together with CLEAR_TASK clears the whole back stack, including any
                // failure screens stacked by repeated retries, so MainActivity starts alone.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|
                        Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            }
        });

        // The local value is copied into the field read by the submit callbacks. The click
        // listeners only run after onCreate returns, so they see it already set.
        this.ticketNumber = ticketNumber;

        // An empty or missing description hides the retry button. The failure text is then not
        // set, so the view keeps its text from the layout.
        if (failedDescriptionString.isEmpty()) {
            retryButton.setVisibility(View.GONE);
        } else {
            failedDescription.setText(failedDescriptionString);
        }
    }

    /**
     * Resends the stored claim profile. The method returns as soon as the request is queued; the
     * result arrives later in the callback on the main thread.
     */
    public void submitClaim() {
        final AddClaimProfileModel addClaimProfile = StoreManager.getManager().getAddClaimProfile();

        // The flag decides between sending only the documents for an existing ticket and resending
        // the full claim form.
        if (addClaimProfile.isResubmitDocumentNotCompleted()) {
            // resubmit documents
            Map<String, List<String>> data = new HashMap<>();
            Map<String, List<File>> files = new HashMap<>();

            // Every value is wrapped in a one-element list because the maps hold several values
            // per key, as the "[]" keys below need.
            data.put("deviceOS", Arrays.asList("android"));
            data.put("deviceToken", Arrays.asList(StoreManager.getManager().getGcmToken()));
            data.put("number", Arrays.asList(addClaimProfile.getTicketNumber()));
            data.put("verificationCode", Arrays.asList(addClaimProfile.getVerificationCode()));
            // An empty path means that document image was not taken, so its part is left out
            // instead of being sent as an empty file.
            if (!addClaimProfile.getKtpImageFilepath().equals("")) {
                files.put("ktpImage", Arrays.asList(new File(addClaimProfile.getKtpImageFilepath())));
            }
            if (!addClaimProfile.getSimImageFilepath().equals("")) {
                files.put("simImage", Arrays.asList(new File(addClaimProfile.getSimImageFilepath())));
            }
            if (!addClaimProfile.getStnkImageFilepath().equals("")) {
                files.put("stnkImage", Arrays.asList(new File(addClaimProfile.getStnkImageFilepath())));
            }

            List<File> damageImageFiles = new ArrayList<>();
            List<String> damageDescriptions = new ArrayList<>();
            List<AddClaimProfileDamageModel> addClaimProfileDamages = addClaimProfile.getDamages();
            // Both lists are filled in the same loop, so index i of damageImages[] pairs with
            // index i of damageDescriptions[]. For example, two damages give two files and two
            // descriptions in matching order. With no damages, both keys are still sent with empty
            // lists.
            for (AddClaimProfileDamageModel damage : addClaimProfileDamages) {
                damageImageFiles.add(new File(damage.getImageFilepath()));
                damageDescriptions.add(damage.getDescription());
            }
            files.put("damageImages[]", damageImageFiles);
            data.put("damageDescriptions[]", damageDescriptions);

            // show loading
            progressDialog = new ProgressDialog(AddClaimFailedActivity.this);
            progressDialog.setTitle("Loading");
            progressDialog.setMessage("Mengirim data klaim...");
            progressDialog.setIndeterminate(true);
            // It is not cancelable, so the user cannot start a second submission while this one
            // runs. Every callback path below dismisses it first.
            progressDialog.setCancelable(false);
            progressDialog.show();

            APIClient.getClient().resubmitTicketImages(AddClaimFailedActivity.this, data, files, new OkHttpMainThreadCallback() {
                @Override
                public void onMainThreadFailure(Call call, IOException e) {
                    progressDialog.dismiss();

                    // On a network failure a new failure screen opens on top of this one, with the
                    // exception message as its description.
                    Intent intent = new Intent(AddClaimFailedActivity.this, AddClaimFailedActivity.class);
                    intent.putExtra("ticket_number", ticketNumber);
                    intent.putExtra("failed_description", e.getMessage());
                    startActivity(intent);
                }

                @Override
                public void onMainThreadResponse(Call call, Response response) throws IOException {
                    progressDialog.dismiss();

                    // In the document branch a missing body only shows an error dialog and the
                    // user stays on this screen.
                    ResponseBody responseBody = response.body();
                    if (responseBody == null) {
                        DialogUtils.showErrorDialog(AddClaimFailedActivity.this, "Tidak berhasil terhubung dengan server.");
                    } else {
                        // The body is read into a string once, before the status check, so the
                        // text is available for the error dialog.
                        String responseBodyString = responseBody.string();

                        // Success needs both status 200 and a JSON content type. Any other
                        // response is shown as an API error built from the raw body.
                        if (response.code() == 200 && response.header("Content-Type").contains("application/json")) {
                            DialogUtils.showSuccessDialog(AddClaimFailedActivity.this, "Dokumen sudah berhasil dikirim", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                                    // CLEAR_TOP removes any activities above an existing
                                    // MainActivity in the stack.
                                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(intent);
                                }
                            });
                        } else {
                            DialogUtils.showAPIExceptionDialog(AddClaimFailedActivity.this, responseBodyString);
                        }
                    }
                }
            });
        } else {
            // resubmit all form
            Map<String, List<String>> data = new HashMap<>();
            Map<String, List<File>> files = new HashMap<>();

            // The full form sends the ticket number that was passed to this screen, not one taken
            // from the profile.
            data.put("ticketNumber", Arrays.asList(ticketNumber));
            data.put("deviceOS", Arrays.asList("android"));
            data.put("deviceToken", Arrays.asList(StoreManager.getManager().getGcmToken()));
            data.put("name", Arrays.asList(addClaimProfile.getName()));
            data.put("email", Arrays.asList(addClaimProfile.getEmail()));
            data.put("handphone1", Arrays.asList(addClaimProfile.getHandphone1()));
            data.put("handphone2", Arrays.asList(addClaimProfile.getHandphone2()));
            data.put("driverName", Arrays.asList(addClaimProfile.getDriverName()));
            data.put("carLicenseNumber", Arrays.asList(addClaimProfile.getCarLicenseNumber()));
            data.put("chassisNumber", Arrays.asList(addClaimProfile.getChassisNumber()));
            data.put("machineNumber", Arrays.asList(addClaimProfile.getMachineNumber()));
            data.put("policyNumber", Arrays.asList(addClaimProfile.getPolicyNumber()));
            data.put("incidentType", Arrays.asList(addClaimProfile.getIncidentType()));
            // The incident date and time are formatted separately and joined with one space into a
            // single field.
            data.put("incidentDateTime", Arrays.asList(CommonUtils.formatStandardDate(addClaimProfile.getIncidentDate()) + " " + CommonUtils.formatStandardTime(addClaimProfile.getIncidentTime())));
            data.put("incidentRegionId", Arrays.asList(String.valueOf(addClaimProfile.getIncidentRegionId())));
            data.put("incidentVehicleSpeed", Arrays.asList(String.valueOf(addClaimProfile.getIncidentVehicleSpeed())));
            data.put("incidentDescription", Arrays.asList(addClaimProfile.getIncidentDescription()));
            // A workshop id of 0 means no workshop was chosen, so the field is left out.
            if (addClaimProfile.getWorkshopPlaceId() != 0) {
                data.put("workshopPlaceId", Arrays.asList(String.valueOf(addClaimProfile.getWorkshopPlaceId())));
            }
            // The workshop date-time is sent only when both parts are set. If only one is set, the
            // field is left out.
            if (addClaimProfile.getVehicleDateInWorkshop() != null && addClaimProfile.getVehicleTimeInWorkshop() != null) {
                data.put("vehicleDateTimeInWorkshop", Arrays.asList(CommonUtils.formatStandardDate(addClaimProfile.getVehicleDateInWorkshop()) + " " + CommonUtils.formatStandardTime(addClaimProfile.getVehicleTimeInWorkshop())));
            }
            if (!addClaimProfile.getKtpImageFilepath().equals("")) {
                files.put("ktpImage", Arrays.asList(new File(addClaimProfile.getKtpImageFilepath())));
            }
            if (!addClaimProfile.getSimImageFilepath().equals("")) {
                files.put("simImage", Arrays.asList(new File(addClaimProfile.getSimImageFilepath())));
            }
            if (!addClaimProfile.getStnkImageFilepath().equals("")) {
                files.put("stnkImage", Arrays.asList(new File(addClaimProfile.getStnkImageFilepath())));
            }

            List<File> damageImageFiles = new ArrayList<>();
            List<String> damageDescriptions = new ArrayList<>();
            List<AddClaimProfileDamageModel> addClaimProfileDamages = addClaimProfile.getDamages();
            for (AddClaimProfileDamageModel damage : addClaimProfileDamages) {
                damageImageFiles.add(new File(damage.getImageFilepath()));
                damageDescriptions.add(damage.getDescription());
            }
            files.put("damageImages[]", damageImageFiles);
            data.put("damageDescriptions[]", damageDescriptions);

            // show loading
            progressDialog = new ProgressDialog(AddClaimFailedActivity.this);
            progressDialog.setTitle("Loading");
            progressDialog.setMessage("Mengirim data klaim...");
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();

            APIClient.getClient().submitTicket(AddClaimFailedActivity.this, data, files, new OkHttpMainThreadCallback() {
                @Override
                public void onMainThreadFailure(Call call, IOException e) {
                    progressDialog.dismiss();

                    Intent intent = new Intent(AddClaimFailedActivity.this, AddClaimFailedActivity.class);
                    intent.putExtra("ticket_number", ticketNumber);
                    intent.putExtra("failed_description", e.getMessage());
                    startActivity(intent);
                }

                @Override
                public void onMainThreadResponse(Call call, Response response) throws IOException {
                    progressDialog.dismiss();

                    ResponseBody responseBody = response.body();
                    if (responseBody == null) {
                        // Unlike the document branch, a missing body here opens the failure screen
                        // again instead of showing a dialog.
                        Intent intent = new Intent(AddClaimFailedActivity.this, AddClaimFailedActivity.class);
                        intent.putExtra("ticket_number", ticketNumber);
                        intent.putExtra("failed_description", "Tidak berhasil terhubung dengan server.");
                        startActivity(intent);
                    } else {
                        String responseBodyString = responseBody.string();

                        if (response.code() == 200 && response.header("Content-Type").contains("application/json")) {
                            // The try covers both the profile reset and the JSON parsing. Any
                            // exception opens the failure screen with its message. Because the
                            // reset and save run before parsing, a parse failure still leaves the
                            // cleared profile saved.
                            try {
                                // reset add claim profile
                                addClaimProfile.setDamages(new ArrayList<AddClaimProfileDamageModel>());
                                addClaimProfile.setIncidentType("");
                                addClaimProfile.setIncidentDate(null);
                                addClaimProfile.setIncidentTime(null);
                                addClaimProfile.setIncidentRegionId(0);
                                addClaimProfile.setIncidentVehicleSpeed(0);
                                addClaimProfile.setIncidentDescription("");
                                StoreManager.getManager().setAddClaimProfile(addClaimProfile);
                                ArrayList<AddClaimProfileModel> addClaimProfiles = StoreManager.getManager().getAddClaimProfiles();
                                // The updated profile goes back into the list at the index chosen
                                // on the profile list screen, then the whole store is saved.
                                addClaimProfiles.set(StoreManager.getManager().getSelectedAddClaimProfileIndex(), addClaimProfile);
                                StoreManager.getManager().setAddClaimProfiles(addClaimProfiles);
                                StoreManager.getManager().save(AddClaimFailedActivity.this);

                                JSONObject responseJSONObject = new JSONObject(responseBodyString);

                                Intent intent = new Intent(AddClaimFailedActivity.this, AddClaimTicketSuccessActivity.class);
                                // getString throws JSONException if "number" or "verificationCode"
                                // is missing; the catch below handles it.
                                intent.putExtra("number", responseJSONObject.getString("number"));
                                intent.putExtra("verificationCode", responseJSONObject.getString("verificationCode"));
                                startActivity(intent);
                            } catch(Exception e) {
                                Intent intent = new Intent(AddClaimFailedActivity.this, AddClaimFailedActivity.class);
                                intent.putExtra("ticket_number", ticketNumber);
                                intent.putExtra("failed_description", e.getLocalizedMessage());
                                startActivity(intent);
                            }
                        } else {
                            // This default is kept when the error body is not JSON or has no
                            // "message" key.
                            String message = "Tidak berhasil terhubung dengan server";
                            try {
                                JSONObject responseJSONObject = new JSONObject(responseBodyString);
                                message = responseJSONObject.getString("message");
                            } catch (JSONException ignored) {
                            }

                            Intent intent = new Intent(AddClaimFailedActivity.this, AddClaimFailedActivity.class);
                            intent.putExtra("ticket_number", ticketNumber);
                            intent.putExtra("failed_description", message);
                            startActivity(intent);
                        }
                    }
                }
            });
        }
    }
}
