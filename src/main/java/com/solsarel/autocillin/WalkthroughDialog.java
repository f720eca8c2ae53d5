/*
 * Shows a step-by-step coach-mark overlay on top of an activity. A full-screen view is added to
 * the content frame; it dims everything with a translucent layer, cuts a rounded hole around one
 * target view per step, and places a white card beside the hole with a title, a subtitle, page
 * dots and navigation buttons. The static show factories store the per-step tuning arrays, build
 * the card with setupUI and post the first measurement. currentStep is the shared state.
 * previousStep and nextStep change it. updateContent then refreshes the text, buttons and dots,
 * and posts calculateTargetPosition, positionDialog and invalidate in that order, because placing
 * the card and drawing both read the center and radius the first call computes. The cross fades
 * out and removes the overlay before reporting closed, and Tutup does the same before reporting
 * complete.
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
import android.graphics.drawable.GradientDrawable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Every per-step array below is indexed by currentStep, which stays between 0 and totalSteps - 1.
 * Past the end of an array the code falls back: no offset for margin arrays, a circle for shapes,
 * bottom for positions, and the radius-based rect for sizes. titles and subtitles have no such
 * check, so they need at least totalSteps entries.
 */
public class WalkthroughDialog extends FrameLayout {

    /**
     * Both callbacks run after the 300ms fade-out has ended and the overlay has been taken out of
     * its parent. The cross button leads to onWalkthroughClosed. Tutup, or nextStep on the last
     * step, leads to onWalkthroughComplete.
     */
    public interface OnWalkthroughListener {
        void onWalkthroughClosed();

        void onWalkthroughComplete();
    }

    private LinearLayout dialogContainer;
    private TextView closeButton;
    private TextView titleTextView;
    private TextView subtitleTextView;
    private LinearLayout bottomContainer;
    private ImageView previousButton;
    private LinearLayout paginationContainer;
    private ImageView nextButton;
    private Button tutupButton;

    private Paint overlayPaint;
    private Paint clearPaint;
    private Paint strokePaint;
    /**
     * Spotlight center in this overlay's own coordinates. calculateTargetPosition writes it, and
     * positionDialog and onDraw read it. It stays 0 until the first measurement, and onDraw treats
     * a zero coordinate as nothing to draw yet.
     */
    private float targetCenterX;
    private float targetCenterY;
    /**
     * Half of the target's larger side plus 10dp. It is the circle radius, the half-size of the
     * fallback rect, and the vertical gap used when placing the card.
     */
    private float spotlightRadius;

    private View[] targetViews;
    private OnWalkthroughListener walkthroughListener;
    private int currentStep = 0;

    /**
     * A value of "rect" draws a rounded rectangle and anything else draws a circle of
     * spotlightRadius. All six steps use rect here.
     */
    private String[] shapes = new String[] { "rect", "rect", "rect", "rect", "rect", "rect" };

    /**
     * Full width and height of the rectangular hole for each step, centered on the target and
     * given in raw pixels, not dp. For example, 130f reaches 65px on each side of the center. The
     * boxed Float allows null, and a null in either array switches onDraw to the radius-based
     * rect.
     */
    private Float[] customWidths = new Float[] { 130f, 130f, 270f, 270f, 270f, 2000f };
    private Float[] customHeights = new Float[] { 130f, 130f, 320f, 320f, 320f, 900f };

    /**
     * Per-step pixel nudges added to the card's position after clamping, so they can push the card
     * past the 20dp screen margins. The longer show overloads can replace these arrays.
     */
    private int[] dialogMarginXs = new int[] { -20, 20, 0, 10, -20, -100 };
    private int[] dialogMarginYs = new int[] { -30, -30, 30, 30, 30, -280 };

    /**
     * Per-step pixel offsets added to the measured target center. They move the hole and also the
     * card, since positionDialog starts from that center.
     */
    private int[] spotlightMarginXs = new int[] { 5, -5, 0, 0, 0, 0 };
    private int[] spotlightMarginYs = new int[] { 5, 0, -10, -10, -10, 390 };

