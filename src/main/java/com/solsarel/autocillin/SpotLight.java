/*
 * Draws a tutorial overlay: a translucent dark layer over the activity content with a transparent
 * circular or rounded-rectangle hole over one target view, plus a title, subtitle and button
 * placed below or above that hole. The static showForView overloads create the overlay, copy the
 * options into its fields, build the text and button, and attach it full-size to the activity's
 * content view. A posted task then measures the target, moves the text block and redraws, because
 * positions are only valid after layout. Tapping the button fades the overlay out, removes it from
 * its parent and then calls the completion listener.
 */
package com.solsarel.autocillin;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class SpotLight extends FrameLayout {

    /**
     * Called once the overlay has finished fading out and has been detached, so a follow-up step
     * can start without this overlay still on screen.
     */
    public interface OnSpotLightCompleteListener {
        void onSpotLightComplete();
    }

    private View targetView;

    private TextView titleTextView, subtitleTextView;
    private Button nextButton;

    private Paint overlayPaint, clearPaint, strokePaint;

    /**
     * Spotlight geometry in this view's own pixel coordinates, filled in by
     * calculateTargetPosition; both centre values stay zero until then, and onDraw treats that as
     * a cue to draw nothing.
     */
    private float spotlightRadius, targetCenterX, targetCenterY;
    /**
     * Only "rect", in any letter case, draws a rounded rectangle; every other value, including
     * null, draws a circle.
     */
    private String shapeType = "circle";
    /**
     * Full width and height of the rectangular hole in pixels; they are used only when the shape
     * is rect and both are non-null, otherwise the size comes from the radius.
     */
    private Float customWidth = null;
    private Float customHeight = null;
    /**
     * Pixel offsets added to the target's centre, which move both the hole and the text anchored
     * to it; null means no shift.
     */
    private Float marginX = null;
    private Float marginY = null;
    private String buttonText = null;

    private OnSpotLightCompleteListener completionListener;

    // --- Static Methods ---
    public static SpotLight showForView(View view, String title, String subtitle, Activity activity, String shape, OnSpotLightCompleteListener listener) {
        // The shorter overloads pass null for every option they omit, giving the default size, no
        // offset and the default button text.
        return showForView(view, title, subtitle, activity, shape, listener, null, null, null, null, null);
    }

    public static SpotLight showForView(View view, String title, String subtitle, Activity activity, String shape, OnSpotLightCompleteListener listener, Float width, Float height, Float marginX, Float marginY) {
        return showForView(view, title, subtitle, activity, shape, listener, width, height, marginX, marginY, null);
    }

    public static SpotLight showForView(
            View view, String title, String subtitle, Activity activity,
            String shape, OnSpotLightCompleteListener listener,
            Float width, Float height,
            Float marginX, Float marginY,
            String buttonText
    ) {
        // Every option must be set before setupUI, because setupUI reads buttonText when it
        // creates the button.
        SpotLight light = new SpotLight(activity);
        light.targetView = view;
        light.completionListener = listener;
        light.shapeType = shape;
        light.customWidth = width;
        light.customHeight = height;
        light.marginX = marginX;
        light.marginY = marginY;
        light.buttonText = buttonText;

        light.setupUI(title, subtitle);

        // Adding the overlay to android.R.id.content with MATCH_PARENT makes it cover the whole
        // content area on top of the existing children.
        ViewGroup rootView = activity.findViewById(android.R.id.content);
        rootView.addView(light, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Target position is only known after layout
        light.post(() -> {
            // Measure first, then place the text from the measured centre and radius, then redraw;
            // positionContent depends on the values calculateTargetPosition writes.
            light.calculateTargetPosition();
            light.positionContent();
            light.invalidate();
        });

        return light;
    }

    // --- Constructor ---
    public SpotLight(Context context) {
        super(context);
        // A FrameLayout skips onDraw by default, so this flag is required for the overlay and the
        // hole to be drawn at all.
        setWillNotDraw(false);
        setBackgroundColor(Color.TRANSPARENT);

        overlayPaint = new Paint();
        // An alpha of 179 out of 255 gives black at roughly 70 percent opacity.
        overlayPaint.setColor(Color.argb(179, 0, 0, 0));
        overlayPaint.setAntiAlias(true);

        clearPaint = new Paint();
        // CLEAR sets the pixels under the shape to fully transparent, which is how the hole is cut
        // through the dark fill.
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setAntiAlias(true);

        strokePaint = new Paint();
        strokePaint.setColor(Color.WHITE);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(4);
        strokePaint.setAntiAlias(true);

        // Consuming every touch that reaches the overlay keeps the views underneath from reacting;
        // the button still gets its clicks because a FrameLayout offers touches to its children
        // first.
        setOnTouchListener(new OnTouchListener() {
            @Override public boolean onTouch(View v, MotionEvent event) { return true; }
        });
    }

    private void setupUI(String title, String subtitle) {
        LinearLayout container = new LinearLayout(getContext());
        container.setOrientation(LinearLayout.VERTICAL);
        container.setGravity(Gravity.CENTER_HORIZONTAL);
        container.setPadding(dpToPx(20), 0, dpToPx(20), 0);

        titleTextView = new TextView(getContext());
        titleTextView.setText(title);
        titleTextView.setTextColor(Color.WHITE);
        titleTextView.setTextSize(18);
        titleTextView.setGravity(Gravity.CENTER);
        titleTextView.setTypeface(null, Typeface.BOLD);

        subtitleTextView = new TextView(getContext());
        subtitleTextView.setText(subtitle);
        subtitleTextView.setTextColor(Color.WHITE);
        subtitleTextView.setTextSize(15);
        subtitleTextView.setGravity(Gravity.CENTER);

        nextButton = new Button(getContext());
        String finalButtonText = (buttonText != null) ? buttonText : "Lanjut";
        nextButton.setText(finalButtonText);
        nextButton.setAllCaps(false);
        nextButton.setTextColor(Color.WHITE);
        nextButton.setBackgroundColor(Color.argb(255, 0, 128, 255));
        nextButton.setPadding(dpToPx(24), dpToPx(12), dpToPx(24), dpToPx(12));
        nextButton.setBackground(createRoundedButtonBackground());

        nextButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                nextTapped();
            }
        });

        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.bottomMargin = dpToPx(8);

        LinearLayout.LayoutParams subParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        subParams.bottomMargin = dpToPx(20);

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        btnParams.setMargins(dpToPx(16), 0, dpToPx(16), 0);

        container.addView(titleTextView, titleParams);
        container.addView(subtitleTextView, subParams);
        container.addView(nextButton, btnParams);

        // The container is the only child added here, and positionContent relies on it being child
        // 0.
        addView(container);
    }

    private Drawable createRoundedButtonBackground() {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(Color.argb(255, 0, 128, 255));
        shape.setCornerRadius(dpToPx(5));
        return shape;
    }

    /**
     * Converts the target's on-screen position to this overlay's coordinates by subtracting both
     * screen positions. For example, a 200 by 80 target at screen (100, 300) under an overlay at
     * (0, 72) gives a centre of (200, 268) and a radius of 100 px plus 2 dp.
     */
    private void calculateTargetPosition() {
        if (targetView == null) return;

        int[] targetLocation = new int[2];
        targetView.getLocationOnScreen(targetLocation);

        int[] parentLocation = new int[2];
        this.getLocationOnScreen(parentLocation);

        float x = targetLocation[0] - parentLocation[0];
        float y = targetLocation[1] - parentLocation[1];

        targetCenterX = x + (targetView.getWidth() / 2f);
        targetCenterY = y + (targetView.getHeight() / 2f);

        if (marginX != null) targetCenterX += marginX;
        if (marginY != null) targetCenterY += marginY;

        spotlightRadius = Math.max(targetView.getWidth(), targetView.getHeight()) / 2f + dpToPx(2);
    }

    private void positionContent() {
        LinearLayout content = (LinearLayout) getChildAt(0);
        if (content == null) return;

        // The text block starts 20 dp below the hole; if that leaves under 200 dp to the bottom of
        // the display, it moves to 120 dp above the hole's top, but no higher than 50 dp. With
        // density 2, centre y 1500, radius 50 and a 1920 px display, 1590 exceeds 1520, so the top
        // becomes 1210.
        float contentY = targetCenterY + spotlightRadius + dpToPx(20);
        float screenHeight = getResources().getDisplayMetrics().heightPixels;

        // Place the text above the spotlight when there is no room below it
        if (contentY > screenHeight - dpToPx(200)) {
            contentY = targetCenterY - spotlightRadius - dpToPx(120);
            if (contentY < dpToPx(50)) contentY = dpToPx(50);
        }

        // Fresh full-width params with a top margin set the vertical position of the centred
        // column inside the FrameLayout.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.topMargin = (int) contentY;
        content.setLayoutParams(params);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Nothing is drawn while either centre coordinate is zero, which covers the time before
        // the posted measuring step has run.
        if (targetView == null || targetCenterX == 0 || targetCenterY == 0) return;

        // Drawing into an offscreen layer lets the CLEAR paint erase only the dark fill; the layer
        // is then composited over the content below with the hole transparent.
        int saveCount = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);

        canvas.drawRect(0, 0, getWidth(), getHeight(), overlayPaint);

        if ("rect".equalsIgnoreCase(shapeType)) {
            // Custom sizes apply only when both are given and are full sizes, so they are halved
            // to get the extent from the centre. Without them, a radius of 104 px gives a 208 by
            // about 135 px rectangle.
            float finalWidth = (customWidth != null && customHeight != null) ? customWidth / 2f : spotlightRadius;
            float finalHeight = (customWidth != null && customHeight != null) ? customHeight / 2f : spotlightRadius * 0.65f;

            float left = targetCenterX - finalWidth;
            float top = targetCenterY - finalHeight;
            float right = targetCenterX + finalWidth;
            float bottom = targetCenterY + finalHeight;

            RectF rectF = new RectF(left, top, right, bottom);
            float radius = dpToPx(10);

            canvas.drawRoundRect(rectF, radius, radius, clearPaint);
            // The shape is cleared first and then outlined with the 4 px white stroke, so the
            // outline sits on the edge of the hole.
            canvas.drawRoundRect(rectF, radius, radius, strokePaint);
        } else {
            canvas.drawCircle(targetCenterX, targetCenterY, spotlightRadius, clearPaint);
            canvas.drawCircle(targetCenterX, targetCenterY, spotlightRadius, strokePaint);
        }

        canvas.restoreToCount(saveCount);
    }

    /**
     * The listener runs only after the 300 ms fade has ended and the view has left its parent.
     */
    private void nextTapped() {
        // Fade out, then detach and notify the listener
        this.animate().alpha(0).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                ViewGroup parent = (ViewGroup) getParent();
                if (parent != null) parent.removeView(SpotLight.this);
                if (completionListener != null) completionListener.onSpotLightComplete();
            }
        }).start();
    }

    /**
     * Rounds to the nearest pixel, so 20 dp at density 2.625 becomes 53 px.
     */
    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}
