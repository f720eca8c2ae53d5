/*
 * Drives the claim screens under Robolectric against the server held by ServerTestCase. Each path
 * starts from a stored claim profile and runs through photo upload or the Camcom web capture. It
 * ends on the success, failed or over-time screen. Each test first stores a profile with
 * storeClaim, plus a session from signInWithoutTheScreens for the Camcom path, then follows the
 * started screens with next. pick feeds a photo into a field by tapping its end icon and answering
 * the picker with a file URI. Filed tickets are read back from the server's "tickets" list and
 * their damageDocuments checked, while StoreManager's singleton profile is asserted on directly.
 */
package com.solsarel.autocillin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.ViewPager;

import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.AddClaimProfileModel;
import com.solsarel.autocillin.models.CustomerAccountModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import stubserver.Json;

public class PhotoClaimTest extends ServerTestCase {
    /**
     * Order matters: the first test expects the uploaded descriptions in this same order, and the
     * second picks only the first seven, leaving the rear-left side unpicked.
     */
    private static final int[] SIDES = {R.id.front_edit_text, R.id.rear_edit_text, R.id.right_edit_text, R.id.left_edit_text,
            R.id.front_right_edit_text, R.id.front_left_edit_text, R.id.rear_right_edit_text, R.id.rear_left_edit_text};

    @Test
    public void photoClaimFromTheDocumentsToTheSuccessScreenPutsEveryPhotoOnTheTicket() throws Exception {
        // One day ago keeps the incident inside the window; the over-time test stores six days and
        // gets the notice instead.
        storeClaim(1);
        // Choice 1 leads to the photo upload screen, while choice 2 in the Camcom tests leads to
        // the vehicle capture screen.
        AddClaimUploadPhotoActivity upload = next(documentsNext(), 1, AddClaimUploadPhotoActivity.class);

        // The required shots' examples, paged one by one.
        upload.findViewById(R.id.mandatory_photo_image_button).performClick();
        // Runs the posted fragment transaction so the dialog can be looked up by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment slider = (DialogFragment) upload.getSupportFragmentManager().findFragmentByTag("ImageSliderDialog");
        ViewPager pages = slider.requireView().findViewById(R.id.view_pager);
        // Eight example pages; the right arrow then moves the pager from item 0 to item 1.
        assertEquals(8, pages.getAdapter().getCount());
        assertEquals("Foto Tampak depan", text(slider.requireView(), R.id.title_text_view));
        slider.requireView().findViewById(R.id.right_arrow).performClick();
        assertEquals(1, pages.getCurrentItem());
        slider.requireView().findViewById(R.id.dialog_close_button).performClick();
        // Idling again lets the dismissal go through before checking that the tag no longer finds
        // the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(upload.getSupportFragmentManager().findFragmentByTag("ImageSliderDialog"));

        // 1920x1080 is exactly the minimum resolution named in the second test's message, and
        // landscape.
        File photo = jpeg("photo.jpg", 1920, 1080);
        for (int side : SIDES) pick(upload, side, photo);
        pick(upload, R.id.odometer_edit_text, photo);
        // A filled field shows its label plus ".jpg", while an empty one shows the bare label, as
        // the second test checks.
        assertEquals("Tampak depan.jpg", text(upload, R.id.front_edit_text));
        upload.findViewById(R.id.next_button).performClick();

        AddClaimUploadAdditionalPhotoActivity additional = next(upload, AddClaimUploadAdditionalPhotoActivity.class);
        pick(additional, R.id.front_bumper_edit_text, photo);
        pick(additional, R.id.hood_edit_text, photo);
        pick(additional, R.id.trunk_hood_edit_text, photo);
        // Tapping the end icon of a filled field clears it, so the trunk hood is missing from the
        // ticket's descriptions below.
        endIcon(additional, R.id.trunk_hood_edit_text); // taken away again
        assertEquals("Kap bagasi", text(additional, R.id.trunk_hood_edit_text));
        additional.findViewById(R.id.submit_button).performClick();

        AddClaimTicketSuccessActivity success = next(additional, AddClaimTicketSuccessActivity.class);
        // The ticket is found by the number the success screen shows.
        Map<String, Object> ticket = server.find("tickets", "number", text(success, R.id.add_claim_ticket_number_text_view));
        assertEquals("collision", ticket.get("incidentType"));
        assertTrue(server.file((String) ticket.get("stnkImageUrl")).length > 0);
        List<String> descriptions = new ArrayList<>();
        for (Map<String, Object> document : documents(ticket)) {
            descriptions.add((String) document.get("description"));
            // Half the picked file's size lets the stored copy differ in size from the original
            // while still ruling out a near-empty upload.
            assertTrue(server.file((String) document.get("imageUrl")).length > photo.length() / 2);
        }
        // Eleven entries: the eight sides in SIDES order, the odometer, then the two additional
        // shots still picked.
        assertEquals(Arrays.asList("front", "rear", "right", "left", "frontRight", "frontLeft", "rearRight", "rearLeft",
                "odometer", "frontBumper", "hood"), descriptions);
    }