    /**
     * "top" (any case) first tries to put the card above the hole; any other value puts it below.
     * Each choice falls back to the other side when it would enter the 100dp edge band.
     */
    private String[] dialogPositions = new String[] {
            "bottom", "bottom", "top", "top", "top", "top"
    };

    /**
     * Sets the number of dots, the last-step check and the bounds in nextStep and previousStep. If
     * targetViews is shorter than this, the later steps draw no overlay and leave the card where
     * it was, because calculateTargetPosition, positionDialog and onDraw all return early.
     */
    private int totalSteps = 6;

    private String[] titles = {
            "Menu profil",
            "Kotak masuk",
            "Layanan darurat",
            "Klaim",
            "Zurich care",
            "Artikel"
    };

    private String[] subtitles = {
            "Akses detail polis Anda dan lokasi bengkel terdekat.",
            "Pantau detail progres klaim Anda dan temukan informasi terbaru di sini.",
            "Dapatkan layanan derek dan bantuan darurat lainnya di sini.",
            "Ajukan klaim dan pantau status klaim Anda dengan mudah di sini.",
            "Dapatkan layanan contact center yang tersedia 24 jam.",
            "Dapatkan tips dan informasi menarik dari Zurich."
    };

    public WalkthroughDialog(Context context) {
        super(context);
        // A ViewGroup skips onDraw while this flag is set, and the dimmed layer and its hole are
        // painted there.
        setWillNotDraw(false);
        setBackgroundColor(0x00000000);

        overlayPaint = new Paint();
        // Black at alpha 0xB3, about 70% opacity, for the dimmed backdrop.
        overlayPaint.setColor(0xB3000000);
        overlayPaint.setAntiAlias(true);

        // Punches the spotlight hole through the overlay layer
        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        clearPaint.setAntiAlias(true);

        strokePaint = new Paint();
        strokePaint.setColor(Color.parseColor("#FFFFFF"));
        strokePaint.setStyle(Paint.Style.STROKE);
        // The 4px white outline is drawn on the same layer right after the hole is cleared, so the
        // edge of the hole stays visible against the dark backdrop.
        strokePaint.setStrokeWidth(4f);
        strokePaint.setAntiAlias(true);

        // Consume all touches so the content underneath cannot be used
        this.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    /**
     * Uses the built-in margin, offset and position arrays. setupUI must run before addView so the
     * card exists as a child.
     */
    public static WalkthroughDialog show(Activity activity, View[] targetViews,
            OnWalkthroughListener walkthroughListener) {
        WalkthroughDialog walkthroughDialog = new WalkthroughDialog(activity);
        walkthroughDialog.targetViews = targetViews;
        walkthroughDialog.walkthroughListener = walkthroughListener;
        walkthroughDialog.setupUI();

        // android.R.id.content is the activity's content frame. The overlay is added as its last
        // child with MATCH_PARENT, so it draws above the existing layout and covers all of it.
        ViewGroup decorView = (ViewGroup) activity.findViewById(android.R.id.content);
        decorView.addView(walkthroughDialog, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Posting moves the measurement to the message queue, so it runs after this method returns
        // and the overlay has been added. Both screen positions are then read with the overlay in
        // place.
        walkthroughDialog.post(new Runnable() {
            @Override
            public void run() {
                walkthroughDialog.calculateTargetPosition();
                walkthroughDialog.positionDialog();
                walkthroughDialog.invalidate();
            }
        });

        return walkthroughDialog;
    }

    /**
     * Passes null positions, which keeps the default dialogPositions and the default spotlight
     * offsets.
     */
    public static WalkthroughDialog show(Activity activity, View[] targetViews,
            OnWalkthroughListener walkthroughListener,
            int[] dialogMarginXs, int[] dialogMarginYs) {
        return show(activity, targetViews, walkthroughListener, dialogMarginXs, dialogMarginYs, null);
    }

    public static WalkthroughDialog show(Activity activity, View[] targetViews,
            OnWalkthroughListener walkthroughListener,
            int[] dialogMarginXs, int[] dialogMarginYs,
            String[] dialogPositions) {
        return show(activity, targetViews, walkthroughListener, dialogMarginXs, dialogMarginYs, dialogPositions, null,
                null);
    }

    /**
     * Null arguments keep the field defaults, and non-null arrays are stored as given. A shorter
     * array gives no offset, or bottom placement, for the steps past its end.
     */
    public static WalkthroughDialog show(Activity activity, View[] targetViews,
            OnWalkthroughListener walkthroughListener,
            int[] dialogMarginXs, int[] dialogMarginYs,
            String[] dialogPositions,
            int[] spotlightMarginXs, int[] spotlightMarginYs) {
        WalkthroughDialog walkthroughDialog = new WalkthroughDialog(activity);
        walkthroughDialog.targetViews = targetViews;
        walkthroughDialog.walkthroughListener = walkthroughListener;

        if (dialogMarginXs != null) {
            walkthroughDialog.dialogMarginXs = dialogMarginXs;
        }
        if (dialogMarginYs != null) {
            walkthroughDialog.dialogMarginYs = dialogMarginYs;
        }

        if (spotlightMarginXs != null) {
            walkthroughDialog.spotlightMarginXs = spotlightMarginXs;
        }
        if (spotlightMarginYs != null) {
            walkthroughDialog.spotlightMarginYs = spotlightMarginYs;
        }
        if (dialogPositions != null) {
            walkthroughDialog.dialogPositions = dialogPositions;
        }

        // Runs after the overrides are stored. updateContent, reached from setupUI, also posts a
        // measurement, so the first placement is computed twice with the same inputs.
        walkthroughDialog.setupUI();

        ViewGroup decorView = (ViewGroup) activity.findViewById(android.R.id.content);
        decorView.addView(walkthroughDialog, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // Deferred for the same reason as in the three-argument show: the overlay must be added
        // before the positions are read.
        walkthroughDialog.post(new Runnable() {
            @Override
            public void run() {
                walkthroughDialog.calculateTargetPosition();
                walkthroughDialog.positionDialog();
                walkthroughDialog.invalidate();
            }
        });

        return walkthroughDialog;
    }

    /**
     * Builds the card once as a vertical stack: the close row, the title, the subtitle, and a
     * bottom row of dots, spacer, back, next and Tutup. It ends with setupPaginationDots and
     * updateContent, which fill in the step-0 dots, text and button states.
     */
    private void setupUI() {
        dialogContainer = new LinearLayout(getContext());
        dialogContainer.setOrientation(LinearLayout.VERTICAL);
        dialogContainer.setBackgroundDrawable(createRoundedBackground());
        dialogContainer.setPadding(dpToPx(16), dpToPx(12), dpToPx(12), dpToPx(12));

        LinearLayout topContainer = new LinearLayout(getContext());
        topContainer.setOrientation(LinearLayout.HORIZONTAL);
        // Gravity END pushes the 30dp close button to the right edge of the row.
        topContainer.setGravity(Gravity.END);

        closeButton = new TextView(getContext());
        closeButton.setText("✕");
        closeButton.setTextColor(Color.parseColor("#23366F"));
        closeButton.setTextSize(16);
        closeButton.setGravity(Gravity.CENTER);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        LinearLayout.LayoutParams closeParams = new LinearLayout.LayoutParams(
                dpToPx(30), dpToPx(30));
        topContainer.addView(closeButton, closeParams);

        titleTextView = new TextView(getContext());
        titleTextView.setTextColor(Color.parseColor("#23366F"));
        titleTextView.setTextSize(18);
        titleTextView.setGravity(Gravity.LEFT);
        titleTextView.setTypeface(null, Typeface.BOLD);

        subtitleTextView = new TextView(getContext());
        subtitleTextView.setTextColor(Color.parseColor("#23366F"));
        subtitleTextView.setTextSize(14);
        subtitleTextView.setGravity(Gravity.LEFT);

        bottomContainer = new LinearLayout(getContext());
        bottomContainer.setOrientation(LinearLayout.HORIZONTAL);
        bottomContainer.setGravity(Gravity.CENTER_VERTICAL);

        previousButton = new ImageView(getContext());
        previousButton.setImageResource(R.drawable.action_arrow_down_arrow_down_outline);
        // One down-arrow drawable serves both arrows. It is rotated 90 degrees here to point left,
        // and -90 degrees on the next button to point right.
        previousButton.setRotation(90);
        previousButton.setBackgroundDrawable(createCircleBackground());
        previousButton.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        previousButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                previousStep();
            }
        });

        paginationContainer = new LinearLayout(getContext());
        paginationContainer.setOrientation(LinearLayout.HORIZONTAL);
        paginationContainer.setGravity(Gravity.CENTER);

        nextButton = new ImageView(getContext());
        nextButton.setImageResource(R.drawable.action_arrow_down_arrow_down_outline);
        nextButton.setRotation(-90);
        nextButton.setColorFilter(Color.WHITE);
        nextButton.setBackgroundDrawable(createCircleBackground());
        nextButton.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextStep();
            }
        });

        tutupButton = new Button(getContext());
        tutupButton.setText("Tutup");
        tutupButton.setAllCaps(false);
        tutupButton.setTextColor(Color.WHITE);
        tutupButton.setBackgroundDrawable(createRoundedButtonBackground());
        tutupButton.setPadding(dpToPx(20), dpToPx(6), dpToPx(20), dpToPx(6));
        tutupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                completeWalkthrough();
            }
        });
        // Hidden until the last step, where updateContent shows it in place of the next button.
        tutupButton.setVisibility(GONE);

        LinearLayout.LayoutParams paginationParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        paginationParams.rightMargin = dpToPx(16);
        bottomContainer.addView(paginationContainer, paginationParams);

        // Weight 1 takes all the free width, which keeps the dots at the left and the buttons at
        // the right.
        View spacer = new View(getContext());
        LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(0, dpToPx(40));
        spacerParams.weight = 1;
        bottomContainer.addView(spacer, spacerParams);

        LinearLayout.LayoutParams prevParams = new LinearLayout.LayoutParams(dpToPx(40), dpToPx(40));
        prevParams.rightMargin = dpToPx(8);
        bottomContainer.addView(previousButton, prevParams);

        LinearLayout.LayoutParams nextParams = new LinearLayout.LayoutParams(dpToPx(40), dpToPx(40));
        bottomContainer.addView(nextButton, nextParams);

        LinearLayout.LayoutParams tutupParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        tutupParams.leftMargin = dpToPx(8);
        bottomContainer.addView(tutupButton, tutupParams);

        dialogContainer.addView(topContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = dpToPx(8);
        textParams.bottomMargin = dpToPx(4);
        dialogContainer.addView(titleTextView, textParams);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        subtitleParams.bottomMargin = dpToPx(16);
        dialogContainer.addView(subtitleTextView, subtitleParams);
        dialogContainer.addView(bottomContainer, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        addView(dialogContainer);
        setupPaginationDots();
        // updateContent writes to titleTextView, the three buttons and the dot row, so it must
        // come after all of them exist.
        updateContent();
    }

    /**
     * Converts the target's screen position into overlay coordinates by subtracting the overlay's
     * own screen origin. Example at density 2: a target at screen (100, 500) sized 60x40, with the
     * overlay at (0, 80), gives left 100 and top 420. The center is then (130, 440), and the
     * step-0 offsets (5, 5) move it to (135, 445). The radius is 60/2 + 20 = 50.
     */
    private void calculateTargetPosition() {
        // A step past the array, or a null target, returns early and keeps the previous center and
        // radius.
        if (targetViews == null || currentStep >= targetViews.length) {
            return;
        }

        View targetView = targetViews[currentStep];
        if (targetView == null) {
            return;
        }

        int[] location = new int[2];
        targetView.getLocationOnScreen(location);

        int[] parentLocation = new int[2];
        this.getLocationOnScreen(parentLocation);

        float left = location[0] - parentLocation[0];
        float top = location[1] - parentLocation[1];
        targetCenterX = left + (targetView.getWidth() / 2f);
        targetCenterY = top + (targetView.getHeight() / 2f);

        if (currentStep < spotlightMarginXs.length) {
            targetCenterX += spotlightMarginXs[currentStep];
        }
        if (currentStep < spotlightMarginYs.length) {
            targetCenterY += spotlightMarginYs[currentStep];
        }

        spotlightRadius = Math.max(targetView.getWidth(), targetView.getHeight()) / 2f + dpToPx(10);
    }

    /**
     * Places the card's top-left corner through FrameLayout margins, using a fixed 300x200dp size
     * for the edge checks. The real height wraps the content, so the 200dp only steers the
     * top/bottom decision.
     */
    private void positionDialog() {
        if (targetViews == null || currentStep >= targetViews.length) {
            return;
        }

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int dialogWidth = dpToPx(300);
        int dialogHeight = dpToPx(200);

        String pos = dialogPositions != null && currentStep < dialogPositions.length ? dialogPositions[currentStep] : "bottom";

        // Starts centered horizontally on the hole.
        float x = targetCenterX - dialogWidth / 2f;
        float y;

        if ("top".equalsIgnoreCase(pos)) {
            // Example at density 2 with center y 1000 and radius 50: y = 1000 - 50 - 400 - 40 =
            // 510, which is kept. With center y 300, y would be -190, below the 200px band, so the
            // card goes under the hole at 300 + 50 + 40 = 390.
            y = targetCenterY - spotlightRadius - dialogHeight - dpToPx(20);

            // Not enough room above: place it below the spotlight instead
            if (y < dpToPx(100)) {
                y = targetCenterY + spotlightRadius + dpToPx(20);
            }
        } else {
            y = targetCenterY + spotlightRadius + dpToPx(20);

            // Not enough room below: place it above, clamped to the top edge
            if (y + dialogHeight > metrics.heightPixels - dpToPx(100)) {
                y = targetCenterY - spotlightRadius - dialogHeight - dpToPx(20);

                if (y < dpToPx(100)) {
                    y = dpToPx(100);
                }
            }
        }

        // Keeps 20dp from both side edges of the display. At density 2 on a 1080px-wide screen
        // with center x 1000, x starts at 700; since 700 + 600 > 1040, it becomes 1080 - 600 - 40
        // = 440.
        if (x < dpToPx(20)) {
            x = dpToPx(20);
        } else if (x + dialogWidth > metrics.widthPixels - dpToPx(20)) {
            x = metrics.widthPixels - dialogWidth - dpToPx(20);
        }

        // These offsets come after all clamping. For example, step 5's -100 and -280 shift the
        // card with no further bounds check.
        if (currentStep < dialogMarginXs.length) {
            x += dialogMarginXs[currentStep];
        }
        if (currentStep < dialogMarginYs.length) {
            y += dialogMarginYs[currentStep];
        }

        // Width is fixed at 300dp and height wraps the content. The float position is truncated to
        // int pixels.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dialogWidth,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.leftMargin = (int) x;
        params.topMargin = (int) y;
        dialogContainer.setLayoutParams(params);
    }

    /**
     * Paints the backdrop and the hole for currentStep on every invalidate. Nothing is drawn when
     * the step has no target or before the center has been measured.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (targetViews == null || currentStep >= targetViews.length || targetCenterX == 0 || targetCenterY == 0) {
            return;
        }

        // The offscreen layer means CLEAR erases only the overlay pixels drawn into this layer.
        // restoreToCount then composites the layer, hole included, over the content below.
        int count = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawRect(0, 0, getWidth(), getHeight(), overlayPaint);

        // With no entry for this step, the shape defaults to a circle.
        String shape = shapes != null && currentStep < shapes.length ? shapes[currentStep] : "circle";
        if ("rect".equalsIgnoreCase(shape)) {
            Float spotlightWidth = customWidths != null && currentStep < customWidths.length ? customWidths[currentStep]
                    : null;
            Float spotlightHeight = customHeights != null && currentStep < customHeights.length ? customHeights[currentStep]
                    : null;

            float halfW, halfH;
            // The fallback rect is 2 × radius wide and 1.3 × radius tall; radius 50 gives 100x65.
            if (spotlightWidth != null && spotlightHeight != null) {
                halfW = spotlightWidth / 2f;
                halfH = spotlightHeight / 2f;
            } else {
                halfW = spotlightRadius;
                halfH = spotlightRadius * 0.65f;
            }

            RectF rect = new RectF(
                    targetCenterX - halfW,
                    targetCenterY - halfH,
                    targetCenterX + halfW,
                    targetCenterY + halfH);
            // One 10dp corner radius serves both the cleared rect and its outline, so the two line
            // up exactly.
            float corner = dpToPx(10);
            canvas.drawRoundRect(rect, corner, corner, clearPaint);
            canvas.drawRoundRect(rect, corner, corner, strokePaint);
        } else {
            canvas.drawCircle(targetCenterX, targetCenterY, spotlightRadius, clearPaint);
            canvas.drawCircle(targetCenterX, targetCenterY, spotlightRadius, strokePaint);
        }

        canvas.restoreToCount(count);
    }

    /**
     * Rebuilds every dot on each call: 8dp dots with 8dp gaps and none before the first. The dot
     * at currentStep is blue and the others are light gray.
     */
    private void setupPaginationDots() {
        paginationContainer.removeAllViews();
        for (int i = 0; i < totalSteps; i++) {
            View dot = new View(getContext());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dpToPx(8), dpToPx(8));
            if (i > 0) {
                params.leftMargin = dpToPx(8);
            }

            if (i == currentStep) {
                dot.setBackgroundDrawable(createDotBackground(Color.parseColor("#2167AE")));
            } else {
                dot.setBackgroundDrawable(createDotBackground(Color.LTGRAY));
            }
            paginationContainer.addView(dot, params);
        }
    }

    /**
     * Refreshes everything that depends on currentStep, then posts the measurement so the hole and
     * the card move to the new target after these view changes. Each branch sets the visibility of
     * all three buttons, so nothing carries over from the previous step.
     */
    private void updateContent() {
        titleTextView.setText(titles[currentStep]);
        subtitleTextView.setText(subtitles[currentStep]);

        Log.d("WalkthroughDialog", "Current step: " + currentStep + "/" + (totalSteps - 1));

        // First step: the back arrow stays visible but disabled and gray. The last step swaps next
        // for Tutup, and middle steps show both arrows.
        if (currentStep == 0) {
            previousButton.setVisibility(VISIBLE);
            previousButton.setEnabled(false);
            previousButton.setAlpha(1.0f);
            previousButton.setBackgroundDrawable(createDisabledBackButtonBackground());
            previousButton.setColorFilter(Color.LTGRAY);
            nextButton.setVisibility(VISIBLE);
            nextButton.setEnabled(true);
            nextButton.setAlpha(1.0f);
            nextButton.setBackgroundDrawable(createCircleBackground());
            nextButton.setColorFilter(Color.WHITE);
            tutupButton.setVisibility(GONE);
        } else if (currentStep == totalSteps - 1) {
            previousButton.setVisibility(VISIBLE);
            previousButton.setEnabled(true);
            previousButton.setAlpha(1.0f);
            previousButton.setBackgroundDrawable(createBackButtonBackground());
            previousButton.setColorFilter(Color.parseColor("#2167AE"));
            nextButton.setVisibility(GONE);
            tutupButton.setVisibility(VISIBLE);
        } else {
            previousButton.setVisibility(VISIBLE);
            previousButton.setEnabled(true);
            previousButton.setAlpha(1.0f);
            previousButton.setBackgroundDrawable(createBackButtonBackground());
            previousButton.setColorFilter(Color.parseColor("#2167AE"));
            nextButton.setVisibility(VISIBLE);
            nextButton.setEnabled(true);
            nextButton.setAlpha(1.0f);
            nextButton.setBackgroundDrawable(createCircleBackground());
            nextButton.setColorFilter(Color.WHITE);
            tutupButton.setVisibility(GONE);
        }

        setupPaginationDots();

        post(new Runnable() {
            @Override
            public void run() {
                calculateTargetPosition();
                positionDialog();
                invalidate();
            }
        });
    }

    /**
     * Does nothing at step 0, where the back button is also disabled.
     */
    private void previousStep() {
        if (currentStep > 0) {
            currentStep--;
            updateContent();
        }
    }

    /**
     * Moves forward within 0 to totalSteps - 1. At the last index it finishes the walkthrough, the
     * same way Tutup does.
     */
    private void nextStep() {
        if (currentStep < totalSteps - 1) {
            currentStep++;
            updateContent();
        } else {
            completeWalkthrough();
        }
    }

    /**
     * Fades out over 300ms, then removes the overlay and reports onWalkthroughClosed. The parent
     * check skips removal if the overlay has already been detached when the animation ends.
     */
    private void closeDialog() {
        animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup parent = (ViewGroup) getParent();
                        if (parent != null) {
                            parent.removeView(WalkthroughDialog.this);
                        }
                        if (walkthroughListener != null) {
                            walkthroughListener.onWalkthroughClosed();
                        }
                    }
                })
                .start();
    }

    /**
     * Same fade and removal as closeDialog, but reports onWalkthroughComplete instead.
     */
    private void completeWalkthrough() {
        animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction(new Runnable() {
                    @Override
                    public void run() {
                        ViewGroup parent = (ViewGroup) getParent();
                        if (parent != null) {
                            parent.removeView(WalkthroughDialog.this);
                        }
                        if (walkthroughListener != null) {
                            walkthroughListener.onWalkthroughComplete();
                        }
                    }
                })
                .start();
    }

    /**
     * Each of these helpers builds a new GradientDrawable per call, so no two views share one
     * drawable instance.
     */
    private GradientDrawable createRoundedBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.WHITE);
        drawable.setCornerRadius(dpToPx(12));
        return drawable;
    }

    private GradientDrawable createCircleBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.parseColor("#2167AE"));
        return drawable;
    }

    private GradientDrawable createBackButtonBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.WHITE);
        drawable.setStroke(dpToPx(2), Color.parseColor("#2167AE"));
        return drawable;
    }

    /**
     * Gray-outlined variant, used only for the disabled back button at step 0.
     */
    private GradientDrawable createDisabledBackButtonBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Color.WHITE);
        drawable.setStroke(dpToPx(2), Color.LTGRAY);
        return drawable;
    }

    private GradientDrawable createDotBackground(int color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(color);
        return drawable;
    }

    private GradientDrawable createRoundedButtonBackground() {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setColor(Color.parseColor("#2167AE"));
        drawable.setCornerRadius(dpToPx(20));
        return drawable;
    }

    /**
     * Converts every layout size in this class. The per-step margin, offset and spotlight-size
     * arrays skip this conversion and are applied as raw pixels.
     */
    private int dpToPx(int dp) {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Scales by the density bucket: at xhdpi (density 2), 16dp becomes 32px.
        return Math.round(dp * metrics.density);
    }
}
