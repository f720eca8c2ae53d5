/*
 * Shows a list of InstructionImageData in a dialog as pages you can swipe. onCreateView inflates
 * the layout and gives the ViewPager an adapter that builds each page from the list when it is
 * needed. It also adds a page-change listener that shows or hides the two arrows; the arrows move
 * the pager one page, and the close button dismisses the dialog. onStart then widens the dialog's
 * window. The list is kept as given and is read again on every adapter and listener call.
 */
package com.solsarel.autocillin.classes;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.solsarel.autocillin.R;
import com.solsarel.autocillin.models.InstructionImageData;

import java.util.List;

/**
 * A dialog that pages through example photos, one InstructionImageData a page. The arrows move one
 * page back or on and are hidden at the first and the last page; the close button dismisses it.
 */
public class ImageSliderDialog extends DialogFragment {
    /**
     * Read by the adapter for the page count and the page content, and by the arrow listener for
     * the last index.
     */
    private final List<InstructionImageData> images;

    public ImageSliderDialog(List<InstructionImageData> images) {
        this.images = images;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_image_slider, container, false);
        final ViewPager viewPager = view.findViewById(R.id.view_pager);
        final View leftArrow = view.findViewById(R.id.left_arrow);
        final View rightArrow = view.findViewById(R.id.right_arrow);

        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup pager, int position) {
                // attachToRoot is false and the page is added below instead, because the pager
                // must hold the page itself; the returned page is also the key that
                // isViewFromObject compares.
                View page = inflater.inflate(R.layout.item_image, pager, false);
                InstructionImageData image = images.get(position);
                ((ImageView) page.findViewById(R.id.instruction_image_view)).setImageResource(image.getImageResId());
                ((TextView) page.findViewById(R.id.title_text_view)).setText(image.getTitle());
                TextView description = page.findViewById(R.id.description_text_view);
                description.setText(image.getDescription());
                // An empty description hides its line instead of leaving a blank gap, so a
                // description of "" gives GONE.
                description.setVisibility(image.getDescription().isEmpty() ? View.GONE : View.VISIBLE);
                pager.addView(page);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup pager, int position, @NonNull Object object) {
                // The object is the page that instantiateItem returned, so it can be removed from
                // the pager as is.
                pager.removeView((View) object);
            }
        });

        ViewPager.SimpleOnPageChangeListener arrows = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                leftArrow.setVisibility(position > 0 ? View.VISIBLE : View.INVISIBLE);
                // With 3 images, position 2 hides the right arrow because 2 < 2 is false; with 1
                // image both arrows are hidden at position 0.
                rightArrow.setVisibility(position < images.size() - 1 ? View.VISIBLE : View.INVISIBLE);
            }
        };
        viewPager.addOnPageChangeListener(arrows);
        // Called once by hand so the arrows match page 0 before any page change is reported.
        arrows.onPageSelected(0);

        // ViewPager limits the index to 0 through count minus 1, so -1 or count here keeps it on
        // the end page.
        leftArrow.setOnClickListener(v -> viewPager.setCurrentItem(viewPager.getCurrentItem() - 1));
        rightArrow.setOnClickListener(v -> viewPager.setCurrentItem(viewPager.getCurrentItem() + 1));
        view.findViewById(R.id.dialog_close_button).setOnClickListener(v -> dismiss());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The pages take the screen's width; the dialog's own default is too narrow for a photo.
        if (getDialog() != null && getDialog().getWindow() != null) {
            getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}
