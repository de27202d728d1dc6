package com.welranex.together.ui;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.welranex.together.Together;
import com.welranex.together.ui.view.HackyViewPager;

import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;

/**
 * Pictures full screen, one a page, each to zoom: "imageUrls" from "imageIndex" on; the title
 * tells which of how many, after the caption "momentNotion" when there is one.
 */
public class ImagePagerActivity extends ActionBarActivity {

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final ArrayList<String> urls = (ArrayList<String>) getIntent().getSerializableExtra("imageUrls");
		final String notion = getIntent().getStringExtra("momentNotion");
		HackyViewPager pager = new HackyViewPager(this, null);
		setContentView(pager);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return urls.size();
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// A PhotoView fits each picture it is given anew: the placeholder, then the loaded one.
				ImageView image = new PhotoView(ImagePagerActivity.this);
				container.addView(image, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
				Together.getInstance().displayImage(urls.get(position), image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeView((View) object);
			}
		});
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				getSupportActionBar().setTitle((null == notion ? "" : notion + " ") + (position + 1) + "/" + urls.size());
			}
		});
		int index = getIntent().getIntExtra("imageIndex", 0);
		pager.setCurrentItem(index);
		getSupportActionBar().setTitle((null == notion ? "" : notion + " ") + (index + 1) + "/" + urls.size());
	}
}
