/*
 * Robolectric tests that drive the app's screens against a fake server held by the base class,
 * covering the home screen, the forced update, OTP sign-in and resend, input checks and sign-out.
 * Each test builds real activities, clicks their views and then polls until background work has
 * changed views or stored state. The tests that sign in read the mailed code back from the server
 * and type it in, so the server's records and StoreManager's shared singleton carry state between
 * the steps of one test.
 */
package com.solsarel.autocillin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.ResendOTPResponseModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Map;

public class MainActivityTest extends ServerTestCase {
    /**
     * Resolves the activity from the package's launch intent rather than naming it, so the cast
     * fails with ClassCastException if the manifest's launcher is not MainActivity; setup() runs
     * the lifecycle through resume.
     */
    private MainActivity launch() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return (MainActivity) Robolectric.buildActivity(Class.forName(launcher.getComponent().getClassName()).asSubclass(android.app.Activity.class), launcher)
                .setup().get();
    }

    @Test
    public void startShowsTheHomeWithBannersAndNews() throws Exception {
        MainActivity main = launch();
        RecyclerView news = main.findViewById(R.id.rv_news);
        ViewPager banners = main.findViewById(R.id.view_pager_banner);
        // The adapters fill in asynchronously, so the test polls until the counts the fake server
        // serves appear: 4 news items and 3 banners.
        waitFor(() -> news.getAdapter().getItemCount() == 4 && banners.getAdapter().getCount() == 3);
        LinearLayout sidebarNews = main.findViewById(R.id.sidebar_news_container_linear_layout);
        assertEquals(4, sidebarNews.getChildCount());
        assertEquals("Tips merawat mobil di musim hujan",
                text(sidebarNews.getChildAt(0), R.id.sidebar_news_title_text_view));
        // Signed out: the inbox offers to sign in, and the walkthrough covers the home once.
        assertEquals(View.VISIBLE, main.findViewById(R.id.sidebar_inbox_sign_in_text_view).getVisibility());
        // Child 0 of the content frame is the activity layout; the walkthrough is expected as an
        // overlay added after it at index 1.
        assertEquals(WalkthroughDialog.class, ((android.view.ViewGroup) main.findViewById(android.R.id.content))
                .getChildAt(1).getClass());
    }

    @Test
    public void anAppOlderThanTheServersMinimumIsAskedToUpdate() throws Exception {
        // Raising the server's minimum version to 1.2.0 is meant to exceed the installed version,
        // which triggers the update dialog whose button opens the store listing.
        server.<Map<String, Object>>get("app").put("minimumVersion", "1.2.0");
        MainActivity main = launch();
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.update_button) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.update_button).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.solsarel.autocillin", store.getDataString());
    }

    @Test
    public void signInThroughOtpStoresTokensAndAccount() throws Exception {
        OTPActivity otp = signInUntilOtp("budi@example.com", "rahasia123");
        enterOtp(otp, mailedOtp("budi@example.com"));
        // The access token starts as an empty string, so any other value shows the OTP check
        // completed.
        waitFor(() -> !StoreManager.getManager().getAccessToken().equals(""));
        assertEquals(MainActivity.class.getName(), shadowOf(otp).getNextStartedActivity().getComponent().getClassName());

        // Clearing the private singleton by reflection forces the next getManager() to build a
        // fresh instance that load() fills from persisted storage, proving the token and account
        // were saved and not only held in memory.
        Field singleton = StoreManager.class.getDeclaredField("storeManager");
        singleton.setAccessible(true);
        singleton.set(null, null);
        StoreManager.getManager().load(RuntimeEnvironment.getApplication());
        assertEquals("Budi Santoso", StoreManager.getManager().getAccount().getName());
        assertTrue(StoreManager.getManager().getExpires() > 0);

        // Home then shows the account and its inbox, newest first with unread marks.
        MainActivity main = launch();
        LinearLayout inbox = main.findViewById(R.id.sidebar_inbox_container_linear_layout);
        // Five messages are expected; child 0 is the newest and must show its unread mark.
        waitFor(() -> inbox.getChildCount() == 5);
        assertEquals("Budi Santoso", text(main, R.id.sidebar_name_text_view));
        assertEquals(View.VISIBLE, inbox.getChildAt(0).findViewById(R.id.sidebar_inbox_message_unread_view).getVisibility());
    }

    @Test
    public void wrongPasswordAndWrongOtpAreRefused() throws Exception {
        submitSignIn("budi@example.com", "salah");
        assertEquals("Email atau password salah", awaitDialogMessage());

        OTPActivity otp = signInUntilOtp("budi@example.com", "rahasia123");
        String right = mailedOtp("budi@example.com");
        // Picks a code guaranteed to differ from the mailed one: if the mailed code is 000000 the
        // test sends 111111, otherwise 000000.
        enterOtp(otp, right.equals("000000") ? "111111" : "000000");
        assertEquals("Kode OTP salah", awaitDialogMessage());
        assertEquals("", StoreManager.getManager().getAccessToken());
        // The failure is counted: the next sign-in hands the count on to OTPActivity.
        OTPActivity again = signInUntilOtp("budi@example.com", "rahasia123");
        // The extra defaults to 0 here, so a missing extra fails the check just as a wrong count
        // would.
        assertEquals(1, again.getIntent().getIntExtra("otpFailedCount", 0));
    }

    @Test
    public void invalidEmailStopsBeforeAnyRequest() {
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class).setup().get();
        EditText email = signIn.findViewById(R.id.sign_in_email_edit_text);
        email.setText("budi@");
        signIn.findViewById(R.id.sign_in_sign_in_button).performClick();
        assertEquals(signIn.getString(R.string.validation_email_invalid), email.getError().toString());
        // No OTP record for the address proves the invalid email stopped the flow before any
        // sign-in request reached the server.
        assertNull(server.find("otps", "email", "budi@example.com"));
    }

    @Test
    public void resendAfterTheCountdownMailsANewCode() throws Exception {
        OTPActivity otp = signInUntilOtp("budi@example.com", "rahasia123");
        String first = mailedOtp("budi@example.com");
        TextView counter = otp.findViewById(R.id.resend_counter);
        counter.performClick(); // still counting down: ignored
        assertEquals(first, mailedOtp("budi@example.com"));
        // Advancing the main looper's clock by 91 seconds runs out the countdown, after which the
        // counter shows the resend label and accepts clicks.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(91));
        assertEquals("Kirim ulang", counter.getText().toString());
        // Overwriting the stored code with a marker lets the following wait detect a newly mailed
        // code by change alone.
        server.find("otps", "email", "budi@example.com").put("code", "old");
        counter.performClick();
        waitFor(() -> !"old".equals(mailedOtp("budi@example.com")));
        // A reply that is not the resend answer, such as an error body, is no success.
        assertFalse(new ResendOTPResponseModel("{\"status\":\"error\",\"message\":\"Akun tidak ditemukan\"}").isSuccess());
        enterOtp(otp, mailedOtp("budi@example.com"));
        waitFor(() -> !StoreManager.getManager().getAccessToken().equals(""));
    }

    @Test
    public void signOutClearsTokensAndAccount() throws Exception {
        // Signs in first so that sign-out has a token and an account to clear.
        signIn();
        MainActivity main = launch();
        main.findViewById(R.id.sidebar_sign_out_text_view).performClick();
        assertEquals("", StoreManager.getManager().getAccessToken());
        assertNull(StoreManager.getManager().getAccount());
        assertEquals(main.getString(R.string.sidebar_sign_in), text(main, R.id.sidebar_name_text_view));
        assertEquals(View.VISIBLE, main.findViewById(R.id.sidebar_inbox_sign_in_text_view).getVisibility());
        // The inbox container stays in the layout after sign-out; only the sign-in prompt above it
        // becomes visible.
        assertNotNull(main.findViewById(R.id.sidebar_inbox_container_linear_layout));
    }
}
