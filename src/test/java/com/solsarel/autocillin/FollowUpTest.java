/*
 * Tests of following a claim after it is sent, under Robolectric against the test server. Most
 * tests send a claim through `submitClaim` and then move it along with `backOffice`. `backOffice`
 * posts form-encoded field changes to the server's back-office endpoint, so the app sees the
 * ticket in a new state on its next load. Some tests change the server's ticket map directly to
 * remove or null fields. The detail screen is opened with `openDetail`, and a test waits for the
 * step list's count before reading any step. Rows are read through `step` and `bind`, which bind a
 * view holder without any layout pass.
 */
package com.solsarel.autocillin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.solsarel.autocillin.classes.CommonUtils;
import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.AddClaimProfileDamageModel;
import com.solsarel.autocillin.models.AddClaimProfileModel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Following a claim: history, detail with its steps, cancelling, extra documents asked for by the
 * back office, tracking, SPK and warranty, the survey, and the inbox.
 */
public class FollowUpTest extends ServerTestCase {

    /**
     * Runs before every test and grants only the camera permission, which the document and photo
     * steps need.
     */
    @Before
    public void grantCamera() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Covers a sent claim showing in the history list and its detail screen showing the first
     * steps.
     */
    @Test
    public void aSubmittedClaimIsInTheHistoryAndItsDetailShowsItsFirstStep() throws Exception {
        signIn();
        // Signing in first ties the claim to the account, so the history list includes it.
        AddClaimTicketSuccessActivity success = submitClaim();
        String number = text(success, R.id.add_claim_ticket_number_text_view);
        success.findViewById(R.id.add_claim_ticket_track_claim_button).performClick();
        ClaimHistoryActivity history = next(success, ClaimHistoryActivity.class);
        ListView list = history.findViewById(R.id.claim_history_list_view);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The row is taken from the adapter directly, because the list may not be laid out yet.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Klaim " + number, text(row, R.id.li_claim_ticket_number_text_view));
        assertEquals("Kejadian: Tabrakan", text(row, R.id.li_claim_ticket_incident_type_text_view));
        assertEquals("Status: Sudah diterima", text(row, R.id.li_claim_ticket_status_text_view));
        assertEquals("Nomor pelat. B1234XYZ", text(row, R.id.li_claim_ticket_license_number_text_view));

        list.performItemClick(row, 0, 0);
        ClaimHistoryDetailActivity detail = next(history, ClaimHistoryDetailActivity.class);
        waitFor(() -> text(detail, R.id.ticket_number_text_view).equals(number));
        assertEquals("Budi Santoso", text(detail, R.id.name_text_view));
        assertEquals("Tabrakan", text(detail, R.id.incident_type_text_view));
        assertEquals("Claim submitted", text(step(detail, 0), R.id.status_text_view));
        // A freshly sent claim shows three steps. Cancel is offered, and the SPK button stays
        // hidden until the claim is finished (see the SPK test).
        assertEquals(3, ((RecyclerView) detail.findViewById(R.id.rv_steps)).getAdapter().getItemCount());
        assertEquals(View.VISIBLE, detail.findViewById(R.id.cancel_button).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.view_spk_button).getVisibility());

        // Back from a history opened by the success screen goes home, not into the sent claim.
        history.onBackPressed();
        Intent home = started(history, MainActivity.class);
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    /**
     * Covers cancelling a claim: it needs consent and a chosen reason, and the history then shows
     * it as cancelled.
     */
    @Test
    public void cancellingNeedsConsentAndAReasonThenTheHistoryShowsItCancelled() throws Exception {
        signIn();
        String number = text(submitClaim(), R.id.add_claim_ticket_number_text_view);
        // Signed in, the home's sidebar claim link opens the history.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.sidebar_claim_tracking_text_view).performClick();
        // The history is built from the intent the sidebar started. Its controller is kept so that
        // a later intent can be delivered to this same screen.
        ActivityController<ClaimHistoryActivity> historyController = Robolectric.buildActivity(ClaimHistoryActivity.class, started(main, ClaimHistoryActivity.class)).setup();
        ClaimHistoryActivity history = historyController.get();
        ListView list = history.findViewById(R.id.claim_history_list_view);
        waitFor(() -> list.getAdapter().getCount() == 1);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ClaimHistoryDetailActivity detail = next(history, ClaimHistoryDetailActivity.class);
        waitFor(() -> text(detail, R.id.ticket_number_text_view).equals(number));
        // The reasons arrive behind a progress dialog.
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());

