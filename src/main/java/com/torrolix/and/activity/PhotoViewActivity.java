/*
 * Shows a swipeable gallery of the image URLs in the "bundle" extra. The list's size sets the page
 * count, each page is a new UrlImageView that loads its URL in the background, and the pager opens
 * at the bundle's index; pages are added when the pager asks for them and removed when it drops
 * them.
 */
package com.torrolix.and.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.torrolix.and.R;
import com.torrolix.and.view.UrlImageView;

import java.util.ArrayList;

/** Pages through the bundle's list_image images, starting at its index. */
public class PhotoViewActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);
        Bundle bundle = getIntent().getBundleExtra("bundle");
        // The bundle and its list_image list are both required, since getCount reads the list's
        // size.
        final ArrayList<String> images = bundle.getStringArrayList("list_image");
        ViewPager pager = findViewById(R.id.photo_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return images.size();
            }

            @Override
            public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
                // instantiateItem returns the view itself as the page key, so identity is enough
                // to match a view to its page.
                return view == object;
            }

            @NonNull
            @Override
            public Object instantiateItem(@NonNull ViewGroup container, int position) {
                UrlImageView image = new UrlImageView(PhotoViewActivity.this);
                image.setImageURL(images.get(position));
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
                container.removeView((View) object);
            }
        });
        // A missing index reads as 0, the first image.
        pager.setCurrentItem(bundle.getInt("index"));
    }
}
