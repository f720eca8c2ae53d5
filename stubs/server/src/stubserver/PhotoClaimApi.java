/*
 * Part of the stand-in for the app's backend (stubs/server): the photo claim (a ticket filed with
 * its vehicle photos) and the Camcom photo service, whose capture page the app shows in a WebView:
 * the page sends its photos here and then tells the app through AndroidBridge; the app then marks
 * the capture done (tickets/camcom) and files or resubmits the ticket, which takes the photos.
 */
package stubserver;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

final class PhotoClaimApi {
    /** The eight sides a photo claim must show. */
    private static final String[] SIDES = {"front", "rear", "right", "left", "frontRight", "frontLeft", "rearRight", "rearLeft"};

    static void register(StubServer server) {
        server.route("POST", "/camcom/generate-url", true, ex -> {
            if (server.find("accounts", "id", ex.text("userId")) == null)
                throw new StubServer.ApiError(404, "Akun tidak ditemukan");
            String number = ex.text("ticketNumber");
            if (number.isEmpty()) throw new StubServer.ApiError(422, "Nomor tiket harus diisi");
            // One capture a ticket: asking again starts it anew.
            server.list("camcomCaptures").removeIf(c -> number.equals(c.get("ticketNumber")));
            Map<String, Object> capture = new LinkedHashMap<>();
            capture.put("token", UUID.randomUUID().toString());
            capture.put("userId", Long.parseLong(ex.text("userId")));
            capture.put("ticketNumber", number);
            capture.put("images", new ArrayList<String>());
            capture.put("completedDate", null);
            server.list("camcomCaptures").add(capture);
            Map<String, Object> answer = StubServer.success("URL foto kendaraan dibuat");
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("url", "{base}/camcom/capture/" + capture.get("token"));
            answer.put("data", data);
            return answer;
        });
        // The capture page: opened by the WebView, so it needs no API key.
        server.route("GET", "/camcom/capture/*", false, ex -> new StubServer.Raw("text/html; charset=utf-8",
                page((String) capture(server, ex.pathArgs.get(0)).get("ticketNumber")).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        server.route("POST", "/camcom/capture/*", false, ex -> {
            Map<String, Object> capture = capture(server, ex.pathArgs.get(0));
            List<Exchange.Upload> photos = ex.files("photos[]");
            if (photos.isEmpty()) throw new StubServer.ApiError(422, "Ambil foto kendaraan terlebih dahulu");
            List<String> images = new ArrayList<>();
            for (Exchange.Upload photo : photos) images.add(server.storeFile(photo));
            capture.put("images", images);
            return StubServer.success(photos.size() + " foto terkirim");
        });
        server.route("POST", "/api/tickets/camcom", true, ex -> {
            Map<String, Object> capture = server.find("camcomCaptures", "ticketNumber", ex.text("ticketNumber"));
            if (capture == null || ((List<?>) capture.get("images")).isEmpty())
                throw new StubServer.ApiError(404, "Foto kendaraan untuk tiket ini belum ada");
            capture.put("completedDate", StubServer.now());
            // A ticket already filed (a resubmission) takes the photos now, a new one when it is filed.
            Map<String, Object> ticket = server.find("tickets", "number", ex.text("ticketNumber"));
            if (ticket != null) attachCapture(server, ticket);
            return StubServer.success("Foto kendaraan sudah diterima");
        });
    }

    /**
     * The photo claim: the eight sides are required; the ticket is filed as any other (submit) and
     * keeps the sides and the additional photos, each under its description, as its documents.
     */
    @SuppressWarnings("unchecked")
    static Object submitWithImages(StubServer server, Exchange ex, StubServer.Handler submit) throws Exception {
        for (String side : SIDES) {
            if (ex.file(side) == null) throw new StubServer.ApiError(422, "Foto " + side + " harus diisi");
        }
        Map<String, Object> answer = (Map<String, Object>) submit.handle(ex);
        List<Map<String, Object>> documents = new ArrayList<>();
        for (String side : SIDES) documents.add(document(side, server.storeFile(ex.file(side))));
        List<Exchange.Upload> images = ex.files("additionalImages[]");
        List<String> descriptions = ex.params("additionalDescriptions[]");
        for (int i = 0; i < images.size(); i++) {
            documents.add(document(i < descriptions.size() ? descriptions.get(i) : "", server.storeFile(images.get(i))));
        }
        server.find("tickets", "number", answer.get("number")).put("damageDocuments", documents);
        return answer;
    }

    /** Adds the photos that the ticket's capture page received, if any, to the ticket's documents. */
    @SuppressWarnings("unchecked")
    static void attachCapture(StubServer server, Map<String, Object> ticket) {
        Map<String, Object> capture = server.find("camcomCaptures", "ticketNumber", ticket.get("number"));
        if (capture == null || ((List<?>) capture.get("images")).isEmpty()) return;
        List<Map<String, Object>> documents = new ArrayList<>((List<Map<String, Object>>) ticket.get("damageDocuments"));
        for (String url : (List<String>) capture.get("images")) documents.add(document("camcom", url));
        ticket.put("damageDocuments", documents);
        server.list("camcomCaptures").remove(capture);
    }

    private static Map<String, Object> capture(StubServer server, String token) {
        Map<String, Object> capture = server.find("camcomCaptures", "token", token);
        if (capture == null) throw new StubServer.ApiError(404, "Halaman foto tidak ditemukan atau sudah dipakai");
        return capture;
    }

    private static Map<String, Object> document(String description, String imageUrl) {
        Map<String, Object> document = new LinkedHashMap<>();
        document.put("description", description);
        document.put("imageUrl", imageUrl);
        return document;
    }

    /** The capture page: its form sends the photos here, then tells the app it is done. */
    private static String page(String ticketNumber) {
        String number = ticketNumber.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>Foto kendaraan</title></head>\n"
                + "<body style=\"font-family: sans-serif\">\n"
                + "<h3>Foto kendaraan untuk tiket " + number + "</h3>\n"
                + "<p>Ambil foto kendaraan dari depan, belakang, kanan, kiri dan keempat sudutnya.</p>\n"
                + "<form id=\"capture\">\n"
                + "<input type=\"file\" name=\"photos[]\" accept=\"image/*\" capture=\"environment\" multiple required>\n"
                + "<button type=\"submit\">Kirim foto</button>\n"
                + "</form>\n<p id=\"status\"></p>\n"
                + "<script>\n"
                + "document.getElementById('capture').onsubmit = function (event) {\n"
                + "  event.preventDefault();\n"
                + "  var status = document.getElementById('status');\n"
                + "  status.textContent = 'Mengirim foto...';\n"
                + "  fetch(location.pathname, {method: 'POST', body: new FormData(this)})\n"
                + "    .then(function (response) { return response.json(); })\n"
                + "    .then(function (answer) {\n"
                + "      status.textContent = answer.message;\n"
                + "      if (answer.status === 'success' && window.AndroidBridge) AndroidBridge.UpdateCompletionStatus('completed');\n"
                + "    })\n"
                + "    .catch(function (error) { status.textContent = 'Foto tidak terkirim: ' + error; });\n"
                + "};\n"
                + "</script>\n</body></html>\n";
    }
}