        detail.findViewById(R.id.cancel_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner reasons = dialog.findViewById(R.id.reason_spinner);
        // The spinner holds four entries, and the cancel button stays disabled until the consent
        // box is ticked.
        assertEquals(4, reasons.getAdapter().getCount());
        View cancel = dialog.findViewById(R.id.cancel_button);
        assertFalse(cancel.isEnabled());
        ((CheckBox) dialog.findViewById(R.id.customer_consent_checkbox)).setChecked(true);
        assertTrue(cancel.isEnabled());
        // Position 0 is not a reason: cancelling with it shows a toast and leaves the server
        // status at submitted.
        cancel.performClick();
        assertEquals("Tolong pilih salah satu alasan", ShadowToast.getTextOfLatestToast());
        assertEquals("submitted", server.find("tickets", "number", number).get("status"));

        // Position 2 is the reason the server stores as "Salah input data".
        reasons.setSelection(2);
        cancel.performClick();
        assertEquals("Klaim " + number + " sudah dibatalkan", awaitDialogMessage());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The intent that the detail starts is handed to the existing history, which reloads and
        // shows the cancelled status.
        historyController.newIntent(started(detail, ClaimHistoryActivity.class));
        waitFor(() -> text(list.getAdapter().getView(0, null, list), R.id.li_claim_ticket_status_text_view).equals("Status: Dibatalkan oleh pengguna"));
        Map<String, Object> ticket = server.find("tickets", "number", number);
        assertEquals("cancelledByCustomer", ticket.get("status"));
        assertEquals("Salah input data", ticket.get("reasonDescription"));
    }

