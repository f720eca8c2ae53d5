package com.solsarel.autocillin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.core.content.FileProvider;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.solsarel.autocillin.classes.APIClient;
import com.solsarel.autocillin.classes.StoreManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

/** Sign-up with photos and password change, driven through the app's screens against stubs/server. */
public class AccountTest extends ServerTestCase {
    /** Opens SignUpActivity through SignInActivity's sign-up link. */
    private static SignUpActivity openSignUp() throws InterruptedException {
        // setup() takes the activity through create, start and resume, so its views and click
        // handlers are live before the link is clicked.
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        signIn.findViewById(R.id.sign_in_sign_up_text_view).performClick();
        return next(signIn, SignUpActivity.class);
    }

    /**
     * Fills the fields the tests need, with a fixed name and phone and a plate split in three
     * parts. The plate B, 5678, CD is expected back joined as B5678CD.
     */
    private static void fillForm(SignUpActivity signUp, String email, String password, String confirmation) {
        type(signUp, R.id.sign_up_email_edit_text, email);
        type(signUp, R.id.sign_up_password_edit_text, password);
        type(signUp, R.id.sign_up_confirm_password_edit_text, confirmation);
        type(signUp, R.id.sign_up_name_edit_text, "Dewi Lestari");
        type(signUp, R.id.sign_up_handphone1_edit_text, "081311112222");
        type(signUp, R.id.sign_up_car_license_number_first_edit_text, "B");
        type(signUp, R.id.sign_up_car_license_number_middle_edit_text, "5678");
        type(signUp, R.id.sign_up_car_license_number_last_edit_text, "CD");
    }

