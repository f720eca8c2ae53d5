/*
 * Tests the news, policy, emergency contact, about and panic screens against the stub server. Each
 * test opens a screen from a home screen tap or a built intent, then uses waitFor until the
 * server's answer fills it. It then checks the texts shown, the intents a tap starts, or the
 * records the server received. Some tests first change the server's seeded data, so the screen can
 * only show the new value by fetching it; the base class resets that data before every test.
 */
package com.solsarel.autocillin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** News, my policy, emergency contacts, the settings texts and panic, driven as a user does. */
public class ServicesTest extends ServerTestCase {
    /** The screen that a tap on the view of the home screen starts. */
    private static Intent tapOnHome(int viewId) {
        // Builds a fresh home screen on each call. The start is read right after the click,
        // without waiting, so it has to be recorded by the time performClick returns.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(viewId).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void newsListOpensTheArticleItWasTappedOn() throws Exception {
        Intent open = tapOnHome(R.id.see_all_textview);
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class, open).setup().get();
        ListView list = news.findViewById(R.id.news_list_view);
        // The list fills when the server's answer arrives on another thread; the test expects four
        // articles.
        waitFor(() -> list.getAdapter().getCount() == 4);
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("Cara mengajukan klaim lewat aplikasi", text(second, R.id.li_news_title_text_view));
        assertEquals("5 November 2026", text(second, R.id.li_news_date_text_view));