    @Test
    public void uploadRefusesLargeWrongNamedSmallAndPortraitPicturesAndListsTheMissingSides() throws Exception {
        storeClaim(1);
        AddClaimUploadPhotoActivity upload = Robolectric.buildActivity(AddClaimUploadPhotoActivity.class).setup().get();
        File large = new File(RuntimeEnvironment.getApplication().getCacheDir(), "large.jpg");
        // 4 * 1024 * 1024 = 4,194,304 zero bytes, over the 3MB limit; the size message comes back
        // even though the bytes are no image.
        Files.write(large.toPath(), new byte[4 * 1024 * 1024]);
        pick(upload, R.id.front_edit_text, large);
        assertEquals("File terlalu besar! Maksimum 3MB", dialogMessage());
        // A real JPEG under a .gif name is refused on its name.
        pick(upload, R.id.front_edit_text, jpeg("photo.gif", 1920, 1080));
        assertEquals("Format tidak valid! Hanya mendukung JPEG/PNG", dialogMessage());
        pick(upload, R.id.front_edit_text, jpeg("small.jpg", 1280, 720));
        assertEquals("Resolusi gambar terlalu kecil! Minimum 1920x1080", dialogMessage());
        // 1921 is one pixel taller than 1920 wide: the smallest portrait that still passes the
        // resolution check.
        pick(upload, R.id.front_edit_text, jpeg("portrait.jpg", 1920, 1921));
        assertEquals("Orientasi gambar harus landscape", dialogMessage());
        assertEquals("Tampak depan", text(upload, R.id.front_edit_text));
        // After four refusals the front path in the profile is still empty.
        assertEquals("", StoreManager.getManager().getAddClaimProfile().getFrontImageFilePath());

        // Seven sides, one of them taken away again: both missing ones are named.
        File photo = jpeg("photo.jpg", 1920, 1080);
        // Indexes 0 to 6 pick every side but SIDES[7], the rear left; clearing the front then
        // leaves two gaps, named one per line in SIDES order.
        for (int i = 0; i < 7; i++) pick(upload, SIDES[i], photo);
        endIcon(upload, R.id.front_edit_text);
        upload.findViewById(R.id.next_button).performClick();
        assertEquals("Foto Depan harus diisi\nFoto Belakang Kiri harus diisi", dialogMessage());
        // No screen is started while sides are missing.
        assertNull(shadowOf(upload).peekNextStartedActivity());
    }

    @Test
    public void photosPickedBeforeARotationStayPickedOnBothScreens() throws Exception {
        storeClaim(1);
        File photo = jpeg("photo.jpg", 1920, 1080);
        ActivityController<AddClaimUploadPhotoActivity> upload = Robolectric.buildActivity(AddClaimUploadPhotoActivity.class).setup();
        pick(upload.get(), R.id.front_edit_text, photo);
        // recreate destroys and rebuilds the screen as a rotation does; the filled field comes
        // back from the stored path.
        upload.recreate();
        assertEquals("Tampak depan.jpg", text(upload.get(), R.id.front_edit_text));
        assertFalse(StoreManager.getManager().getAddClaimProfile().getFrontImageFilePath().isEmpty());
        endIcon(upload.get(), R.id.front_edit_text); // its icon still takes it away
        assertEquals("Tampak depan", text(upload.get(), R.id.front_edit_text));

        ActivityController<AddClaimUploadAdditionalPhotoActivity> additional = Robolectric.buildActivity(AddClaimUploadAdditionalPhotoActivity.class).setup();
        pick(additional.get(), R.id.hood_edit_text, photo);
        additional.recreate();
        // Only the stored hood path is checked for the additional screen after its rebuild.
        assertFalse(StoreManager.getManager().getAddClaimProfile().getHoodImagePath().isEmpty());
    }