    /** Submits the form and agrees in the consent dialog. */
    private static void submitAndAgree(SignUpActivity signUp) {
        signUp.findViewById(R.id.sign_up_submit_button).performClick();
        // The consent dialog is the latest alert after a submit; its positive button is what sends
        // the request. The validation test shows this by finding no dialog and no account when
        // validation fails.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Taps a photo and picks an entry of the "Pilih Foto" dialog; gives the activity it starts for a result. */
    private static ShadowActivity.IntentForResult choosePhoto(SignUpActivity signUp, int imageViewId, int option) {
        signUp.findViewById(imageViewId).performClick();
        // Item 0 starts the camera and item 1 the photo picker, as the avatar and STNK steps show.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        return startedForResult(signUp);
    }

    /** Waits until the screen has written its resized copy over the photo it was given. */
    private static byte[] awaitResized(String path, byte[] given) throws Exception {
        File file = new File(path);
        // Polls until the file exists and its bytes differ from given. With an empty array as
        // given, any non-empty file ends the wait.
        waitFor(() -> {
            try {
                return file.exists() && !Arrays.equals(given, Files.readAllBytes(file.toPath()));
            } catch (IOException e) {
                // The lambda cannot throw a checked IOException, so it is wrapped in an
                // AssertionError, which fails the test.
                throw new AssertionError(e);
            }
        });
        return Files.readAllBytes(file.toPath());
    }

    private static byte[] download(String url) throws Exception {
        // applyAPIKey is applied first so that the served URL can be fetched, and the bytes can be
        // compared with the ones uploaded.
        try (InputStream in = new URL(APIClient.applyAPIKey(url)).openStream()) {
            return in.readAllBytes();
        }
    }

    @Test
    public void signUpWithTwoPhotosCreatesAnAccountThatSignsIn() throws Exception {
        // The home is set up and then paused and stopped, as if it were behind the sign-in
        // screens. It is restarted later to check that it shows the new account.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup().pause().stop();
        SignUpActivity signUp = openSignUp();
        String documents = RuntimeEnvironment.getApplication().getFilesDir().getAbsolutePath();

        // Avatar by camera: the camera writes to the file the screen hands it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ShadowActivity.IntentForResult camera = choosePhoto(signUp, R.id.sign_up_avatar_image_view, 0);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The screen keeps the path it will read the photo from on the image view's tag. The
        // camera intent must point, through the FileProvider, at that same file.
        String avatarPath = ((SignUpActivity.ImageViewData) signUp.findViewById(R.id.sign_up_avatar_image_view).getTag()).filePath;
        assertEquals(FileProvider.getUriForFile(signUp, "com.solsarel.autocillin.fileprovider", new File(avatarPath)),
                camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        byte[] shot = Files.readAllBytes(jpeg("shot.jpg", 1200, 900).toPath());
        // Acts as the camera by writing a 1200x900 JPEG into that file before delivering
        // RESULT_OK.
        Files.write(new File(avatarPath).toPath(), shot);
        shadowOf(signUp).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // avatar holds the resized bytes the screen produced, which are compared later with what
        // the server serves.
        byte[] avatar = awaitResized(avatarPath, shot);

        // STNK from the photo picker.
        File picked = jpeg("gallery.jpg", 1600, 1000);
        ShadowActivity.IntentForResult picker = choosePhoto(signUp, R.id.sign_up_stnk_image_view, 1);
        shadowOf(signUp).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // For a picked photo the screen writes its copy to stnk.jpg in the files dir. No file
        // exists before, so an empty array is the baseline.
        byte[] stnk = awaitResized(documents + "/stnk.jpg", new byte[0]);

        fillForm(signUp, "dewi@example.com", "dewi2026", "dewi2026");
        submitAndAgree(signUp);
        assertEquals("Akun Anda sudah berhasil dibuat dengan email dewi@example.com", awaitDialogMessage());
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Pressing OK on the success dialog must finish the sign-up screen.
        waitFor(signUp::isFinishing);

        // The session and account are kept; the photos sent are served back, the others are none.
        assertFalse(StoreManager.getManager().getAccessToken().equals(""));
        assertEquals("B5678CD", StoreManager.getManager().getAccount().getCarLicenseNumber());
        // The server's record must carry the same id the app stored. The map's values are Objects,
        // so the id is read through Number.
        Map<String, Object> account = server.find("accounts", "email", "dewi@example.com");
        assertEquals(StoreManager.getManager().getAccount().getId(), ((Number) account.get("id")).intValue());
        assertArrayEquals(avatar, download(StoreManager.getManager().getAccount().getAvatarImageUrl()));
        assertArrayEquals(stnk, download(StoreManager.getManager().getAccount().getStnkImageUrl()));
        // Photos that were not chosen come back as empty strings, not null, both in the app's
        // account and on the server.
        assertEquals("", StoreManager.getManager().getAccount().getKtpImageUrl());
        assertEquals("", account.get("simImageUrl"));
        // The home, back in front, shows the account.
        home.restart().resume();
        assertEquals("Halo, Dewi Lestari", text(home.get(), R.id.welcome_textview));
        assertEquals(View.VISIBLE, home.get().findViewById(R.id.sidebar_sign_out_text_view).getVisibility());
        assertEquals(View.GONE, home.get().findViewById(R.id.sidebar_inbox_sign_in_text_view).getVisibility());

        String before = StoreManager.getManager().getAccessToken();
        // Signing in afresh with the new account's password must pass the OTP step and replace the
        // access token.
        enterOtp(signInUntilOtp("dewi@example.com", "dewi2026"), mailedOtp("dewi@example.com"));
        waitFor(() -> !before.equals(StoreManager.getManager().getAccessToken()));
    }

    @Test
    public void photoPickedAcrossARecreationIsSkipped() throws Exception {
        ActivityController<SignUpActivity> controller = Robolectric.buildActivity(SignUpActivity.class).setup();
        ShadowActivity.IntentForResult picker = choosePhoto(controller.get(), R.id.sign_up_stnk_image_view, 1);
        // The picker result arrives after recreation and is dispatched through the registry by its
        // request code. The STNK slot of the new activity must stay unset.
        SignUpActivity recreated = controller.recreate().get();
        recreated.getActivityResultRegistry().dispatchResult(picker.requestCode, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(jpeg("gallery.jpg", 800, 600))));
        assertFalse(((SignUpActivity.ImageViewData) recreated.findViewById(R.id.sign_up_stnk_image_view).getTag()).set);
    }

    @Test
    public void formKeepsClearOfTheBarsAndLiftsAFocusedFieldAboveTheKeyboard() {
        SignUpActivity signUp = Robolectric.buildActivity(SignUpActivity.class).setup().get();
        View content = signUp.findViewById(android.R.id.content);
        ScrollView scroll = signUp.findViewById(R.id.add_claim_main_scroll_view);
        // Sends 60px top and 40px bottom system-bar insets. The top must go to the content's
        // padding and the bottom to the scroll view's, so the last field can scroll above the bar.
        ViewCompat.dispatchApplyWindowInsets(content, new WindowInsetsCompat.Builder()
                .setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, 60, 0, 40)).build());
        assertEquals(60, content.getPaddingTop());
        assertEquals(40, scroll.getPaddingBottom());

