/*
 * Part of the stand-in for the app's backend (stubs/server): the signed-in account's policy, the
 * emergency contacts, and the panic reports that roadside help would act on (kept in "panics").
 */
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

final class ServicesApi {
    static void register(StubServer server) {
        server.route("GET", "/api/account/policy", true, ex -> {
            Map<String, Object> account = server.requireAccount(ex);
            Map<String, Object> policy = server.find("policies", "accountId", account.get("id"));
            if (policy == null) throw new StubServer.ApiError(404, "Polis tidak ditemukan");
            return policy;
        });
        server.route("GET", "/api/emergency-contacts", true, ex -> server.list("emergencyContacts"));
        server.route("POST", "/api/panic", true, ex -> {
            if (ex.text("name").isEmpty() || ex.text("handphone").isEmpty())
                throw new StubServer.ApiError(422, "Nama dan handphone harus diisi");
            Map<String, Object> account = server.account(ex);
            Map<String, Object> panic = new LinkedHashMap<>();
            panic.put("id", server.nextId("panics"));
            panic.put("name", ex.text("name"));
            panic.put("handphone", ex.text("handphone"));
            panic.put("latitude", Double.parseDouble(ex.text("latitude")));
            panic.put("longitude", Double.parseDouble(ex.text("longitude")));
            panic.put("accountId", account == null ? null : account.get("id"));
            panic.put("createdDateTime", StubServer.now());
            server.list("panics").add(panic);
            System.out.println("[server] panic from " + panic.get("name") + " (" + panic.get("handphone") + ") at "
                    + panic.get("latitude") + "," + panic.get("longitude"));
            return StubServer.success("Data Anda telah diterima");
        });
    }
}
