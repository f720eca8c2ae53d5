/*
 * Tests of filing a vehicle claim, run under Robolectric against the in-process test server that
 * ServerTestCase provides as `server`. Some tests walk the screens the way a user would, passing
 * each screen to `next` to reach the screen it started. Others seed the shared claim state in
 * StoreManager first and then build a single screen directly. Either way, StoreManager is the
 * state the screens share: `getAddClaimProfile` is the claim being filled in and
 * `getAddClaimProfiles` is the saved list. A seeded profile must be in place before
 * `buildActivity`, because the screen reads it as it starts. Results are checked in the views and
 * then in the ticket maps the server stored.
 */
package com.solsarel.autocillin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.AddClaimProfileModel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class AddClaimTest extends ServerTestCase {

    /**
     * Runs before every test, granting camera and location permissions to the application shadow,
     * because the flows below take photos and read the device location.
     */
    @Before
    public void grantPermissions() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Covers one claim from the profile list to the success screen and then checks the stored
     * ticket field by field. Each screen reached here feeds a value that the final assertions read
     * back.
     */
    @Test
    public void wholeNewClaimFromTheProfileListToTheSuccessScreen() throws Exception {
        // Sign-in stops at the OTP screen. The code entered is the one the test server mailed to
        // that account, so the real OTP check is exercised.
        OTPActivity otp = signInUntilOtp("budi@example.com", "rahasia123");
        enterOtp(otp, mailedOtp("budi@example.com"));
        MainActivity main = next(otp, MainActivity.class);
        main.findViewById(R.id.main_claim_button).performClick();
        AddClaimProfileActivity profiles = next(main, AddClaimProfileActivity.class);
        ListView profileList = profiles.findViewById(R.id.add_claim_profile_list_view);
        // Row 0 of the profile list is the new-claim entry; the title check confirms that before
        // the row is opened.
        assertEquals("Form Klaim Baru", text(row(profileList, 0), R.id.li_claim_profile_title_text_view));
        // The row's front layout is the tappable face of the row; the delete button sits behind it
        // (used in the profile list test).
        row(profileList, 0).findViewById(R.id.li_claim_profile_front_layout).performClick();

        // A new profile has no policy number: the vehicle is verified first, with an STNK photo.
        AddClaimVerifyActivity verify = next(profiles, AddClaimVerifyActivity.class);
        // The plate is typed in three parts. The ticket later holds them joined as one string, "B"
        // + "1234" + "XYZ" giving "B1234XYZ".
        type(verify, R.id.add_claim_verify_car_license_number_first_edit_text, "B");
        type(verify, R.id.add_claim_verify_car_license_number_middle_edit_text, "1234");
        type(verify, R.id.add_claim_verify_car_license_number_last_edit_text, "XYZ");
        type(verify, R.id.add_claim_verify_chassis_number_edit_text, "MHKA1234567890");
        type(verify, R.id.add_claim_verify_machine_number_edit_text, "1NZ1234567");
        type(verify, R.id.add_claim_verify_policy_number_edit_text, "POL-2026-0001");
        // Tapping the STNK image opens a chooser. Item 0 leads to the camera, and takePhoto
        // answers the camera request with the given bytes as the picture.
        verify.findViewById(R.id.add_claim_verify_stnk_image_view).performClick();
        chooseItem(0);
        takePhoto(verify, "stnk photo");
        menu(verify, R.id.action_add_claim_verify_next);

        // The form: the account fills the reporter and its KTP and SIM, the location the region.
        AddClaimActivity form = next(verify, AddClaimActivity.class);
        // The form asks whether to fill itself from the signed-in account. The positive button
        // accepts.
        assertEquals("Isi form klaim dengan data profil?", awaitDialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AddClaimProfileModel profile = StoreManager.getManager().getAddClaimProfile();
        // The KTP and SIM photos arrive later than the text fields, so the wait lasts until both
        // file paths in the shared profile are no longer empty.
        waitFor(() -> !profile.getKtpImageFilepath().equals("") && !profile.getSimImageFilepath().equals(""));
        assertEquals("Budi Santoso", text(form, R.id.add_claim_name_edit_text));
        // The plate's middle part and the policy number come from the verify screen, which shows
        // that values typed there carry into the form.
        assertEquals("1234", text(form, R.id.add_claim_car_license_number_middle_edit_text));
        assertEquals("POL-2026-0001", text(form, R.id.add_claim_policy_number_edit_text));
        form.findViewById(R.id.add_claim_incident_type_edit_text).performClick();
        chooseItem(0);
        form.findViewById(R.id.add_claim_incident_date_edit_text).performClick();
        pickDate(-1);
        form.findViewById(R.id.add_claim_incident_time_edit_text).performClick();
        pickTime(10, 30);
        // Network location is turned off and GPS on with a known last fix, so the location button
        // resolves from GPS alone.
        LocationManager locationManager = form.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-6.25);
        here.setLongitude(106.80);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        form.findViewById(R.id.add_claim_location_image_view).performClick();
        // The region is filled in only after the location is resolved, hence the wait. The
        // province is checked afterwards because it is set along with the region.
        waitFor(() -> text(form, R.id.add_claim_incident_region_edit_text).equals("Jakarta Selatan"));
        assertEquals("DKI Jakarta", text(form, R.id.add_claim_incident_province_edit_text));
        type(form, R.id.add_claim_incident_description_edit_text, "Ditabrak dari belakang");
        menu(form, R.id.action_add_claim_next);

        AddClaimDocumentActivity documents = next(form, AddClaimDocumentActivity.class);
        menu(documents, R.id.action_add_claim_document_next);
        chooseItem(0); // damage photos, not the photo claim or the Camcom page

        AddClaimDamageActivity damages = next(documents, AddClaimDamageActivity.class);
        damages.findViewById(R.id.claim_damage_image_view).performClick();
        chooseItem(0);
        takePhoto(damages, "bumper photo");
        type(damages, R.id.claim_damage_description_edit_text, "Bemper belakang penyok");
        menu(damages, R.id.action_add_claim_damage_next);

        AddClaimWorkshopActivity workshops = next(damages, AddClaimWorkshopActivity.class);
        // Workshop row 0 leads to the list of workshops in that region. That list holds two
        // entries here, and position 1 becomes workshopPlaceId 2 on the ticket.
        clickItem(workshops.findViewById(R.id.add_claim_workshop_list_view), 0);
        AddClaimRegionWorkshopActivity regionWorkshops = next(workshops, AddClaimRegionWorkshopActivity.class);
        ListView regionWorkshopList = regionWorkshops.findViewById(R.id.add_claim_region_workshop_list_view);
        assertEquals(2, regionWorkshopList.getAdapter().getCount());
        clickItem(regionWorkshopList, 1);

        AddClaimVehicleInWorkshopActivity schedule = next(regionWorkshops, AddClaimVehicleInWorkshopActivity.class);
        schedule.findViewById(R.id.add_claim_vehicle_in_workshop_date_edit_text).performClick();
        // Tomorrow at 09:00 falls inside the working hours that the schedule test pins to
        // 08:00–17:00.
        pickDate(1);
        schedule.findViewById(R.id.add_claim_vehicle_in_workshop_time_edit_text).performClick();
        pickTime(9, 0);
        menu(schedule, R.id.action_add_claim_vehicle_in_workshop_next);

        // Signed in: straight to submit, past the sign-up offer.
        AddClaimSubmitActivity submit = next(schedule, AddClaimSubmitActivity.class);
        // Submitting shows a confirmation dialog, and only its positive button sends the claim.
        submit.findViewById(R.id.add_claim_submit_submit_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AddClaimTicketSuccessActivity success = next(submit, AddClaimTicketSuccessActivity.class);
        String number = text(success, R.id.add_claim_ticket_number_text_view);

        // The ticket number shown on the success screen is the key for finding the stored ticket
        // on the server.
        Map<String, Object> ticket = server.find("tickets", "number", number);
        assertNotNull(ticket);
        // The success text carries the ticket's verification code, which tracking later needs
        // together with the number.
        assertTrue(text(success, R.id.add_claim_ticket_description_text_view).contains((String) ticket.get("verificationCode")));
        // Account id 1 is the signed-in account. A claim sent without signing in stores no account
        // id (see the skip-sign-up test).
        assertEquals(1L, ticket.get("accountId"));
        assertEquals("Budi Santoso", ticket.get("name"));
        assertEquals("B1234XYZ", ticket.get("carLicenseNumber"));
        assertEquals("POL-2026-0001", ticket.get("policyNumber"));
        // Incident type item 0 was chosen on the form and is stored under the key "collision".
        assertEquals("collision", ticket.get("incidentType"));
        assertEquals(1L, ticket.get("incidentRegionId"));
        assertEquals(2L, ticket.get("workshopPlaceId"));
        assertEquals("submitted", ticket.get("status"));
        // The document key is used as the assertion message, so a failure names which of the three
        // uploads was empty on the server.
        for (String document : new String[]{"ktpImageUrl", "simImageUrl", "stnkImageUrl"}) {
            assertTrue(document, server.file((String) ticket.get(document)).length > 0);
        }
        // The damage documents come back as a list of maps; the cast is unchecked.
        List<Map<String, Object>> damageDocuments = (List<Map<String, Object>>) ticket.get("damageDocuments");
        assertEquals(1, damageDocuments.size());
        assertEquals("Bemper belakang penyok", damageDocuments.get(0).get("description"));
        assertTrue(server.file((String) damageDocuments.get(0).get("imageUrl")).length > 0);
        // The profile keeps the reporter and vehicle for the next claim, not the incident.
        AddClaimProfileModel kept = StoreManager.getManager().getAddClaimProfiles().get(0);
        assertEquals("POL-2026-0001", kept.getPolicyNumber());
        // Incident fields are reset to empty strings and the damage list is cleared, while the
        // reporter, the vehicle and the policy stay.
        assertEquals("", kept.getIncidentType());
        assertTrue(kept.getDamages().isEmpty());
    }

    /**
     * Covers an account with no KTP or SIM photo: accepting the fill-in copies its details and
     * downloads nothing.
     */
    @Test
    public void formFilledFromAnAccountWithoutKtpAndSimPhotosTakesItsDetails() throws Exception {
        signIn("sari@example.com", "sari2026");
        // An empty profile must be stored before the form is built, because the form reads it
        // while it is set up.
        StoreManager.getManager().setAddClaimProfile(new AddClaimProfileModel());
        AddClaimActivity form = Robolectric.buildActivity(AddClaimActivity.class).setup().get();
        assertEquals("Isi form klaim dengan data profil?", awaitDialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> text(form, R.id.add_claim_name_edit_text).equals("Sari Wulandari"));
        // A shown progress dialog would be the latest dialog; it is not showing, so no download
        // ran.
        assertFalse(ShadowDialog.getLatestDialog().isShowing()); // nothing to download
        assertEquals("", StoreManager.getManager().getAddClaimProfile().getKtpImageFilepath());
    }

    /**
     * The profile has the name, phone, driver and plate filled in but a malformed email. The final
     * submit should therefore flag the email and the empty incident fields, but not the name.
     */
    @Test
    public void incidentFormRefusesAnEmptyFieldABadEmailAFutureTimeAndARegionBeforeItsProvince() throws Exception {
        AddClaimProfileModel profile = new AddClaimProfileModel();
        profile.setName("Budi");
        profile.setHandphone1("081234567890");
        profile.setDriverName("Budi");
        profile.setCarLicenseNumber("B1234XYZ");
        profile.setEmail("budi@");
        StoreManager.getManager().setAddClaimProfile(profile);
        AddClaimActivity form = Robolectric.buildActivity(AddClaimActivity.class).setup().get();
        // The wait lasts until the prepare-submit data (the provinces and regions among it) is in
        // StoreManager, because the pickers below read from it.
        waitFor(() -> StoreManager.getManager().getPrepareSubmitData() != null);

        // Opening the region picker before a province is chosen is refused with a message, and no
        // list opens.
        form.findViewById(R.id.add_claim_incident_region_edit_text).performClick();
        assertEquals("Provinsi harus diisi terlebih dahulu", dialogMessage());
        form.findViewById(R.id.add_claim_incident_province_edit_text).performClick();
        // Province item 1 has two regions, Bandung at 0 and Bekasi at 1, which the next lines
        // confirm before picking Bekasi.
        chooseItem(1);
        form.findViewById(R.id.add_claim_incident_region_edit_text).performClick();
        ListView regions = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(2, regions.getAdapter().getCount());
        assertEquals("Bandung", regions.getAdapter().getItem(0).toString());
        chooseItem(1);
        assertEquals("Bekasi", text(form, R.id.add_claim_incident_region_edit_text));

        // Midnight, then tomorrow: the two together lie ahead, and the date is refused.
        form.findViewById(R.id.add_claim_incident_time_edit_text).performClick();
        // Time 00:00 comes first, then tomorrow's date. Tomorrow at 00:00 is later than now
        // whatever the current time, so the combined moment is in the future, the date is refused
        // and its field is cleared.
        pickTime(0, 0);
        form.findViewById(R.id.add_claim_incident_date_edit_text).performClick();
        pickDate(1);
        assertEquals("Tanggal dan jam insiden harus sudah berlalu", dialogMessage());
        assertEquals("", text(form, R.id.add_claim_incident_date_edit_text));

        // A point far from every region is not placed.
        LocationManager locationManager = form.getSystemService(LocationManager.class);
        // GPS is given a fix that matches no region. The failure message appears, and the region
        // picked by hand earlier stays.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location far = new Location(LocationManager.GPS_PROVIDER);
        far.setLatitude(-33.87);
        far.setLongitude(151.21);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, far);
        form.findViewById(R.id.add_claim_location_image_view).performClick();
        assertTrue(awaitDialogMessage().startsWith("Sistem tidak berhasil mendeteksi lokasi Anda"));
        assertEquals("Bekasi", text(form, R.id.add_claim_incident_region_edit_text));

        // Next runs every field check at once and sets an error on each failing field. No screen
        // starts while any error remains.
        menu(form, R.id.action_add_claim_next);
        assertEquals("Format email tidak valid", error(form, R.id.add_claim_email_edit_text));
        assertEquals("Tipe insiden harus diisi", error(form, R.id.add_claim_incident_type_edit_text));
        assertEquals("Tanggal insiden harus diisi", error(form, R.id.add_claim_incident_date_edit_text));
        assertEquals("Deskripsi insiden harus diisi", error(form, R.id.add_claim_incident_description_edit_text));
        assertNull(error(form, R.id.add_claim_name_edit_text));
        assertNull(shadowOf(form).peekNextStartedActivity());
    }

    /**
     * Covers location updates, which are requested when the location button is tapped and must
     * stop when the form is destroyed.
     */
    @Test
    public void theFormsLocationUpdatesEndWithTheForm() throws Exception {
        StoreManager.getManager().setAddClaimProfile(new AddClaimProfileModel());
        ActivityController<AddClaimActivity> form = Robolectric.buildActivity(AddClaimActivity.class).setup();
        LocationManager locationManager = form.get().getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        form.get().findViewById(R.id.add_claim_location_image_view).performClick();
        // The activity itself is registered as the location listener, so its presence in the list
        // proves that updates were requested.
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().contains(form.get()));
        // The controller drives the lifecycle in order, and the listener list is empty once
        // destroy has run.
        form.pause().stop().destroy();
        assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
    }

    /**
     * Covers a search query typed among the regions, which also narrows the workshop list and
     * still applies after a region is picked.
     */
    @Test
    public void aQueryTypedAmongTheRegionsAlsoNarrowsTheWorkshopNames() throws Exception {
        StoreManager.getManager().setAddClaimProfile(new AddClaimProfileModel());
        // The form is built only so that it loads the prepare-submit data into StoreManager, which
        // the workshop screen reads.
        Robolectric.buildActivity(AddClaimActivity.class).setup();
        waitFor(() -> StoreManager.getManager().getPrepareSubmitData() != null);
        AddClaimWorkshopActivity workshops = Robolectric.buildActivity(AddClaimWorkshopActivity.class).setup().get();
        // Idling the main looper lets the toolbar menu finish inflating before the search item is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = workshops.findViewById(R.id.toolbar);
        ((SearchView) toolbar.getMenu().findItem(R.id.action_add_claim_workshop_search).getActionView()).setQuery("bandung", false);
        ListView list = workshops.findViewById(R.id.add_claim_workshop_list_view);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // Picking region item 1 after the query still leaves a single workshop, so the region
        // choice and the query both filter the list.
        workshops.findViewById(R.id.add_claim_workshop_select_text_view).performClick();
        chooseItem(1);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Bandung Motor Service", text(row(list, 0), R.id.li_claim_workshop_name_text_view));
    }

    /**
     * Covers an app version that the server's required version makes too old: the claim form stops
     * and sends the user to the store.
     */
    @Test
    public void anOlderAppIsSentToTheStoreBeforeAClaim() throws Exception {
        // The server's app record is raised to a required version that the test expects the
        // running app to be below.
        server.<Map<String, Object>>get("app").put("requiredAppVersion", "9.0.0");
        StoreManager.getManager().setAddClaimProfile(new AddClaimProfileModel());
        AddClaimActivity form = Robolectric.buildActivity(AddClaimActivity.class).setup().get();
        waitFor(() -> StoreManager.getManager().getPrepareSubmitData() != null);
        // Several dialogs can be open at once, so the update dialog is found by its message text.
        // It is an androidx AlertDialog, not the framework class used elsewhere.
        Dialog update = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && "Maaf, Anda harus melakukan update aplikasi terlebih dahulu ke versi terakhir sebelum dapat mengajukan klaim baru"
                        .equals(String.valueOf(((TextView) d.findViewById(android.R.id.message)).getText())))
                .findFirst().get();
        ((androidx.appcompat.app.AlertDialog) update).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the button's finish and its start of the store intent take effect before
        // they are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(form.isFinishing());
        assertEquals(Intent.ACTION_VIEW, shadowOf(form).getNextStartedActivity().getAction());
    }

    /**
     * Covers the workshop schedule, which accepts only today or later and times from 08:00 to
     * 17:00.
     */
    @Test
    public void workshopScheduleTakesOnlyWorkingHoursFromToday() throws Exception {
        StoreManager.getManager().setAddClaimProfile(new AddClaimProfileModel());
        AddClaimVehicleInWorkshopActivity schedule = Robolectric.buildActivity(AddClaimVehicleInWorkshopActivity.class).setup().get();
        // Next without a date or time asks for the date to be set again.
        menu(schedule, R.id.action_add_claim_vehicle_in_workshop_next);
        assertEquals("Harap set ulang tanggal masuk kendaraan ke workshop", dialogMessage());

        schedule.findViewById(R.id.add_claim_vehicle_in_workshop_date_edit_text).performClick();
        pickDate(-1);
        assertEquals("Tanggal yang sudah berlalu tidak dapat dipilih", dialogMessage());
        // 07:59 and 17:01 are each one minute outside 08:00–17:00. Both are refused, and the time
        // field stays empty.
        for (int[] time : new int[][]{{7, 59}, {17, 1}}) {
            schedule.findViewById(R.id.add_claim_vehicle_in_workshop_time_edit_text).performClick();
            pickTime(time[0], time[1]);
            assertEquals("Jam masuk kendaraan ke workshop harus antara jam 8 pagi sampai jam 5 sore", dialogMessage());
        }
        assertEquals("", text(schedule, R.id.add_claim_vehicle_in_workshop_time_edit_text));

        schedule.findViewById(R.id.add_claim_vehicle_in_workshop_date_edit_text).performClick();
        pickDate(1);
        schedule.findViewById(R.id.add_claim_vehicle_in_workshop_time_edit_text).performClick();
        // Exactly 17:00 is accepted, so the upper bound is inclusive, and the stored hour below is
        // 17.
        pickTime(17, 0);
        menu(schedule, R.id.action_add_claim_vehicle_in_workshop_next);
        // Not signed in: the sign-up offer comes before the submit.
        next(schedule, AddClaimSignUpActivity.class);
        Calendar saved = Calendar.getInstance();
        saved.setTime(StoreManager.getManager().getAddClaimProfile().getVehicleTimeInWorkshop());
        assertEquals(17, saved.get(Calendar.HOUR_OF_DAY));
    }

    /**
     * Covers the profile list: insured profiles open the form and unverified ones go to
     * verification. It also checks that photo files stay per profile and that adding and deleting
     * profiles is saved.
     */
    @Test
    public void profileListAddsDeletesAndSendsAProfileWithoutPolicyNumberToVerify() throws Exception {
        AddClaimProfileModel unverified = new AddClaimProfileModel();
        unverified.setCarLicenseNumber("D4321AB");
        AddClaimProfileModel insured = new AddClaimProfileModel();
        insured.setCarLicenseNumber("B1234XYZ");
        insured.setPolicyNumber("POL-2026-0001");
        // The insured profile's STNK file gets known content, so that a later photo for the other
        // profile can be shown not to overwrite it.
        File insuredStnk = new File(RuntimeEnvironment.getApplication().getFilesDir(), "stnk.jpg");
        Files.write(insuredStnk.toPath(), "insured stnk".getBytes());
        insured.setStnkImageFilepath(insuredStnk.getPath());
        // The order matters: the unverified profile is row 0 and the insured one is row 1.
        StoreManager.getManager().getAddClaimProfiles().add(unverified);
        StoreManager.getManager().getAddClaimProfiles().add(insured);
        AddClaimProfileActivity profiles = Robolectric.buildActivity(AddClaimProfileActivity.class).setup().get();
        ListView list = profiles.findViewById(R.id.add_claim_profile_list_view);
        assertEquals("POL-2026-0001", text(row(list, 1), R.id.li_claim_profile_value_text_view));

        // A profile that has a policy number opens the claim form directly.
        row(list, 1).findViewById(R.id.li_claim_profile_front_layout).performClick();
        assertEquals(AddClaimActivity.class.getName(), shadowOf(profiles).getNextStartedActivity().getComponent().getClassName());
        row(list, 0).findViewById(R.id.li_claim_profile_front_layout).performClick();
        AddClaimVerifyActivity verify = next(profiles, AddClaimVerifyActivity.class);
        assertEquals(0, StoreManager.getManager().getSelectedAddClaimProfileIndex());
        // "D4321AB" is split back into its parts, and "4321" is the middle one.
        assertEquals("4321", text(verify, R.id.add_claim_verify_car_license_number_middle_edit_text));
        // Next requires the policy number and starts nothing while it is missing.
        menu(verify, R.id.action_add_claim_verify_next);
        assertEquals("Nomor polis harus diisi", error(verify, R.id.add_claim_verify_policy_number_edit_text));
        assertNull(shadowOf(verify).peekNextStartedActivity());
        // The other profile's STNK photos, on the verify and the documents screen, leave its own alone.
        verify.findViewById(R.id.add_claim_verify_stnk_image_view).performClick();
        chooseItem(0);
        takePhoto(verify, "unverified stnk");
        // Skipping validation proceeds to the form without setting a policy number, which stays an
        // empty string.
        verify.findViewById(R.id.add_claim_verify_skip_validation_button).performClick();
        next(verify, AddClaimActivity.class);
        assertEquals("", unverified.getPolicyNumber());
        AddClaimDocumentActivity documents = Robolectric.buildActivity(AddClaimDocumentActivity.class).setup().get();
        documents.findViewById(R.id.add_claim_document_stnk_image_view).performClick();
        // On the documents screen the STNK image opens a dialog with its own take-photo button,
        // not the chooser list.
        ShadowDialog.getLatestDialog().findViewById(R.id.take_photo_button).performClick();
        takePhoto(documents, "unverified stnk");
        assertEquals("insured stnk", new String(Files.readAllBytes(insuredStnk.toPath())));

        // Add one, open every row in edit mode, delete one: what is left is saved.
        profiles.findViewById(R.id.add_claim_profile_fab).performClick();
        assertEquals(3, list.getAdapter().getCount());
        // Edit mode opens the swipe layout of every row; the insured profile's open flag proves
        // this.
        menu(profiles, R.id.action_add_claim_profile_edit);
        assertTrue(insured.isSwipeLayoutOpen());
        // Deleting row 0 removes the unverified profile, leaving two.
        row(list, 0).findViewById(R.id.li_claim_profile_delete_text_view).performClick();
        assertEquals(2, list.getAdapter().getCount());
        // The in-memory list is dropped and reloaded from storage. This shows that the deletion
        // was saved and that the insured profile is now first.
        StoreManager.getManager().setAddClaimProfiles(null);
        StoreManager.getManager().load(profiles);
        assertEquals("B1234XYZ", StoreManager.getManager().getAddClaimProfiles().get(0).getCarLicenseNumber());
        assertEquals(2, StoreManager.getManager().getAddClaimProfiles().size());
    }

    /**
     * Covers the sign-up offer: skipping it sends the claim without an account, and signing in
     * from it goes on to the submit screen.
     */
    @Test
    public void skippingSignUpSubmitsTheClaimWithoutAnAccountAndSigningInGoesOnToTheSubmit() throws Exception {
        // The profile is complete enough to submit without the form: reporter, plate, a flood
        // incident dated yesterday, region 3 and a description.
        AddClaimProfileModel profile = new AddClaimProfileModel();
        profile.setName("Sari Wulandari");
        profile.setEmail("sari@example.com");
        profile.setHandphone1("082198765432");
        profile.setDriverName("Sari Wulandari");
        profile.setCarLicenseNumber("D4321AB");
        profile.setIncidentType("flood");
        Calendar yesterday = Calendar.getInstance();
        yesterday.add(Calendar.DAY_OF_MONTH, -1);
        profile.setIncidentDate(yesterday.getTime());
        profile.setIncidentTime(yesterday.getTime());
        profile.setIncidentRegionId(3);
        profile.setIncidentDescription("Terendam banjir");
        // The profile is both list entry 0 and the current claim, with index 0 selected, as if
        // opened from the profile list.
        StoreManager.getManager().getAddClaimProfiles().add(profile);
        StoreManager.getManager().setAddClaimProfile(profile);
        StoreManager.getManager().setSelectedAddClaimProfileIndex(0);

        AddClaimSignUpActivity signUp = Robolectric.buildActivity(AddClaimSignUpActivity.class).setup().get();
        // Signing in instead comes back here and goes on once there is a token.
        signUp.findViewById(R.id.add_claim_sign_up_sign_in_button).performClick();
        ShadowActivity.IntentForResult signIn = startedForResult(signUp);
        assertEquals(SignInActivity.class.getName(), signIn.intent.getComponent().getClassName());
        // A result of OK while no token is stored yet starts nothing.
        shadowOf(signUp).receiveResult(signIn.intent, Activity.RESULT_OK, null);
        assertNull(shadowOf(signUp).peekNextStartedActivity());

        signUp.findViewById(R.id.add_claim_sign_up_skip_button).performClick();
        AddClaimSubmitActivity submit = next(signUp, AddClaimSubmitActivity.class);
        submit.findViewById(R.id.add_claim_submit_submit_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AddClaimTicketSuccessActivity success = next(submit, AddClaimTicketSuccessActivity.class);
        Map<String, Object> ticket = server.find("tickets", "number", text(success, R.id.add_claim_ticket_number_text_view));
        // No account id is stored, and the empty KTP URL shows that no KTP photo was uploaded.
        assertNull(ticket.get("accountId"));
        assertEquals("flood", ticket.get("incidentType"));
        assertEquals(3L, ticket.get("incidentRegionId"));
        assertEquals("", ticket.get("ktpImageUrl"));

        // A real sign-in, started for a result, closes instead of opening the home and goes on to the submit.
        signUp.findViewById(R.id.add_claim_sign_up_sign_in_button).performClick();
        signIn = startedForResult(signUp);
        SignInActivity signInScreen = Robolectric.buildActivity(SignInActivity.class, signIn.intent).setup().get();
        // The calling activity is set so that the sign-in screen knows it was started for a
        // result.
        shadowOf(signInScreen).setCallingActivity(signUp.getComponentName());
        type(signInScreen, R.id.sign_in_email_edit_text, "sari@example.com");
        type(signInScreen, R.id.sign_in_password_edit_text, "sari2026");
        signInScreen.findViewById(R.id.sign_in_sign_in_button).performClick();
        OTPActivity otp = next(signInScreen, OTPActivity.class);
        enterOtp(otp, mailedOtp("sari@example.com"));
        // The wait lasts until the OTP step has stored a token. The OTP screen then finishes
        // instead of opening the home screen.
        waitFor(() -> !StoreManager.getManager().getAccessToken().equals(""));
        assertNull(shadowOf(otp).peekNextStartedActivity());
        assertTrue(otp.isFinishing());
        // The sign-in screen's own result code is handed back to the sign-up screen, which then
        // starts the submit.
        shadowOf(signUp).receiveResult(signIn.intent, shadowOf(signInScreen).getResultCode(), null);
        next(signUp, AddClaimSubmitActivity.class);
    }

    /**
     * Covers a resubmission: only the document the back office marked as missing is asked for, and
     * it replaces the one on the ticket.
     */
    @Test
    public void resubmissionTakesOnlyTheMissingDocumentAndReplacesItOnTheTicket() throws Exception {
        AddClaimProfileModel profile = storeResubmission();
        // The server ticket and the profile must agree that only the KTP is missing; the screen
        // reads the profile and the server reads the ticket.
        Map<String, Object> ticket = server.find("tickets", "number", "CLM2601010001");
        ticket.put("documentNotCompletedWhich", "ktp");
        profile.setResubmitReasonDescription("KTP tidak terbaca");
        profile.setResubmitDocumentNotCompletedWhich(new java.util.ArrayList<>(java.util.Arrays.asList("ktp")));

        AddClaimDocumentActivity documents = Robolectric.buildActivity(AddClaimDocumentActivity.class).setup().get();
        // The header quotes the back office's reason, and the SIM image is hidden because it was
        // not asked for.
        assertTrue(text(documents, R.id.add_claim_document_header_text_view).contains("KTP tidak terbaca"));
        assertFalse(documents.findViewById(R.id.add_claim_document_sim_image_view).isShown());
        // Next without the new KTP photo is refused with a message.
        menu(documents, R.id.action_add_claim_document_next);
        assertEquals("Foto KTP harus diisi", dialogMessage());
        documents.findViewById(R.id.add_claim_document_ktp_image_view).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.take_photo_button).performClick();
        takePhoto(documents, "new ktp photo");
        menu(documents, R.id.action_add_claim_document_next);

        // No damage photo is asked for: straight to the submit, which resubmits.
        AddClaimTicketSuccessActivity success = resubmit(next(documents, AddClaimSubmitActivity.class));
        assertEquals("CLM2601010001", text(success, R.id.add_claim_ticket_number_text_view));
        // The ticket's KTP URL now points to a non-empty stored file, and the status returns to
        // submitted.
        assertTrue(server.file((String) ticket.get("ktpImageUrl")).length > 0);
        assertEquals("submitted", ticket.get("status"));
    }

    // Helpers: the screens as a user drives them.

    private static String error(Activity activity, int id) {
        CharSequence error = ((EditText) activity.findViewById(id)).getError();
        return error == null ? null : error.toString();
    }

    /**
     * Passes the row view, its position and an id of 0 to the list's item click, the same way a
     * tap reaches the listener.
     */
    private static void clickItem(ListView list, int position) {
        list.performItemClick(row(list, position), position, 0);
    }
}
