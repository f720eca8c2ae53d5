/*
 * Part of the stand-in for the app's backend (stubs/server): what a new claim needs (the
 * prepare-submit lists, the region of a point), the submitted tickets with their uploaded files,
 * and the resubmission of a ticket's documents.
 */
package stubserver;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class ClaimApi {
    private static final SecureRandom RANDOM = new SecureRandom();
    /** A point farther than this from every region has no region. */
    private static final double MAX_REGION_DISTANCE_KM = 100;

    static void register(StubServer server) {
        server.route("GET", "/api/tickets/prepare-submit", true, ex -> {
            Map<String, Object> answer = new LinkedHashMap<>();
            for (String key : new String[]{"provinces", "regions", "workshopRegions", "workshops", "surveyQuestions"}) {
                answer.put(key, server.list(key));
            }
            answer.put("termsAndConditions", server.get("termsAndConditions"));
            Object required = server.<Map<String, Object>>get("app").get("requiredAppVersion");
            if (required != null) ex.setHeader("X-Required-App-Version", String.valueOf(required));
            return answer;
        });
        server.route("GET", "/api/coordinate", true, ex -> {
            double lat, lng;
            try {
                lat = Double.parseDouble(ex.text("lat"));
                lng = Double.parseDouble(ex.text("lng"));
            } catch (NumberFormatException e) {
                throw new StubServer.ApiError(400, "Koordinat tidak valid");
            }
            Map<String, Object> nearest = null;
            double best = MAX_REGION_DISTANCE_KM;
            for (Map<String, Object> region : server.list("regions")) {
                double d = PlaceApi.distanceKm(lat, lng, ((Number) region.get("latitude")).doubleValue(), ((Number) region.get("longitude")).doubleValue());
                if (d <= best) {
                    best = d;
                    nearest = region;
                }
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("provinceId", nearest == null ? 0 : nearest.get("provinceId"));
            answer.put("regionId", nearest == null ? 0 : nearest.get("id"));
            return answer;
        });
        StubServer.Handler submit;
        server.route("POST", "/api/tickets", true, submit = ex -> {
            for (String field : new String[]{"name", "email", "carLicenseNumber", "incidentType", "incidentDateTime", "incidentRegionId"}) {
                if (ex.text(field).trim().isEmpty()) throw new StubServer.ApiError(422, "Data " + field + " harus diisi");
            }
            Map<String, Object> account = server.account(ex);
            String number = ex.text("ticketNumber");
            if (number.isEmpty() || server.find("tickets", "number", number) != null) {
                number = "CLM" + new SimpleDateFormat("yyMMdd", Locale.US).format(new Date()) + String.format("%04d", server.list("tickets").size() + 1);
            }
            Map<String, Object> ticket = new LinkedHashMap<>();
            ticket.put("number", number);
            // The verification code is six random digits, zero-padded. Later calls must send it
            // together with the ticket number.
            ticket.put("verificationCode", String.format("%06d", RANDOM.nextInt(1000000)));
            ticket.put("accountId", account == null ? null : account.get("id"));
            ticket.put("status", "submitted");
            ticket.put("subStatus", null);
            ticket.put("createdDateTime", StubServer.now());
            ticket.put("incidentDateTime", ex.text("incidentDateTime") + ":00");
            for (String field : new String[]{"name", "email", "handphone1", "handphone2", "driverName", "carLicenseNumber",
                    "chassisNumber", "machineNumber", "policyNumber", "incidentType", "incidentDescription", "deviceOS", "deviceToken"}) {
                ticket.put(field, ex.text(field));
            }
            ticket.put("incidentRegionId", Long.parseLong(ex.text("incidentRegionId")));
            ticket.put("incidentVehicleSpeed", ex.param("incidentVehicleSpeed") == null ? 0L : Long.parseLong(ex.text("incidentVehicleSpeed")));
            ticket.put("workshopPlaceId", ex.param("workshopPlaceId") == null ? null : Long.parseLong(ex.text("workshopPlaceId")));
            ticket.put("vehicleDateTimeInWorkshop", ex.param("vehicleDateTimeInWorkshop") == null ? null : ex.text("vehicleDateTimeInWorkshop") + ":00");
            for (String doc : new String[]{"ktp", "sim", "stnk"}) {
                Exchange.Upload upload = ex.file(doc + "Image");
                ticket.put(doc + "ImageUrl", upload == null ? "" : server.storeFile(upload));
            }
            ticket.put("damageDocuments", damageDocuments(server, ex));
            ticket.put("documentNotCompletedWhich", "");
            ticket.put("reasonDescription", "");
            ticket.put("reasonRemarks", "");
            ticket.put("ticketKindOfLosses", new ArrayList<>());
            // A new ticket here never starts at a partner workshop. Only the back-office route in
            // FollowUpApi sets isMerimenWorkshop, and only that flag makes it record workshop
            // progress.
            ticket.put("isMerimenWorkshop", false);
            PhotoClaimApi.attachCapture(server, ticket);
            server.list("tickets").add(ticket);

            Map<String, Object> answer = StubServer.success("Klaim sudah diterima dengan nomor " + number);
            answer.put("number", number);
            answer.put("verificationCode", ticket.get("verificationCode"));
            return answer;
        });
        server.route("POST", "/api/tickets/with-images", true, ex -> PhotoClaimApi.submitWithImages(server, ex, submit));
        server.route("POST", "/api/tickets/resubmit", true, ex -> {
            Map<String, Object> ticket = server.find("tickets", "number", ex.text("number"));
            if (ticket == null || !ticket.get("verificationCode").equals(ex.text("verificationCode")))
                throw new StubServer.ApiError(404, "Tiket dengan nomor dan kode verifikasi tersebut tidak ditemukan");
            for (String doc : new String[]{"ktp", "sim", "stnk"}) {
                Exchange.Upload upload = ex.file(doc + "Image");
                if (upload != null) ticket.put(doc + "ImageUrl", server.storeFile(upload));
            }
            if (!ex.files("damageImages[]").isEmpty()) ticket.put("damageDocuments", damageDocuments(server, ex));
            // The missing documents have come: the ticket waits to be processed again.
            if ("documentNotCompleted".equals(ticket.get("status"))) {
                ticket.put("status", "submitted");
                ticket.put("documentNotCompletedWhich", "");
            }
            return StubServer.success("Dokumen sudah diterima");
        });
    }

    /** The uploaded damage photos, each with the description sent at the same position. */
    private static List<Map<String, Object>> damageDocuments(StubServer server, Exchange ex) {
        List<Map<String, Object>> documents = new ArrayList<>();
        List<Exchange.Upload> images = ex.files("damageImages[]");
        List<String> descriptions = ex.params("damageDescriptions[]");
        for (int i = 0; i < images.size(); i++) {
            Map<String, Object> document = new LinkedHashMap<>();
            document.put("description", i < descriptions.size() ? descriptions.get(i) : "");
            document.put("imageUrl", server.storeFile(images.get(i)));
            documents.add(document);
        }
        return documents;
    }

}