    @Test
    public void aPictureWhoseCopyFailsLeavesItsFieldEmptyAndTheClaimStillGoesThrough() throws Exception {
        storeClaim(1);
        // A GIF under a .jpg name passes the checks, but its copy cannot take the EXIF tags.
        File gif = new File(RuntimeEnvironment.getApplication().getCacheDir(), "gif.jpg");
        // 1920x1080 so the picture meets the resolution and orientation checks.
        ImageIO.write(new BufferedImage(1920, 1080, BufferedImage.TYPE_BYTE_INDEXED), "gif", gif);
        AddClaimUploadPhotoActivity upload = Robolectric.buildActivity(AddClaimUploadPhotoActivity.class).setup().get();
        pick(upload, R.id.odometer_edit_text, gif);
        assertEquals("Foto tidak berhasil disimpan. Silakan coba lagi.", dialogMessage());
        // After the failed copy the odometer field keeps its bare label.
        assertEquals("Foto Odometer", text(upload, R.id.odometer_edit_text));
        File photo = jpeg("photo.jpg", 1920, 1080);
        for (int side : SIDES) pick(upload, side, photo);
        upload.findViewById(R.id.next_button).performClick();

        AddClaimUploadAdditionalPhotoActivity additional = next(upload, AddClaimUploadAdditionalPhotoActivity.class);
        pick(additional, R.id.hood_edit_text, gif);
        assertEquals("Kap mesin", text(additional, R.id.hood_edit_text));
        additional.findViewById(R.id.submit_button).performClick();
        AddClaimTicketSuccessActivity success = next(additional, AddClaimTicketSuccessActivity.class);
        // Eight documents, one per side, since the odometer and hood copies both failed and added
        // nothing.
        assertEquals(SIDES.length, documents(server.find("tickets", "number", text(success, R.id.add_claim_ticket_number_text_view))).size());
    }

    @Test
    public void camcomPageCompletionMarksTheCaptureAndFilesTheTicketWithItsPhotos() throws Exception {
        // The Camcom path runs with a session in StoreManager; the ticket's accountId is checked
        // against 1 below.
        signInWithoutTheScreens();
        storeClaim(1);
        AddClaimVehicleActivity vehicle = next(documentsNext(), 2, AddClaimVehicleActivity.class);
        // The page returned by capture must carry this number, handed to the screen as the
        // "ticket_number" extra.
        String number = vehicle.getIntent().getStringExtra("ticket_number");
        String page = capture(vehicle, 2);
        assertTrue(page.contains("AndroidBridge.UpdateCompletionStatus(") && page.contains(number));

        // Reporting "completed" through the bridge is what files the ticket and opens the success
        // screen.
        completeCapture(vehicle);
        AddClaimTicketSuccessActivity success = next(vehicle, AddClaimTicketSuccessActivity.class);
        assertEquals(number, text(success, R.id.add_claim_ticket_number_text_view));
        Map<String, Object> ticket = server.find("tickets", "number", number);
        assertEquals(1L, ticket.get("accountId"));
        List<Map<String, Object>> documents = documents(ticket);
        // One document per photo sent through the page's form, the first described as "camcom".
        assertEquals(2, documents.size());
        assertEquals("camcom", documents.get(0).get("description"));
        assertTrue(server.file((String) documents.get(1).get("imageUrl")).length > 0);
        // Once the ticket is filed, the stored profile's incident type is emptied.
        assertEquals("", StoreManager.getManager().getAddClaimProfiles().get(0).getIncidentType());
    }