        // Taps the second row (position 1, id 1), which should start the detail screen for that
        // same article.
        list.performItemClick(second, 1, 1);
        NewsDetailActivity screen = next(news, NewsDetailActivity.class);
        assertEquals("Cara mengajukan klaim lewat aplikasi", text(screen, R.id.news_detail_title_text_view));
        // The content is HTML: its paragraph ends in blank lines.
        assertEquals("Siapkan KTP, SIM, STNK dan foto kerusakan, lalu pilih menu Klaim.", text(screen, R.id.news_detail_content_text_view).trim());
        // The progress bar is expected hidden once the article is shown.
        assertEquals(View.GONE, screen.findViewById(R.id.news_detail_progress_bar).getVisibility());
    }

    @Test
    public void newsDetailByIdIsFetchedAndAnUnknownIdIsReported() throws Exception {
        // Renaming article 3 on the server first means the title can only appear if the screen
        // fetched it by id. The base class restores the seed before later tests.
        server.find("news", "id", 3).put("title", "Mobil mogok di jalan tol");
        Intent byId = new Intent(RuntimeEnvironment.getApplication(), NewsDetailActivity.class).putExtra("newsId", 3);
        NewsDetailActivity screen = Robolectric.buildActivity(NewsDetailActivity.class, byId).setup().get();
        waitFor(() -> text(screen, R.id.news_detail_title_text_view).equals("Mobil mogok di jalan tol"));
        assertEquals("20 Oktober 2026", text(screen, R.id.news_detail_date_text_view));
        assertEquals("Nyalakan lampu hazard dan hubungi layanan darurat.", text(screen, R.id.news_detail_content_text_view).trim());
        // The content area is expected visible once the fetched article is in place.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.news_detail_scroll_view).getVisibility());

        // An id the test expects the server not to know should end in a dialog rather than an
        // empty screen.
        Robolectric.buildActivity(NewsDetailActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), NewsDetailActivity.class).putExtra("newsId", 99)).setup();
        assertEquals("Artikel tidak ditemukan", awaitDialogMessage());
        // Without extras there is nothing to show.
        assertTrue(Robolectric.buildActivity(NewsDetailActivity.class).setup().get().isFinishing());
    }

    @Test
    public void myPolicyShowsTheSignedInAccountsPolicy() throws Exception {
        // Without a session the policy screen shows a sign-in dialog. After signIn, the same
        // intent builds a screen that fetches the account's policy, and polling stops once the
        // policy number appears.
        Intent open = tapOnHome(R.id.sidebar_my_policy_text_view);
        Robolectric.buildActivity(MyPolicyActivity.class, open).setup();
        assertEquals("Silakan masuk terlebih dahulu", awaitDialogMessage());

        signIn();
        MyPolicyActivity policy = Robolectric.buildActivity(MyPolicyActivity.class, open).setup().get();
        waitFor(() -> text(policy, R.id.policy_no_edit_text).equals("POL-2026-0001"));
        assertEquals(View.VISIBLE, policy.findViewById(R.id.card_view).getVisibility());
        assertEquals("B 1234 XYZ", text(policy, R.id.license_plate_edit_text));
        assertEquals("Toyota Avanza 1.3 G", text(policy, R.id.vehicle_type_edit_text));
        assertEquals("1NZ1234567", text(policy, R.id.machine_no_edit_text));
        assertEquals("MHKA1234567890", text(policy, R.id.chassis_number_edit_text));
        assertEquals("Comprehensive", text(policy, R.id.main_protection_edit_text));
        assertEquals("Banjir, Huru-hara", text(policy, R.id.additional_protection_edit_text));
        // The period is shown as start and end dates joined by a dash.
        assertEquals("1 Januari 2026 - 1 Januari 2027", text(policy, R.id.policy_period_edit_text));
    }

    @Test
    public void emergencyContactsDialOrMail() throws Exception {
        Intent open = tapOnHome(R.id.main_zurich_care_button);
        // The list fills from the server; the test expects three contacts, with the rescue line at
        // position 1 and the mail address at position 2.
        EmergencyContactActivity care = Robolectric.buildActivity(EmergencyContactActivity.class, open).setup().get();
        ListView list = care.findViewById(R.id.emergency_contact_list_view);
        waitFor(() -> list.getAdapter().getCount() == 3);
        View rescue = list.getAdapter().getView(1, null, list);
        assertEquals("Zurich Rescue", text(rescue, R.id.li_emergency_contact_title_text_view));
        assertEquals("0800 1 987 654", text(rescue, R.id.li_emergency_contact_value_text_view));
        View mail = list.getAdapter().getView(2, null, list);
        assertEquals("care@example.com", text(mail, R.id.li_emergency_contact_value_text_view));

        // A phone row dials with the spaces of the shown number dropped, so 0800 1 987 654 becomes
        // tel:08001987654.
        list.performItemClick(rescue, 1, 1);
        Intent dial = shadowOf(care).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:08001987654", dial.getDataString());

        // A mail row opens a chooser that wraps a send intent addressed to the shown address.
        list.performItemClick(mail, 2, 2);
        Intent chooser = shadowOf(care).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertArrayEquals(new String[]{"care@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void eachAboutTypeShowsItsOwnText() throws Exception {
        // Replaces the terms text on the server with HTML. The screen renders it, so after
        // trimming the shown text has no tags: <p>Syarat yang <b>baru</b></p> reads as Syarat yang
        // baru.
        Map<String, Object> settings = server.get("settings");
        settings.put("termsAndConditions", "<p>Syarat yang <b>baru</b></p>");
        // Both sidebar links open the same activity. The toolbar title tells which text it loaded,
        // so each wait keys on its own title.
        AboutAutocillinActivity terms = Robolectric.buildActivity(AboutAutocillinActivity.class, tapOnHome(R.id.sidebar_terms_text_view)).setup().get();
        waitFor(() -> text(terms, R.id.toolbar_title).equals("Syarat & ketentuan"));
        assertEquals("Syarat yang baru", text(terms, R.id.content_text_view).trim());

        AboutAutocillinActivity guide = Robolectric.buildActivity(AboutAutocillinActivity.class, tapOnHome(R.id.sidebar_user_guideline_text_view)).setup().get();
        waitFor(() -> text(guide, R.id.toolbar_title).equals("Panduan pengguna"));
        assertTrue(text(guide, R.id.content_text_view).startsWith("1. Masuk dengan email Anda."));
    }

    @Test
    public void panicNeedsAGpsFixAndThenReachesTheServer() throws Exception {
        // Signs in first so the form is prefilled with the account's name; both location
        // permissions are granted before the panic screen is built.
        signIn();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Activity panic = Robolectric.buildActivity(PanicActivity.class, tapOnHome(R.id.main_roadside_assistance_button)).setup().get();
        assertEquals("Budi Santoso", text(panic, R.id.panic_name_edit_text));
        type(panic, R.id.panic_handphone_edit_text, "081299990000");

        // With no fix yet, submit must show the location dialog and send nothing to the server.
        panic.findViewById(R.id.panic_submit_button).performClick();
        assertEquals("Lokasi Anda belum terdeteksi, pastikan fitur lokasi GPS Anda aktif", awaitDialogMessage());
        assertTrue(server.list("panics").isEmpty());

        // A GPS fix is simulated on the screen's location manager. Idling the main looper delivers
        // it before the second submit.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(-6.2001);
        fix.setLongitude(106.8166);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) panic.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        panic.findViewById(R.id.panic_submit_button).performClick();
        // The second submit reaches the server. The stored panic carries the account's name, the
        // typed phone, the fix's coordinates to within 1e-9, and account id 1.
        waitFor(() -> "Data Anda telah berhasil terkirim, Zurich Rescue akan segera menghubungi Anda.".equals(dialogMessage()));
        List<Map<String, Object>> panics = server.list("panics");
        assertEquals(1, panics.size());
        assertEquals("Budi Santoso", panics.get(0).get("name"));
        assertEquals("081299990000", panics.get(0).get("handphone"));
        assertEquals(-6.2001, (Double) panics.get(0).get("latitude"), 1e-9);
        assertEquals(106.8166, (Double) panics.get(0).get("longitude"), 1e-9);
        assertEquals(1L, ((Number) panics.get(0).get("accountId")).longValue());
    }
}
