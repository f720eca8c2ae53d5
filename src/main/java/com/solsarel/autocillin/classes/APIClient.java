/*
 * Builds and sends the app's HTTP requests from two lazily created instances, one per base URL
 * resource; each endpoint method only names a method and a path. Text calls go through get or post
 * into request, which prefixes the base URL, adds the key and token headers, and returns an Ion
 * builder. Uploads go through multipart onto a per-instance OkHttp client built on first use. For
 * https base URLs both transports get a TLS context whose only trust manager is PubKeyManager:
 * Ion's shared default client gets it once per process, and each OkHttp client gets it when built.
 * Requests are tied to the calling Context so that cancelAll can stop one screen's calls.
 */
package com.solsarel.autocillin.classes;

import android.content.Context;
import android.net.Uri;

import com.solsarel.autocillin.R;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.koushikdutta.ion.builder.Builders;

import java.io.File;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The app's calls to its API and to the Camcom photo service. Calls answered as text go through
 * Ion; uploads go through OkHttp as multipart forms. Base URLs and the pinned public keys come from
 * res/values (api_base_url, camcom_base_url, api_public_keys); an https URL is only trusted when
 * PubKeyManager accepts its key. Every request carries the API key and, once signed in, the
 * access token.
 */
public class APIClient {
    /**
     * Sent as the X-API-Key header on every request, and as the apiKey query parameter by
     * applyAPIKey.
     */
    public static final String API_KEY = "YOUR_API_KEY";

    private static APIClient client;
    private static APIClient camcomClient;
    /**
     * Static, so shared by both instances. Ion's default client is one per process, so its SSL
     * context only needs setting once.
     */
    private static boolean ionPinned;

    /**
     * String resource id of the base URL. The endpoint path is appended to its text with no
     * separator added.
     */
    private final int baseUrlResId;
    /**
     * Built on the first upload by okHttp() and null until then.
     */
    private OkHttpClient okHttpClient;

    private APIClient(int baseUrlResId) {
        this.baseUrlResId = baseUrlResId;
    }

    /**
     * Created on the first call and kept for the rest of the process.
     */
    public static APIClient getClient() {
        if (client == null) client = new APIClient(R.string.api_base_url);
        return client;
    }

    public static APIClient getCamcomClient() {
        if (camcomClient == null) camcomClient = new APIClient(R.string.camcom_base_url);
        return camcomClient;
    }

    /**
     * Adds the API key to a file URL that is downloaded without these headers (Ion image and
     * file loads). A null URL stays null.
     */
    public static String applyAPIKey(String url) {
        // An empty URL also comes back unchanged. Otherwise apiKey is appended as a query
        // parameter, after any parameters already present.
        if (url == null || url.isEmpty()) return url;
        return Uri.parse(url).buildUpon().appendQueryParameter("apiKey", API_KEY).build().toString();
    }

    /**
     * Cancels what this context still has under way, in Ion and in OkHttp.
     */
    public void cancelAll(Context context) {
        // Ion tracks requests by the context they were started with, the same one request() passes
        // to Ion.with.
        Ion.getDefault(context).cancelAll(context);
        // No OkHttp client yet means no upload has been sent, so there is nothing more to cancel.
        if (okHttpClient == null) return;
        // Queued and running calls are both gathered, so uploads still waiting for a dispatcher
        // slot are cancelled too.
        List<Call> calls = new ArrayList<>(okHttpClient.dispatcher().queuedCalls());
        calls.addAll(okHttpClient.dispatcher().runningCalls());
        for (Call call : calls) {
            // An identity match against the tag set in multipart(), so only this context's uploads
            // stop.
            if (call.request().tag() == context) call.cancel();
        }
    }

    // Account

    public void signIn(Context context, Map<String, String> params, FutureCallback<Response<String>> callback) {
        // Example: on getClient() this posts the fields to the API base URL followed by
        // auth/sign-in. The callback gets the raw text along with the status and headers.
        post(context, "auth/sign-in", params, callback);
    }

    public void verifyOTP(Context context, Map<String, String> params, FutureCallback<Response<String>> callback) {
        post(context, "auth/verify-otp", params, callback);
    }

    public void resendOTP(Context context, Map<String, String> params, FutureCallback<Response<String>> callback) {
        post(context, "auth/resend-otp", params, callback);
    }

    /**
     * Sent as a multipart form, so the answer arrives through the OkHttp callback rather than an
     * Ion future.
     */
    public void signUp(Context context, Map<String, List<String>> data, Map<String, List<File>> files, OkHttpMainThreadCallback callback) {
        multipart(context, "accounts", data, files, callback);
    }

    public void changeAccountPassword(Context context, Map<String, String> params, FutureCallback<Response<String>> callback) {
        post(context, "account/password", params, callback);
    }