    @Test
    public void submitWithoutTheServerLeadsToTheFailedScreenWhoseRetryFilesTheTicket() throws Exception {
        signInWithoutTheScreens();
        storeClaim(1);
        // A fixed number lets the retry's ticket be found on the server by it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddClaimVehicleActivity.class).putExtra("ticket_number", "CLM260801120000");
        AddClaimVehicleActivity vehicle = Robolectric.buildActivity(AddClaimVehicleActivity.class, intent).setup().get();
        capture(vehicle, 1);
        // The completion fails while the server is down; the server is back up before the retry is
        // tapped below.
        AddClaimFailedActivity failed = withTheServerStopped(() -> {
            completeCapture(vehicle);
            return next(vehicle, AddClaimFailedActivity.class);
        });
        // The failure text carries the host the refused connection was made to.
        assertTrue(text(failed, R.id.failed_description).contains("127.0.0.1"));
        failed.findViewById(R.id.close_button).performClick();
        Intent home = shadowOf(failed).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // New task plus clear task makes the home screen replace the whole claim back stack.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, home.getFlags());

        failed.findViewById(R.id.retry_button).performClick();
        AddClaimTicketSuccessActivity success = next(failed, AddClaimTicketSuccessActivity.class);
        assertEquals("CLM260801120000", text(success, R.id.add_claim_ticket_number_text_view));
        Map<String, Object> ticket = server.find("tickets", "number", "CLM260801120000");
        assertEquals("submitted", ticket.get("status"));
        assertEquals(1, documents(ticket).size()); // the page's photo, though its capture was never marked done
    }

    @Test
    public void aCamcomResubmissionWithoutTheServerLeadsToTheFailedScreenWhoseRetrySendsTheDocuments() throws Exception {
        signInWithoutTheScreens();
        // A ticket waiting for its KTP, and the resubmission's profile with a new one.
        storeResubmission().setKtpImageFilepath(jpeg("ktp.jpg", 960, 640).getPath());
        Map<String, Object> ticket = server.find("tickets", "number", "CLM2601010001");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AddClaimVehicleActivity.class).putExtra("ticket_number", "CLM2601010001");
        AddClaimVehicleActivity vehicle = Robolectric.buildActivity(AddClaimVehicleActivity.class, intent).setup().get();
        capture(vehicle, 1);
        AddClaimFailedActivity failed = withTheServerStopped(() -> {
            completeCapture(vehicle);
            AddClaimFailedActivity first = next(vehicle, AddClaimFailedActivity.class);
            assertTrue(text(first, R.id.failed_description).contains("127.0.0.1"));
            // A retry while the server is still down ends on a second failed screen.
            first.findViewById(R.id.retry_button).performClick();
            return next(first, AddClaimFailedActivity.class);
        });
        assertTrue(text(failed, R.id.failed_description).contains("127.0.0.1"));
        failed.findViewById(R.id.retry_button).performClick();
        // With the server back, the retry of a resubmission ends in a dialog on the failed screen,
        // not in a new screen.
        assertEquals("Dokumen sudah berhasil dikirim", awaitDialogMessage());
        assertTrue(server.file((String) ticket.get("ktpImageUrl")).length > 0);
        assertEquals("submitted", ticket.get("status"));

