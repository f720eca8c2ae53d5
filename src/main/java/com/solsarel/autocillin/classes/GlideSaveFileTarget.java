package com.solsarel.autocillin.classes;

import android.graphics.Bitmap;
import android.util.Log;

import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A Glide target that writes the bitmap it receives, loaded at the given size, as a JPEG to
 * filePath.
 */
public class GlideSaveFileTarget extends SimpleTarget<Bitmap> {
    private final String filePath;

    public GlideSaveFileTarget(String filePath, int width, int height) {
        super(width, height);
        this.filePath = filePath;
    }

    @Override
    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
        try (FileOutputStream out = new FileOutputStream(filePath)) {
            resource.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e("GlideSaveFileTarget", "cannot write " + filePath, e);
        }
    }
}
