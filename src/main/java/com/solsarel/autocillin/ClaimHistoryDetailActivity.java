/*
 * Loads one claim ticket by the number passed in the launching intent and shows its details above
 * a vertical list of progress steps chosen from the ticket's status and sub-status. onCreate binds
 * the views and starts two requests at once: fetchTicketHistory stores the ticket field and
 * rebuilds the steps list that ClaimStepAdapter holds by reference, while fetchReasons fills
 * cancelReasonList for the cancel dialog. The header buttons and the row buttons read ticket when
 * tapped, so they act on whatever the last successful fetch stored. Row buttons start further
 * flows: downloading flagged documents through a queue of DownloadTask objects before opening a
 * resubmission screen, or changing the email a survey link was sent to. Each ProgressDialog the
 * activity shows is stored in the one progressDialog field, replacing the one before.
 */
package com.solsarel.autocillin;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.solsarel.autocillin.classes.APIClient;
import com.solsarel.autocillin.classes.CommonUtils;
import com.solsarel.autocillin.classes.DialogUtils;
import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.AddClaimProfileDamageModel;
import com.solsarel.autocillin.models.AddClaimProfileModel;
import com.solsarel.autocillin.models.ClaimTicketModel;
import com.solsarel.autocillin.models.ClaimTicketStep;
import com.solsarel.autocillin.models.ClaimTicketWorkshopAuthorizedProgressModel;
import com.solsarel.autocillin.models.CustomerReasonModel;
import com.solsarel.autocillin.models.DamageDocumentModel;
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

import org.json.JSONObject;

public class ClaimHistoryDetailActivity extends AppCompatActivity {

    /**
     * Assigned a new dialog by fetchReasons, cancelClaim, sendUpdateEmailCamcom and
     * prepareUpdateDocument; each of their callbacks dismisses whatever dialog the field holds at
     * the moment the callback runs.
     */
    private ProgressDialog progressDialog;

    private Toolbar toolbar;
    private TextView toolbarTitle;

    /**
     * Created empty and never set to another list; fetchReasons replaces its contents in place,
     * and openDialogCancel copies it behind a placeholder entry each time the dialog opens.
     */
    private List<CustomerReasonModel> cancelReasonList = new ArrayList<>();
    /**
     * Maps a ticket's incident type code to the label shown in the header; it comes from the
     * launching intent and is read once the detail has arrived.
     */
    private Map<String, String> incidentTypes;

    /**
     * Null until the detail request succeeds; the warrant and SPK buttons, the row button
     * listeners and the end of the download chain all read it.
     */
    private ClaimTicketModel ticket;
    /**
     * Queue of pending downloads: startDownloadTask always works on index 0 and removes a task
     * only after its file has been saved.
     */
    private ArrayList<DownloadTask> downloadTasks;
    /**
     * Resubmission data built in prepareUpdateDocument; each finished download writes its local
     * file path or damage entry into it.
     */
    private AddClaimProfileModel addClaimProfile;

    private ProgressBar progressBar;
    private CardView cardView;
    private RecyclerView stepRv;
    private ClaimStepAdapter stepAdapter;
    /**
     * The same list object the adapter reads. fetchTicketHistory clears and refills it, so
     * assigning a new list here later would leave the adapter showing the old one.
     */
    private List<ClaimTicketStep> steps;

    private TextView ticketNumberTextView;
    private TextView licensePlateTextView;
    private TextView submittedDateTextView;
    private TextView nameTextView;
    private TextView incidentTypeTextView;
    private Button cancelButton;
    private Button viewSpkButton;
    private Button ticketWarrantButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every view lookup below depends on this layout being set first; findViewById returns
        // null for ids the content view does not contain.
        setContentView(R.layout.activity_claim_history_detail);

        toolbar = findViewById(R.id.toolbar);
        toolbarTitle = findViewById(R.id.toolbar_title);

        // The toolbar becomes the action bar so its home arrow is delivered to
        // onOptionsItemSelected; the built-in title is turned off because toolbarTitle carries the
        // text.
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // An intent without extras closes the screen.
        if (getIntent().getExtras() == null) {
            finish();
        }
        Intent i = getIntent();
        final String ticketNumber = i.getStringExtra("ticketNumber");
        // Unchecked cast of the serialized extra; getSerializableExtra gives null when the extra
        // is absent.
        incidentTypes = (Map<String, String>) i.getSerializableExtra("incidentTypes");

        toolbarTitle.setText("Detail klaim");

        progressBar = findViewById(R.id.progress_bar);
        cardView = findViewById(R.id.card_view);
        stepRv = findViewById(R.id.rv_steps);

        ticketNumberTextView = findViewById(R.id.ticket_number_text_view);
        licensePlateTextView = findViewById(R.id.license_plate_text_view);
        submittedDateTextView = findViewById(R.id.submitted_date_text_view);
        nameTextView = findViewById(R.id.name_text_view);
        incidentTypeTextView = findViewById(R.id.incident_type_text_view);
        cancelButton = findViewById(R.id.cancel_button);
        viewSpkButton = findViewById(R.id.view_spk_button);
        ticketWarrantButton = findViewById(R.id.ticket_warrant_button);

        // The adapter keeps a reference to this list rather than a copy, which is what lets
        // fetchTicketHistory refresh the rows by editing the list and then calling
        // notifyDataSetChanged.
        steps = new ArrayList<>();
        stepAdapter = new ClaimStepAdapter(steps);

        // Vertical and not reversed, so step 1 is drawn at the top and later steps follow
        // downward.
        stepRv.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        stepRv.setAdapter(stepAdapter);

        // The lambda captures the number from the intent, not from ticket, so it can run before
        // the detail has loaded; the dialog itself still needs the reasons to be present.
        cancelButton.setOnClickListener(view -> {
            openDialogCancel(ticketNumber);
        });

        // Reads ticket at tap time. fetchTicketHistory makes this button visible only for a
        // finished ticket, after ticket has been assigned, and the finished date travels with the
        // vehicle identifiers.
        ticketWarrantButton.setOnClickListener(view -> {
            Intent nextIntent = new Intent(ClaimHistoryDetailActivity.this, TicketWarrantActivity.class);
            nextIntent.putExtra("licensePlate", ticket.getCarLicenseNumber());
            nextIntent.putExtra("machineNumber", ticket.getMachineNumber());
            nextIntent.putExtra("chassisNumber", ticket.getChassisNumber());
            nextIntent.putExtra("finishedFixDate", ticket.getFinishedDateTime());
            startActivity(nextIntent);
        });

        // Made visible by fetchTicketHistory for approved, finished and repairInProgress tickets.
        // Besides the vehicle identifiers it passes the ticket's kind-of-loss list.
        viewSpkButton.setOnClickListener(view -> {
            Intent nextIntent = new Intent(ClaimHistoryDetailActivity.this, TicketSpkDetailActivity.class);
            nextIntent.putExtra("licensePlate", ticket.getCarLicenseNumber());
            nextIntent.putExtra("machineNumber", ticket.getMachineNumber());
            nextIntent.putExtra("chassisNumber", ticket.getChassisNumber());
            // putExtra needs a Serializable value, so a list of unknown List type is copied into
            // an ArrayList; a null list is passed on as null.
            List<?> originalList = ticket.getTicketKindOfLosses();
            ArrayList<?> convertedList = (originalList != null) ? new ArrayList<>(originalList) : null;
            nextIntent.putExtra("kindOfLoses", convertedList);
            startActivity(nextIntent);
        });