        // Opened with no failure text, the screen shows without a retry.
        Intent noText = new Intent(RuntimeEnvironment.getApplication(), AddClaimFailedActivity.class).putExtra("ticket_number", "CLM2601010001");
        // Without a failure text the retry button is hidden.
        assertEquals(View.GONE, Robolectric.buildActivity(AddClaimFailedActivity.class, noText).setup().get().findViewById(R.id.retry_button).getVisibility());
    }

    @Test
    public void documentsOfAnIncidentPastFiveDaysShowTheOverTimeNotice() throws Exception {
        // Six days ago is past five; the -1 choice skips the method dialog, since none is offered.
        storeClaim(6);
        AddClaimOverTimeActivity notice = next(documentsNext(), -1, AddClaimOverTimeActivity.class);
        notice.findViewById(R.id.ok_button).performClick();
        // OK only finishes the notice.
        assertTrue(notice.isFinishing());
    }

    // Helpers: the state before the screens, and the screens as a user drives them.

    /** A new claim's profile as the incident form leaves it, with its three documents. */
    private static void storeClaim(int daysAgo) throws Exception {
        AddClaimProfileModel profile = storeCollisionClaim(daysAgo);
        profile.setPolicyNumber("POL-2026-0001");
        // These three documents are set as paths at 960x640, under the upload minimum, so they
        // skip the pickers' checks.
        profile.setKtpImageFilepath(jpeg("ktp.jpg", 960, 640).getPath());
        profile.setSimImageFilepath(jpeg("sim.jpg", 960, 640).getPath());
        profile.setStnkImageFilepath(jpeg("stnk.jpg", 960, 640).getPath());
    }

    /** Runs the steps with the server stopped, and starts it again on its port whatever they do. */
    private static <T> T withTheServerStopped(Callable<T> steps) throws Exception {
        // The port comes from the app's base URL so the restarted server listens where the app
        // connects.
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).getPort();
        server.stop();
        try {
            return steps.call();
        } finally {
            // Restarting in finally keeps the server up for the retries and later tests even if a
            // step throws.
            server.start(port);
        }
    }

    /** Budi's session as the sign-in leaves it, handed out by the server without the screens. */
    private static void signInWithoutTheScreens() {
        Map<String, Object> account = server.find("accounts", "email", "budi@example.com");
        // The access token is handed out by the server for the account found by email.
        StoreManager.getManager().setAccessToken(server.signIn(account));
        // The account map is written to JSON and read back with the app's Gson, so StoreManager
        // holds a CustomerAccountModel.
        StoreManager.getManager().setAccount(StoreManager.getManager().getGson().fromJson(Json.write(account), CustomerAccountModel.class));
    }

    /** The documents screen of the stored claim, its Next tapped. */
    private static AddClaimDocumentActivity documentsNext() {
        AddClaimDocumentActivity documents = Robolectric.buildActivity(AddClaimDocumentActivity.class).setup().get();
        menu(documents, R.id.action_add_claim_document_next);
        return documents;
    }

    /** Chooses how the vehicle is photographed (-1: no choice is offered), then the screen that opens. */
    private static <T extends Activity> T next(AddClaimDocumentActivity documents, int choice, Class<T> type) throws Exception {
        // A negative choice skips chooseItem, for claims where no method dialog appears.
        if (choice >= 0) chooseItem(choice);
        return next(documents, type);
    }

    private static void endIcon(Activity screen, int editText) {
        ((View) screen.findViewById(editText).getParent().getParent()).findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        // Runs whatever the icon tap posted, such as starting the picker or clearing the field.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the field's icon and picks the file in the photo picker. */
    private static void pick(AppCompatActivity screen, int editText, File file) {
        endIcon(screen, editText);
        // The picker is the last screen started for a result from the icon tap.
        ShadowActivity.IntentForResult picker = startedForResult(screen);
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // The screens name each copy by the clock's milliseconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    }

    /** Waits for the Camcom page in the WebView, then sends photos with its form, as the page does. */
    private static String capture(AddClaimVehicleActivity vehicle, int photos) throws Exception {
        WebView webView = vehicle.findViewById(R.id.webview);
        // The WebView is handed its URL only after the screen has set it up, so the test waits for
        // it.
        waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
        String url = shadowOf(webView).getLastLoadedUrl();
        OkHttpClient http = new OkHttpClient();
        String page;
        // The page is fetched with a plain HTTP GET so the test can check what it calls and
        // embeds.
        try (okhttp3.Response response = http.newCall(new Request.Builder().url(url).build()).execute()) {
            page = response.body().string();
        }
        MultipartBody.Builder form = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (int i = 0; i < photos; i++) {
            // Each photo goes under the field "photos[]" as camcom0.jpg, camcom1.jpg and so on,
            // 1920x1080 each.
            form.addFormDataPart("photos[]", "photo" + i + ".jpg", RequestBody.create(MediaType.parse("image/jpeg"), jpeg("camcom" + i + ".jpg", 1920, 1080)));
        }
        try (okhttp3.Response response = http.newCall(new Request.Builder().url(url).post(form.build()).build()).execute()) {
            // A 200 means the server took the form's photos.
            assertEquals(200, response.code());
        }
        return page;
    }

    /** The page's call to the app, made on another thread as the WebView makes it. */
    private static void completeCapture(AddClaimVehicleActivity vehicle) throws Exception {
        WebView webView = vehicle.findViewById(R.id.webview);
        // The object registered under "AndroidBridge", the name the page's script calls.
        AddClaimVehicleActivity.AndroidBridge bridge = (AddClaimVehicleActivity.AndroidBridge) shadowOf(webView).getJavascriptInterface("AndroidBridge");
        // join waits for the call to finish, so the screen it starts is there when next looks for
        // it.
        Thread page = new Thread(() -> bridge.UpdateCompletionStatus("completed"));
        page.start();
        page.join();
    }

    @SuppressWarnings("unchecked")
    private static List<Map<String, Object>> documents(Map<String, Object> ticket) {
        // The ticket's damageDocuments list, cast as the server returns it.
        return (List<Map<String, Object>>) ticket.get("damageDocuments");
    }
}
