/*
 * Shows the signed-in user's claim tickets in a list loaded from the API, and turns raw
 * incident-type and status codes into Indonesian labels and icons. Tapping a row opens the detail
 * screen. A second flow checks one ticket's status and shows a dialog for it. When documents are
 * incomplete, that flow builds an AddClaimProfileModel in StoreManager, downloads the earlier
 * document images one at a time through the downloadTasks queue, then opens the document or damage
 * screen. The progressDialog field is shared by the list fetch and the download chain, and
 * addClaimProfile must be set before startDownloadTask runs.
 */
package com.solsarel.autocillin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.solsarel.autocillin.classes.APIClient;
import com.solsarel.autocillin.classes.CommonUtils;
import com.solsarel.autocillin.classes.DialogUtils;
import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.AddClaimProfileDamageModel;
import com.solsarel.autocillin.models.AddClaimProfileModel;
import com.solsarel.autocillin.models.ClaimTicketModel;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClaimHistoryActivity extends AppCompatActivity {
    private Toolbar toolbar;
    private TextView toolbarTitle;
    private ListView listView;

    /**
     * Backing list handed to the adapter once in onCreate; fetchClaimTickets refills this same
     * instance so the adapter keeps seeing the current data.
     */
    private ArrayList<ClaimTicketModel> claimTickets;
    private ClaimTicketAdapter claimTicketAdapter;
    /**
     * Maps raw incident-type codes to display labels. It is filled in onCreate, read by the
     * adapter for each row, and copied into the detail screen's intent.
     */
    public HashMap<String, String> incidentTypes;
    /**
     * Maps raw status codes to display labels; both declined and rejected map to the same label.
     */
    private HashMap<String, String> statuses;

    /**
     * Queue of pending image downloads. prepareUpdateDocument builds it, and each successful
     * download removes the head before the next starts.
     */
    private ArrayList<DownloadTask> downloadTasks;

    /**
     * Shared by fetchClaimTickets and prepareUpdateDocument, each of which replaces it. The
     * download chain reports Ion progress to whichever dialog is current and dismisses it when the
     * queue finishes or a download fails.
     */
    private ProgressDialog progressDialog;
    /**
     * Resubmission profile filled from the ticket JSON in prepareUpdateDocument and completed with
     * file paths by the download callbacks.
     */
    private AddClaimProfileModel addClaimProfile;

    /**
     * Caches a row's child views in the row's tag so recycled rows skip findViewById; getView
     * looks up and fills the first six fields.
     */
    public static class ClaimTicketViewHolder {
        TextView ticketNumberTextView;
        TextView incidentTypeTextView;
        TextView statusTextView;
        TextView licensePlateTextView;
        TextView createdTextView;
        ImageView iconImageView;

        TextView vehicleInWorkshopDateTextView;
        LinearLayout workshopProgressLayout;
        ProgressBar repairPercentageProgressBar;
        TextView repairPercentageTextView;
        TextView finishEstimationDateTextView;
        TextView workshopNameTextView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no stored access token the screen closes before inflating its layout; the return
        // keeps the rest of onCreate from running on a finishing activity.
        if(StoreManager.getManager().getAccessToken().equals("")) {
            finish();
            return;
        }
        setContentView(R.layout.activity_claim_history);

        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);

        setSupportActionBar(toolbar);

        // The action bar can be null, hence the check. The default title is hidden because the
        // custom toolbarTitle view shows the heading.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        toolbarTitle.setText("Lacak Klaim");

        listView = findViewById(R.id.claim_history_list_view);

        // Both maps are built before the adapter exists, since getView reads them for every row.
        incidentTypes = new HashMap<>();
        incidentTypes.put("collision", "Tabrakan");
        incidentTypes.put("overturning", "Terbalik/Terperosok");
        incidentTypes.put("crime", "Kriminal/Tindak Kejahatan");
        incidentTypes.put("burnt", "Kebakaran");
        incidentTypes.put("flood", "Banjir/Bencana Alam");
        incidentTypes.put("civilCommotion", "Huru-hara");
        incidentTypes.put("stolen", "Mobil Hilang/Dicuri");
        incidentTypes.put("motorcycleStolen", "Motor Hilang/Total Loss Accident");

        statuses = new HashMap<>();
        statuses.put("submitted", "Sudah diterima");
        statuses.put("cancelledByCustomer", "Dibatalkan oleh pengguna");
        statuses.put("documentNotCompleted", "Dokumen belum lengkap");
        statuses.put("processed", "Akan diproses");
        statuses.put("canceled", "Dibatalkan");
        statuses.put("declined", "Ditolak");
        statuses.put("rejected", "Ditolak");
        statuses.put("approved", "Sudah disetujui");
        statuses.put("repairInProgress", "Kendaraan sedang diperbaiki");
        statuses.put("finished", "Kendaraan selesai diperbaiki");

        // The adapter is bound to an empty list first; rows appear only after fetchClaimTickets
        // completes asynchronously.
        claimTickets = new ArrayList<>();
        claimTicketAdapter = new ClaimTicketAdapter(ClaimHistoryActivity.this, claimTickets);
        listView.setAdapter(claimTicketAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The detail screen gets the ticket number plus a new HashMap copy of
                // incidentTypes, which putExtra stores as a Serializable extra.
                ClaimTicketModel claimTicket = (ClaimTicketModel) parent.getItemAtPosition(position);
                Intent i = new Intent(ClaimHistoryActivity.this, ClaimHistoryDetailActivity.class);
                i.putExtra("ticketNumber", claimTicket.getNumber());
                i.putExtra("incidentTypes", new HashMap<String, String>(ClaimHistoryActivity.this.incidentTypes));
                ClaimHistoryActivity.this.startActivity(i);
            }
        });

        fetchClaimTickets();
    }

    /**
     * When an existing instance receives a new intent, setIntent makes later getIntent() calls,
     * such as the fromAddClaimSuccess checks, read the new extras. A true refresh extra reloads
     * the list.
     */
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.getBooleanExtra("refresh", false)) {
            fetchClaimTickets();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // When the screen was opened with fromAddClaimSuccess, up navigation starts MainActivity
        // with NEW_TASK and CLEAR_TASK so the old task is dropped. Otherwise the screen just
        // finishes. Either way the superclass result is returned.
        if (id == android.R.id.home) {
            if(getIntent().getBooleanExtra("fromAddClaimSuccess", false)) {
                Intent i = new Intent(getApplicationContext(), MainActivity.class);
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
                finish();
            }
            else
                finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // Applies the same rule as up navigation: after a successful claim submission, back goes
        // to a fresh MainActivity task instead of the previous screen.
        if(getIntent().getBooleanExtra("fromAddClaimSuccess", false)) {
            Intent i = new Intent(getApplicationContext(), MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(i);
            finish();
        }
        else
            super.onBackPressed();
    }

    /**
     * Loads the ticket list. The progress dialog can be cancelled, and cancelling calls
     * APIClient's cancelAll with this activity. The request is sent with an empty parameter map.
     */
    public void fetchClaimTickets() {
        progressDialog = new ProgressDialog(ClaimHistoryActivity.this);
        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Mengambil data...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                APIClient.getClient().cancelAll(ClaimHistoryActivity.this);
            }
        });
        progressDialog.show();

        HashMap<String, String> params = new HashMap<>();
        APIClient.getClient().getClaimTicketsV2(ClaimHistoryActivity.this, params, new FutureCallback<Response<String>>() {
                    @Override
                    public void onCompleted(Exception e, Response<String> result) {
                        // The dialog is dismissed before any branch, so every outcome, error or
                        // success, removes it.
                        progressDialog.dismiss();
                        if (e != null) {
                            DialogUtils.showExceptionDialog(ClaimHistoryActivity.this, e);
                            return;
                        }
                        // Only a 200 response with a JSON content type is parsed. Any other status
                        // or type passes the raw body to showAPIExceptionDialog.
                        if (result.getHeaders().code() == 200 && result.getHeaders().getHeaders().get("Content-Type").contains("application/json")) {
                            Gson gson = StoreManager.getManager().getGson();
                            // TypeToken keeps the generic element type that erasure would lose, so
                            // Gson builds ClaimTicketModel objects rather than maps.
                            Type listType = new TypeToken<List<ClaimTicketModel>>() {}.getType();
                            List<ClaimTicketModel> ticketModels = gson.fromJson(result.getResult(), listType);
                            // Gson returns null for an empty body or a literal JSON null; that
                            // case shows an error and leaves the current list untouched.
                            if (ticketModels == null) {
                                DialogUtils.showErrorDialog(ClaimHistoryActivity.this, "Data claim history tidak ditemukan. Silakan coba lagi.");
                                return;
                            }

                            // The list is cleared and refilled in place because the adapter holds
                            // this exact list. An empty JSON array clears the rows and then shows
                            // the no-history info dialog.
                            claimTickets.clear();
                            claimTickets.addAll(ticketModels);
                            claimTicketAdapter.notifyDataSetChanged();
                            if (claimTickets.size() == 0) {
                                DialogUtils.showInfoDialog(ClaimHistoryActivity.this, "Akun ini belum memiliki histori klaim");
                            }
                        } else {
                            DialogUtils.showAPIExceptionDialog(ClaimHistoryActivity.this, result.getResult());
                        }
                    }
                });
    }

    /**
     * Passes resource id 0 to the superclass because getView inflates its own row layout.
     */
    public class ClaimTicketAdapter extends ArrayAdapter<ClaimTicketModel> {

        public ClaimTicketAdapter(Context context, ArrayList<ClaimTicketModel> claimTickets) {
            super(context, 0, claimTickets);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ClaimTicketModel claimTicket = getItem(position);

            ClaimTicketViewHolder viewHolder;

            // A recycled view is reused only if its tag is this holder type; otherwise a new row
            // is inflated and its views are looked up once and stored in the tag.
            if (convertView == null || !(convertView.getTag() instanceof ClaimTicketViewHolder)) {
                convertView = getLayoutInflater().inflate(R.layout.li_claim_ticket, parent, false);
                viewHolder = new ClaimTicketViewHolder();
                viewHolder.ticketNumberTextView = convertView.findViewById(R.id.li_claim_ticket_number_text_view);
                viewHolder.incidentTypeTextView = convertView.findViewById(R.id.li_claim_ticket_incident_type_text_view);
                viewHolder.statusTextView = convertView.findViewById(R.id.li_claim_ticket_status_text_view);
                viewHolder.licensePlateTextView = convertView.findViewById(R.id.li_claim_ticket_license_number_text_view);
                viewHolder.createdTextView = convertView.findViewById(R.id.li_claim_ticket_created_text_view);
                viewHolder.iconImageView = convertView.findViewById(R.id.li_claim_icon_image_view);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ClaimTicketViewHolder) convertView.getTag();
            }

            String status = claimTicket.getStatus();

            String label = "Klaim " + claimTicket.getNumber();
            viewHolder.ticketNumberTextView.setText(label);
            viewHolder.ticketNumberTextView.setTypeface(null, Typeface.BOLD);

            // Labels come from the maps. A code missing from a map makes get return null, and
            // string concatenation then shows the text "null" after the prefix.
            label = "Kejadian: " + ClaimHistoryActivity.this.incidentTypes.get(claimTicket.getIncidentType());
            viewHolder.incidentTypeTextView.setText(label);

            label = "Nomor pelat. " + claimTicket.getCarLicenseNumber();
            viewHolder.licensePlateTextView.setText(label);

            label = "Status: " + ClaimHistoryActivity.this.statuses.get(status);
            viewHolder.statusTextView.setText(label);
            // Finished tickets for stolen or motorcycleStolen override the status label with the
            // processed wording, matching trackClaim's finished branch for those types. Example:
            // status finished and incidentType stolen gives "Status: Akan diproses".
            if(Objects.equals(status, "finished") && (Objects.equals(claimTicket.getIncidentType(), "stolen") || Objects.equals(claimTicket.getIncidentType(), "motorcycleStolen"))) {
                label = "Status: " + "Akan diproses";
                viewHolder.statusTextView.setText(label);
            }

            label = "Submitted: " + CommonUtils.formatDisplayDate(claimTicket.getCreatedDateTime());
            viewHolder.createdTextView.setText(label);

            // Chooses the icon by status. Declined, canceled, cancelledByCustomer and rejected
            // share the cancel icon. For processed, the subStatus additionalDocumentRequest
            // selects the claim icon instead of the car icon.
            if (Objects.equals(status, "submitted")) {
                viewHolder.iconImageView.setImageResource(R.drawable.check_paper);
            } else if (Objects.equals(status, "documentNotCompleted")) {
                viewHolder.iconImageView.setImageResource(R.drawable.claim);
            } else if (Objects.equals(status, "processed")) {
                if (Objects.equals(claimTicket.getSubStatus(), "additionalDocumentRequest")) {
                    viewHolder.iconImageView.setImageResource(R.drawable.claim);
                } else {
                    viewHolder.iconImageView.setImageResource(R.drawable.car_fleet);
                }
            } else if (Objects.equals(status, "declined")) {
                viewHolder.iconImageView.setImageResource(R.drawable.cancel);
            } else if (Objects.equals(status, "canceled")) {
                viewHolder.iconImageView.setImageResource(R.drawable.cancel);
            } else if (Objects.equals(status, "cancelledByCustomer")) {
                viewHolder.iconImageView.setImageResource(R.drawable.cancel);
            } else if (Objects.equals(status, "rejected")) {
                viewHolder.iconImageView.setImageResource(R.drawable.cancel);
            } else if (Objects.equals(status, "approved")) {
                // Putting the literal first avoids a NullPointerException when policyType is null.
                // A null policy type is handled like comprehensive and shows the car icon; any
                // other type shows the check icon.
                if("comprehensive".equals(claimTicket.getPolicyType()) || claimTicket.getPolicyType() == null)  {
                    viewHolder.iconImageView.setImageResource(R.drawable.car_fleet);
                }
                else {
                    viewHolder.iconImageView.setImageResource(R.drawable.check);
                }
            } else if (Objects.equals(status, "repairInProgress")) {
                viewHolder.iconImageView.setImageResource(R.drawable.car_fleet);
            } else if (Objects.equals(status, "finished")) {
                viewHolder.iconImageView.setImageResource(R.drawable.check);
            }

            return convertView;
        }
    }

    /**
     * Sends the ticket number and verification code, reads the status field from the JSON reply
     * and shows a dialog for that status. Messages are HTML so that Html.fromHtml can render the
     * underline and line-break tags.
     */
    private void trackClaim(String ticketNumber, String verificationCode) {
        final ProgressDialog progressDialog = new ProgressDialog(ClaimHistoryActivity.this);
        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Mengecek status klaim...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                APIClient.getClient().cancelAll(ClaimHistoryActivity.this);
            }
        });
        progressDialog.show();

        Map<String, String> params = new HashMap<>();
        params.put("number", ticketNumber);
        params.put("verificationCode", verificationCode);

        APIClient.getClient().trackClaimTicket(ClaimHistoryActivity.this, params, new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                progressDialog.dismiss();
                if (e != null) {
                    DialogUtils.showExceptionDialog(ClaimHistoryActivity.this, e);
                    return;
                }
                if (result.getHeaders().code() == 200 && result.getHeaders().getHeaders().get("Content-Type").contains("application/json")) {
                    try {
                        final JSONObject resultJSONObject = new JSONObject(result.getResult());
                        // getString throws JSONException when status is missing, which the catch
                        // below shows. A status matching none of the branches shows no dialog.
                        String status = resultJSONObject.getString("status");
                        String message;
                        if (status.equals("submitted")) {
                            message = "Laporan klaim <u>sudah diterima</u><br><br>Untuk proses lebih lanjut Bapak/Ibu akan kami hubungi dalam waktu 1x24 jam.";
                            DialogUtils.showDialog(ClaimHistoryActivity.this, "Status Tiket", Html.fromHtml(message), null);
                        } else if (status.equals("documentNotCompleted")) {
                            // reasonDescription is required and throws if absent, while
                            // reasonRemarks is optional and defaults to an empty string.
                            message = "Status tiket saat ini <u>dokumen belum lengkap</u><br><br>Data klaim yang Anda kirim belum dapat kami proses karena<br><br>Alasan: "
                                    + resultJSONObject.getString("reasonDescription") + "<br>";
                            message += "Catatan: " + resultJSONObject.optString("reasonRemarks", "");
                            // This is the only status that offers an action. resultJSONObject is
                            // final so the click listener can capture it and pass it to
                            // prepareUpdateDocument, which reads more fields from it.
                            new AlertDialog.Builder(ClaimHistoryActivity.this)
                                    .setTitle("Info")
                                    .setMessage(Html.fromHtml(message))
                                    .setPositiveButton("Lengkapi Dokumen", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            prepareUpdateDocument(resultJSONObject);
                                        }
                                    })
                                    .setNegativeButton("OK", null)
                                    .create().show();
                        } else if (status.equals("processed")) {
                            message = "Status tiket saat ini <u>sudah diproses</u><br><br>Data klaim yang Anda kirim sudah berhasil kami validasi dan dokumen-dokumen pendukung tiket Anda sudah lengkap.";
                            DialogUtils.showDialog(ClaimHistoryActivity.this, "Status Tiket", Html.fromHtml(message), null);
                        } else if (status.equals("declined") || status.equals("rejected")) {
                            message = "Status tiket saat ini <u>ditolak</u><br><br>Data klaim Anda kami tolak karena<br><br>Alasan: "
                                    + resultJSONObject.getString("reasonDescription") + "<br>";
                            message += "Catatan: " + resultJSONObject.optString("reasonRemarks", "");
                            DialogUtils.showDialog(ClaimHistoryActivity.this, "Status Tiket", Html.fromHtml(message), null);
                        } else if (status.equals("approved")) {
                            message = "Status tiket saat ini <u>sudah disetujui</u><br><br>Data klaim yang Anda kirim sudah berhasil kami validasi dan dokumen-dokumen pendukung tiket Anda sudah lengkap dan disetujui.";
                            DialogUtils.showDialog(ClaimHistoryActivity.this, "Status Tiket", Html.fromHtml(message), null);
                        } else if (status.equals("repairInProgress")) {
                            message = "Proses laporan klaim <u>selesai</u><br><br>Proses klaim Bapak/Ibu telah selesai kami proses. Pastikan kendaraan Anda sudah berada di bengkel. Mohon abaikan informasi ini apabila unit kendaraan Bapak/Ibu sudah berada di bengkel.";
                            DialogUtils.showDialog(ClaimHistoryActivity.this, "Status Tiket", Html.fromHtml(message), null);
                        } else if (status.equals("finished")) {
                            // For finished tickets, incidentType is required. Stolen vehicle types
                            // get the will-be-processed wording instead of the repair-finished
                            // wording.
                            String incidentType = resultJSONObject.getString("incidentType");
                            if(incidentType.equals("stolen") || incidentType.equals("motorcycleStolen")) {
                                message = "Status tiket saat ini <u>akan diproses</u><br><br>Data klaim yang Anda kirim sudah berhasil kami validasi dan dokumen-dokumen pendukung tiket Anda sudah lengkap.";
                                DialogUtils.showDialog(ClaimHistoryActivity.this, "Status Tiket", Html.fromHtml(message), null);
                            }
                            else {
                                message = "Status tiket saat ini <u>kendaraan sudah selesai diperbaiki</u><br><br>Kendaraan Anda sudah selesai diperbaiki di bengkel.";
                                DialogUtils.showDialog(ClaimHistoryActivity.this, "Status Tiket", Html.fromHtml(message), null);
                            }
                        }
                    } catch (JSONException e2) {
                        // Catches a JSONException from any required field above and shows it in a
                        // dialog.
                        DialogUtils.showExceptionDialog(ClaimHistoryActivity.this, e2);
                    }
                } else {
                    DialogUtils.showAPIExceptionDialog(ClaimHistoryActivity.this, result.getResult());
                }
            }
        });
    }

    /**
     * Builds the resubmission profile from the ticket JSON, then queues downloads of the documents
     * flagged as incomplete. Here reasonRemarks, incidentType and damageDocuments are required: if
     * one is missing, a JSONException dismisses the dialog and shows the error before any download
     * is queued.
     */
    private void prepareUpdateDocument(JSONObject ticket) {
        try {
            progressDialog = new ProgressDialog(ClaimHistoryActivity.this);
            progressDialog.setTitle("Loading");
            progressDialog.setMessage("Download foto dokumen...");
            progressDialog.setIndeterminate(true);
            // setCancelable is not called here, so the dialog keeps its default cancelable
            // behaviour. Cancelling stops every request on the default Ion instance.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Ion.getDefault(ClaimHistoryActivity.this).cancelAll();
                }
            });
            progressDialog.show();

            // The profile is stored in StoreManager now and stored again once every download has
            // finished.
            addClaimProfile = new AddClaimProfileModel();
            addClaimProfile.setResubmitDocumentNotCompleted(true);
            addClaimProfile.setTicketNumber(ticket.getString("number"));
            addClaimProfile.setVerificationCode(ticket.getString("verificationCode"));
            addClaimProfile.setResubmitReasonDescription(ticket.getString("reasonDescription"));
            addClaimProfile.setResubmitReasonRemarks(ticket.getString("reasonRemarks"));
            // documentNotCompletedWhich is comma-separated. For example "ktp,damage" becomes the
            // list [ktp, damage]. An absent or empty value gives an empty list and no queued
            // tasks. The contains checks below compare entries exactly, without trimming.
            addClaimProfile.setResubmitDocumentNotCompletedWhich(new ArrayList<String>(Arrays.asList(TextUtils.split(ticket.optString("documentNotCompletedWhich", ""), ","))));
            addClaimProfile.setIncidentType(ticket.getString("incidentType"));
            StoreManager.getManager().setAddClaimProfile(addClaimProfile);

            // optString defaults each URL to an empty string, which skips that document's download
            // below.
            final String ktpImageUrl = ticket.optString("ktpImageUrl", "");
            final String simImageUrl = ticket.optString("simImageUrl", "");
            final String stnkImageUrl = ticket.optString("stnkImageUrl", "");
            final JSONArray damageDocumentsJSONArray = ticket.getJSONArray("damageDocuments");
            downloadTasks = new ArrayList<DownloadTask>();
            String documentFilename;

            // An identity document is queued only when it is flagged and has a URL. Each is saved
            // under a fixed name in the app document directory, so a later resubmission overwrites
            // the earlier file. The URL goes through applyAPIKey first.
            if (addClaimProfile.getResubmitDocumentNotCompletedWhich().contains("ktp") && !ktpImageUrl.equals("")) {
                documentFilename = CommonUtils.getApplicationDocumentDirectory(ClaimHistoryActivity.this) + "/ktp.jpg";
                downloadTasks.add(new DownloadTask("ktpImage", "Foto KTP", APIClient.applyAPIKey(ktpImageUrl), documentFilename, null));
            }
            if (addClaimProfile.getResubmitDocumentNotCompletedWhich().contains("sim") && !simImageUrl.equals("")) {
                documentFilename = CommonUtils.getApplicationDocumentDirectory(ClaimHistoryActivity.this) + "/sim.jpg";
                downloadTasks.add(new DownloadTask("simImage", "Foto SIM", APIClient.applyAPIKey(simImageUrl), documentFilename, null));
            }
            if (addClaimProfile.getResubmitDocumentNotCompletedWhich().contains("stnk") && !stnkImageUrl.equals("")) {
                documentFilename = CommonUtils.getApplicationDocumentDirectory(ClaimHistoryActivity.this) + "/stnk.jpg";
                downloadTasks.add(new DownloadTask("stnkImage", "Foto STNK", APIClient.applyAPIKey(stnkImageUrl), documentFilename, null));
            }
            // Accepts either "damage" or "damage photo". Every damageDocuments entry is queued in
            // JSON order. For example, two entries give damage-0.jpg and damage-1.jpg, titled
            // "Foto kerusakan 0" and "Foto kerusakan 1". imageUrl is required for each entry.
            if (addClaimProfile.getResubmitDocumentNotCompletedWhich().contains("damage") || addClaimProfile.getResubmitDocumentNotCompletedWhich().contains("damage photo")) {
                for (int i = 0; i < damageDocumentsJSONArray.length(); i++) {
                    final JSONObject damageDocumentJSONObject = damageDocumentsJSONArray.getJSONObject(i);
                    documentFilename = CommonUtils.getApplicationDocumentDirectory(ClaimHistoryActivity.this) + "/damage-" + i + ".jpg";
                    // The damage model is pre-filled with its target path and description, but it
                    // joins the profile only after its download succeeds.
                    final AddClaimProfileDamageModel damageSection = new AddClaimProfileDamageModel();
                    damageSection.setImageFilepath(documentFilename);
                    damageSection.setDescription(damageDocumentJSONObject.optString("description", ""));
                    downloadTasks.add(new DownloadTask("damageImage", "Foto kerusakan " + i, APIClient.applyAPIKey(damageDocumentJSONObject.getString("imageUrl")), documentFilename,
                            damageSection));
                }
            }
            // If nothing was queued, this call goes straight to the finishing branch: it dismisses
            // the dialog and navigates.
            startDownloadTask();
        } catch (JSONException e) {
            progressDialog.dismiss();
            DialogUtils.showExceptionDialog(ClaimHistoryActivity.this, e);
        }
    }

    /**
     * Downloads the head of the queue and, on success, calls itself from the callback. Files
     * therefore download one at a time, and damage entries reach the profile in JSON order.
     */
    private void startDownloadTask() {
        if (downloadTasks.size() > 0) {
            final DownloadTask downloadTask = downloadTasks.get(0);

            // Ion writes the response body to the task's file path and reports progress to the
            // shared progressDialog.
            Ion.with(ClaimHistoryActivity.this)
                    .load(downloadTask.getDownloadUrl())
                    .progressDialog(progressDialog)
                    .write(new File(downloadTask.getSaveFilePath()))
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File result) {
                            // On failure the chain stops. The dialog is dismissed, the remaining
                            // tasks stay queued, and the profile keeps only what was recorded so
                            // far. An error message containing the pin-verification text ends the
                            // process with System.exit(0); any other error message is shown in a
                            // dialog.
                            if (e != null) {
                                progressDialog.dismiss();
                                if(e.getMessage() != null && e.getMessage().contains("Pin verification failed")) {
                                    System.exit(0);
                                }
                                else {
                                    DialogUtils.showErrorDialog(ClaimHistoryActivity.this, e.getMessage());
                                }
                                return;
                            }
                            if (downloadTasks.size() > 0) {
                                // The task id decides which profile field receives the file path.
                                // Any id other than the three identity ids is treated as a damage
                                // task, and its pre-built damage model is added.
                                if (downloadTask.getId().equals("ktpImage")) {
                                    addClaimProfile.setKtpImageFilepath(result.getAbsolutePath());
                                } else if (downloadTask.getId().equals("simImage")) {
                                    addClaimProfile.setSimImageFilepath(result.getAbsolutePath());
                                } else if (downloadTask.getId().equals("stnkImage")) {
                                    addClaimProfile.setStnkImageFilepath(result.getAbsolutePath());
                                } else {
                                    final AddClaimProfileDamageModel damageSection = downloadTask.getDamageData();
                                    addClaimProfile.getDamages().add(damageSection);
                                }
                                // The head is removed only after its result is recorded; the next
                                // call then takes the new head.
                                downloadTasks.remove(0);
                                startDownloadTask();
                            }
                        }
                    });
        } else {
            // When the queue is empty, the profile is stored and a screen opens. The document
            // screen wins if any identity document is flagged; otherwise the damage screen opens
            // if damage is flagged. If neither is flagged, the dialog just closes.
            progressDialog.dismiss();
            StoreManager.getManager().setAddClaimProfile(addClaimProfile);
            if (addClaimProfile.getResubmitDocumentNotCompletedWhich().contains("ktp") || addClaimProfile.getResubmitDocumentNotCompletedWhich().contains("sim") || addClaimProfile.getResubmitDocumentNotCompletedWhich().contains("stnk")) {
                final Intent i = new Intent(ClaimHistoryActivity.this, AddClaimDocumentActivity.class);
                startActivity(i);
            }
            else if(addClaimProfile.getResubmitDocumentNotCompletedWhich().contains("damage") || addClaimProfile.getResubmitDocumentNotCompletedWhich().contains("damage photo")){
                final Intent i = new Intent(ClaimHistoryActivity.this, AddClaimDamageActivity.class);
                startActivity(i);
            }
        }
    }

    /**
     * One pending download: id selects the profile field that receives the file, and the file is
     * written to saveFilePath. damageData is set only for damage tasks and is null for identity
     * documents.
     */
    private class DownloadTask {
        private String id;
        private String title;
        private String downloadUrl;
        private String saveFilePath;
        private AddClaimProfileDamageModel damageData;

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
