// Stands in for frescoimageviewer's ImageViewer (com.stfalcon.frescoimageviewer), which is not
// served: a small working replacement written from the app's callers (chat/ChatFragment and the
// desaparecidos screens). It shows the given images (URLs) full screen in a Dialog, one Fresco
// SimpleDraweeView per page of a ViewPager, opening at the start position; back closes it.
package com.stfalcon.frescoimageviewer;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;

public class ImageViewer {
    private final Dialog dialog;

    private ImageViewer(Builder<?> builder) {
        final Object[] images = builder.images;
        ViewPager pager = new ViewPager(builder.context);
        pager.setBackgroundColor(Color.BLACK);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.length;
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                // Each page is a plain SimpleDraweeView showing the image's String.valueOf text as
                // its URI, so pages here cannot be pinch-zoomed, unlike the library's viewer,
                // whose pages zoom.
                SimpleDraweeView page = new SimpleDraweeView(container.getContext());
                page.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_CENTER);
                page.setImageURI(String.valueOf(images[position]));
                container.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                return page;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        if (builder.startPosition >= 0 && builder.startPosition < images.length) {
            pager.setCurrentItem(builder.startPosition, false);
        }
        // Only back closes this dialog; the library's viewer can also be closed by swiping the
        // image away.
        dialog = new Dialog(builder.context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        dialog.setContentView(pager);
    }

    public static class Builder<T> {
        private final Context context;
        private final T[] images;
        private int startPosition = 0;

        public Builder(Context context, T[] images) {
            this.context = context;
            this.images = images;
        }

        public Builder<T> setStartPosition(int position) {
            startPosition = position;
            return this;
        }

        public ImageViewer show() {
            ImageViewer viewer = new ImageViewer(this);
            viewer.dialog.show();
            return viewer;
        }
    }
}
