package com.solsarel.autocillin.classes;

import android.os.Handler;
import android.os.Looper;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * An okhttp3 Callback whose results arrive on the main thread, so callers may touch views. The
 * body is read on OkHttp's thread first, so reading it again on the main thread does no I/O.
 */
public abstract class OkHttpMainThreadCallback implements Callback {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    public abstract void onMainThreadFailure(Call call, IOException e);

    public abstract void onMainThreadResponse(Call call, Response response) throws IOException;

    @Override
    public void onFailure(final Call call, final IOException e) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                onMainThreadFailure(call, e);
            }
        });
    }

    @Override
    public void onResponse(final Call call, Response response) {
        final Response buffered;
        try {
            ResponseBody body = response.body();
            buffered = body == null ? response
                    : response.newBuilder().body(ResponseBody.create(body.contentType(), body.bytes())).build();
        } catch (IOException e) {
            onFailure(call, e);
            return;
        }
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                try {
                    onMainThreadResponse(call, buffered);
                } catch (IOException e) {
                    onMainThreadFailure(call, e);
                }
            }
        });
    }
}
