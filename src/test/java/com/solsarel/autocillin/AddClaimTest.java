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
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.solsarel.autocillin.classes.StoreManager;
import com.solsarel.autocillin.models.AddClaimProfileModel;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

public class AddClaimTest extends ServerTestCase {

    @Before
    public void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @Test
    public void wholeNewClaimFromTheProfileListToTheSuccessScreen() throws Exception {
        OTPActivity otp = MainActivityTest.signInUntilOtp("budi@example.com", "rahasia123");
        MainActivityTest.enterOtp(otp, MainActivityTest.mailedOtp("budi@example.com"));
        MainActivity main = next(otp, MainActivity.class);
        main.findViewById(R.id.main_claim_button).performClick();
        AddClaimProfileActivity profiles = next(main, AddClaimProfileActivity.class);
        ListView profileList = profiles.findViewById(R.id.add_claim_profile_list_view);
        assertEquals("Form Klaim Baru", text(row(profileList, 0), R.id.li_claim_profile_title_text_view));
        row(profileList, 0).findViewById(R.id.li_claim_profile_front_layout).performClick();

        // A new profile has no policy number: the vehicle is verified first, with an STNK photo.
        AddClaimVerifyActivity verify = next(profiles, AddClaimVerifyActivity.class);
        type(verify, R.id.add_claim_verify_car_license_number_first_edit_text, "B");
        type(verify, R.id.add_claim_verify_car_license_number_middle_edit_text, "1234");
        type(verify, R.id.add_claim_verify_car_license_number_last_edit_text, "XYZ");
        type(verify, R.id.add_claim_verify_chassis_number_edit_text, "MHKA1234567890");
        type(verify, R.id.add_claim_verify_machine_number_edit_text, "1NZ1234567");
        type(verify, R.id.add_claim_verify_policy_number_edit_text, "POL-2026-0001");
        verify.findViewById(R.id.add_claim_verify_stnk_image_view).performClick();
        chooseItem(0);
        takePhoto(verify, "stnk photo");
        menu(verify, R.id.action_add_claim_verify_next);

        // The form: the account fills the reporter and its KTP and SIM, the location the region.
        AddClaimActivity form = next(verify, AddClaimActivity.class);
        assertEquals("Isi form klaim dengan data profil?", awaitDialogMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AddClaimProfileModel profile = StoreManager.getManager().getAddClaimProfile();
        waitFor(() -> !profile.getKtpImageFilepath().equals("") && !profile.getSimImageFilepath().equals(""));
        assertEquals("Budi Santoso", text(form, R.id.add_claim_name_edit_text));
        assertEquals("1234", text(form, R.id.add_claim_car_license_number_middle_edit_text));
        assertEquals("POL-2026-0001", text(form, R.id.add_claim_policy_number_edit_text));
        form.findViewById(R.id.add_claim_incident_type_edit_text).performClick();
        chooseItem(0);
        form.findViewById(R.id.add_claim_incident_date_edit_text).performClick();
        pickDate(-1);
        form.findViewById(R.id.add_claim_incident_time_edit_text).performClick();
        pickTime(10, 30);
        LocationManager locationManager = form.getSystemService(LocationManager.class);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(-6.25);
        here.setLongitude(106.80);
        shadowOf(locationManager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        form.findViewById(R.id.add_claim_location_image_view).performClick();
        waitFor(() -> text(form, R.id.add_claim_incident_region_edit_text).equals("Jakarta Selatan"));
        assertEquals("DKI Jakarta", text(form, R.id.add_claim_incident_province_edit_text));
        type(form, R.id.add_claim_incident_description_edit_text, "Ditabrak dari belakang");
        menu(form, R.id.action_add_claim_next);

        AddClaimDocumentActivity documents = next(form, AddClaimDocumentActivity.class);
        menu(documents, R.id.action_add_claim_document_next);

        AddClaimDamageActivity damages = next(documents, AddClaimDamageActivity.class);
        damages.findViewById(R.id.claim_damage_image_view).performClick();
        chooseItem(0);
        takePhoto(damages, "bumper photo");
        type(damages, R.id.claim_damage_description_edit_text, "Bemper belakang penyok");
        menu(damages, R.id.action_add_claim_damage_next);

        AddClaimWorkshopActivity workshops = next(damages, AddClaimWorkshopActivity.class);
        clickItem(workshops.findViewById(R.id.add_claim_workshop_list_view), 0);
        AddClaimRegionWorkshopActivity regionWorkshops = next(workshops, AddClaimRegionWorkshopActivity.class);
        ListView regionWorkshopList = regionWorkshops.findViewById(R.id.add_claim_region_workshop_list_view);
        assertEquals(2, regionWorkshopList.getAdapter().getCount());
        clickItem(regionWorkshopList, 1);

        AddClaimVehicleInWorkshopActivity schedule = next(regionWorkshops, AddClaimVehicleInWorkshopActivity.class);
        schedule.findViewById(R.id.add_claim_vehicle_in_workshop_date_edit_text).performClick();
        pickDate(1);
        schedule.findViewById(R.id.add_claim_vehicle_in_workshop_time_edit_text).performClick();
        pickTime(9, 0);
        menu(schedule, R.id.action_add_claim_vehicle_in_workshop_next);

        // Signed in: straight to submit, past the sign-up offer.
        AddClaimSubmitActivity submit = next(schedule, AddClaimSubmitActivity.class);
        submit.findViewById(R.id.add_claim_submit_submit_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AddClaimTicketSuccessActivity success = next(submit, AddClaimTicketSuccessActivity.class);
        String number = text(success, R.id.add_claim_ticket_number_text_view);

        Map<String, Object> ticket = server.find("tickets", "number", number);
        assertNotNull(ticket);
        assertTrue(text(success, R.id.add_claim_ticket_description_text_view).contains((String) ticket.get("verificationCode")));
        assertEquals(1L, ticket.get("accountId"));
        assertEquals("Budi Santoso", ticket.get("name"));
        assertEquals("B1234XYZ", ticket.get("carLicenseNumber"));
        assertEquals("POL-2026-0001", ticket.get("policyNumber"));
        assertEquals("collision", ticket.get("incidentType"));
        assertEquals(1L, ticket.get("incidentRegionId"));
        assertEquals(2L, ticket.get("workshopPlaceId"));
        assertEquals("submitted", ticket.get("status"));
        for (String document : new String[]{"ktpImageUrl", "simImageUrl", "stnkImageUrl"}) {
            assertTrue(document, server.file((String) ticket.get(document)).length > 0);
        }
        List<Map<String, Object>> damageDocuments = (List<Map<String, Object>>) ticket.get("damageDocuments");
        assertEquals(1, damageDocuments.size());
        assertEquals("Bemper belakang penyok", damageDocuments.get(0).get("description"));
        assertTrue(server.file((String) damageDocuments.get(0).get("imageUrl")).length > 0);
        // The profile keeps the reporter and vehicle for the next claim, not the incident.
        AddClaimProfileModel kept = StoreManager.getManager().getAddClaimProfiles().get(0);
        assertEquals("POL-2026-0001", kept.getPolicyNumber());
        assertEquals("", kept.getIncidentType());
        assertTrue(kept.getDamages().isEmpty());
    }

    // Helpers: the screens as a user drives them.

    /** The activity that from started, built from its intent. */
    private static <T extends Activity> T next(Activity from, Class<T> type) throws InterruptedException {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(android.view.View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void menu(Activity activity, int id) {
        activity.onOptionsItemSelected(new RoboMenuItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static android.view.View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    private static void clickItem(ListView list, int position) {
        list.performItemClick(row(list, position), position, 0);
    }

    /** Taps an item of the list dialog showing last. */
    private static void chooseItem(int index) {
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(index);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The camera app: writes the picture where the screen asked, then returns OK. */
    private static void takePhoto(Activity activity, String content) throws Exception {
        ShadowActivity.IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).getNextStartedActivity(); // the same start, in the list of all starts
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        Files.write(new File(activity.getFilesDir(), output.getLastPathSegment()).toPath(), content.getBytes(StandardCharsets.UTF_8));
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks the day that many days from today in the date dialog showing last. */
    private static void pickDate(int days) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, days);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void pickTime(int hour, int minute) {
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateTime(hour, minute);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