    public void getAccountInboxMessages(Context context, Map<String, String> query, FutureCallback<Response<String>> callback) {
        get(context, "account/inbox", query, callback);
    }

    public void getPolicy(Context context, Map<String, String> query, FutureCallback<Response<String>> callback) {
        get(context, "account/policy", query, callback);
    }

    // Content

    public void getSettings(Context context, Map<String, String> query, FutureCallback<Response<String>> callback) {
        get(context, "settings", query, callback);
    }

    public void getBanners(Context context, FutureCallback<Response<String>> callback) {
        get(context, "banners", null, callback);
    }

    public void getNews(Context context, Map<String, String> query, FutureCallback<Response<String>> callback) {
        get(context, "news", query, callback);
    }

    /**
     * Example: newsId 5 requests the path news/5 with no query.
     */
    public void getNewsDetail(Context context, int newsId, FutureCallback<Response<String>> callback) {
        get(context, "news/" + newsId, null, callback);
    }

    public void getEmergencyContacts(Context context, FutureCallback<Response<String>> callback) {
        get(context, "emergency-contacts", null, callback);
    }

    public void sendPanic(Context context, Map<String, String> params, FutureCallback<Response<String>> callback) {
        post(context, "panic", params, callback);
    }

    // Places

    public void getPlaceCategories(Context context, Map<String, String> query, FutureCallback<Response<String>> callback) {
        get(context, "place-categories", query, callback);
    }

    public void getNearbyPlaces(Context context, Map<String, String> query, FutureCallback<Response<String>> callback) {
        get(context, "places/nearby", query, callback);
    }

    public void getPlaces(Context context, Map<String, String> query, FutureCallback<Response<String>> callback) {
        get(context, "places", query, callback);
    }

    public void getRegions(Context context, Map<String, String> query, FutureCallback<Response<String>> callback) {
        get(context, "regions", query, callback);
    }

    // Claims

    public void getPrepareSubmitTicket(Context context, FutureCallback<Response<String>> callback) {
        get(context, "tickets/prepare-submit", null, callback);
    }

    public void readCoordinate(Context context, Map<String, String> query, FutureCallback<Response<String>> callback) {
        get(context, "coordinate", query, callback);
    }

    public void submitTicket(Context context, Map<String, List<String>> data, Map<String, List<File>> files, OkHttpMainThreadCallback callback) {
        multipart(context, "tickets", data, files, callback);
    }

    public void submitTicketWithImages(Context context, Map<String, List<String>> data, Map<String, List<File>> files, OkHttpMainThreadCallback callback) {
        multipart(context, "tickets/with-images", data, files, callback);
    }

    public void resubmitTicketImages(Context context, Map<String, List<String>> data, Map<String, List<File>> files, OkHttpMainThreadCallback callback) {
        multipart(context, "tickets/resubmit", data, files, callback);
    }

    public void resubmitProcessedTicketImages(Context context, Map<String, List<String>> data, Map<String, List<File>> files, OkHttpMainThreadCallback callback) {
        multipart(context, "tickets/resubmit-processed", data, files, callback);
    }

    public void updateCamcom(Context context, Map<String, List<String>> data, Map<String, List<File>> files, OkHttpMainThreadCallback callback) {
        multipart(context, "tickets/camcom", data, files, callback);
    }

    public void getClaimTicketsV2(Context context, Map<String, String> query, FutureCallback<Response<String>> callback) {
        get(context, "v2/account/tickets", query, callback);
    }

    public void getClaimTicketDetailV2(Context context, Map<String, String> query, FutureCallback<Response<String>> callback) {
        get(context, "v2/tickets/detail", query, callback);
    }

    public void trackClaimTicket(Context context, Map<String, String> query, FutureCallback<Response<String>> callback) {
        get(context, "tickets/track", query, callback);
    }

    public void getReasons(Context context, Map<String, String> query, FutureCallback<Response<String>> callback) {
        get(context, "reasons", query, callback);
    }

    public void getSurveyQuestions(Context context, Map<String, String> query, FutureCallback<Response<String>> callback) {
        get(context, "survey-questions", query, callback);
    }

    public void sendSurveyAnswers(Context context, Map<String, String> params, FutureCallback<Response<String>> callback) {
        post(context, "survey-answers", params, callback);
    }

    // Camcom (through getCamcomClient())

    public void generateCamcomUrl(Context context, Map<String, String> params, FutureCallback<Response<String>> callback) {
        // The path is resolved against whichever base URL this instance holds.
        post(context, "generate-url", params, callback);
    }

    public void updateEmailCamcomUrl(Context context, Map<String, String> params, FutureCallback<Response<String>> callback) {
        post(context, "update-email", params, callback);
    }

    public void cancelClaim(Context context, Map<String, String> params, FutureCallback<Response<String>> callback) {
        post(context, "cancel-claim", params, callback);
    }

