package com.solsarel.autocillin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.chaos.view.PinView;
import com.koushikdutta.ion.Ion;
import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.AddClaimProfileModel;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

/**
 * Runs the app under Robolectric against stubs/server started in this JVM, on the port that the
 * app's api_base_url names, with its data back at the seed and a fresh StoreManager per test;
 * holds the helpers with which every test drives the screens.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestCase {
    protected static StubServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) {
            server = new StubServer(Paths.get("stubs/server/data.json"));
            server.start(Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).getPort());
        }
        server.reset();
        Field singleton = StoreManager.class.getDeclaredField("storeManager");
        singleton.setAccessible(true);
        singleton.set(null, null);
        // FileProvider keeps the files folder of the first test; each test has a folder of its own.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // Ion keeps an earlier test's requests in flight when their answers were posted to that
        // test's looper; dropping them keeps a cancelAll of this test to its own requests.
        Field inFlight = Ion.class.getDeclaredField("inFlight");
        inFlight.setAccessible(true);
        ((Map<?, ?>) inFlight.get(Ion.getDefault(RuntimeEnvironment.getApplication()))).clear();
    }

    /** Runs the main looper until the condition holds: answers arrive from other threads. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            Thread.sleep(20);
        }
    }

    /** The message of the message dialog shown last (not a progress dialog), or null when none is showing. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing() || dialog instanceof ProgressDialog) return null;
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** Waits for a dialog with a message and gives that message. */
    protected static String awaitDialogMessage() throws InterruptedException {
        waitFor(() -> dialogMessage() != null);
        return dialogMessage();
    }

    // Helpers: the screens as a user drives them.

    /** The intent of the screen started last, once it is one of the type (one stack for all activities). */
    protected static Intent started(Activity from, Class<?> type) throws InterruptedException {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null
                && shadowOf(from).peekNextStartedActivity().getComponent().getClassName().equals(type.getName()));
        return shadowOf(from).getNextStartedActivity();
    }

    /** The activity that from started, built from its intent. */
    protected static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        return Robolectric.buildActivity(type, started(from, type)).setup().get();
    }

    /** The start for a result (camera, photo picker) made last; the same start is also kept among all starts. */
    protected static ShadowActivity.IntentForResult startedForResult(Activity activity) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).getNextStartedActivity(); // the same start, in the list of all starts
        return started;
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    protected static void menu(Activity activity, int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps an item of the list dialog showing last. */
    protected static void chooseItem(int index) {
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Picks the day that many days from today in the date dialog showing last. */
    protected static void pickDate(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void pickTime(int hour, int minute) {
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera app: writes the content where the screen asked, then returns OK. */
    protected static void takePhoto(Activity activity, String content) throws Exception {
        ShadowActivity.IntentForResult capture = startedForResult(activity);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(activity.getFilesDir(), output.getLastPathSegment()).toPath(), content.getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A picture of that size written as a JPEG in the cache folder, the way a camera app would leave it. */
    protected static File jpeg(String name, int width, int height) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff2167ae);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
        }
        return file;
    }

    /** A fresh SignInActivity with the email and password typed in and its sign-in button tapped. */
    protected static SignInActivity submitSignIn(String email, String password) {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        type(signIn, R.id.sign_in_email_edit_text, email);
        type(signIn, R.id.sign_in_password_edit_text, password);
        signIn.findViewById(R.id.sign_in_sign_in_button).performClick();
        return signIn;
    }

    /** Signs in through SignInActivity as far as the OTPActivity it starts. */
    protected static OTPActivity signInUntilOtp(String email, String password) throws Exception {
        return next(submitSignIn(email, password), OTPActivity.class);
    }

    protected static void enterOtp(OTPActivity otp, String code) {
        ((PinView) otp.findViewById(R.id.pinview)).setText(code);
        otp.findViewById(R.id.submit_otp).performClick();
    }

    protected static String mailedOtp(String email) {
        Map<String, Object> otp = server.find("otps", "email", email);
        return (String) otp.get("code");
    }

    /** Signs budi in through SignInActivity and OTPActivity, as a user does, and waits for the session. */
    protected static void signIn() throws Exception {
        signIn("budi@example.com", "rahasia123");
    }

    protected static void signIn(String email, String password) throws Exception {
        enterOtp(signInUntilOtp(email, password), mailedOtp(email));
        waitFor(() -> !StoreManager.getManager().getAccessToken().equals(""));
    }

    protected static Date daysAgo(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -days);
        return day.getTime();
    }

    /** Budi's collision claim as the incident form leaves it, stored as the chosen claim; its documents are the caller's. */
    protected static AddClaimProfileModel storeCollisionClaim(int daysAgo) {
        AddClaimProfileModel profile = new AddClaimProfileModel();
        profile.setName("Budi Santoso");
        profile.setEmail("budi@example.com");
        profile.setHandphone1("081234567890");
        profile.setDriverName("Budi Santoso");
        profile.setCarLicenseNumber("B1234XYZ");
        profile.setIncidentType("collision");
        Date incident = daysAgo(daysAgo);
        profile.setIncidentDate(incident);
        profile.setIncidentTime(incident);
        profile.setIncidentRegionId(1);
        profile.setIncidentDescription("Ditabrak dari belakang");
        StoreManager.getManager().getAddClaimProfiles().add(profile);
        StoreManager.getManager().setAddClaimProfile(profile);
        StoreManager.getManager().setSelectedAddClaimProfileIndex(0);
        return profile;
    }

    /** Ticket CLM2601010001 waiting on the server for documents, and the stored profile that resubmits it. */
    protected static AddClaimProfileModel storeResubmission() {
        Map<String, Object> ticket = new LinkedHashMap<>();
        ticket.put("number", "CLM2601010001");
        ticket.put("verificationCode", "123456");
        ticket.put("status", "documentNotCompleted");
        ticket.put("ktpImageUrl", "");
        server.list("tickets").add(ticket);
        AddClaimProfileModel profile = new AddClaimProfileModel();
        profile.setResubmitDocumentNotCompleted(true);
        profile.setTicketNumber("CLM2601010001");
        profile.setVerificationCode("123456");
        StoreManager.getManager().setAddClaimProfile(profile);
        return profile;
    }

    /** Sends a resubmission's documents from the submit screen and closes their receipt: the success screen. */
    protected static AddClaimTicketSuccessActivity resubmit(AddClaimSubmitActivity submit) throws InterruptedException {
        submit.findViewById(R.id.add_claim_submit_submit_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Dokumen sudah berhasil dikirim", awaitDialogMessage());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return next(submit, AddClaimTicketSuccessActivity.class);
    }
}