    @Test
    public void withOneCancelReasonTheCancelDialogOpensAndCancels() throws Exception {
        signIn();
        String number = text(submitClaim(), R.id.add_claim_ticket_number_text_view);
        // Only one reason is left on the server, so the spinner has two entries, the placeholder
        // and that reason, and position 1 cancels.
        server.list("reasons").removeIf(reason -> !"Salah input data".equals(reason.get("name")));
        ClaimHistoryDetailActivity detail = openDetail(number);
        waitFor(() -> text(detail, R.id.ticket_number_text_view).equals(number));
        waitFor(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());

        detail.findViewById(R.id.cancel_button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        Spinner reasons = dialog.findViewById(R.id.reason_spinner);
        assertEquals(2, reasons.getAdapter().getCount());
        ((CheckBox) dialog.findViewById(R.id.customer_consent_checkbox)).setChecked(true);
        reasons.setSelection(1);
        dialog.findViewById(R.id.cancel_button).performClick();
        assertEquals("Klaim " + number + " sudah dibatalkan", awaitDialogMessage());
        assertEquals("cancelledByCustomer", server.find("tickets", "number", number).get("status"));
    }

    /**
     * Covers a ticket whose status, incident type or sub-status is missing: the history and the
     * detail still show it.
     */
    @Test
    public void aTicketWithoutStatusIncidentTypeOrSubStatusStillShowsInTheHistoryAndItsDetail() throws Exception {
        signIn();
        String number = text(submitClaim(), R.id.add_claim_ticket_number_text_view);
        Map<String, Object> ticket = server.find("tickets", "number", number);
        // Without a status the ticket still lists by its number, but the detail shows no steps.
        ticket.remove("status");
        ActivityController<ClaimHistoryActivity> historyController = Robolectric.buildActivity(ClaimHistoryActivity.class).setup();
        ListView list = historyController.get().findViewById(R.id.claim_history_list_view);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Klaim " + number, text(row(list, 0), R.id.li_claim_ticket_number_text_view));
        ClaimHistoryDetailActivity detail = openDetail(number);
        waitFor(() -> text(detail, R.id.ticket_number_text_view).equals(number));
        assertEquals(0, ((RecyclerView) detail.findViewById(R.id.rv_steps)).getAdapter().getItemCount());

        // Finishing the ticket while also removing its incident type, then reloading, still shows
        // the finished status in the row.
        backOffice(number, "status", "finished");
        ticket.remove("incidentType");
        // The refresh extra sent as a new intent makes the kept history screen reload its list.
        historyController.newIntent(new Intent().putExtra("refresh", true));
        waitFor(() -> text(row(list, 0), R.id.li_claim_ticket_status_text_view).equals("Status: Kendaraan selesai diperbaiki"));

        backOffice(number, "status", "processed");
        // A null sub-status on a processed ticket still gives three steps, the second reading
        // "Claim processed".
        ticket.put("subStatus", null);
        ClaimHistoryDetailActivity processed = openDetail(number);
        waitFor(() -> ((RecyclerView) processed.findViewById(R.id.rv_steps)).getAdapter().getItemCount() == 3);
        assertEquals("Claim processed", text(step(processed, 1), R.id.status_text_view));
    }

    /**
     * Covers backing out of the document download: it shows an error and opens no screen.
     */
    @Test
    public void backingOutOfTheDocumentDownloadShowsAnErrorAndOpensNothing() throws Exception {
        signIn();
        String number = text(submitClaim(), R.id.add_claim_ticket_number_text_view);
        backOffice(number, "status", "documentNotCompleted", "documentNotCompletedWhich", "ktp", "reasonDescription", "KTP tidak terbaca");
        // The KTP photo is on a server that is slow to answer, so the download is still under way.
        try (ServerSocket slow = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            server.find("tickets", "number", number).put("ktpImageUrl", "http://127.0.0.1:" + slow.getLocalPort() + "/ktp.jpg");
            ClaimHistoryDetailActivity detail = openDetail(number);
            // With documentNotCompleted the detail shows four steps, and step 2 carries the update
            // button.
            waitFor(() -> ((RecyclerView) detail.findViewById(R.id.rv_steps)).getAdapter().getItemCount() == 4);
            // Earlier starts are cleared, so the check at the end sees only what followed the
            // update click.
            shadowOf(detail).clearNextStartedActivities();
            step(detail, 2).findViewById(R.id.update_button).performClick();
            Dialog download = ShadowDialog.getLatestDialog();
            assertTrue(download instanceof ProgressDialog);
            // Cancelling the progress dialog ends the download. The next dialog shown is titled
            // "Error", read from the androidx alert title view.
            download.cancel();
            waitFor(() -> ShadowDialog.getLatestDialog() != download && ShadowDialog.getLatestDialog().isShowing());
            assertEquals("Error", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), androidx.appcompat.R.id.alertTitle));
            assertNull(shadowOf(detail).peekNextStartedActivity());
        }
    }

    /**
     * Covers a document asked for by the back office: the detail's update step opens a screen for
     * it, and sending the document resubmits the ticket.
     */
    @Test
    public void theBackOfficeAsksForADocumentAndTheUpdateStepSendsIt() throws Exception {
        signIn();
        String number = text(submitClaim(), R.id.add_claim_ticket_number_text_view);
        // The fields come in name and value pairs. Sub-status additionalDocumentRequest with one
        // document name gives one document row, and the reason and remarks appear as the step's
        // remark.
        backOffice(number, "status", "processed", "subStatus", "additionalDocumentRequest", "reasonDescription", "Dokumen tambahan diperlukan",
                "reasonRemarks", "Kirim surat keterangan polisi", "documentNotCompletedWhich", "Surat Polisi");
        ClaimHistoryDetailActivity detail = openDetail(number);
        waitFor(() -> ((RecyclerView) detail.findViewById(R.id.rv_steps)).getAdapter().getItemCount() == 4);
        View notCompleted = step(detail, 2);
        assertEquals("Claim not completed", text(notCompleted, R.id.status_text_view));
        // The reason description and the remarks are joined with a blank line between them.
        assertEquals("Dokumen tambahan diperlukan\n\nKirim surat keterangan polisi", text(notCompleted, R.id.remark_text_view));
        notCompleted.findViewById(R.id.update_button).performClick();

        AddClaimAdditionalDocumentActivity documents = next(detail, AddClaimAdditionalDocumentActivity.class);
        LinearLayout rows = documents.findViewById(R.id.documents_container);
        assertEquals(1, rows.getChildCount());
        assertEquals("Surat Polisi", text(rows.getChildAt(0), R.id.document_title));
        // Submitting is refused first for the missing photo and then for the unticked consent;
        // each refusal shows its own toast.
        menu(documents, R.id.action_submit_documents);
        assertEquals("Please upload all required documents", ShadowToast.getTextOfLatestToast());
        rows.getChildAt(0).findViewById(R.id.document_image).performClick();
        chooseItem(0);
        takePhoto(documents, "police letter");
        menu(documents, R.id.action_submit_documents);
        assertEquals("Please accept the terms and conditions", ShadowToast.getTextOfLatestToast());
        ((CheckBox) documents.findViewById(R.id.customer_consent_checkbox)).setChecked(true);
        menu(documents, R.id.action_submit_documents);

        // Resubmitting keeps the ticket number.
        assertEquals(number, text(resubmit(next(documents, AddClaimSubmitActivity.class)), R.id.add_claim_ticket_number_text_view));

        Map<String, Object> ticket = server.find("tickets", "number", number);
        List<Map<String, Object>> stored = (List<Map<String, Object>>) ticket.get("damageDocuments");
        // The new document is index 1 because submitClaim stored the bumper photo at index 0. The
        // sub-status is cleared to an empty string.
        assertEquals("Surat Polisi", stored.get(1).get("description"));
        assertTrue(server.file((String) stored.get(1).get("imageUrl")).length > 0);
        assertEquals("", ticket.get("subStatus"));
    }

    /**
     * Covers when a document counts: only a picture actually taken or picked does, and a picked
     * picture appears on the row it was picked for.
     */
    @Test
    public void aDocumentCountsOnlyWithAPictureTakenAndAPickedPictureStaysOnItsOwnRow() throws Exception {
        signIn();
        String number = text(submitClaim(), R.id.add_claim_ticket_number_text_view);
        // A comma-separated list of document names gives one row each: "Surat Polisi,Kwitansi"
        // gives two rows.
        backOffice(number, "status", "processed", "subStatus", "additionalDocumentRequest", "documentNotCompletedWhich", "Surat Polisi,Kwitansi");
        AddClaimAdditionalDocumentActivity documents = additionalDocuments(number);
        LinearLayout rows = documents.findViewById(R.id.documents_container);
        ImageView letter = rows.getChildAt(0).findViewById(R.id.document_image);
        ImageView receipt = rows.getChildAt(1).findViewById(R.id.document_image);
        // The placeholders are kept by identity, so that a changed drawable can be told apart with
        // assertSame.
        Drawable letterPlaceholder = letter.getDrawable();
        Drawable receiptPlaceholder = receipt.getDrawable();
        ((CheckBox) documents.findViewById(R.id.customer_consent_checkbox)).setChecked(true);

        // The camera is closed without a picture.
        letter.performClick();
        chooseItem(0);
        // The camera returns RESULT_CANCELED with no data, so the letter row keeps its
        // placeholder.
        shadowOf(documents).receiveResult(startedForResult(documents).intent, Activity.RESULT_CANCELED, null);
        // The receipt is picked, and the letter's row is tapped before the picture has loaded.
        receipt.performClick();
        // Chooser item 1 picks an existing image. A 960×640 JPEG file is returned as the result's
        // data.
        chooseItem(1);
        shadowOf(documents).receiveResult(startedForResult(documents).intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(jpeg("receipt.jpg", 960, 640))));
        // Tapping the letter row while the receipt loads opens a dialog that is dismissed; the
        // picked image must still land on the receipt row.
        letter.performClick();
        ShadowDialog.getLatestDialog().dismiss();
        // The wait lasts until either image changes. Only the receipt's image may have changed.
        waitFor(() -> letter.getDrawable() != letterPlaceholder || receipt.getDrawable() != receiptPlaceholder);
        assertSame(letterPlaceholder, letter.getDrawable());
        assertNotSame(receiptPlaceholder, receipt.getDrawable());

        // The letter still has no picture, so submitting is refused and the screen stays open.
        menu(documents, R.id.action_submit_documents);
        assertEquals("Please upload all required documents", ShadowToast.getTextOfLatestToast());
        assertFalse(documents.isFinishing());
    }

    /**
     * Covers additional documents sent when the claim profile is gone or belongs to another claim:
     * the success screen still shows this ticket's number and code.
     */
    @Test
    public void additionalDocumentsWithTheClaimProfileGoneOrAnotherClaimsStoredShowTheTicketsNumber() throws Exception {
        signIn();
        String number = text(submitClaim(), R.id.add_claim_ticket_number_text_view);
        String code = (String) server.find("tickets", "number", number).get("verificationCode");
        // The app restarted behind the camera has no profile, or the last new claim's one that it saved.
        AddClaimProfileModel newClaim = StoreManager.getManager().getAddClaimProfile();
        // The loop runs once with no profile stored and once with the new claim's profile, each
        // time after the back office asks for the document again.
        for (AddClaimProfileModel stored : Arrays.asList(null, newClaim)) {
            backOffice(number, "status", "processed", "subStatus", "additionalDocumentRequest", "documentNotCompletedWhich", "Surat Polisi");
            AddClaimAdditionalDocumentActivity documents = additionalDocuments(number);
            // The profile is replaced only after the documents screen has opened, as it would be
            // after a restart behind the camera.
            StoreManager.getManager().setAddClaimProfile(stored);
            ((LinearLayout) documents.findViewById(R.id.documents_container)).getChildAt(0).findViewById(R.id.document_image).performClick();
            chooseItem(0);
            takePhoto(documents, "police letter");
            ((CheckBox) documents.findViewById(R.id.customer_consent_checkbox)).setChecked(true);
            menu(documents, R.id.action_submit_documents);

            AddClaimTicketSuccessActivity success = resubmit(next(documents, AddClaimSubmitActivity.class));
            assertEquals(number, text(success, R.id.add_claim_ticket_number_text_view));
            assertTrue(text(success, R.id.add_claim_ticket_description_text_view).contains(code));
        }
    }

    /**
     * Covers tracking without an account: the server's message appears for a wrong code, and a
     * correct code fetches the documents to complete.
     */
    @Test
    public void trackingShowsTheServersMessageForAWrongCodeAndFetchesTheDocumentsToComplete() throws Exception {
        String number = text(submitClaim(), R.id.add_claim_ticket_number_text_view);
        Map<String, Object> ticket = server.find("tickets", "number", number);
        // With "ktp,damage" the tracked ticket needs both the KTP and the damage photos again.
        backOffice(number, "status", "documentNotCompleted", "documentNotCompletedWhich", "ktp,damage",
                "reasonDescription", "KTP tidak terbaca", "reasonRemarks", "Foto ulang KTP");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.sidebar_claim_tracking_text_view).performClick();
        ClaimTrackingActivity tracking = next(main, ClaimTrackingActivity.class);
        tracking.findViewById(R.id.claim_tracking_submit_button).performClick();
        // An empty ticket number is refused on the field before any request is made.
        assertEquals("Nomor tiket harus diisi", ((EditText) tracking.findViewById(R.id.claim_tracking_ticket_number_edit_text)).getError().toString());

        type(tracking, R.id.claim_tracking_ticket_number_edit_text, number);
        type(tracking, R.id.claim_tracking_verification_code_edit_text, "wrong");
        tracking.findViewById(R.id.claim_tracking_submit_button).performClick();
        // A wrong verification code shows the server's own message.
        assertEquals("Tiket dengan nomor dan kode verifikasi tersebut tidak ditemukan", awaitDialogMessage());
        ShadowDialog.getLatestDialog().dismiss();

        type(tracking, R.id.claim_tracking_verification_code_edit_text, (String) ticket.get("verificationCode"));
        tracking.findViewById(R.id.claim_tracking_submit_button).performClick();
        // The correct code shows a dialog that includes the reason. Its positive button opens the
        // document screen.
        assertTrue(awaitDialogMessage().contains("Alasan: KTP tidak terbaca"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The documents on file are downloaded into the resubmission that the document screen opens.
        AddClaimDocumentActivity documents = next(tracking, AddClaimDocumentActivity.class);
        assertTrue(text(documents, R.id.add_claim_document_header_text_view).contains("KTP tidak terbaca"));
        AddClaimProfileModel profile = StoreManager.getManager().getAddClaimProfile();
        // The resubmission profile holds local copies of the ticket's KTP and damage photos, byte
        // for byte the same as the server's files, along with the damage description.
        assertTrue(profile.isResubmitDocumentNotCompleted());
        assertArrayEquals(server.file((String) ticket.get("ktpImageUrl")), Files.readAllBytes(new File(profile.getKtpImageFilepath()).toPath()));
        Map<String, Object> damage = ((List<Map<String, Object>>) ticket.get("damageDocuments")).get(0);
        assertEquals("Bemper belakang penyok", profile.getDamages().get(0).getDescription());
        assertArrayEquals(server.file((String) damage.get("imageUrl")), Files.readAllBytes(new File(profile.getDamages().get(0).getImageFilepath()).toPath()));
    }

    /**
     * Covers the SPK screen listing the kinds of loss, and the warranty ending fourteen days after
     * the repair.
     */
    @Test
    public void spkListsTheKindsOfLossAndTheWarrantyEndsFourteenDaysAfterTheRepair() throws Exception {
        signIn();
        String number = text(submitClaim(), R.id.add_claim_ticket_number_text_view);
        Date finished = daysAgo(3);
        // The finish time goes in as "yyyy-MM-dd HH:mm:ss" with the US locale. kindOfLoss is sent
        // twice as "name:quantity", giving two loss rows.
        backOffice(number, "status", "finished", "finishedDateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(finished),
                "kindOfLoss", "Bemper belakang:1", "kindOfLoss", "Lampu belakang kiri:2");
        ClaimHistoryDetailActivity detail = openDetail(number);
        waitFor(() -> detail.findViewById(R.id.view_spk_button).getVisibility() == View.VISIBLE);
        detail.findViewById(R.id.view_spk_button).performClick();
        TicketSpkDetailActivity spk = next(detail, TicketSpkDetailActivity.class);
        assertEquals("B1234XYZ", text(spk, R.id.license_plate_text_view));
        RecyclerView losses = spk.findViewById(R.id.rv_ticket_kind_of_loses);
        assertEquals(2, losses.getAdapter().getItemCount());
        // Row 1 is bound directly to read its title and quantity, "Lampu belakang kiri" and "2".
        View loss = bind(losses, 1);
        assertEquals("Lampu belakang kiri", text(loss, R.id.title_text_view));
        assertEquals("2", text(loss, R.id.quantity_text_view));

        detail.findViewById(R.id.ticket_warrant_button).performClick();
        TicketWarrantActivity warrant = next(detail, TicketWarrantActivity.class);
        assertEquals("Aktif", text(warrant, R.id.warranty_status_text_view));
        // The expected end is the finish date plus 14 days. Finished 3 days ago, the warranty ends
        // 11 days from now and is active.
        Calendar end = Calendar.getInstance();
        end.setTime(finished);
        end.add(Calendar.DAY_OF_MONTH, 14);
        assertEquals(CommonUtils.formatDisplayDate(end.getTime()), text(warrant, R.id.warranty_end_date_text_view));

        // A finish 15 days ago puts the end one day in the past, so the warranty shows as not
        // active.
        backOffice(number, "status", "finished", "finishedDateTime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(daysAgo(15)));
        ClaimHistoryDetailActivity later = openDetail(number);
        waitFor(() -> later.findViewById(R.id.ticket_warrant_button).getVisibility() == View.VISIBLE);
        later.findViewById(R.id.ticket_warrant_button).performClick();
        assertEquals("Tidak Aktif", text(next(later, TicketWarrantActivity.class), R.id.warranty_status_text_view));
    }

    /**
     * Covers a partner workshop claim: the unit-in step shows its remark, and the repair step
     * later shows the work in progress with its percentage.
     */
    @Test
    public void aPartnerWorkshopShowsUnitInThenTheWorkInProgress() throws Exception {
        signIn();
        String number = text(submitClaim(), R.id.add_claim_ticket_number_text_view);
        // The ticket is first approved with the partner flag and only then moved into repair; the
        // order follows the back office.
        backOffice(number, "status", "approved", "isMerimenWorkshop", "true");
        backOffice(number, "status", "repairInProgress", "subStatus", "unitIn", "unitInRemarks", "Diterima bengkel");
        ClaimHistoryDetailActivity unitIn = openDetail(number);
        // The detail shows five steps. Unit in is step 1 with its remark at the end, and step 2
        // stays blank until repair work is reported.
        waitFor(() -> ((RecyclerView) unitIn.findViewById(R.id.rv_steps)).getAdapter().getItemCount() == 5);
        assertEquals("Unit in", text(step(unitIn, 1), R.id.status_text_view));
        assertTrue(text(step(unitIn, 1), R.id.remark_text_view).endsWith("Catatan: Diterima bengkel"));
        assertEquals("", text(step(unitIn, 2), R.id.remark_text_view));

        // Work "Pengecatan:Bemper" at 60 percent is shown on step 2 as starting with "Pengecatan
        // (60%)".
        backOffice(number, "status", "repairInProgress", "subStatus", "repair", "workInProgress", "Pengecatan:Bemper", "repairPercentage", "60");
        ClaimHistoryDetailActivity repair = openDetail(number);
        waitFor(() -> ((RecyclerView) repair.findViewById(R.id.rv_steps)).getAdapter().getItemCount() == 5);
        assertTrue(text(step(repair, 2), R.id.remark_text_view).startsWith("Pengecatan (60%)"));
    }

    /**
     * Covers the survey: a "no" answer without a remark stops it, and once the remark is filled
     * the answers are sent.
     */
    @Test
    public void theSurveyStopsANoWithoutRemarkThenSendsTheAnswers() throws Exception {
        AddClaimTicketSuccessActivity success = submitClaim();
        String number = text(success, R.id.add_claim_ticket_number_text_view);
        success.findViewById(R.id.add_claim_ticket_rating_button).performClick();
        SurveyQuestionActivity survey = next(success, SurveyQuestionActivity.class);
        LinearLayout questions = survey.findViewById(R.id.survey_question_container_linear_layout);
        // The questions load from the server, so the wait lasts until three question views exist.
        waitFor(() -> questions.getChildCount() == 3);
        assertEquals("Apakah aplikasi mudah digunakan?", text(questions.getChildAt(0), R.id.survey_question_title_text_view));
        ((RadioButton) questions.getChildAt(0).findViewById(R.id.survey_question_answer_yes)).setChecked(true);
        ((RadioButton) questions.getChildAt(1).findViewById(R.id.survey_question_answer_no)).setChecked(true);
        ((RadioButton) questions.getChildAt(2).findViewById(R.id.survey_question_answer_yes)).setChecked(true);
        EditText remark = questions.getChildAt(1).findViewById(R.id.survey_question_remark_edit_text);
        // Answering "no" shows the remark field, and finishing with it empty sets an error and
        // starts nothing.
        assertEquals(View.VISIBLE, remark.getVisibility());
        menu(survey, R.id.action_finish_survey);
        assertEquals("Remark harus diisi", remark.getError().toString());
        assertNull(shadowOf(survey).peekNextStartedActivity());

        remark.setText("Bengkel terlalu jauh");
        menu(survey, R.id.action_finish_survey);
        // Finishing goes home and stores one answer per question. Answer 1 carries the ticket
        // number, "no" and the remark.
        next(survey, MainActivity.class);
        List<Map<String, Object>> answers = server.list("surveyAnswers");
        assertEquals(3, answers.size());
        assertEquals(number, answers.get(1).get("ticketNumber"));
        assertEquals("no", answers.get(1).get("value"));
        assertEquals("Bengkel terlalu jauh", answers.get(1).get("remark"));
    }

    /**
     * Covers the inbox: its second page loads on scroll, loading stops at the total count, and a
     * claim message opens the history.
     */
    @Test
    public void theInboxLoadsItsSecondPageOnScrollStopsAtTheCountAndTracksAClaim() throws Exception {
        signIn();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.sidebar_inbox_view_all_text_view).performClick();
        InboxActivity inbox = next(main, InboxActivity.class);
        ListView list = inbox.findViewById(R.id.inbox_list_view);
        // Ten messages of thirteen, and a loading row below them.
        waitFor(() -> list.getAdapter().getCount() == 11);
        // Selecting position 10, the loading row, asks for the next page. Idling lets the scroll
        // reach the list.
        list.setSelection(10);
        shadowOf(Looper.getMainLooper()).idle();
        // The three remaining messages arrive and the loading row goes away, giving 13 rows, the
        // server's full count.
        waitFor(() -> list.getAdapter().getCount() == 13);
        assertEquals("Pengajuan Klaim Telah Diterima #1", text(list.getAdapter().getView(12, null, list), R.id.li_inbox_message_title_text_view));

        View promo = list.getAdapter().getView(0, null, list);
        // Only claim messages carry the tagged track and rate buttons: the promo has no track
        // button and the reminder has no rate button.
        assertNull(promo.findViewWithTag("trackButton"));
        View reminder = list.getAdapter().getView(1, null, list);
        assertNull(reminder.findViewWithTag("rateButton"));
        View received = list.getAdapter().getView(2, null, list);
        assertEquals("Pengajuan Klaim Telah Diterima #11", text(received, R.id.li_inbox_message_title_text_view));
        received.findViewWithTag("trackButton").performClick();
        next(inbox, ClaimHistoryActivity.class);
    }


    // Helpers: the screens as a user drives them, and the back office.

    /** A collision claim with a KTP and one damage photo, sent from the submit screen. */
    private static AddClaimTicketSuccessActivity submitClaim() throws Exception {
        // Writes the KTP and damage files with known bytes, so that uploads can be compared with
        // the server's copies. The profile is then filled in, and the claim is sent from the
        // submit screen.
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File ktp = new File(dir, "budi-ktp.jpg");
        File damage = new File(dir, "budi-bumper.jpg");
        Files.write(ktp.toPath(), "ktp of budi".getBytes(StandardCharsets.UTF_8));
        Files.write(damage.toPath(), "dented bumper".getBytes(StandardCharsets.UTF_8));
        AddClaimProfileModel profile = storeCollisionClaim(1);
        profile.setKtpImageFilepath(ktp.getAbsolutePath());
        AddClaimProfileDamageModel bumper = new AddClaimProfileDamageModel();
        bumper.setImageFilepath(damage.getAbsolutePath());
        bumper.setDescription("Bemper belakang penyok");
        profile.getDamages().add(bumper);
        AddClaimSubmitActivity submit = Robolectric.buildActivity(AddClaimSubmitActivity.class).setup().get();
        submit.findViewById(R.id.add_claim_submit_submit_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return next(submit, AddClaimTicketSuccessActivity.class);
    }

    /** The back office sets the ticket's fields (pairs of name and value). */
    private static void backOffice(String number, String... fields) throws IOException {
        // Builds a form body from name and value pairs, with an ampersand before every pair but
        // the first. For example ("status","finished","subStatus","repair") gives
        // "status=finished&subStatus=repair". An odd number of arguments makes fields[i + 1] throw
        // ArrayIndexOutOfBoundsException.
        StringBuilder body = new StringBuilder();
        for (int i = 0; i < fields.length; i += 2) {
            body.append(i == 0 ? "" : "&").append(URLEncoder.encode(fields[i], "UTF-8")).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
        }
        // Posts to the server's back-office path for this ticket number and fails the test unless
        // the reply is 200.
        HttpURLConnection connection = (HttpURLConnection) new URL(server.base() + "/backoffice/tickets/" + number).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        connection.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, connection.getResponseCode());
    }

    /** The detail screen as the history opens it. */
    private static ClaimHistoryDetailActivity openDetail(String number) {
        // The history passes a map from incident keys to labels. Here only "collision" is mapped,
        // to "Tabrakan".
        HashMap<String, String> incidentTypes = new HashMap<>();
        incidentTypes.put("collision", "Tabrakan");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClaimHistoryDetailActivity.class)
                .putExtra("ticketNumber", number).putExtra("incidentTypes", incidentTypes);
        return Robolectric.buildActivity(ClaimHistoryDetailActivity.class, intent).setup().get();
    }

    /** The documents screen that the detail's update step opens for the extra documents asked for. */
    private static AddClaimAdditionalDocumentActivity additionalDocuments(String number) throws Exception {
        // Waits for the four steps that an additional-document request gives, then taps the update
        // button on step 2.
        ClaimHistoryDetailActivity detail = openDetail(number);
        waitFor(() -> ((RecyclerView) detail.findViewById(R.id.rv_steps)).getAdapter().getItemCount() == 4);
        step(detail, 2).findViewById(R.id.update_button).performClick();
        return next(detail, AddClaimAdditionalDocumentActivity.class);
    }

    /** A step row of the detail screen, bound. */
    private static View step(ClaimHistoryDetailActivity detail, int position) {
        return bind(detail.findViewById(R.id.rv_steps), position);
    }

    /**
     * Creates and binds a holder from the adapter without layout, so any position can be read even
     * if it would be off screen.
     */
    private static View bind(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.getAdapter().createViewHolder(list, list.getAdapter().getItemViewType(position));
        list.getAdapter().bindViewHolder(holder, position);
        return holder.itemView;
    }
}
