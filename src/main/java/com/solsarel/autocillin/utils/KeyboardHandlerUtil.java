package com.solsarel.autocillin.utils;

import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/**
 * Utility untuk handle keyboard dengan modern approach
 * Menggunakan WindowInsetsCompat untuk Android modern
 */
public class KeyboardHandlerUtil {

    /**
     * Setup keyboard handling untuk activity dengan ScrollView
     * @param activity Activity yang akan di-handle
     * @param scrollViewId ID dari ScrollView utama
     * @param editTexts EditText yang perlu di-handle
     */
    public static void setupModernKeyboardHandling(Activity activity, int scrollViewId, EditText... editTexts) {
        // Enable edge-to-edge for Android 11+
        enableEdgeToEdge(activity);

        ScrollView scrollView = activity.findViewById(scrollViewId);
        View rootView = activity.findViewById(android.R.id.content);

        // Edge-to-edge is already enabled when this returns early on a missing view.
        if (scrollView == null || rootView == null) return;

        // Setup window insets listener (modern approach)
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            Insets imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime());
            Insets barInsets = insets.getInsets(WindowInsetsCompat.Type.systemBars());

            // The content keeps clear of the status and navigation bars drawn over it
            v.setPadding(barInsets.left, barInsets.top, barInsets.right, 0);

            // Adjust ScrollView padding based on keyboard, else on the navigation bar
            scrollView.setPadding(
                    scrollView.getPaddingLeft(),
                    scrollView.getPaddingTop(),
                    scrollView.getPaddingRight(),
                    Math.max(imeInsets.bottom, barInsets.bottom)
            );

            // Returning CONSUMED stops the insets here, so views inside the content view never
            // receive any insets of their own; the paddings above apply them.
            return WindowInsetsCompat.CONSUMED;
        });

        // Setup auto-scroll untuk semua EditText
        setupFocusScrolling(scrollView, editTexts);
    }
    private static void enableEdgeToEdge(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Only applies on API 30 and above. Below that, the window keeps fitting system
            // windows.
            activity.getWindow().setDecorFitsSystemWindows(false);
        }
    }

    /**
     * Setup auto-scroll saat EditText mendapat focus
     */
    private static void setupFocusScrolling(ScrollView scrollView, EditText... editTexts) {
        if (scrollView == null || editTexts == null) return;

        for (EditText editText : editTexts) {
            if (editText != null) {
                // This replaces any focus listener already set on the field.
                editText.setOnFocusChangeListener((v, hasFocus) -> {
                    if (hasFocus) {
                        // The 400ms delay lets the keyboard inset padding be applied before
                        // anything is measured.
                        v.postDelayed(() -> {
                            // Hitung posisi EditText relatif terhadap ScrollView
                            int[] location = new int[2];
                            int[] scrollLocation = new int[2];
                            v.getLocationOnScreen(location);
                            scrollView.getLocationOnScreen(scrollLocation);

                            int relativeY = location[1] - scrollLocation[1];
                            int viewHeight = v.getHeight();
                            // Subtracting the bottom padding, which the insets listener sets to
                            // the keyboard height, leaves only the part of the ScrollView above
                            // the keyboard.
                            int scrollViewHeight = scrollView.getHeight() - scrollView.getPaddingBottom();
                            int currentScroll = scrollView.getScrollY();

                            // Hitung apakah view tertutup keyboard; both bottoms are in the
                            // ScrollView's content coordinates
                            int viewBottom = currentScroll + relativeY + viewHeight;
                            int visibleBottom = currentScroll + scrollViewHeight;

                            // The view counts as hidden once its bottom is within 100px of the
                            // visible bottom. For example, with viewBottom 950 and visibleBottom
                            // 1000, 950 > 900, so the target scroll is the current scroll plus
                            // 150.
                            if (viewBottom > visibleBottom - 100) {
                                // Scroll agar view terlihat dengan padding 200px dari atas keyboard
                                int targetScroll = currentScroll + (viewBottom - visibleBottom + 200);
                                scrollView.smoothScrollTo(0, Math.max(0, targetScroll));
                            }
                        }, 400); // Delay agar keyboard sudah muncul
                    }
                });
            }
        }
    }

    /**
     * Helper untuk EditText di bagian bawah layout
     */
    public static void setupBottomFieldHandling(Activity activity, int scrollViewId, EditText bottomField) {
        ScrollView scrollView = activity.findViewById(scrollViewId);

        if (scrollView != null && bottomField != null) {
            // This replaces any earlier focus listener on this field, including one set by
            // setupFocusScrolling.
            bottomField.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus) {
                    v.postDelayed(() -> {
                        // Scroll ke bawah child terakhir
                        View lastChild = ((ViewGroup) scrollView.getChildAt(0))
                                .getChildAt(((ViewGroup) scrollView.getChildAt(0)).getChildCount() - 1);
                        if (lastChild != null) {
                            // The extra 400px scrolls past the bottom of the last child.
                            scrollView.smoothScrollTo(0, Math.max(0, lastChild.getBottom() - scrollView.getHeight() + 400));
                        }
                    }, 500);
                }
            });
        }
    }
}
