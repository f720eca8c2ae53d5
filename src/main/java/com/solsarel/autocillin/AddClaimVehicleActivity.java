/*
 * Fetches a page URL from the camcom client for the signed-in user and the ticket, then shows that
 * page in a landscape WebView. The WebView grants the page's permission requests only when they
 * come from that URL's scheme, host and port. When the page signals completion through the
 * AndroidBridge object, the activity posts the ticket number to an update endpoint. Then, whatever
 * that call returns, it submits the claim held in StoreManager's current profile, either as an
 * image resubmission or as a new ticket. Every step shares one progressDialog field, and each
 * callback dismisses it before the next step shows a new one. The results lead to a success
 * dialog, a ticket-success screen or a failure screen that carries a message.
 */
package com.solsarel.autocillin;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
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
import com.solsarel.autocillin.models.CustomerAccountModel;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Response;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The claim data comes from StoreManager; only the ticket number arrives with the launching
 * intent.
 */
public class AddClaimVehicleActivity extends AppCompatActivity {

    private Toolbar toolbar;
    private TextView toolbarTitle;
    /**
     * Each of the three requests replaces this dialog with a new one, so each callback dismisses
     * the current dialog before any later step assigns another, as every callback here does first.
     */
    private ProgressDialog progressDialog;

    WebView webView;

    /**
     * Comes from the "ticket_number" extra. It is sent by the URL, update and new-ticket calls and
     * passed to every failure screen, while the resubmission uses the profile's own ticket number
     * instead.
     */
    private String ticketNumber;

    /**
     * Origin of the generated page. It stays null until the URL request succeeds, and while it is
     * null every permission request from the WebView is denied.
     */
    private Uri camcomUri;