    // Transport

    private void get(Context context, String path, Map<String, String> query, FutureCallback<Response<String>> callback) {
        Builders.Any.B request = request(context, "GET", path);
        // A null query means no parameters; otherwise each entry becomes one query parameter.
        if (query != null) {
            for (Map.Entry<String, String> entry : query.entrySet()) request.addQuery(entry.getKey(), entry.getValue());
        }
        // withResponse() hands the callback the status and headers as well as the body text, which
        // callers such as SignInActivity inspect.
        request.asString().withResponse().setCallback(callback);
    }

    private void post(Context context, String path, Map<String, String> params, FutureCallback<Response<String>> callback) {
        // Ion body parameters take a list per key, so each single value is wrapped. params must
        // not be null, and a null value is sent as an empty string.
        Map<String, List<String>> body = new HashMap<>();
        for (Map.Entry<String, String> entry : params.entrySet()) {
            body.put(entry.getKey(), Collections.singletonList(entry.getValue() == null ? "" : entry.getValue()));
        }
        request(context, "POST", path).setBodyParameters(body).asString().withResponse().setCallback(callback);
    }

    private Builders.Any.B request(Context context, String method, String path) {
        String url = context.getString(baseUrlResId) + path;
        // Pinning happens before the first https request through Ion. An http base URL never
        // installs it.
        if (url.startsWith("https") && !ionPinned) {
            Ion.getDefault(context).getHttpClient().getSSLSocketMiddleware().setSSLContext(pinnedSSLContext(context));
            ionPinned = true;
        }
        Builders.Any.B request = Ion.with(context).load(method, url).addHeader("X-API-Key", API_KEY);
        String accessToken = StoreManager.getManager().getAccessToken();
        // An empty token means signed out, so no Authorization header is sent.
        if (!accessToken.equals("")) request.addHeader("Authorization", "Bearer " + accessToken);
        return request;
    }

    private void multipart(Context context, String path, Map<String, List<String>> data, Map<String, List<File>> files, OkHttpMainThreadCallback callback) {
        // Each string in a key's list becomes its own part under that key, so a key can carry
        // several values. Null values become empty strings.
        MultipartBody.Builder body = new MultipartBody.Builder().setType(MultipartBody.FORM);
        for (Map.Entry<String, List<String>> entry : data.entrySet()) {
            for (String value : entry.getValue()) body.addFormDataPart(entry.getKey(), value == null ? "" : value);
        }
        for (Map.Entry<String, List<File>> entry : files.entrySet()) {
            for (File file : entry.getValue()) {
                // Every file part is sent as image/jpeg under its own file name.
                body.addFormDataPart(entry.getKey(), file.getName(), RequestBody.create(MediaType.parse("image/jpeg"), file));
            }
        }
        // The context becomes the request tag that cancelAll matches. The key and token headers
        // follow the same rules as in request().
        Request.Builder request = new Request.Builder().url(context.getString(baseUrlResId) + path).tag(context)
                .header("X-API-Key", API_KEY).post(body.build());
        String accessToken = StoreManager.getManager().getAccessToken();
        if (!accessToken.equals("")) request.header("Authorization", "Bearer " + accessToken);
        // enqueue runs the call on OkHttp's dispatcher threads and delivers the result to the
        // given callback.
        okHttp(context).newCall(request.build()).enqueue(callback);
    }

    /**
     * Synchronized so that concurrent first uploads build only one client per instance.
     */
    private synchronized OkHttpClient okHttp(Context context) {
        if (okHttpClient == null) {
            OkHttpClient.Builder builder = new OkHttpClient.Builder();
            if (context.getString(baseUrlResId).startsWith("https")) {
                // OkHttp takes the socket factory and its trust manager together, so PubKeyManager
                // serves both as the SSL context's trust manager and as the one OkHttp checks
                // with.
                builder.sslSocketFactory(pinnedSSLContext(context).getSocketFactory(), pubKeyManager(context));
            }
            okHttpClient = builder.build();
        }
        return okHttpClient;
    }

    private static PubKeyManager pubKeyManager(Context context) {
        // Builds a fresh manager from the api_public_keys array on each call.
        return new PubKeyManager(context.getResources().getStringArray(R.array.api_public_keys));
    }

    private static SSLContext pinnedSSLContext(Context context) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // The null key managers and null random source take the platform defaults, and
            // PubKeyManager is the only trust manager.
            sslContext.init(null, new TrustManager[]{pubKeyManager(context)}, null);
            return sslContext;
        } catch (GeneralSecurityException e) {
            // A setup failure becomes unchecked, so it propagates out of request() or okHttp()
            // instead of reaching any request callback.
            throw new IllegalStateException(e);
        }
    }
}