        // A field far down the form: once focused it ends at least 100px above the covered part.
        EditText field = signUp.findViewById(R.id.sign_up_machine_number_edit_text);
        field.requestFocus();
        // Runs the main looper's posted work for 2 seconds, so the focus handling and its scroll
        // request take effect.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        scroll.computeScroll(); // the smooth scroll's step that a drawn frame would take
        int[] fieldAt = new int[2];
        int[] scrollAt = new int[2];
        field.getLocationOnScreen(fieldAt);
        scroll.getLocationOnScreen(scrollAt);
        // For example, with the scroll view at y=0, height 800 and bottom padding 40, the field's
        // bottom must be at y 660 or higher.
        assertTrue(scrollAt[1] + scroll.getHeight() - scroll.getPaddingBottom() - (fieldAt[1] + field.getHeight()) >= 100);
    }

    @Test
    public void takenEmailShowsTheServersMessage() throws Exception {
        SignUpActivity signUp = openSignUp();
        fillForm(signUp, "budi@example.com", "baru123", "baru123");
        submitAndAgree(signUp);
        assertEquals("Email budi@example.com sudah terdaftar", awaitDialogMessage());
        assertEquals("", StoreManager.getManager().getAccessToken());
        assertEquals(2, server.list("accounts").size());
    }

    @Test
    public void invalidEmailAndPasswordMismatchStopBeforeAnyRequest() throws Exception {
        SignUpActivity signUp = openSignUp();
        EditText email = signUp.findViewById(R.id.sign_up_email_edit_text);
        EditText password = signUp.findViewById(R.id.sign_up_password_edit_text);
        fillForm(signUp, "dewi@", "dewi2026", "dewi2026");
        signUp.findViewById(R.id.sign_up_submit_button).performClick();
        // With "dewi@" the error lands on the email field and the form stops there.
        assertEquals(signUp.getString(R.string.validation_email_invalid), email.getError().toString());

        fillForm(signUp, "dewi@example.com", "dewi2026", "dewi2027");
        signUp.findViewById(R.id.sign_up_submit_button).performClick();
        assertEquals("Password harus sama dengan konfirmasi password", password.getError().toString());
        // No consent was asked, so nothing was sent.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(server.find("accounts", "email", "dewi@example.com"));
    }

    @Test
    public void changePasswordThenOnlyTheNewOneSignsIn() throws Exception {
        // Signs in first, because changing the password needs a session, as the last test shows
        // for a signed-out user.
        signIn();

        // From the home's left sidebar.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // Started with the launcher intent, as the app would be opened from its icon.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        main.findViewById(R.id.sidebar_change_password_text_view).performClick();
        ChangePasswordActivity change = next(main, ChangePasswordActivity.class);
        type(change, R.id.change_password_password_edit_text, "baru2026");
        type(change, R.id.change_password_confirm_password_edit_text, "baru2026");
        change.findViewById(R.id.change_password_submit_button).performClick();
        assertEquals("Password Anda sudah berhasil diubah", awaitDialogMessage());

        // The old password must now be refused.
        submitSignIn("budi@example.com", "rahasia123");
        assertEquals("Email atau password salah", awaitDialogMessage());

        String before = StoreManager.getManager().getAccessToken();
        enterOtp(signInUntilOtp("budi@example.com", "baru2026"), mailedOtp("budi@example.com"));
        waitFor(() -> !before.equals(StoreManager.getManager().getAccessToken()));
    }

    @Test
    public void changePasswordRefusesAMismatchAndASignedOutUser() throws Exception {
        // Built directly without a sign-in. A mismatch must be caught on the device with no
        // dialog, and a matching pair must reach the session check.
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class).setup().get();
        EditText password = change.findViewById(R.id.change_password_password_edit_text);
        password.setText("baru2026");
        type(change, R.id.change_password_confirm_password_edit_text, "baru2027");
        change.findViewById(R.id.change_password_submit_button).performClick();
        assertEquals("Password harus sama dengan konfirmasi password", password.getError().toString());
        assertNull(dialogMessage());

        type(change, R.id.change_password_confirm_password_edit_text, "baru2026");
        change.findViewById(R.id.change_password_submit_button).performClick();
        assertEquals("Silakan masuk terlebih dahulu", awaitDialogMessage());
        // The refused change leaves budi's stored password as it was.
        assertEquals("rahasia123", server.find("accounts", "email", "budi@example.com").get("password"));
    }
}
