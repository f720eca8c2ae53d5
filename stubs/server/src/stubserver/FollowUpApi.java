/*
 * Part of the stand-in for the app's backend (stubs/server): following a submitted claim (the
 * account's tickets, a ticket's detail, tracking by number and verification code, cancelling with
 * a reason through the Camcom service, changing the survey e-mail, the extra documents a processed
 * ticket asks for), the survey, and the insurer's back office as one endpoint that moves a ticket
 * through its steps.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

final class FollowUpApi {
    private static final String NOT_FOUND = "Tiket dengan nomor dan kode verifikasi tersebut tidak ditemukan";
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    /** A ticket's statuses, each with the time field that records when it was reached (a new ticket's is its creation). */
    private static final Map<String, String> STATUS_DATES = new LinkedHashMap<>();

    static {
        STATUS_DATES.put("submitted", null);
        STATUS_DATES.put("documentNotCompleted", "documentNotCompletedDateTime");
        STATUS_DATES.put("processed", "processedDateTime");
        STATUS_DATES.put("approved", "approvedDateTime");
        STATUS_DATES.put("repairInProgress", "startRepairDateTime");
        STATUS_DATES.put("finished", "finishedDateTime");
        STATUS_DATES.put("declined", "declinedDateTime");
        STATUS_DATES.put("rejected", "rejectedDateTime");
        STATUS_DATES.put("canceled", "canceledDateTime");
        STATUS_DATES.put("cancelledByCustomer", "canceledDateTime");
    }

    static void register(StubServer server) {
        server.route("GET", "/api/v2/account/tickets", true, ex -> {
            Map<String, Object> account = server.requireAccount(ex);
            List<Map<String, Object>> tickets = new ArrayList<>();
            for (Map<String, Object> ticket : server.list("tickets")) {
                if (account.get("id").equals(ticket.get("accountId"))) tickets.add(0, ticket);
            }
            return tickets;
        });
        server.route("GET", "/api/v2/tickets/detail", true, ex -> ownTicket(server, ex, ex.text("ticketNumber")));
        server.route("GET", "/api/tickets/track", true, ex -> ticket(server, ex.text("number"), ex.text("verificationCode")));
        server.route("GET", "/api/reasons", true, ex -> server.findAll("reasons", "type", ex.text("type")));
        server.route("POST", "/camcom/cancel-claim", true, ex -> {
            Map<String, Object> ticket = ownTicket(server, ex, ex.text("ticketNumber"));
            Map<String, Object> reason = server.find("reasons", "id", ex.text("cancelReasonId"));
            if (reason == null || !"cancel".equals(reason.get("type"))) throw new StubServer.ApiError(422, "Alasan pembatalan harus dipilih");
            if (!"submitted".equals(ticket.get("status"))) throw new StubServer.ApiError(409, "Klaim yang sudah diproses tidak dapat dibatalkan");
            ticket.put("status", "cancelledByCustomer");
            ticket.put("canceledDateTime", StubServer.now());
            ticket.put("reasonDescription", reason.get("name"));
            return StubServer.success("Klaim " + ticket.get("number") + " sudah dibatalkan");
        });
        server.route("POST", "/camcom/update-email", true, ex -> {
            Map<String, Object> ticket = ownTicket(server, ex, ex.text("ticketNumber"));
            @SuppressWarnings("unchecked")
            Map<String, Object> survey = (Map<String, Object>) ticket.get("ticketCamcomEmail");
            if (survey == null) throw new StubServer.ApiError(409, "Link survey untuk klaim ini belum dikirim");
            if (!EMAIL.matcher(ex.text("email")).matches()) throw new StubServer.ApiError(422, "Format email tidak valid");
            survey.put("email", ex.text("email"));
            ticket.put("email", ex.text("email"));
            // The reply says the survey link was sent, but this stub only prints it to the
            // server's log.
            System.out.println("[server] e-mail to " + ex.text("email") + ": survey link " + survey.get("url"));
            return StubServer.success("Link survey sudah dikirim ke " + ex.text("email"));
        });
        server.route("POST", "/api/tickets/resubmit-processed", true, ex -> {
            Map<String, Object> ticket = ticket(server, ex.text("number"), ex.text("verificationCode"));
            if (!"processed".equals(ticket.get("status")) || !"additionalDocumentRequest".equals(ticket.get("subStatus")))
                throw new StubServer.ApiError(409, "Klaim ini tidak sedang meminta dokumen tambahan");
            List<Exchange.Upload> images = ex.files("damageImages[]");
            List<String> descriptions = ex.params("damageDescriptions[]");
            for (String requested : String.valueOf(ticket.get("documentNotCompletedWhich")).split(",")) {
                if (!requested.trim().isEmpty() && !descriptions.subList(0, Math.min(images.size(), descriptions.size())).contains(requested.trim()))
                    throw new StubServer.ApiError(422, "Dokumen " + requested.trim() + " belum dikirim");
            }
            @SuppressWarnings("unchecked")
            List<Map<String, Object>> documents = (List<Map<String, Object>>) ticket.computeIfAbsent("damageDocuments", k -> new ArrayList<>());
            for (int i = 0; i < images.size() && i < descriptions.size(); i++) {
                String description = descriptions.get(i);
                // A document sent again replaces the one of the same name.
                documents.removeIf(document -> description.equals(document.get("description")));
                Map<String, Object> document = new LinkedHashMap<>();
                document.put("description", description);
                document.put("imageUrl", server.storeFile(images.get(i)));
                documents.add(document);
            }
            ticket.put("subStatus", "");
            ticket.put("documentNotCompletedWhich", "");
            return StubServer.success("Dokumen sudah diterima");
        });
        server.route("GET", "/api/survey-questions", true, ex -> server.findAll("surveyQuestions", "type", ex.text("type")));
        server.route("POST", "/api/survey-answers", true, ex -> {
            if (server.find("tickets", "number", ex.text("ticketNumber")) == null) throw new StubServer.ApiError(404, "Tiket tidak ditemukan");
            List<Map<String, Object>> answers = new ArrayList<>();
            for (Map<String, Object> question : server.list("surveyQuestions")) {
                String value = ex.param("answers[" + question.get("id") + "][value]");
                if (value == null) continue;
                String remark = ex.text("answers[" + question.get("id") + "][remark]");
                if (!value.equals("yes") && !value.equals("no")) throw new StubServer.ApiError(422, "Jawaban harus yes atau no");
                if (value.equals("no") && remark.trim().isEmpty()) throw new StubServer.ApiError(422, "Remark harus diisi");
                Map<String, Object> answer = new LinkedHashMap<>();
                answer.put("ticketNumber", ex.text("ticketNumber"));
                answer.put("questionId", question.get("id"));
                answer.put("value", value);
                answer.put("remark", remark);
                answers.add(answer);
            }
            if (answers.isEmpty()) throw new StubServer.ApiError(422, "Jawaban survey kosong");
            server.list("surveyAnswers").addAll(answers);
            return StubServer.success("Terima kasih atas penilaian Anda");
        });

        // The insurer's back office: moves a ticket to a status and sets what that step shows.
        server.route("POST", "/backoffice/tickets/*", false, ex -> {
            Map<String, Object> ticket = server.find("tickets", "number", ex.pathArgs.get(0));
            if (ticket == null) throw new StubServer.ApiError(404, "Tiket tidak ditemukan");
            String status = ex.text("status");
            if (!STATUS_DATES.containsKey(status)) throw new StubServer.ApiError(422, "Status tidak dikenal: " + status);
            ticket.put("status", status);
            ticket.put("subStatus", ex.text("subStatus"));
            if (STATUS_DATES.get(status) != null) {
                ticket.put(STATUS_DATES.get(status), ex.param("finishedDateTime") != null && status.equals("finished") ? ex.text("finishedDateTime") : StubServer.now());
            }
            for (String field : new String[]{"reasonDescription", "reasonRemarks", "documentNotCompletedWhich", "policyType"}) {
                if (ex.param(field) != null) ticket.put(field, ex.text(field));
            }
            if (!ex.params("kindOfLoss").isEmpty()) {
                // Each "description:quantity".
                List<Map<String, Object>> losses = new ArrayList<>();
                for (String line : ex.params("kindOfLoss")) {
                    Map<String, Object> loss = new LinkedHashMap<>();
                    loss.put("description", line.substring(0, line.lastIndexOf(':')));
                    loss.put("quantity", Long.parseLong(line.substring(line.lastIndexOf(':') + 1).trim()));
                    losses.add(loss);
                }
                ticket.put("ticketKindOfLosses", losses);
            }
            if (ex.param("surveyEmail") != null) {
                // The survey link e-mailed to the customer, valid three days.
                Map<String, Object> survey = new LinkedHashMap<>();
                survey.put("email", ex.text("surveyEmail"));
                survey.put("url", server.base() + "/camcom/survey/" + ticket.get("number"));
                survey.put("expiredDate", StubServer.date(new Date(System.currentTimeMillis() + 3 * 86400000L)));
                ticket.put("sendType", "email");
                ticket.put("ticketCamcomEmail", survey);
            }
            if (ex.param("isMerimenWorkshop") != null) ticket.put("isMerimenWorkshop", Boolean.parseBoolean(ex.text("isMerimenWorkshop")));
            if (Boolean.TRUE.equals(ticket.get("isMerimenWorkshop"))) workshopProgress(ticket, ex);
            if ("surveyCompleted".equals(ticket.get("subStatus"))) {
                Map<String, Object> progress = new LinkedHashMap<>();
                // The completion time is the moment of this back-office call, not a time the
                // customer sent.
                progress.put("completedDate", StubServer.now());
                ticket.put("ticketCamcomEmailProgress", progress);
            }
            return ticket;
        });
    }

    /**
     * A partner workshop's progress: unit in (subStatus unitIn), the work steps ("process:remark",
     * repeated, with repairPercentage), pick up (subStatus pickUp).
     */
    @SuppressWarnings("unchecked")
    private static void workshopProgress(Map<String, Object> ticket, Exchange ex) {
        Map<String, Object> progress = (Map<String, Object>) ticket.computeIfAbsent("workshopAuthorizedProgress", k -> new LinkedHashMap<>());
        for (String field : new String[]{"workshopName", "unitInRemarks", "pickupRemarks"}) {
            if (ex.param(field) != null) progress.put(field, ex.text(field));
        }
        if (ex.param("repairPercentage") != null) progress.put("repairPercentage", Long.parseLong(ex.text("repairPercentage")));
        if ("unitIn".equals(ticket.get("subStatus"))) progress.put("unitInDateTime", StubServer.now());
        if ("pickUp".equals(ticket.get("subStatus"))) progress.put("pickupDateTime", StubServer.now());
        List<Map<String, Object>> work = (List<Map<String, Object>>) progress.computeIfAbsent("workInProgress", k -> new ArrayList<>());
        for (String line : ex.params("workInProgress")) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("dateTime", StubServer.now());
            item.put("process", line.substring(0, line.indexOf(':')));
            item.put("remark", line.substring(line.indexOf(':') + 1));
            work.add(item);
        }
    }

    /** The ticket of the number and verification code, or 404. */
    private static Map<String, Object> ticket(StubServer server, String number, String verificationCode) {
        Map<String, Object> ticket = server.find("tickets", "number", number);
        if (ticket == null || !ticket.get("verificationCode").equals(verificationCode)) throw new StubServer.ApiError(404, NOT_FOUND);
        return ticket;
    }

    /** A ticket of the signed-in account, or 404. */
    private static Map<String, Object> ownTicket(StubServer server, Exchange ex, String number) {
        Map<String, Object> account = server.requireAccount(ex);
        Map<String, Object> ticket = server.find("tickets", "number", number);
        if (ticket == null || !account.get("id").equals(ticket.get("accountId"))) throw new StubServer.ApiError(404, "Tiket " + number + " tidak ditemukan");
        return ticket;
    }
}
