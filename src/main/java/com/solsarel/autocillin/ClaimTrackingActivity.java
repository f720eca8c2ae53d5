/*
 * Runs a claim-ticket status lookup and, when the server says documents are missing, prepares a
 * claim resubmission. trackClaim checks the two input fields, posts the ticket number and
 * verification code through APIClient, and turns the returned status into an information dialog.
 * For the "documentNotCompleted" status the user can continue into prepareUpdateDocument. That
 * method fills a fresh AddClaimProfileModel from the ticket JSON and queues one DownloadTask per
 * stored image. startDownloadTask downloads the queue one item at a time, records each saved file
 * in the profile, and finally opens the document or damage screen named by the ticket.
 */
package com.solsarel.autocillin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.solsarel.autocillin.classes.APIClient;
import com.solsarel.autocillin.classes.CommonUtils;
import com.solsarel.autocillin.classes.DialogUtils;
import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.AddClaimProfileDamageModel;
import com.solsarel.autocillin.models.AddClaimProfileModel;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClaimTrackingActivity extends AppCompatActivity {
    /**
     * Created fresh by prepareUpdateDocument, filled in by the download callbacks, and registered
     * with StoreManager so the follow-up screens can read it.
     */
    private AddClaimProfileModel addClaimProfile;
    /**
     * FIFO queue of pending downloads. Index 0 is the one in flight, and it is removed only after
     * its download succeeds.
     */
    private ArrayList<DownloadTask> downloadTasks;
    /**
     * Shared by prepareUpdateDocument and every recursive startDownloadTask call, so one dialog
     * stays up for the whole download chain. trackClaim uses its own local dialog instead.
     */
    private ProgressDialog progressDialog;
    private Button submitButton;
    private EditText ticketNumberEditText;
    private EditText verificationCodeEditText;

    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
        setTitle("Track Klaim");
        setContentView(R.layout.activity_claim_tracking);
        this.ticketNumberEditText = findViewById(R.id.claim_tracking_ticket_number_edit_text);
        this.verificationCodeEditText = findViewById(R.id.claim_tracking_verification_code_edit_text);
        this.submitButton = findViewById(R.id.claim_tracking_submit_button);
        this.submitButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ClaimTrackingActivity.this.trackClaim();
            }
        });
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /**
     * Validates both fields and, only when both are non-empty, sends the lookup request. The
     * response is handled asynchronously in the callback. Any validation failure falls through to
     * the focus logic at the end.
     */
    private void trackClaim() {
        boolean isValid = true;
        // Worked case: if both fields are empty, both get an error and isValid is false, so no
        // request is made and focus lands on the ticket field.
        if (this.ticketNumberEditText.getText().toString().equals("")) {
            this.ticketNumberEditText.setError("Nomor tiket harus diisi");
            isValid = false;
        }
        // The request branch is reached only when the code is present and isValid is still true. A
        // missing ticket number alone skips the request through the false isValid.
        if (this.verificationCodeEditText.getText().toString().equals("")) {
            this.verificationCodeEditText.setError("Kode verifikasi harus diisi");
        } else if (isValid) {
            // Local dialog, dismissed first thing in the callback, so it closes on every outcome,
            // including errors.
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Loading");
            progressDialog.setMessage("Mengecek status klaim...");
            progressDialog.setIndeterminate(true);
            progressDialog.show();
            Map<String, String> params = new HashMap<>();
            params.put("number", this.ticketNumberEditText.getText().toString());
            params.put("verificationCode", this.verificationCodeEditText.getText().toString());
            // The body keys "number" and "verificationCode" are what the server receives for the
            // lookup.
            APIClient.getClient().trackClaimTicket(this, params, new FutureCallback<Response<String>>() {
                public void onCompleted(Exception exc, Response<String> response) {
                    progressDialog.dismiss();
                    if (exc != null) {
                        DialogUtils.showExceptionDialog(ClaimTrackingActivity.this, exc);
                    } else if (response.getHeaders().code() != 200 || !response.getHeaders().getHeaders().get("Content-Type").contains("application/json")) {
                        DialogUtils.showAPIExceptionDialog(ClaimTrackingActivity.this, response.getResult());
                    } else {
                        try {
                            final JSONObject resultJSONObject = new JSONObject(response.getResult());
                            // getString throws JSONException when "status" is absent, which lands
                            // in the catch below and shows the exception dialog.
                            String status = resultJSONObject.getString("status");
                            // Each known status maps to one dialog. A status matching none of
                            // these branches shows nothing at all.
                            if (status.equals("submitted")) {
                                DialogUtils.showDialog(ClaimTrackingActivity.this, "Status Tiket", Html.fromHtml("Laporan klaim <u>sudah diterima</u><br><br>Untuk proses lebih lanjut Bapak/Ibu akan kami hubungi dalam waktu 1x24 jam."), null);
                            } else if (status.equals("documentNotCompleted")) {
                                // "reasonDescription" is required and throws if absent, while
                                // "reasonRemarks" falls back to an empty string, so the "Catatan:"
                                // line may be blank.
                                String message = ("Status tiket saat ini <u>dokumen belum lengkap</u><br><br>Data klaim yang Anda kirim belum dapat kami proses karena<br><br>Alasan: " + resultJSONObject.getString("reasonDescription")) + "<br>Catatan: " + resultJSONObject.optString("reasonRemarks", "");
                                // The positive button passes the already-parsed ticket object on,
                                // so the resubmission needs no second request.
                                new AlertDialog.Builder(ClaimTrackingActivity.this).setTitle("Info").setMessage(Html.fromHtml(message)).setPositiveButton("Lengkapi Dokumen", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        ClaimTrackingActivity.this.prepareUpdateDocument(resultJSONObject);
                                    }
                                }).setNegativeButton("OK", null).create().show();
                            } else if (status.equals("processed")) {
                                DialogUtils.showDialog(ClaimTrackingActivity.this, "Status Tiket", Html.fromHtml("Status tiket saat ini <u>sudah diproses</u><br><br>Data klaim yang Anda kirim sudah berhasil kami validasi dan dokumen-dokumen pendukung tiket Anda sudah lengkap."), null);
                            } else if (status.equals("declined") || status.equals("rejected")) {
                                String message = ("Status tiket saat ini <u>ditolak</u><br><br>Data klaim Anda kami tolak karena<br><br>Alasan: " + resultJSONObject.getString("reasonDescription")) + "<br>Catatan: " + resultJSONObject.optString("reasonRemarks", "");
                                DialogUtils.showDialog(ClaimTrackingActivity.this, "Status Tiket", Html.fromHtml(message), null);
                            } else if (status.equals("approved")) {
                                DialogUtils.showDialog(ClaimTrackingActivity.this, "Status Tiket", Html.fromHtml("Status tiket saat ini <u>sudah disetujui</u><br><br>Data klaim yang Anda kirim sudah berhasil kami validasi dan dokumen-dokumen pendukung tiket Anda sudah lengkap dan disetujui."), null);
                            } else if (status.equals("repairInProgress")) {
                                DialogUtils.showDialog(ClaimTrackingActivity.this, "Status Tiket", Html.fromHtml("Proses laporan klaim <u>selesai</u><br><br>Proses klaim Bapak/Ibu telah selesai kami proses. Pastikan kendaraan Anda sudah berada di bengkel. Mohon abaikan informasi ini apabila unit kendaraan Bapak/Ibu sudah berada di bengkel."), null);
                            } else if (status.equals("finished")) {
                                // "finished" is split by incident type. Both theft variants get
                                // the validated-documents text, and every other type gets the
                                // repair-finished text.
                                String incidentType = resultJSONObject.getString("incidentType");
                                if (incidentType.equals("stolen") || incidentType.equals("motorcycleStolen")) {
                                    DialogUtils.showDialog(ClaimTrackingActivity.this, "Status Tiket", Html.fromHtml("Status tiket saat ini <u>akan diproses</u><br><br>Data klaim yang Anda kirim sudah berhasil kami validasi dan dokumen-dokumen pendukung tiket Anda sudah lengkap."), null);
                                } else {
                                    DialogUtils.showDialog(ClaimTrackingActivity.this, "Status Tiket", Html.fromHtml("Status tiket saat ini <u>kendaraan sudah selesai diperbaiki</u><br><br>Kendaraan Anda sudah selesai diperbaiki di bengkel."), null);
                                }
                            }
                        } catch (JSONException e) {
                            DialogUtils.showExceptionDialog(ClaimTrackingActivity.this, e);
                        }
                    }
                }
            });
            return;
        }
        // After validation fails, focus moves to the first field carrying an error, checking the
        // ticket field before the code field.
        if (this.ticketNumberEditText.getError() != null) {
            this.ticketNumberEditText.requestFocus();
        } else if (this.verificationCodeEditText.getError() != null) {
            this.verificationCodeEditText.requestFocus();
        }
    }

    /**
     * Builds the resubmission profile from the ticket JSON and queues the image downloads, then
     * starts the chain. Any missing required key throws, and the catch below closes the dialog and
     * reports the error.
     */
    private void prepareUpdateDocument(JSONObject ticket) {
        try {
            this.progressDialog = new ProgressDialog(this);
            this.progressDialog.setTitle("Loading");
            this.progressDialog.setMessage("Download foto dokumen...");
            this.progressDialog.setIndeterminate(true);
            // Cancelling the dialog cancels every request on the default Ion instance.
            this.progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    Ion.getDefault(ClaimTrackingActivity.this).cancelAll();
                }
            });
            this.progressDialog.show();
            // A new profile on every call, so nothing from an earlier attempt carries over.
            this.addClaimProfile = new AddClaimProfileModel();
            this.addClaimProfile.setResubmitDocumentNotCompleted(true);
            this.addClaimProfile.setTicketNumber(ticket.getString("number"));
            this.addClaimProfile.setVerificationCode(ticket.getString("verificationCode"));
            this.addClaimProfile.setResubmitReasonDescription(ticket.getString("reasonDescription"));
            this.addClaimProfile.setResubmitReasonRemarks(ticket.getString("reasonRemarks"));
            // TextUtils.split on "," returns an empty array for an empty string. Example:
            // "ktp,damage" becomes the list [ktp, damage], and a missing key becomes an empty
            // list.
            this.addClaimProfile.setResubmitDocumentNotCompletedWhich(new ArrayList<>(Arrays.asList(TextUtils.split(ticket.optString("documentNotCompletedWhich", ""), ","))));
            this.addClaimProfile.setIncidentType(ticket.getString("incidentType"));
            // Registered before any download, then set again when the queue empties.
            StoreManager.getManager().setAddClaimProfile(this.addClaimProfile);
            String ktpImageUrl = ticket.optString("ktpImageUrl", "");
            String simImageUrl = ticket.optString("simImageUrl", "");
            String stnkImageUrl = ticket.optString("stnkImageUrl", "");
            // "damageDocuments" is required. A missing array throws before any task is queued.
            JSONArray damageDocumentsJSONArray = ticket.getJSONArray("damageDocuments");
            this.downloadTasks = new ArrayList<>();
            // Identity images with an empty URL are left out of the queue. Their file path in the
            // profile then stays unset.
            if (!(ktpImageUrl == null || ktpImageUrl.equals(""))) {
                this.downloadTasks.add(new DownloadTask("ktpImage", "Foto KTP", APIClient.applyAPIKey(ktpImageUrl), CommonUtils.getApplicationDocumentDirectory(this) + "/ktp.jpg", null));
            }
            if (!(simImageUrl == null || simImageUrl.equals(""))) {
                this.downloadTasks.add(new DownloadTask("simImage", "Foto SIM", APIClient.applyAPIKey(simImageUrl), CommonUtils.getApplicationDocumentDirectory(this) + "/sim.jpg", null));
            }
            if (!(stnkImageUrl == null || stnkImageUrl.equals(""))) {
                this.downloadTasks.add(new DownloadTask("stnkImage", "Foto STNK", APIClient.applyAPIKey(stnkImageUrl), CommonUtils.getApplicationDocumentDirectory(this) + "/stnk.jpg", null));
            }
            // Damage images are queued after the KTP, SIM and STNK images, in array order.
            // Example: the second entry becomes task title "Foto kerusakan 1" saved as
            // damage-1.jpg.
            for (int i = 0; i < damageDocumentsJSONArray.length(); i++) {
                JSONObject damageDocumentJSONObject = damageDocumentsJSONArray.getJSONObject(i);
                String applicationDocumentDirectory = CommonUtils.getApplicationDocumentDirectory(this);
                AddClaimProfileDamageModel addClaimProfileDamageModel = new AddClaimProfileDamageModel();
                // The damage model carries its file path from the start, because the completion
                // callback only appends the model and never sets a path on it.
                addClaimProfileDamageModel.setImageFilepath(applicationDocumentDirectory + "/damage-" + i + ".jpg");
                addClaimProfileDamageModel.setDescription(damageDocumentJSONObject.optString("description", ""));
                this.downloadTasks.add(new DownloadTask("damageImage", "Foto kerusakan " + i, APIClient.applyAPIKey(damageDocumentJSONObject.getString("imageUrl")), applicationDocumentDirectory + "/damage-" + i + ".jpg", addClaimProfileDamageModel));
            }
            // Starts the chain. With an empty queue this goes straight to the finish step.
            startDownloadTask();
        } catch (JSONException e) {
            this.progressDialog.dismiss();
            DialogUtils.showExceptionDialog(this, e);
        }
    }

    /**
     * Downloads the head of the queue, and on success records the file in the profile, removes the
     * head and calls itself again. With an empty queue it closes the dialog and opens the next
     * screen.
     */
    private void startDownloadTask() {
        if (this.downloadTasks.size() > 0) {
            final DownloadTask downloadTask = this.downloadTasks.get(0);
            // Ion writes the response to the task's save path and feeds download progress into the
            // shared dialog.
            Ion.with(this).load(downloadTask.getDownloadUrl()).progressDialog(this.progressDialog).write(new File(downloadTask.getSaveFilePath())).setCallback(new FutureCallback<File>() {
                public void onCompleted(Exception exc, File file) {
                    // On failure the dialog closes and the queue is left as it is, so no further
                    // downloads run and no next screen opens.
                    if (exc != null) {
                        ClaimTrackingActivity.this.progressDialog.dismiss();
                        // When the exception message contains this exact text, the process exits
                        // before the error dialog is shown.
                        if (exc.getMessage() != null && exc.getMessage().contains("Pin verification failed")) {
                            System.exit(0);
                        }
                        DialogUtils.showErrorDialog(ClaimTrackingActivity.this, exc.getMessage());
                    } else if (ClaimTrackingActivity.this.downloadTasks.size() > 0) {
                        // The task id decides which profile field receives the file. Any id other
                        // than the three identity ids is treated as a damage image.
                        if (downloadTask.getId().equals("ktpImage")) {
                            ClaimTrackingActivity.this.addClaimProfile.setKtpImageFilepath(file.getAbsolutePath());
                        } else if (downloadTask.getId().equals("simImage")) {
                            ClaimTrackingActivity.this.addClaimProfile.setSimImageFilepath(file.getAbsolutePath());
                        } else if (downloadTask.getId().equals("stnkImage")) {
                            ClaimTrackingActivity.this.addClaimProfile.setStnkImageFilepath(file.getAbsolutePath());
                        } else {
                            ClaimTrackingActivity.this.addClaimProfile.getDamages().add(downloadTask.getDamageData());
                        }
                        // The head is removed only after its result is recorded. The recursive
                        // call then picks up the next item.
                        ClaimTrackingActivity.this.downloadTasks.remove(0);
                        ClaimTrackingActivity.this.startDownloadTask();
                    }
                }
            });
            return;
        }
        // Reached only once every queued download has succeeded.
        this.progressDialog.dismiss();
        StoreManager.getManager().setAddClaimProfile(this.addClaimProfile);
        // Identity documents take priority. Example: a list of [damage, stnk] opens the document
        // screen. If the list holds none of these keys, no screen is opened.
        if (this.addClaimProfile.getResubmitDocumentNotCompletedWhich().contains("ktp") || this.addClaimProfile.getResubmitDocumentNotCompletedWhich().contains("sim") || this.addClaimProfile.getResubmitDocumentNotCompletedWhich().contains("stnk")) {
            startActivity(new Intent(this, AddClaimDocumentActivity.class));
        } else if (this.addClaimProfile.getResubmitDocumentNotCompletedWhich().contains("damage") || this.addClaimProfile.getResubmitDocumentNotCompletedWhich().contains("damage photo")) {
            startActivity(new Intent(this, AddClaimDamageActivity.class));
        }
    }

    /**
     * One queued download. The id routes the finished file to a profile field, and damageData is
     * set only for damage images, being null for KTP, SIM and STNK.
     */
    private class DownloadTask {
        private AddClaimProfileDamageModel damageData;
        private String downloadUrl;
        private String id;
        private String saveFilePath;
        private String title;

        private DownloadTask(String id, String title, String downloadUrl, String saveFilePath, AddClaimProfileDamageModel damageData) {
            this.id = id;
            this.title = title;
            this.downloadUrl = downloadUrl;
            this.saveFilePath = saveFilePath;
            this.damageData = damageData;
        }

        public AddClaimProfileDamageModel getDamageData() {
            return this.damageData;
        }

        public String getDownloadUrl() {
            return this.downloadUrl;
        }

        public String getId() {
            return this.id;
        }

        public String getSaveFilePath() {
            return this.saveFilePath;
        }

        public String getTitle() {
            return this.title;
        }

        public void setDamageData(AddClaimProfileDamageModel damageData) {
            this.damageData = damageData;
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
}
