/*
 * Part of the stand-in for the app's backend (stubs/server): accounts (sign-up with photos,
 * password change), sign-in with a one-time code (its "e-mail" is printed to the server's log),
 * the account's inbox.
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class AccountApi {
    private static final SecureRandom RANDOM = new SecureRandom();

    static void register(StubServer server) {
        server.route("POST", "/api/auth/sign-in", true, ex -> {
            Map<String, Object> account = checkPassword(server, ex);
            Map<String, Object> otp = sendOtp(server, account);
            Map<String, Object> answer = StubServer.success("Kode OTP telah dikirim ke " + account.get("email"));
            answer.put("otpFailedCount", otp.get("failed"));
            return answer;
        });
        server.route("POST", "/api/auth/verify-otp", true, ex -> {
            checkSignature(ex);
            Map<String, Object> account = checkPassword(server, ex);
            Map<String, Object> otp = server.find("otps", "email", account.get("email"));
            if (otp == null || !otp.get("code").equals(ex.text("otp"))) {
                if (otp != null) otp.put("failed", ((Number) otp.get("failed")).longValue() + 1);
                throw new StubServer.ApiError(401, "Kode OTP salah");
            }
            server.list("otps").remove(otp);
            return session(server, account);
        });
        server.route("POST", "/api/auth/resend-otp", true, ex -> {
            checkSignature(ex);
            Map<String, Object> account = server.find("accounts", "email", ex.text("email"));
            if (account == null) throw new StubServer.ApiError(404, "Akun tidak ditemukan");
            sendOtp(server, account);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("success", true);
            answer.put("message", "Kode OTP telah dikirim ulang");
            // The reply's resendTimeout is a fixed 60 in this stub. It does not change with how
            // many codes were already sent for the account.
            answer.put("resendTimeout", 60);
            return answer;
        });
        server.route("POST", "/api/accounts", true, ex -> {
            if (ex.text("email").isEmpty() || ex.text("password").isEmpty() || ex.text("name").isEmpty())
                throw new StubServer.ApiError(400, "Email, password dan nama harus diisi");
            if (server.find("accounts", "email", ex.text("email")) != null)
                throw new StubServer.ApiError(409, "Email " + ex.text("email") + " sudah terdaftar");
            Map<String, Object> account = new LinkedHashMap<>();
            account.put("id", server.nextId("accounts"));
            for (String field : new String[]{"email", "password", "name", "handphone1", "handphone2",
                    "carLicenseNumber", "chassisNumber", "machineNumber", "policyNumber"}) {
                account.put(field, ex.text(field));
            }
            for (String photo : new String[]{"avatar", "ktp", "sim", "stnk"}) {
                Exchange.Upload upload = ex.file(photo + "Image");
                account.put(photo + "ImageUrl", upload == null ? "" : server.storeFile(upload));
            }
            account.put("customerType", "individual");
            account.put("type", "customer");
            server.list("accounts").add(account);
            return session(server, account);
        });
        server.route("POST", "/api/account/password", true, ex -> {
            Map<String, Object> account = server.requireAccount(ex);
            if (ex.text("password").isEmpty()) throw new StubServer.ApiError(400, "Password harus diisi");
            account.put("password", ex.text("password"));
            return StubServer.success("Password berhasil diubah");
        });
        server.route("GET", "/api/account/inbox", true, ex -> {
            Map<String, Object> account = server.requireAccount(ex);
            List<Map<String, Object>> messages = server.findAll("inbox", "accountId", account.get("id"));
            messages.sort((a, b) -> String.valueOf(b.get("createdDateTime")).compareTo(String.valueOf(a.get("createdDateTime"))));
            int offset = Math.min(messages.size(), Integer.parseInt(ex.param("offset") == null ? "0" : ex.param("offset")));
            int limit = Integer.parseInt(ex.param("limit") == null ? "10" : ex.param("limit"));
            ex.setHeader("X-Count", String.valueOf(messages.size()));
            return new ArrayList<>(messages.subList(offset, Math.min(messages.size(), offset + limit)));
        });
    }

    /** The account of the e-mail and password sent, or 401. */
    static Map<String, Object> checkPassword(StubServer server, Exchange ex) {
        Map<String, Object> account = server.find("accounts", "email", ex.text("email"));
        if (account == null || !account.get("password").equals(ex.text("password")))
            throw new StubServer.ApiError(401, "Email atau password salah");
        return account;
    }

    /** What the app keeps after signing in: the tokens and the account. */
    static Map<String, Object> session(StubServer server, Map<String, Object> account) {
        Map<String, Object> answer = publicAccount(account);
        answer.put("accessToken", server.signIn(account));
        // The refresh token is a new random UUID that is only put into this answer. Nothing in
        // this code keeps it, so no later call here can match it.
        answer.put("refreshToken", java.util.UUID.randomUUID().toString());
        // The expiry is always one hour after this sign-in, counted in seconds since the epoch.
        answer.put("expires", System.currentTimeMillis() / 1000 + 3600);
        return answer;
    }

    static Map<String, Object> publicAccount(Map<String, Object> account) {
        Map<String, Object> answer = new LinkedHashMap<>(account);
        answer.remove("password");
        return answer;
    }

    private static Map<String, Object> sendOtp(StubServer server, Map<String, Object> account) {
        Map<String, Object> otp = server.find("otps", "email", account.get("email"));
        if (otp == null) {
            otp = new LinkedHashMap<>();
            otp.put("email", account.get("email"));
            otp.put("failed", 0L);
            server.list("otps").add(otp);
        }
        otp.put("code", String.format("%06d", RANDOM.nextInt(1000000)));
        System.out.println("[server] e-mail to " + account.get("email") + ": your OTP is " + otp.get("code"));
        return otp;
    }

    /** The signature OTPActivity makes: HmacSHA256 of email|password|grantType|clientId|nonce|timestamp. */
    private static void checkSignature(Exchange ex) throws Exception {
        String data = String.join("|", String.valueOf(ex.param("email")), String.valueOf(ex.param("password")),
                String.valueOf(ex.param("grantType")), String.valueOf(ex.param("clientId")),
                String.valueOf(ex.param("nonce")), String.valueOf(ex.param("timestamp")));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(StubServer.CLIENT_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        String expected = Base64.getEncoder().encodeToString(mac.doFinal(data.getBytes(StandardCharsets.UTF_8)));
        if (!expected.equals(ex.param("signature"))) throw new StubServer.ApiError(401, "Signature tidak valid");
    }
}
