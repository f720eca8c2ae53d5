/*
 * Stand-in for Google Play services maps (not served by a registry here). A map renderer is not
 * rebuilt: this plain view hands its GoogleMap to getMapAsync callers, draws each marker as a
 * dot placed around the camera target and keeps the last lifecycle call that its host forwarded.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.Marker;

public class MapView extends FrameLayout {
    private final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /** The last lifecycle call that the host forwarded: created, resumed, paused or destroyed. */
    String lifecycle = "";

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(Color.rgb(0xE4, 0xEE, 0xD8));
    }

    public void onCreate(Bundle savedInstanceState) {
        lifecycle = "created";
    }

    public void onResume() {
        lifecycle = "resumed";
    }

    public void onPause() {
        lifecycle = "paused";
    }

    public void onDestroy() {
        lifecycle = "destroyed";
    }

    public void onLowMemory() {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 256 px per 360 degrees at zoom 0, doubling with each zoom level.
        double scale = 256 / 360.0 * Math.pow(2, map.zoom) * getResources().getDisplayMetrics().density;
        float radius = 6 * getResources().getDisplayMetrics().density;
        paint.setColor(Color.rgb(0xD3, 0x2F, 0x2F));
        for (Marker marker : map.markers) {
            float x = (float) (getWidth() / 2.0 + (marker.getPosition().longitude - map.target.longitude) * scale);
            float y = (float) (getHeight() / 2.0 - (marker.getPosition().latitude - map.target.latitude) * scale);
            canvas.drawCircle(x, y, radius, paint);
        }
    }
}