        // Both requests start together and may finish in either order. The detail request drives
        // the in-layout progress bar, while the reasons request shows a dialog the user cannot
        // cancel.
        fetchTicketHistory(ticketNumber);
        fetchReasons();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow closes this screen and returns to the activity below it in the
        // back stack.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Requests the ticket detail, then fills the header texts and rebuilds the step timeline. The
     * card is hidden behind the progress bar while waiting, and the callback shows it again
     * whatever the outcome, so after an error the card shows whatever it held before.
     */
    private void fetchTicketHistory(String ticketNumber) {
        cardView.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        Map<String, String> params = new HashMap<>();
        // The request carries only the ticket number; String.valueOf turns it into text for the
        // string map.
        params.put("ticketNumber", String.valueOf(ticketNumber));

        APIClient.getClient().getClaimTicketDetailV2(this, params, new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                cardView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                if (e != null) {
                    DialogUtils.showExceptionDialog(ClaimHistoryDetailActivity.this, e);
                } else {
                    // Only an HTTP 200 whose Content-Type contains application/json is parsed. Any
                    // other answer, for example a 200 carrying an HTML page, goes to the API error
                    // dialog below with the raw body.
                    if (result.getHeaders().code() == 200 && result.getHeaders().getHeaders().get("Content-Type").contains("application/json")) {
                        Gson g = StoreManager.getManager().getGson();

                        // Kept in the field rather than a local because the buttons, the row
                        // listeners and the download chain read it later.
                        ticket = g.fromJson(result.getResult(), ClaimTicketModel.class);

                        // The ticket number is set in bold to stand out from the other header
                        // lines.
                        ticketNumberTextView.setText(ticket.getNumber());
                        ticketNumberTextView.setTypeface(null, Typeface.BOLD);
                        licensePlateTextView.setText(ticket.getCarLicenseNumber());
                        submittedDateTextView.setText(CommonUtils.formatDisplayDate(ticket.getCreatedDateTime()));
                        nameTextView.setText(ticket.getName());
                        // Looks the ticket's incident type code up in the map from the intent; a
                        // code that is not a key gives null from get, which leaves the text view
                        // blank.
                        incidentTypeTextView.setText(incidentTypes.get(ticket.getIncidentType()));

                        // A switch on a null String throws NullPointerException, so a missing
                        // status becomes an empty string, which matches no case below.
                        String status = ticket.getStatus() != null ? ticket.getStatus() : "";
                        // Cleared first because the same list object is reused by every fetch.
                        steps.clear();
                        // The step list is rebuilt from scratch for each status. An unrecognised
                        // or missing status leaves it empty. Statuses of approved and later skip
                        // the "Claim submitted" and "Claim processed" rows unless the policy is
                        // totalLossOnly. Buttons are only ever made visible here, never hidden
                        // again.
                        switch (status) {
                            // Only a submitted ticket shows the cancel button. The three branches
                            // below differ only in their first row; the second and third rows stay
                            // pending.
                            case "submitted":
                                cancelButton.setVisibility(View.VISIBLE);
                                // Calling equals on the literal keeps a null sub-status from
                                // throwing; sendType gets an explicit null check before its own
                                // equals call.
                                if(ticket.getSendType() != null && ticket.getSendType().equals("email") && "surveyLinkSent".equals(ticket.getSubStatus())) {
                                    // The remark stacks four lines: the submitted date, the email
                                    // the survey link went to, the link itself, and the expiry
                                    // shown as date followed by time. Such a long remark makes the
                                    // adapter draw a taller connector line below this row.
                                    steps.add(new ClaimTicketStep("Waiting for Survey Completed", CommonUtils.formatDisplayDate(ticket.getCreatedDateTime())+"\nEmail: "+ticket.getTicketCamcomEmail().getEmail()+"\nLink: "+ticket.getTicketCamcomEmail().getUrl()+"\nBerlaku hingga "+CommonUtils.formatDisplayDate(ticket.getTicketCamcomEmail().getExpiredDate())+" "+CommonUtils.formatDisplayTime(ticket.getTicketCamcomEmail().getExpiredDate()), true, true, false));
                                    steps.add(new ClaimTicketStep("Claim processed", "Mohon menunggu, klaim Anda sedang diproses", false));
                                    steps.add(new ClaimTicketStep("Submission approved", "Menunggu keputusan klaim", false));
                                }else if(ticket.getSendType() != null && ticket.getSendType().equals("email") && "surveyCompleted".equals(ticket.getSubStatus())) {
                                    // Once the survey is done the first row shows the date and
                                    // time it was completed in place of the email and link.
                                    steps.add(new ClaimTicketStep("Survey Completed", CommonUtils.formatDisplayDate(ticket.getCreatedDateTime())+"\nSelesai pada "+CommonUtils.formatDisplayDate(ticket.getTicketCamcomEmailProgress().getCompletedDate())+" "+CommonUtils.formatDisplayTime(ticket.getTicketCamcomEmailProgress().getCompletedDate()), true, false, true));
                                    steps.add(new ClaimTicketStep("Claim processed", "Mohon menunggu, klaim Anda sedang diproses", false));
                                    steps.add(new ClaimTicketStep("Submission approved", "Menunggu keputusan klaim", false));
                                }else{
                                    // Plain submission with no survey email involved: only the
                                    // first row is done.
                                    steps.add(new ClaimTicketStep("Claim submitted", CommonUtils.formatDisplayDate(ticket.getCreatedDateTime()), true));
                                    steps.add(new ClaimTicketStep("Claim processed", "Mohon menunggu, klaim Anda sedang diproses", false));
                                    steps.add(new ClaimTicketStep("Submission approved", "Menunggu keputusan klaim", false));
                                }
                                break;
                            case "processed":
                                // An additional-document request shows the same four rows as
                                // documentNotCompleted below, including the Claim not completed
                                // row built with the four-argument constructor.
                                if ("additionalDocumentRequest".equals(ticket.getSubStatus())) {
                                    steps.add(new ClaimTicketStep("Claim submitted", CommonUtils.formatDisplayDate(ticket.getCreatedDateTime()), true));
                                    // Falls back to the document-not-completed time when the
                                    // ticket has no processed time.
                                    steps.add(new ClaimTicketStep("Claim processed", ticket.getProcessedDateTime() != null ? CommonUtils.formatDisplayDate(ticket.getProcessedDateTime()) : CommonUtils.formatDisplayDate(ticket.getDocumentNotCompletedDateTime()), true));
                                    steps.add(new ClaimTicketStep("Claim not completed", ticket.getReasonDescription() + "\n\n" + ticket.getReasonRemarks(), true, true));
                                    steps.add(new ClaimTicketStep("Submission approved", "Menunggu keputusan klaim", false));

                                } else {
                                    steps.add(new ClaimTicketStep("Claim submitted", CommonUtils.formatDisplayDate(ticket.getCreatedDateTime()), true));
                                    // A sub-status appears above the processed date in readable
                                    // form, for example "waitingSurvey" becomes "Waiting Survey"
                                    // through formatSubStatus; with a null or empty sub-status
                                    // only the date is shown.
                                    steps.add(new ClaimTicketStep("Claim processed", (ticket.getSubStatus() != null && !ticket.getSubStatus().isEmpty()) ? formatSubStatus(ticket.getSubStatus()) + "\n" + CommonUtils.formatDisplayDate(ticket.getProcessedDateTime()) : CommonUtils.formatDisplayDate(ticket.getProcessedDateTime()), true));
                                    steps.add(new ClaimTicketStep("Submission approved", "Menunggu keputusan klaim", false));
                                }
                                break;
                            case "approved":
                                // Approved and later statuses show the SPK button.
                                viewSpkButton.setVisibility(View.VISIBLE);
                                // Total-loss-only policies keep the first three rows of the
                                // timeline and never show workshop rows; at approval all three are
                                // done.
                                if("totalLossOnly".equals(ticket.getPolicyType())) {
                                    steps.add(new ClaimTicketStep("Claim submitted", CommonUtils.formatDisplayDate(ticket.getCreatedDateTime()), true));
                                    steps.add(new ClaimTicketStep("Claim processed", (ticket.getSubStatus() != null && !ticket.getSubStatus().isEmpty()) ? formatSubStatus(ticket.getSubStatus()) + "\n" + CommonUtils.formatDisplayDate(ticket.getProcessedDateTime()) : CommonUtils.formatDisplayDate(ticket.getProcessedDateTime()), true));
                                    steps.add(new ClaimTicketStep("Submission approved", CommonUtils.formatDisplayDate(ticket.getApprovedDateTime()), true));
                                }else if(ticket.isMerimenWorkshop()){
                                    steps.add(new ClaimTicketStep("Submission approved", CommonUtils.formatDisplayDate(ticket.getApprovedDateTime()), true));
                                    steps.add(new ClaimTicketStep("Unit in", "Mohon membawa kendaraan Anda ke bengkel", false));
                                    steps.add(new ClaimTicketStep("Work in progress", "", false));
                                    steps.add(new ClaimTicketStep("Pick up / delivery", "", false));
                                    steps.add(new ClaimTicketStep("Completed", "", false));
                                }else{
                                    steps.add(new ClaimTicketStep("Submission approved", CommonUtils.formatDisplayDate(ticket.getApprovedDateTime()), true));
                                    steps.add(new ClaimTicketStep("Work in progress", "Catatan: Silakan lacak progres klaim Anda dengan menghubungi bengkel", false));
                                    steps.add(new ClaimTicketStep("Completed", "", false));
                                }
                                break;
                            case "finished":
                                // The finished branches mark every row they add as done.
                                viewSpkButton.setVisibility(View.VISIBLE);
                                // Only a finished repair has the date the warranty runs from.
                                ticketWarrantButton.setVisibility(View.VISIBLE);
                                if("totalLossOnly".equals(ticket.getPolicyType())) {
                                    steps.add(new ClaimTicketStep("Claim submitted", CommonUtils.formatDisplayDate(ticket.getCreatedDateTime()), true));
                                    steps.add(new ClaimTicketStep("Claim processed", (ticket.getSubStatus() != null && !ticket.getSubStatus().isEmpty()) ? formatSubStatus(ticket.getSubStatus()) + "\n" + CommonUtils.formatDisplayDate(ticket.getProcessedDateTime()) : CommonUtils.formatDisplayDate(ticket.getProcessedDateTime()), true));
                                    // For total-loss-only tickets the approval row carries the
                                    // finished time rather than the approval time.
                                    steps.add(new ClaimTicketStep("Submission approved", CommonUtils.formatDisplayDate(ticket.getFinishedDateTime()), true));
                                }else if(ticket.isMerimenWorkshop()){
                                    steps.add(new ClaimTicketStep("Submission approved", CommonUtils.formatDisplayDate(ticket.getApprovedDateTime()), true));
                                    // The unit-in row shows the date and the workshop's note from
                                    // the workshop progress object; the same object supplies the
                                    // pick-up row further down.
                                    steps.add(new ClaimTicketStep("Unit in", CommonUtils.formatDisplayDate(ticket.getWorkshopAuthorizedProgress().getUnitInDateTime())+"\nCatatan: "+ticket.getWorkshopAuthorizedProgress().getUnitInRemarks(), true));

                                    // Builds the Work in progress text from the workshop's process
                                    // list: one line per process, the last also carrying the
                                    // repair percentage, then an estimate line and a blank line.
                                    // Example: items Painting and Finishing at 80 percent with
                                    // only a finish date set give "Painting", "Estimasi: -", a
                                    // blank line, "Finishing (80%)", then "Estimasi:" with that
                                    // date.
                                    StringBuilder process = new StringBuilder();
                                    ClaimTicketWorkshopAuthorizedProgressModel workshopAuthorizedProgress = ticket.getWorkshopAuthorizedProgress();

                                    // A missing progress object or process list leaves the text
                                    // empty, and the adapter then hides the remark for that row.
                                    if (workshopAuthorizedProgress != null && workshopAuthorizedProgress.getWorkInProgress() != null) {
                                        List<ClaimTicketWorkshopAuthorizedProgressModel.WorkInProgressItem> workInProgressList = workshopAuthorizedProgress.getWorkInProgress();

                                        for (int i = 0; i < workInProgressList.size(); i++) {
                                            ClaimTicketWorkshopAuthorizedProgressModel.WorkInProgressItem item = workInProgressList.get(i);

                                            // Only the last item in the list carries the overall
                                            // repair percentage in brackets.
                                            if (i == workInProgressList.size() - 1) {
                                                process.append(item.getProcess()).append(" (").append(workshopAuthorizedProgress.getRepairPercentage()).append("%)\n");
                                            } else {
                                                process.append(item.getProcess()).append("\n");
                                            }

                                            // Reset per item so one process's estimate never
                                            // carries into the next.
                                            String estimationTime = "";
                                            // Process names are matched as lowercase substrings.
                                            // In this finished branch the finish check runs first,
                                            // and a revised finish date is preferred over the
                                            // original estimate.
                                            if (item.getProcess().toLowerCase().contains("finish")) {
                                                if (workshopAuthorizedProgress.getFinishEstimationRevisionDate() != null) {
                                                    estimationTime = CommonUtils.formatDisplayDate(workshopAuthorizedProgress.getFinishEstimationRevisionDate());
                                                } else {
                                                    estimationTime = (workshopAuthorizedProgress.getFinishEstimationDate() != null) ?
                                                            CommonUtils.formatDisplayDate(workshopAuthorizedProgress.getFinishEstimationDate()) : "";
                                                }
                                                if (estimationTime == null || estimationTime.trim().isEmpty()) {
                                                    estimationTime = "";
                                                }
                                            } else if (item.getProcess().toLowerCase().contains("sparepart") || item.getProcess().toLowerCase().contains("part")) {
                                                estimationTime = (workshopAuthorizedProgress.getSparepartEstimationDate() != null) ?
                                                        CommonUtils.formatDisplayDate(workshopAuthorizedProgress.getSparepartEstimationDate()) : "";
                                                if (estimationTime == null || estimationTime.trim().isEmpty()) {
                                                    estimationTime = "";
                                                }
                                            }

                                            // Every item ends with an estimate line and a blank
                                            // line; a dash is printed when no date applies to that
                                            // process.
                                            if (!estimationTime.isEmpty()) {
                                                process.append("Estimasi: ").append(estimationTime).append("\n\n");
                                            }else{
                                                process.append("Estimasi: -\n\n");
                                            }
                                        }
                                    }

                                    // trim drops the trailing blank line left after the last item.
                                    steps.add(new ClaimTicketStep("Work in progress", process.toString().trim(), true));
                                    // Pick-up row: the workshop's pick-up note followed by the
                                    // pick-up date as the estimate.
                                    steps.add(new ClaimTicketStep("Pick up / delivery", "Catatan: "+ticket.getWorkshopAuthorizedProgress().getPickupRemarks()+"\nEstimasi: "+CommonUtils.formatDisplayDate(ticket.getWorkshopAuthorizedProgress().getPickupDateTime()), true));
                                    steps.add(new ClaimTicketStep("Completed", "", true));
                                }else{
                                    // Other workshops: approval, work and completion, all marked
                                    // done.
                                    steps.add(new ClaimTicketStep("Submission approved", CommonUtils.formatDisplayDate(ticket.getApprovedDateTime()), true));
                                    steps.add(new ClaimTicketStep("Work in progress", "Catatan : Silakan lacak progres klaim Anda dengan menghubungi bengkel", true));
                                    steps.add(new ClaimTicketStep("Completed", "", true));
                                }
                                break;
                            case "repairInProgress":
                                // During repair the SPK button is shown, but not the warrant
                                // button.
                                viewSpkButton.setVisibility(View.VISIBLE);
                                if("totalLossOnly".equals(ticket.getPolicyType())) {
                                    steps.add(new ClaimTicketStep("Claim submitted", CommonUtils.formatDisplayDate(ticket.getCreatedDateTime()), true));
                                    steps.add(new ClaimTicketStep("Claim processed", (ticket.getSubStatus() != null && !ticket.getSubStatus().isEmpty()) ? formatSubStatus(ticket.getSubStatus()) + "\n" + CommonUtils.formatDisplayDate(ticket.getProcessedDateTime()) : CommonUtils.formatDisplayDate(ticket.getProcessedDateTime()), true));
                                    // For total-loss-only tickets the approval row shows the
                                    // repair start time.
                                    steps.add(new ClaimTicketStep("Submission approved", CommonUtils.formatDisplayDate(ticket.getStartRepairDateTime()), true));
                                }else if(ticket.isMerimenWorkshop()){
                                    // With isMerimenWorkshop() true, the sub-status decides how
                                    // far the timeline has advanced: unitIn, repair and pickUp
                                    // each mark one more row done, and any other sub-status is
                                    // shown as if only approval had happened.
                                    if("unitIn".equals(ticket.getSubStatus())) {
                                        steps.add(new ClaimTicketStep("Submission approved", CommonUtils.formatDisplayDate(ticket.getApprovedDateTime()), true));
                                        steps.add(new ClaimTicketStep("Unit in", CommonUtils.formatDisplayDate(ticket.getWorkshopAuthorizedProgress().getUnitInDateTime())+"\nCatatan: "+ticket.getWorkshopAuthorizedProgress().getUnitInRemarks(), true));
                                        steps.add(new ClaimTicketStep("Work in progress", "", false));
                                        steps.add(new ClaimTicketStep("Pick up / delivery", "", false));
                                        steps.add(new ClaimTicketStep("Completed", "", false));
                                    }else if("repair".equals(ticket.getSubStatus())) {
                                        steps.add(new ClaimTicketStep("Submission approved", CommonUtils.formatDisplayDate(ticket.getApprovedDateTime()), true));
                                        steps.add(new ClaimTicketStep("Unit in", CommonUtils.formatDisplayDate(ticket.getWorkshopAuthorizedProgress().getUnitInDateTime())+"\nCatatan: "+ticket.getWorkshopAuthorizedProgress().getUnitInRemarks(), true));

                                        // Same text build as the finished branch with three
                                        // differences: the spare-part check runs before the finish
                                        // check, names containing perbaikan or repair also take
                                        // the finish estimate, and each item gets a Catatan line
                                        // with its own remark.
                                        StringBuilder process = new StringBuilder();
                                        ClaimTicketWorkshopAuthorizedProgressModel workshopAuthorizedProgress = ticket.getWorkshopAuthorizedProgress();

                                        if (workshopAuthorizedProgress != null && workshopAuthorizedProgress.getWorkInProgress() != null) {
                                            List<ClaimTicketWorkshopAuthorizedProgressModel.WorkInProgressItem> workInProgressList = workshopAuthorizedProgress.getWorkInProgress();

                                            for (int i = 0; i < workInProgressList.size(); i++) {
                                                ClaimTicketWorkshopAuthorizedProgressModel.WorkInProgressItem item = workInProgressList.get(i);

                                                if (i == workInProgressList.size() - 1) {
                                                    process.append(item.getProcess()).append(" (").append(workshopAuthorizedProgress.getRepairPercentage()).append("%)\n");
                                                } else {
                                                    process.append(item.getProcess()).append("\n");
                                                }

                                                // Starts empty so a process matching neither check
                                                // prints the dash line.
                                                String estimationTime = "";
                                                if (item.getProcess().toLowerCase().contains("sparepart") || item.getProcess().toLowerCase().contains("part")) {
                                                    estimationTime = (workshopAuthorizedProgress.getSparepartEstimationDate() != null) ?
                                                            CommonUtils.formatDisplayDate(workshopAuthorizedProgress.getSparepartEstimationDate()) : "";
                                                    if (estimationTime == null || estimationTime.trim().isEmpty()) {
                                                        estimationTime = "";
                                                    }
                                                } else if (item.getProcess().toLowerCase().contains("finish") ||
                                                        item.getProcess().toLowerCase().contains("perbaikan") ||
                                                        item.getProcess().toLowerCase().contains("repair")) {
                                                    // Tries the revised finish date first, then the
                                                    // original estimate, and leaves the value empty when
                                                    // neither exists.
                                                    estimationTime = (workshopAuthorizedProgress.getFinishEstimationRevisionDate() != null) ?
                                                            CommonUtils.formatDisplayDate(workshopAuthorizedProgress.getFinishEstimationRevisionDate()) : "";
                                                    if (estimationTime == null || estimationTime.trim().isEmpty()) {
                                                        estimationTime = (workshopAuthorizedProgress.getFinishEstimationDate() != null) ?
                                                                CommonUtils.formatDisplayDate(workshopAuthorizedProgress.getFinishEstimationDate()) : "";
                                                        if (estimationTime == null || estimationTime.trim().isEmpty()) {
                                                            estimationTime = "";
                                                        }
                                                    }
                                                }

                                                // A null remark prints a dash so every item keeps
                                                // the same line layout.
                                                process.append("Catatan: ").append(item.getRemark() != null ? item.getRemark() : "-").append("\n");

                                                if (!estimationTime.isEmpty()) {
                                                    process.append("Estimasi: ").append(estimationTime).append("\n\n");
                                                }else{
                                                    process.append("Estimasi: -\n\n");
                                                }
                                            }
                                        }
                                        // Work row done; pick-up and completion still pending.
                                        steps.add(new ClaimTicketStep("Work in progress", process.toString().trim(), true));
                                        steps.add(new ClaimTicketStep("Pick up / delivery", "", false));
                                        steps.add(new ClaimTicketStep("Completed", "", false));
                                    }else if("pickUp".equals(ticket.getSubStatus())) {
                                        steps.add(new ClaimTicketStep("Submission approved", CommonUtils.formatDisplayDate(ticket.getApprovedDateTime()), true));
                                        steps.add(new ClaimTicketStep("Unit in", CommonUtils.formatDisplayDate(ticket.getWorkshopAuthorizedProgress().getUnitInDateTime())+"\nCatatan: "+ticket.getWorkshopAuthorizedProgress().getUnitInRemarks(), true));

                                        // Same build as the repair branch above, repeated here;
                                        // the two must be edited together to keep both timelines
                                        // alike.
                                        StringBuilder process = new StringBuilder();
                                        ClaimTicketWorkshopAuthorizedProgressModel workshopAuthorizedProgress = ticket.getWorkshopAuthorizedProgress();

                                        if (workshopAuthorizedProgress != null && workshopAuthorizedProgress.getWorkInProgress() != null) {
                                            List<ClaimTicketWorkshopAuthorizedProgressModel.WorkInProgressItem> workInProgressList = workshopAuthorizedProgress.getWorkInProgress();

                                            for (int i = 0; i < workInProgressList.size(); i++) {
                                                ClaimTicketWorkshopAuthorizedProgressModel.WorkInProgressItem item = workInProgressList.get(i);

                                                if (i == workInProgressList.size() - 1) {
                                                    process.append(item.getProcess()).append(" (").append(workshopAuthorizedProgress.getRepairPercentage()).append("%)\n");
                                                } else {
                                                    process.append(item.getProcess()).append("\n");
                                                }

                                                String estimationTime = "";
                                                if (item.getProcess().toLowerCase().contains("sparepart") || item.getProcess().toLowerCase().contains("part")) {
                                                    estimationTime = (workshopAuthorizedProgress.getSparepartEstimationDate() != null) ?
                                                            CommonUtils.formatDisplayDate(workshopAuthorizedProgress.getSparepartEstimationDate()) : "";
                                                    if (estimationTime == null || estimationTime.trim().isEmpty()) {
                                                        estimationTime = "";
                                                    }
                                                } else if (item.getProcess().toLowerCase().contains("finish") || item.getProcess().toLowerCase().contains("perbaikan") || item.getProcess().toLowerCase().contains("repair")) {
                                                    estimationTime = (workshopAuthorizedProgress.getFinishEstimationRevisionDate() != null) ?
                                                            CommonUtils.formatDisplayDate(workshopAuthorizedProgress.getFinishEstimationRevisionDate()) : "";
                                                    if (estimationTime == null || estimationTime.trim().isEmpty()) {
                                                        estimationTime = (workshopAuthorizedProgress.getFinishEstimationDate() != null) ?
                                                                CommonUtils.formatDisplayDate(workshopAuthorizedProgress.getFinishEstimationDate()) : "";
                                                        if (estimationTime == null || estimationTime.trim().isEmpty()) {
                                                            estimationTime = "";
                                                        }
                                                    }
                                                }

                                                process.append("Catatan: ").append(item.getRemark() != null ? item.getRemark() : "-").append("\n");

                                                if (!estimationTime.isEmpty()) {
                                                    process.append("Estimasi: ").append(estimationTime).append("\n\n");
                                                }else{
                                                    process.append("Estimasi: -\n\n");
                                                }
                                            }
                                        }

                                        steps.add(new ClaimTicketStep("Work in progress", process.toString().trim(), true));
                                        steps.add(new ClaimTicketStep("Pick up / delivery", "Catatan: "+ticket.getWorkshopAuthorizedProgress().getPickupRemarks()+"\nEstimasi: "+CommonUtils.formatDisplayDate(ticket.getWorkshopAuthorizedProgress().getPickupDateTime()), true));
                                        steps.add(new ClaimTicketStep("Completed", "", false));
                                    }else{
                                        steps.add(new ClaimTicketStep("Submission approved", CommonUtils.formatDisplayDate(ticket.getApprovedDateTime()), true));
                                        steps.add(new ClaimTicketStep("Unit in", "Mohon membawa kendaraan Anda ke bengkel", false));
                                        steps.add(new ClaimTicketStep("Work in progress", "", false));
                                        steps.add(new ClaimTicketStep("Pick up / delivery", "", false));
                                        steps.add(new ClaimTicketStep("Completed", "", false));
                                    }
                                }else{
                                    // Other workshops: the work row is marked done while
                                    // completion is still pending.
                                    steps.add(new ClaimTicketStep("Submission approved", CommonUtils.formatDisplayDate(ticket.getApprovedDateTime()), true));
                                    steps.add(new ClaimTicketStep("Work in progress", "Catatan: Silakan lacak progres klaim Anda dengan menghubungi bengkel", true));
                                    steps.add(new ClaimTicketStep("Completed", "", false));
                                }
                                break;
                            // Same four rows as a processed ticket with an additional-document
                            // request.
                            case "documentNotCompleted":
                                steps.add(new ClaimTicketStep("Claim submitted", CommonUtils.formatDisplayDate(ticket.getCreatedDateTime()), true));
                                steps.add(new ClaimTicketStep("Claim processed", ticket.getProcessedDateTime() != null ? CommonUtils.formatDisplayDate(ticket.getProcessedDateTime()) : CommonUtils.formatDisplayDate(ticket.getDocumentNotCompletedDateTime()), true));
                                steps.add(new ClaimTicketStep("Claim not completed", ticket.getReasonDescription() + "\n\n" + ticket.getReasonRemarks(), true, true));
                                steps.add(new ClaimTicketStep("Submission approved", "Menunggu keputusan klaim", false));
                                break;
                            // The processed row falls back to the declined time when no processed
                            // time is set. The last row holds the declined time, the reason and a
                            // note line, with a dash for null or blank remarks, and the timeline
                            // ends there.
                            case "declined":
                                steps.add(new ClaimTicketStep("Claim submitted", CommonUtils.formatDisplayDate(ticket.getCreatedDateTime()), true));
                                steps.add(new ClaimTicketStep("Claim processed", ticket.getProcessedDateTime() != null ? CommonUtils.formatDisplayDate(ticket.getProcessedDateTime()) : CommonUtils.formatDisplayDate(ticket.getDeclinedDateTime()), true));
                                steps.add(new ClaimTicketStep("Submission declined", CommonUtils.formatDisplayDate(ticket.getDeclinedDateTime()) + "\n\n" + ticket.getReasonDescription()+"\n\nCatatan: "+(ticket.getReasonRemarks() != null && !ticket.getReasonRemarks().trim().isEmpty() ? ticket.getReasonRemarks() : "-"), false, true, false, false, false));
                                break;
                            // Like declined, but the processed row takes the processed time with
                            // no fallback and the last row uses the rejected time.
                            case "rejected":
                                steps.add(new ClaimTicketStep("Claim submitted", CommonUtils.formatDisplayDate(ticket.getCreatedDateTime()), true));
                                steps.add(new ClaimTicketStep("Claim processed", CommonUtils.formatDisplayDate(ticket.getProcessedDateTime()), true));
                                steps.add(new ClaimTicketStep("Submission rejected", CommonUtils.formatDisplayDate(ticket.getRejectedDateTime()) + "\n\n" + ticket.getReasonDescription()+"\n\nCatatan: "+(ticket.getReasonRemarks() != null && !ticket.getReasonRemarks().trim().isEmpty() ? ticket.getReasonRemarks() : "-"), false, true, false, false, false));
                                break;
                            // Both spellings of the cancelled status share the same two rows.
                            case "canceled":
                            case "cancelledByCustomer":
                                steps.add(new ClaimTicketStep("Claim submitted", CommonUtils.formatDisplayDate(ticket.getCreatedDateTime()), true));
                                steps.add(new ClaimTicketStep("Submission canceled", CommonUtils.formatDisplayDate(ticket.getCanceledDateTime()) + "\n\n" + ticket.getReasonDescription(), false, true, false, false, false));
                                break;
                        }
                        // The list was edited in place, so the adapter must be told;
                        // notifyDataSetChanged rebinds every row, which also refreshes the row
                        // numbers and which row hides its connector line.
                        stepAdapter.notifyDataSetChanged();
                    } else {
                        // Reached for a non-200 status or a non-JSON content type; the raw body
                        // goes to the API error dialog.
                        DialogUtils.showAPIExceptionDialog(ClaimHistoryDetailActivity.this, result.getResult());
                    }
                }
            }
        });
    }

    /**
     * Turns a camelCase code into words: a space goes before every capital except one at index 0,
     * then the first letter is upper-cased. Example: "additionalDocumentRequest" becomes
     * "additional Document Request", then "Additional Document Request". Null or empty input is
     * returned unchanged, which also keeps substring(0, 1) from running on an empty string.
     */
    private String formatSubStatus(String subStatus) {
        if (subStatus == null || subStatus.isEmpty()) {
            return subStatus;
        }
        subStatus = subStatus.replaceAll("(?<!^)([A-Z])", " $1");
        subStatus = subStatus.substring(0, 1).toUpperCase() + subStatus.substring(1);
        return subStatus;
    }

    /**
     * Shows the reason picker with a consent box; only a real reason plus a ticked box leads to
     * cancelClaim.
     */
    private void openDialogCancel(String ticketNumber) {
        // The list needs at least one reason before the dialog opens. With none, the reasons are
        // fetched again and nothing opens, so the user has to tap cancel again after the fetch.
        if (cancelReasonList != null && cancelReasonList.size() > 0) {
            // Inflated with a null parent because the dialog supplies the container when it is
            // shown.
            View view = getLayoutInflater().inflate(R.layout.dialog_cancel_claim, null);

            AlertDialog.Builder d = new AlertDialog.Builder(this);
            d.setView(view);
            d.setCancelable(true);

            ImageView closeImageView = view.findViewById(R.id.close_image_view);
            Spinner reasonSpinner = view.findViewById(R.id.reason_spinner);
            Button cancelButton = view.findViewById(R.id.cancel_button);
            CheckBox customerConsentCheckBox = view.findViewById(R.id.customer_consent_checkbox);

            // A placeholder with id 0 sits at position 0 so the spinner can show a prompt; the
            // real reasons follow from position 1, and cancelReasonList itself is left untouched.
            List<CustomerReasonModel> newList = new ArrayList<>();
            newList.add(new CustomerReasonModel(0, "", "Pilih alasan", "Pilih alasan"));
            newList.addAll(cancelReasonList);

            // The anonymous adapter greys out the placeholder and keeps it from being picked;
            // every other row shows the text from its item's toString.
            ArrayAdapter<CustomerReasonModel> reasonSpinnerAdapter = new ArrayAdapter<CustomerReasonModel>(this, android.R.layout.simple_spinner_item, newList) {
                @NonNull
                @Override
                public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    View view = super.getView(position, convertView, parent);
                    TextView textView = (TextView) view;

                    // The closed spinner shows grey prompt text while position 0 is selected and
                    // black reason text otherwise.
                    if (position == 0) {
                        textView.setText("Pilih alasan");
                        textView.setTextColor(getResources().getColor(android.R.color.darker_gray));
                    } else {
                        textView.setText(getItem(position).toString());
                        textView.setTextColor(getResources().getColor(android.R.color.black));
                    }
                    return view;
                }

                @NonNull
                @Override
                public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
                    View view = super.getDropDownView(position, convertView, parent);
                    TextView textView = (TextView) view;

                    // In the open list the placeholder is greyed and its view disabled; isEnabled
                    // below is what actually blocks a tap on it.
                    if (position == 0) {
                        textView.setTextColor(getResources().getColor(android.R.color.darker_gray));
                        textView.setText("Pilih alasan");
                        textView.setEnabled(false);
                    } else {
                        textView.setTextColor(getResources().getColor(android.R.color.black));
                        textView.setEnabled(true);
                    }
                    return view;
                }

                @Override
                public boolean isEnabled(int position) {
                    // Position 0 cannot be chosen from the drop-down, yet setSelection(0) still
                    // shows it as the starting value.
                    return position > 0;
                }
            };
            reasonSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            reasonSpinner.setAdapter(reasonSpinnerAdapter);

            reasonSpinner.setSelection(0);

            // The cancel button's enabled state and colours follow the consent box, and unticking
            // the box disables the button again.
            customerConsentCheckBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {
                cancelButton.setEnabled(isChecked);
                if (isChecked) {
                    cancelButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.zurich_blue));
                    cancelButton.setTextColor(ContextCompat.getColorStateList(this, R.color.zurich_white));
                } else {
                    cancelButton.setBackgroundTintList(ContextCompat.getColorStateList(this, R.color.zurich_dove));
                    cancelButton.setTextColor(ContextCompat.getColorStateList(this, R.color.grey));
                }
            });

            // The listeners below are attached after show() and capture alertDialog so they can
            // close it.
            AlertDialog alertDialog = d.create();
            alertDialog.show();

            closeImageView.setOnClickListener(view1 -> alertDialog.dismiss());
            // This cancelButton is the dialog's own local view, which hides the activity field of
            // the same name inside this method.
            cancelButton.setOnClickListener(view1 -> {
                int selectedPosition = reasonSpinner.getSelectedItemPosition();
                // Covers both the placeholder at 0 and Spinner's INVALID_POSITION of -1.
                if (selectedPosition <= 0 || selectedPosition == -1) {
                    Toast.makeText(this, "Tolong pilih salah satu alasan", Toast.LENGTH_SHORT).show();
                    return;
                }

                // The chosen reason's id is sent as text in the request map.
                String selectedReasonId = String.valueOf(((CustomerReasonModel) reasonSpinner.getSelectedItem()).getId());
                cancelClaim(ticketNumber, selectedReasonId);

                // The dialog closes at once; the outcome of the request is reported by
                // cancelClaim's own dialogs.
                alertDialog.dismiss();
            });
        } else {
            fetchReasons();
        }
    }

    /**
     * Asks for a new address for the survey link. Only a non-empty value matching Android's
     * EMAIL_ADDRESS pattern is sent; otherwise the dialog stays open with an inline error on the
     * field.
     */
    private void openDialogUpdateSendEmail(String ticketNumber){
        View view = getLayoutInflater().inflate(R.layout.dialog_send_email, null);

        AlertDialog.Builder d = new AlertDialog.Builder(this);
        d.setView(view);
        d.setCancelable(true);

        ImageView closeImageView = view.findViewById(R.id.close_image_view);
        TextView titleTextView = view.findViewById(R.id.title_text_view);
        TextView messageTextView = view.findViewById(R.id.message_text_view);
        EditText emailEditText = view.findViewById(R.id.email_edit_text);
        Button sendButton = view.findViewById(R.id.send_button);
        Button cancelButton = view.findViewById(R.id.cancel_button);

        // The same layout serves other email dialogs, so the title and message are set here.
        titleTextView.setText("Change Email");
        messageTextView.setText("Masukkan alamat email baru Anda");

        AlertDialog alertDialog = d.create();
        alertDialog.show();

        closeImageView.setOnClickListener(view1 -> {
            alertDialog.dismiss();
        });

        sendButton.setOnClickListener(view1 -> {
            // Trimmed first so surrounding spaces do not make an otherwise valid address fail the
            // pattern.
            String email = emailEditText.getText().toString().trim();

            if (email.isEmpty()) {
                emailEditText.setError("Email tidak boleh kosong!");
                return;
            }

            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                emailEditText.setError("Format email tidak valid!");
                return;
            }

            // Clears any earlier error before the dialog closes.
            emailEditText.setError(null);

            // The request starts and the dialog closes at once; results arrive in
            // sendUpdateEmailCamcom's callback.
            sendUpdateEmailCamcom(email, ticketNumber);

            alertDialog.dismiss();
        });

        cancelButton.setOnClickListener(view1 -> {
            alertDialog.dismiss();
        });
    }

    /**
     * Sends the new email with the ticket number. Success needs both HTTP 200 and a JSON status of
     * success in any letter case; otherwise the server's message, or a default text when it has
     * none, appears in an error dialog.
     */
    private void sendUpdateEmailCamcom(String email, String ticketNumber) {
        Map<String, String> params = new HashMap<>();
        params.put("email", email);
        params.put("ticketNumber", ticketNumber);

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Mengirim data klaim...");
        progressDialog.setIndeterminate(true);
        // Not cancelable, so the user waits for the answer before doing anything else.
        progressDialog.setCancelable(false);
        progressDialog.show();

        APIClient.getCamcomClient().updateEmailCamcomUrl(this, params, new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                // Dismissed first so any following dialog is not covered by it.
                progressDialog.dismiss();

                if (e != null) {
                    DialogUtils.showExceptionDialog(ClaimHistoryDetailActivity.this, e);
                    return;
                }

                try {
                    // A body that is not a JSON object throws here and lands in the catch, before
                    // the status code is even read.
                    JSONObject response = new JSONObject(result.getResult());
                    int statusCode = result.getHeaders().code();
                    String apiStatus = response.optString("status", "");
                    String apiMessage = response.optString("message", "Terjadi kesalahan, silakan coba lagi.");

                    if (statusCode == 200 && "success".equalsIgnoreCase(apiStatus)) {
                        DialogUtils.showSuccessDialog(ClaimHistoryDetailActivity.this, apiMessage, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Navigate to main activity
                                Intent ni = new Intent(getApplicationContext(), MainActivity.class);
                                // FLAG_ACTIVITY_CLEAR_TOP closes the activities above an existing
                                // MainActivity in the task, this screen included, so the user
                                // lands back on it.
                                ni.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(ni);
                            }
                        });
                    } else {
                        DialogUtils.showErrorDialog(ClaimHistoryDetailActivity.this, apiMessage);
                    }

                } catch (Exception ex) {
                    DialogUtils.showErrorDialog(ClaimHistoryDetailActivity.this, "Gagal memproses data dari server.");
                }
            }
        });
    }

    /**
     * Prepares a resubmission: builds a fresh AddClaimProfileModel from the ticket, hands it to
     * StoreManager, queues a download for each document the server flagged and starts the chain.
     * Any exception during setup closes the dialog and is shown in the exception dialog.
     */
    private void prepareUpdateDocument(ClaimTicketModel ticket) {
        try {
            progressDialog = new ProgressDialog(this);
            progressDialog.setTitle("Loading");
            progressDialog.setMessage("Download foto dokumen...");
            progressDialog.setIndeterminate(true);
            // This dialog keeps the default cancelable setting, and cancelling it stops all
            // requests of Ion's default instance, which halts the download chain.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    Ion.getDefault(ClaimHistoryDetailActivity.this).cancelAll();
                }
            });
            progressDialog.show();

            // A new profile per call, so data from an earlier attempt never mixes in.
            addClaimProfile = new AddClaimProfileModel();
            addClaimProfile.setResubmitDocumentNotCompleted(true);
            addClaimProfile.setTicketNumber(ticket.getNumber());
            addClaimProfile.setVerificationCode(ticket.getVerificationCode());
            addClaimProfile.setResubmitReasonDescription(ticket.getReasonDescription());
            addClaimProfile.setResubmitReasonRemarks(ticket.getReasonRemarks());

            // The flagged documents arrive as one comma-separated string; for example "ktp,damage"
            // becomes the list ktp and damage. Entries are not trimmed, and the checks below
            // compare whole entries exactly.
            addClaimProfile.setResubmitDocumentNotCompletedWhich(new ArrayList<>(Arrays.asList(TextUtils.split(ticket.getDocumentNotCompletedWhich(), ","))));
            addClaimProfile.setIncidentType(ticket.getIncidentType());
            // Handed to StoreManager once here and again after all downloads finish.
            StoreManager.getManager().setAddClaimProfile(addClaimProfile);

            String ktpImageUrl = ticket.getKtpImageUrl();
            String simImageUrl = ticket.getSimImageUrl();
            String stnkImageUrl = ticket.getStnkImageUrl();
            List<DamageDocumentModel> damageDocuments = ticket.getDamageDocuments();

            // A fresh queue per call, so tasks from an earlier attempt are dropped.
            downloadTasks = new ArrayList<>();
            // Each identity document is queued only when it was flagged and its URL is not empty;
            // it is saved under a fixed name in the app's document directory.
            if (addClaimProfile.getResubmitDocumentNotCompletedWhich().contains("ktp") && !ktpImageUrl.equals("")) {
                String filePath = CommonUtils.getApplicationDocumentDirectory(this) + "/ktp.jpg";
                // The URL passes through APIClient.applyAPIKey before it is downloaded.
                downloadTasks.add(new DownloadTask("ktpImage", "Foto KTP", APIClient.applyAPIKey(ktpImageUrl), filePath, null));
            }

            if (addClaimProfile.getResubmitDocumentNotCompletedWhich().contains("sim") && !simImageUrl.equals("")) {
                String filePath = CommonUtils.getApplicationDocumentDirectory(this) + "/sim.jpg";
                downloadTasks.add(new DownloadTask("simImage", "Foto SIM", APIClient.applyAPIKey(simImageUrl), filePath, null));
            }

            if (addClaimProfile.getResubmitDocumentNotCompletedWhich().contains("stnk") && !stnkImageUrl.equals("")) {
                String filePath = CommonUtils.getApplicationDocumentDirectory(this) + "/stnk.jpg";
                downloadTasks.add(new DownloadTask("stnkImage", "Foto STNK", APIClient.applyAPIKey(stnkImageUrl), filePath, null));
            }

            // Damage photos are flagged as damage or damage photo. Every damage document gets its
            // own task saved as damage-0.jpg, damage-1.jpg and so on, carrying a damage entry with
            // that path and description; the entry joins the profile only after its file
            // downloads.
            if (addClaimProfile.getResubmitDocumentNotCompletedWhich().contains("damage") || addClaimProfile.getResubmitDocumentNotCompletedWhich().contains("damage photo")) {
                String filePath;
                for (int i = 0; i < damageDocuments.size(); i++) {
                    DamageDocumentModel damageDocument = damageDocuments.get(i);
                    filePath = CommonUtils.getApplicationDocumentDirectory(this) + "/damage-" + i + ".jpg";
                    AddClaimProfileDamageModel damageData = new AddClaimProfileDamageModel();
                    damageData.setImageFilepath(filePath);
                    damageData.setDescription(damageDocument.getDescription());

                    downloadTasks.add(new DownloadTask("damageImage", "Foto kerusakan " + i, APIClient.applyAPIKey(damageDocument.getImageUrl()), filePath, damageData));
                }
            }

            // Downloads run one at a time, each started from the previous one's callback.
            startDownloadTask();
        } catch (Exception e) {
            progressDialog.dismiss();
            DialogUtils.showExceptionDialog(this, e);
        }
    }

    /**
     * Takes the head of the queue and downloads it with Ion, reporting into progressDialog. On
     * success the file path goes into the profile, the head is removed and the method calls itself
     * for the next task. On failure the chain stops with the failed task still at the head. With
     * an empty queue it closes the dialog, stores the profile and opens the next screen.
     */
    private void startDownloadTask() {
        if (downloadTasks.size() > 0) {
            DownloadTask downloadTask = downloadTasks.get(0);

            Ion.with(ClaimHistoryDetailActivity.this)
                    .load(downloadTask.getDownloadUrl())
                    .progressDialog(progressDialog)
                    .write(new File(downloadTask.getSaveFilePath()))
                    .setCallback(new FutureCallback<File>() {
                        @Override
                        public void onCompleted(Exception e, File result) {
                            // A failure closes the dialog and shows Ion's message.
                            if (e != null) {
                                progressDialog.dismiss();

                                // A message containing this text ends the whole process with
                                // System.exit(0) rather than showing the error.
                                if(e.getMessage() != null && e.getMessage().contains("Pin verification failed")) {
                                    System.exit(0);
                                }

                                DialogUtils.showErrorDialog(ClaimHistoryDetailActivity.this, e.getMessage());
                            } else {
                                if (downloadTasks.size() > 0) {
                                    // The task id picks the profile field; every id other than the
                                    // three identity ones is treated as a damage photo and its
                                    // damage entry is appended.
                                    if (downloadTask.getId().equals("ktpImage")) {
                                        addClaimProfile.setKtpImageFilepath(result.getAbsolutePath());
                                    } else if (downloadTask.getId().equals("simImage")) {
                                        addClaimProfile.setSimImageFilepath(result.getAbsolutePath());
                                    } else if (downloadTask.getId().equals("stnkImage")) {
                                        addClaimProfile.setStnkImageFilepath(result.getAbsolutePath());
                                    } else {
                                        addClaimProfile.getDamages().add(downloadTask.getDamageData());
                                    }

                                    // Removing the finished head before recursing is what moves
                                    // the queue on; without it the same file would be fetched
                                    // again and again.
                                    downloadTasks.remove(0);
                                    startDownloadTask();
                                }
                            }
                        }
                    });
        } else {
            progressDialog.dismiss();

            // Stored again now that the file paths have been filled in.
            StoreManager.getManager().setAddClaimProfile(addClaimProfile);

            // The next screen is picked in order: an additional-document request first, then any
            // flagged identity document, then damage photos. For example a ticket flagged
            // "ktp,damage" opens AddClaimDocumentActivity. When no case matches, nothing opens
            // after the dialog closes.
            if (ticket.getStatus().equals("processed") && ticket.getSubStatus().equals("additionalDocumentRequest")) {
                Intent i = new Intent(ClaimHistoryDetailActivity.this, AddClaimAdditionalDocumentActivity.class);
                i.putExtra("ticket", ticket);
                startActivity(i);
            } else if (addClaimProfile.getResubmitDocumentNotCompletedWhich().contains("ktp") || addClaimProfile.getResubmitDocumentNotCompletedWhich().contains("sim") || addClaimProfile.getResubmitDocumentNotCompletedWhich().contains("stnk")) {
                Intent i = new Intent(ClaimHistoryDetailActivity.this, AddClaimDocumentActivity.class);
                i.putExtra("ticket", ticket);
                startActivity(i);
            } else if (addClaimProfile.getResubmitDocumentNotCompletedWhich().contains("damage") || addClaimProfile.getResubmitDocumentNotCompletedWhich().contains("damage photo")) {
                // No ticket extra is passed to the damage screen.
                Intent i = new Intent(ClaimHistoryDetailActivity.this, AddClaimDamageActivity.class);
                startActivity(i);
            }
        }
    }

    /**
     * Loads the reasons of type cancel behind a non-cancelable dialog and replaces
     * cancelReasonList with them. Runs from onCreate and again from openDialogCancel when the list
     * is empty.
     */
    private void fetchReasons() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Preparing data...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        Map<String, String> params = new HashMap<>();
        params.put("type", "cancel");

        APIClient.getClient().getReasons(ClaimHistoryDetailActivity.this, params, new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                progressDialog.dismiss();
                if (e != null) {
                    DialogUtils.showExceptionDialog(ClaimHistoryDetailActivity.this, e);
                } else {
                    if (result.getHeaders().code() == 200 && result.getHeaders().getHeaders().get("Content-Type").contains("application/json")) {
                        Gson g = StoreManager.getManager().getGson();
                        // The TypeToken subclass keeps the generic element type that erasure would
                        // otherwise lose, so Gson builds CustomerReasonModel objects instead of
                        // plain maps.
                        Type type = new TypeToken<List<CustomerReasonModel>>() {
                        }.getType();

                        List<CustomerReasonModel> reasonList = g.fromJson(result.getResult(), type);

                        // Clearing and refilling keeps the same list object in place.
                        cancelReasonList.clear();
                        cancelReasonList.addAll(reasonList);
                    } else {
                        DialogUtils.showAPIExceptionDialog(ClaimHistoryDetailActivity.this, result.getResult());
                    }
                }
            }
        });
    }

    /**
     * Sends the cancel request with the chosen reason id and handles the answer the same way as
     * sendUpdateEmailCamcom. On success the dialog's OK button reopens ClaimHistoryActivity with a
     * refresh extra.
     */
    private void cancelClaim(String ticketNumber, String cancelReasonId) {
        Map<String, String> params = new HashMap<>();
        params.put("ticketNumber", ticketNumber);
        params.put("cancelReasonId", cancelReasonId);

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle("Loading");
        progressDialog.setMessage("Mengirim data klaim...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        APIClient.getCamcomClient().cancelClaim(this, params, new FutureCallback<Response<String>>() {
            @Override
            public void onCompleted(Exception e, Response<String> result) {
                // Dismissed before any result dialog so the two never stack.
                progressDialog.dismiss();

                if (e != null) {
                    DialogUtils.showExceptionDialog(ClaimHistoryDetailActivity.this, e);
                    return;
                }

                try {
                    JSONObject response = new JSONObject(result.getResult());
                    int statusCode = result.getHeaders().code();
                    String apiStatus = response.optString("status", "");
                    String apiMessage = response.optString("message", "Terjadi kesalahan, silakan coba lagi.");

                    // Both the HTTP code and the JSON status must agree before the cancel is
                    // treated as done.
                    if (statusCode == 200 && "success".equalsIgnoreCase(apiStatus)) {
                        DialogUtils.showSuccessDialog(ClaimHistoryDetailActivity.this, apiMessage, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Navigate back to the refreshed claim history
                                Intent ni = new Intent(getApplicationContext(), ClaimHistoryActivity.class);
                                // CLEAR_TOP closes this screen and anything above an existing
                                // history screen, so that one comes back on top with the refresh
                                // extra.
                                ni.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                ni.putExtra("refresh", true);
                                startActivity(ni);
                            }
                        });
                    } else {
                        DialogUtils.showErrorDialog(ClaimHistoryDetailActivity.this, apiMessage);
                    }

                } catch (Exception ex) {
                    DialogUtils.showErrorDialog(ClaimHistoryDetailActivity.this, "Gagal memproses data dari server.");
                }
            }
        });
    }

    /**
     * Non-static inner class so row buttons can reach ticket and the activity's dialog methods.
     * Each row binds one ClaimTicketStep: a number, title, optional remark, a state icon, a
     * connector line to the next row and the buttons the step's flags allow.
     */
    public class ClaimStepAdapter extends RecyclerView.Adapter<ClaimStepAdapter.ViewHolder> {
        private List<ClaimTicketStep> steps;

        public ClaimStepAdapter(List<ClaimTicketStep> steps) {
            this.steps = steps;
        }

        @NonNull
        @Override
        public ClaimStepAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflated against the parent without attaching, as RecyclerView adds the row itself.
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.li_claim_detail, parent, false);
            return new ClaimStepAdapter.ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ClaimStepAdapter.ViewHolder holder, int position) {
            ClaimTicketStep step = steps.get(position);

            holder.tvTitle.setText(step.getTitle());
            // Row numbers are 1-based list positions.
            holder.tvNumber.setText(String.valueOf(position + 1));

            // Null or empty remarks hide the remark view so the row leaves no gap.
            if (step.getRemark() != null && !step.getRemark().isEmpty()) {
                holder.tvRemark.setVisibility(View.VISIBLE);
                holder.tvRemark.setText(step.getRemark());
            } else {
                holder.tvRemark.setVisibility(View.GONE);
            }

            Context context = holder.itemView.getContext();

            // Completed takes precedence over declined; a row that is neither gets an outline
            // circle.
            if (step.isCompleted()) {
                holder.tvNumber.setTextColor(ContextCompat.getColor(context, R.color.white));
                holder.stepIconImageView.setImageResource(R.drawable.circle_filled);
            } else if (step.isDeclined()) {
                holder.tvNumber.setTextColor(ContextCompat.getColor(context, R.color.white));
                holder.stepIconImageView.setImageResource(R.drawable.circle_red);
            } else {
                holder.stepIconImageView.setImageResource(R.drawable.circle_outline);
            }

            // The last row has no next row to connect to, so its line is hidden.
            if (position == steps.size() - 1) {
                holder.verticalLine.setVisibility(View.GONE);
            } else {
                holder.verticalLine.setVisibility(View.VISIBLE);

                // The line grows with the remark: 40 dp plus 14 dp for every full 30 characters,
                // using integer division. Example: a 75-character remark gives 75 / 30 = 2, so 40
                // + 28 = 68 dp.
                float lineHeightInDp = 40 + ((step.getRemark().length() / 30) * 14);

                // Convert dp to pixels
                float scale = context.getResources().getDisplayMetrics().density;
                // Rounded to whole pixels: at density 2.0, 68 dp becomes (int)(136 + 0.5) = 136
                // px.
                int lineHeightInPx = (int) (lineHeightInDp * scale + 0.5f);

                if(step.isSurveyLinkSent()) {
                    // Survey-link rows, which show two more buttons, add 120 pixels; this amount
                    // is not scaled by density.
                    lineHeightInPx = lineHeightInPx + 120;
                }

                // The holder's existing layout params are changed and set back so the new height
                // takes effect.
                ViewGroup.LayoutParams params = holder.verticalLine.getLayoutParams();
                params.height = lineHeightInPx;
                holder.verticalLine.setLayoutParams(params);
            }

            // Rows flagged for document update open the download-and-resubmit flow for the current
            // ticket.
            if (step.isUpdateDocument()) {
                holder.updateButton.setVisibility(View.VISIBLE);
                holder.updateButton.setOnClickListener(v -> {
                    prepareUpdateDocument(ticket);
                });
            } else {
                // Each visibility is set in both branches because recycled holders keep whatever
                // the previous row set.
                holder.updateButton.setVisibility(View.GONE);
            }

            // Survey-link rows get copy-link and change-email buttons; both read the current
            // ticket when tapped.
            if (step.isSurveyLinkSent()) {
                holder.copyLinkButton.setVisibility(View.VISIBLE);

                holder.copyLinkButton.setOnClickListener(v -> {
                    // The URL is read at tap time, so it reflects the most recently fetched
                    // ticket.
                    String url = ticket.getTicketCamcomEmail().getUrl();

                    // The link is put on the system clipboard as plain text.
                    ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Copied URL", url);
                    clipboard.setPrimaryClip(clip);

                    Toast.makeText(context, "Link copied to clipboard", Toast.LENGTH_SHORT).show();
                });

                holder.changeEmailButton.setVisibility(View.VISIBLE);

                holder.changeEmailButton.setOnClickListener(v -> {
                    openDialogUpdateSendEmail(ticket.getNumber());
                });
            } else {
                holder.copyLinkButton.setVisibility(View.GONE);
                holder.changeEmailButton.setVisibility(View.GONE);
            }

        }

        @Override
        public int getItemCount() {
            // The count follows the shared steps list, so it changes as soon as fetchTicketHistory
            // edits that list.
            return steps.size();
        }

        /**
         * Holds the row's views, looked up once when the holder is created rather than on every
         * bind.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvTitle;
            TextView tvNumber;
            TextView tvRemark;
            ImageView stepIconImageView;
            Button updateButton;
            Button copyLinkButton;
            Button changeEmailButton;
            View verticalLine;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                tvTitle = itemView.findViewById(R.id.status_text_view);
                tvNumber = itemView.findViewById(R.id.number_text_view);
                tvRemark = itemView.findViewById(R.id.remark_text_view);
                stepIconImageView = itemView.findViewById(R.id.icon_image_view);
                updateButton = itemView.findViewById(R.id.update_button);
                copyLinkButton = itemView.findViewById(R.id.copy_link_button);
                changeEmailButton = itemView.findViewById(R.id.change_email_button);
                verticalLine = itemView.findViewById(R.id.vertical_line);
            }

        }
    }

    /**
     * One queued download: where to fetch, where to save, the id that selects the profile field to
     * fill and, for damage photos only, the damage entry to add; identity documents pass null
     * there.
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

        public String getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }

        public String getDownloadUrl() {
            return downloadUrl;
        }

        public AddClaimProfileDamageModel getDamageData() {
            return damageData;
        }

        public String getSaveFilePath() {
            return saveFilePath;
        }

        public void setId(String id) {
            this.id = id;
        }

        public void setDamageData(AddClaimProfileDamageModel damageData) {
            this.damageData = damageData;
        }

        public void setDownloadUrl(String downloadUrl) {
            this.downloadUrl = downloadUrl;
        }

        public void setSaveFilePath(String saveFilePath) {
            this.saveFilePath = saveFilePath;
        }

        public void setTitle(String title) {
            this.title = title;
        }
    }
}