    /**
     * Sets up the toolbar and WebView, then starts the URL request; nothing is loaded until that
     * request returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_claim_vehicle);

        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        toolbarTitle.setText("Take Photo");

        webView = findViewById(R.id.webview);
        ticketNumber = getIntent().getStringExtra("ticket_number");

        WebSettings settings = webView.getSettings();
        // Script has to run for the page to reach AndroidBridge at all; DOM storage turns on the
        // page's localStorage and sessionStorage.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMinimumFontSize(10);
        // With the wide viewport below, the page opens zoomed out so that its layout width fits
        // the screen.
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // Pinch zoom stays available while the on-screen zoom buttons are hidden.
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Lets page media start playing without a tap first.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setJavaScriptEnabled(true);

        // Add a JavaScript interface
        webView.addJavascriptInterface(new AndroidBridge(), "AndroidBridge");
        // Permission requests from the page land here. They are granted only when their origin
        // matches camcomUri and denied otherwise.
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(PermissionRequest request) {
                if (isCamcomOrigin(request.getOrigin())) {
                    // Grants exactly the resources named in the request rather than a fixed set.
                    request.grant(request.getResources());
                } else {
                    request.deny();
                }
            }
        });

        // Called last so the settings, the bridge and the permission handler are all in place
        // before any URL can be loaded.
        generateUrl();
    }

    private boolean isCamcomOrigin(Uri origin) {
        Uri expected = camcomUri;
        // A null camcomUri means no URL has been generated yet, so nothing is granted. A null
        // scheme or host on the origin also fails below, because equalsIgnoreCase(null) returns
        // false.
        if (expected == null || origin == null || expected.getScheme() == null || expected.getHost() == null) {
            return false;
        }
        return expected.getScheme().equalsIgnoreCase(origin.getScheme())
                && expected.getHost().equalsIgnoreCase(origin.getHost())
                && effectivePort(expected) == effectivePort(origin);
    }

    /**
     * An explicit port wins; otherwise https gives 443 and http gives 80. Any other scheme without
     * a port gives -1.
     */
    private static int effectivePort(Uri uri) {
        if (uri.getPort() != -1) {
            return uri.getPort();
        }
        if ("https".equalsIgnoreCase(uri.getScheme())) {
            return 443;
        }
        if ("http".equalsIgnoreCase(uri.getScheme())) {
            return 80;
        }
        return -1;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // The toolbar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Exposed to the page's script as AndroidBridge. Script can call only the method annotated
     * with JavascriptInterface; updateCamcom and submitClaim are public but run only from the Java
     * side.
     */
    class AndroidBridge {

        /**
         * The string argument is ignored; the call itself is the completion signal.
         */
        @JavascriptInterface
        public void UpdateCompletionStatus(String s) {
            // The page calls in on the WebView's own thread; the dialog and the request belong on
            // the main thread.
            runOnUiThread(this::updateCamcom);
        }

        /**
         * First sending step: posts only the ticket number with an empty file map. Both the
         * failure and the response callback go on to submitClaim, so the claim is sent whatever
         * this call returns, and the response is never read.
         */
        public void updateCamcom() {

            Map<String, List<String>> params = new HashMap<>();
            HashMap<String, List<File>> files = new HashMap<>();
            params.put("ticketNumber", Arrays.asList(ticketNumber));

            progressDialog = new ProgressDialog(AddClaimVehicleActivity.this);
            progressDialog.setTitle("Loading");
            progressDialog.setMessage("Mengirim data klaim...");
            progressDialog.setIndeterminate(true);
            // Not cancelable, so the user cannot dismiss it while the request runs.
            progressDialog.setCancelable(false);
            progressDialog.show();

            APIClient.getClient().updateCamcom(AddClaimVehicleActivity.this, params, files, new OkHttpMainThreadCallback() {

                @Override
                public void onMainThreadFailure(Call call, IOException e) {
                    progressDialog.dismiss();
                    submitClaim();
                }

                @Override
                public void onMainThreadResponse(Call call, okhttp3.Response response) throws IOException {

                    progressDialog.dismiss();
                    submitClaim();
                }
            });
        }

        /**
         * Second sending step, chosen by the stored profile. A profile flagged by
         * isResubmitDocumentNotCompleted re-sends only its images under its stored number and
         * verification code. Any other profile goes out as a new ticket with its personal,
         * vehicle, incident and workshop fields plus the same images.
         */
        public void submitClaim() {

            AddClaimProfileModel addClaimProfile = StoreManager.getManager().getAddClaimProfile();

            if (addClaimProfile.isResubmitDocumentNotCompleted()) {
                Map<String, List<String>> params = new HashMap<>();
                Map<String, List<File>> files = new HashMap<>();

                // Device OS and token are sent with both kinds of request.
                params.put("deviceOS", Arrays.asList("android"));
                params.put("deviceToken", Arrays.asList(StoreManager.getManager().getGcmToken()));

                // Identifies the existing ticket by the profile's stored number and code, not by
                // the ticketNumber extra.
                params.put("number", Arrays.asList(addClaimProfile.getTicketNumber()));
                params.put("verificationCode", Arrays.asList(addClaimProfile.getVerificationCode()));

                // KTP image
                if (!addClaimProfile.getKtpImageFilepath().equals("")) {
                    // An empty path means that document has no image, so its file key is left out
                    // of the upload.
                    files.put("ktpImage", Arrays.asList(new File(addClaimProfile.getKtpImageFilepath())));
                }

                // SIM image
                if (!addClaimProfile.getSimImageFilepath().equals("")) {
                    files.put("simImage", Arrays.asList(new File(addClaimProfile.getSimImageFilepath())));
                }

                // STNK image
                if (!addClaimProfile.getStnkImageFilepath().equals("")) {
                    files.put("stnkImage", Arrays.asList(new File(addClaimProfile.getStnkImageFilepath())));
                }

                // Damages
                ArrayList<File> damageFiles = new ArrayList<>();
                // Built as two parallel lists, so the description at index i belongs to the image
                // at index i. An empty damage list still puts both keys, each with an empty list.
                ArrayList<String> damageDescriptions = new ArrayList<>();
                for (AddClaimProfileDamageModel damage : addClaimProfile.getDamages()) {
                    damageFiles.add(new File(damage.getImageFilepath()));
                    damageDescriptions.add(damage.getDescription());
                }
                files.put("damageImages[]", damageFiles);
                params.put("damageDescriptions[]", damageDescriptions);

                // Send HTTP Request
                progressDialog = new ProgressDialog(AddClaimVehicleActivity.this);
                progressDialog.setTitle("Loading");
                progressDialog.setMessage("Mengirim data klaim...");
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();

                // On success the user returns to MainActivity. A transport failure opens the
                // failure screen, but a null body or an error reply keeps the user here behind a
                // dialog.
                APIClient.getClient().resubmitTicketImages(AddClaimVehicleActivity.this, params, files, new OkHttpMainThreadCallback() {

                    @Override
                    public void onMainThreadFailure(Call call, IOException e) {
                        progressDialog.dismiss();

                        Intent addClaimFailedIntent = new Intent(AddClaimVehicleActivity.this, AddClaimFailedActivity.class);
                        addClaimFailedIntent.putExtra("ticket_number", ticketNumber);
                        // The exception's message becomes the text on the failure screen.
                        addClaimFailedIntent.putExtra("failed_description", e.getMessage());
                        startActivity(addClaimFailedIntent);
                    }

                    @Override
                    public void onMainThreadResponse(Call call, okhttp3.Response response) throws IOException {

                        progressDialog.dismiss();
                        ResponseBody responseBody = response.body();

                        if (responseBody == null) {
                            DialogUtils.showErrorDialog(AddClaimVehicleActivity.this, "Tidak berhasil terhubung dengan server.");
                            return;
                        }

                        // The body is read once into result because an OkHttp response body can be
                        // consumed only once, and the error dialog below needs it.
                        String result = responseBody.string();

                        // Success needs both a 200 status and a JSON content type; a 200 reply of
                        // any other type is treated as an error and its raw body is shown.
                        if (response.code() == 200 && response.header("Content-Type").contains("application/json")) {

                            DialogUtils.showSuccessDialog(AddClaimVehicleActivity.this, "Dokumen sudah berhasil dikirim", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    Intent mainIntent = new Intent(getApplicationContext(), MainActivity.class);
                                    // If MainActivity is already in the task, CLEAR_TOP finishes
                                    // every activity above it, this one included, and brings it
                                    // forward.
                                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    startActivity(mainIntent);
                                }
                            });
                        } else {
                            // The raw body is handed over whole; DialogUtils decides what text to
                            // show from it.
                            DialogUtils.showAPIExceptionDialog(AddClaimVehicleActivity.this, result);
                        }
                    }
                });

            } else {
                Map<String, List<String>> params = new HashMap<>();
                Map<String, List<File>> files = new HashMap<>();

                // Unlike the resubmission, the new ticket is tied to the ticketNumber extra.
                params.put("ticketNumber", Arrays.asList(ticketNumber));
                params.put("deviceOS", Arrays.asList("android"));
                params.put("deviceToken", Arrays.asList(StoreManager.getManager().getGcmToken()));

                params.put("name", Arrays.asList(addClaimProfile.getName()));
                params.put("email", Arrays.asList(addClaimProfile.getEmail()));
                params.put("handphone1", Arrays.asList(addClaimProfile.getHandphone1()));
                params.put("handphone2", Arrays.asList(addClaimProfile.getHandphone2()));

                params.put("driverName", Arrays.asList(addClaimProfile.getDriverName()));
                params.put("carLicenseNumber", Arrays.asList(addClaimProfile.getCarLicenseNumber()));
                params.put("chassisNumber", Arrays.asList(addClaimProfile.getChassisNumber()));
                params.put("machineNumber", Arrays.asList(addClaimProfile.getMachineNumber()));
                params.put("policyNumber", Arrays.asList(addClaimProfile.getPolicyNumber()));

                params.put("incidentType", Arrays.asList(addClaimProfile.getIncidentType()));

                // The profile stores date and time separately; they are joined with a single space
                // into one value.
                params.put("incidentDateTime", Arrays.asList(
                        CommonUtils.formatStandardDate(addClaimProfile.getIncidentDate()) + " " + CommonUtils.formatStandardTime(addClaimProfile.getIncidentTime())
                ));
                // Numeric fields are sent as decimal strings, so region 12 becomes "12".
                params.put("incidentRegionId", Arrays.asList(String.valueOf(addClaimProfile.getIncidentRegionId())));
                params.put("incidentVehicleSpeed", Arrays.asList(String.valueOf(addClaimProfile.getIncidentVehicleSpeed())));
                params.put("incidentDescription", Arrays.asList(addClaimProfile.getIncidentDescription()));
                // A workshop id of 0 means none was chosen, and the field is left out instead of
                // being sent as "0".
                if (addClaimProfile.getWorkshopPlaceId() != 0) {
                    params.put("workshopPlaceId", Arrays.asList(String.valueOf(addClaimProfile.getWorkshopPlaceId())));
                }

                // Sent only when both halves are set; a date without a time, or a time without a
                // date, sends nothing.
                if (addClaimProfile.getVehicleDateInWorkshop() != null && addClaimProfile.getVehicleTimeInWorkshop() != null) {
                    params.put("vehicleDateTimeInWorkshop", Arrays.asList(CommonUtils.formatStandardDate(addClaimProfile.getVehicleDateInWorkshop()) + " " + CommonUtils.formatStandardTime(addClaimProfile.getVehicleTimeInWorkshop())));
                }

                // KTP image
                if (!addClaimProfile.getKtpImageFilepath().equals("")) {
                    files.put("ktpImage", Arrays.asList(new File(addClaimProfile.getKtpImageFilepath())));
                }

                // SIM image
                if (!addClaimProfile.getSimImageFilepath().equals("")) {
                    files.put("simImage", Arrays.asList(new File(addClaimProfile.getSimImageFilepath())));
                }

                // STNK image
                if (!addClaimProfile.getStnkImageFilepath().equals("")) {
                    files.put("stnkImage", Arrays.asList(new File(addClaimProfile.getStnkImageFilepath())));
                }

                // Damages
                ArrayList<File> damageFiles = new ArrayList<>();
                ArrayList<String> damageDescriptions = new ArrayList<>();
                for (AddClaimProfileDamageModel damage : addClaimProfile.getDamages()) {
                    damageFiles.add(new File(damage.getImageFilepath()));
                    damageDescriptions.add(damage.getDescription());
                }
                files.put("damageImages[]", damageFiles);
                params.put("damageDescriptions[]", damageDescriptions);

                // Send HTTP Request
                progressDialog = new ProgressDialog(AddClaimVehicleActivity.this);
                progressDialog.setTitle("Loading");
                progressDialog.setMessage("Mengirim data klaim...");
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(false);
                progressDialog.show();

                // Every failure path of this request opens AddClaimFailedActivity, including a
                // null body and a reply that is not a 200 or not JSON.
                APIClient.getClient().submitTicket(AddClaimVehicleActivity.this, params, files, new OkHttpMainThreadCallback() {

                    @Override
                    public void onMainThreadFailure(Call call, IOException e) {
                        progressDialog.dismiss();

                        Intent addClaimFailedIntent = new Intent(AddClaimVehicleActivity.this, AddClaimFailedActivity.class);
                        addClaimFailedIntent.putExtra("ticket_number", ticketNumber);
                        addClaimFailedIntent.putExtra("failed_description", e.getMessage());
                        startActivity(addClaimFailedIntent);
                    }

                    @Override
                    public void onMainThreadResponse(Call call, okhttp3.Response response) throws IOException {

                        progressDialog.dismiss();
                        ResponseBody responseBody = response.body();

                        if (responseBody == null) {
                            Intent addClaimFailedIntent = new Intent(AddClaimVehicleActivity.this, AddClaimFailedActivity.class);
                            addClaimFailedIntent.putExtra("ticket_number", ticketNumber);
                            addClaimFailedIntent.putExtra("failed_description", "Tidak berhasil terhubung dengan server.");
                            startActivity(addClaimFailedIntent);
                            return;
                        }

                        String result = responseBody.string();

                        if (response.code() == 200 && response.header("Content-Type").contains("application/json")) {

                            String createdTicketNumber = "";
                            String ticketVerificationCode = "";

                            try {

                                // claim profile
                                addClaimProfile.setDamages(new ArrayList<AddClaimProfileDamageModel>());
                                // Clears the incident fields and damages so the next claim starts
                                // empty, while the personal, vehicle, document image and workshop
                                // data stay on the profile.
                                addClaimProfile.setIncidentType("");
                                addClaimProfile.setIncidentDate(null);
                                addClaimProfile.setIncidentTime(null);
                                addClaimProfile.setIncidentRegionId(0);
                                addClaimProfile.setIncidentVehicleSpeed(0);
                                addClaimProfile.setIncidentDescription("");
                                // Writes the edited profile back as the current profile and into
                                // the profile list at the selected index, then persists both with
                                // save. An index outside the list makes set throw, and the catch
                                // below then opens the failure screen.
                                StoreManager.getManager().setAddClaimProfile(addClaimProfile);
                                ArrayList<AddClaimProfileModel> addClaimProfiles = StoreManager.getManager().getAddClaimProfiles();
                                addClaimProfiles.set(StoreManager.getManager().getSelectedAddClaimProfileIndex(), addClaimProfile);
                                StoreManager.getManager().setAddClaimProfiles(addClaimProfiles);
                                StoreManager.getManager().save(AddClaimVehicleActivity.this);

                                // ticket number
                                JSONObject resultJSON = new JSONObject(result);
                                // The profile has already been cleared and saved above, so if
                                // number or verificationCode is missing the cleared profile stays
                                // saved while the failure screen is shown.
                                createdTicketNumber = resultJSON.getString("number");
                                ticketVerificationCode = resultJSON.getString("verificationCode");

                                // Forward
                                Intent addClaimTicketSuccessIntent = new Intent(AddClaimVehicleActivity.this, AddClaimTicketSuccessActivity.class);
                                addClaimTicketSuccessIntent.putExtra("number", createdTicketNumber);
                                addClaimTicketSuccessIntent.putExtra("verificationCode", ticketVerificationCode);
                                startActivity(addClaimTicketSuccessIntent);
                            } catch (Exception e) {
                                // Any exception from the block above lands here, JSON or
                                // otherwise, and its localized message is shown on the failure
                                // screen.
                                Intent addClaimFailedIntent = new Intent(AddClaimVehicleActivity.this, AddClaimFailedActivity.class);
                                addClaimFailedIntent.putExtra("ticket_number", ticketNumber);
                                addClaimFailedIntent.putExtra("failed_description", e.getLocalizedMessage());
                                startActivity(addClaimFailedIntent);
                            }
                        } else {
                            // Kept when the body is not JSON or has no "message" key; getString
                            // throws JSONException in both cases and that exception is swallowed.
                            String message = "Tidak berhasil terhubung dengan server";

                            try {
                                message = new JSONObject(result).getString("message");
                            } catch (JSONException ignored) {
                            }

                            Intent addClaimFailedIntent = new Intent(AddClaimVehicleActivity.this, AddClaimFailedActivity.class);
                            addClaimFailedIntent.putExtra("ticket_number", ticketNumber);
                            addClaimFailedIntent.putExtra("failed_description", message);
                            startActivity(addClaimFailedIntent);
                        }
                    }
                });
            }
        }
    }

    /**
     * Asks the camcom client for the page URL with the user id and ticket number. On a 200 reply
     * whose status is "success", it switches to landscape, records the origin in camcomUri and
     * loads the page. Any other result leaves the WebView empty and shows an error dialog.
     */
    public void generateUrl() {

        progressDialog = new ProgressDialog(AddClaimVehicleActivity.this);
        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Mengirim data...");
        progressDialog.setIndeterminate(true);
        // Unlike the sending dialogs this one can be cancelled, and cancelling it calls cancelAll
        // for this activity.
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                APIClient.getClient().cancelAll(AddClaimVehicleActivity.this);
            }
        });
        progressDialog.show();

        // Validate
        CustomerAccountModel currentAccount = StoreManager.getManager().getAccount();
        Map<String, String> params = new HashMap<>();

        // Without a stored account there is no user id to send, so no request is made and the
        // activity finishes once the error dialog is acknowledged.
        if (currentAccount == null) {
            progressDialog.dismiss();

            DialogUtils.showErrorDialog(AddClaimVehicleActivity.this, "Data untuk melakukan klaim tidak ditemukan. Mohon ulang dari awal.", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            });
        } else {

            // Initialize params
            params.put("userId", String.valueOf(currentAccount.getId()));
            params.put("ticketNumber", ticketNumber);

            APIClient.getCamcomClient().generateCamcomUrl(AddClaimVehicleActivity.this, params, new FutureCallback<Response<String>>() {

                @Override
                public void onCompleted(Exception e, Response<String> response) {

                    // Dismissed first so that every branch below, the exception paths included,
                    // leaves no dialog open.
                    progressDialog.dismiss();

                    if (e != null) {
                        DialogUtils.showExceptionDialog(AddClaimVehicleActivity.this, e);
                        return;
                    }

                    try {
                        // A body that is not a JSON object throws here and is reported by the
                        // catch below with the parser's message.
                        JSONObject result = new JSONObject(response.getResult());
                        int statusCode = response.getHeaders().code();

                        // The HTTP code and the body's status must agree, so a 200 reply with any
                        // other status goes to the else branch. optString returns an empty string
                        // for a missing key instead of throwing.
                        if (statusCode == 200 && "success".equals(result.optString("status"))) {

                            JSONObject data = result.getJSONObject("data");
                            String url = data.getString("url");

                            //set the orientation to landscape
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);

                            // Set before loadUrl so the origin is already known when the page asks
                            // for permissions; requests from any page on another scheme, host or
                            // port are denied.
                            camcomUri = Uri.parse(url);
                            webView.loadUrl(url);

                        } else {
                            // A body without a "message" key gets the generic text.
                            String message = result.optString("message", "Terjadi kesalahan.");

                            DialogUtils.showErrorDialog(AddClaimVehicleActivity.this, message);
                        }
                    } catch (Exception ex) {
                        // Covers a missing "data" object or "url" key as well as a body that is
                        // not JSON.
                        DialogUtils.showErrorDialog(AddClaimVehicleActivity.this, ex.getMessage());
                    }
                }
            });
        }
    }
}
