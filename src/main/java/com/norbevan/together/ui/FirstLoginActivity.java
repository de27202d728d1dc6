/*
 * Shows a swipeable series of full-screen intro images with a row of dot indicators beneath them.
 * The drawable ids fill a list, and from it one ImageView per page and one dot per page are built.
 * The adapter hands these same prebuilt ImageViews to the ViewPager as pages come and go. The
 * page-change listener recolors the dots so only the current page's dot is dark, and tapping the
 * third image opens GuideActivity.
 */
package com.norbevan.together.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welranex.together.ui.view.OutlineContainer;
import com.norbevan.together.R;

import java.util.ArrayList;

public class FirstLoginActivity extends ActionBarActivity {

	private ViewPager mViewPager;
	/**
	 * Drawable resource ids, one per page; its size sets the number of pages and of dots.
	 */
	private ArrayList<Integer> mImageUrls;
	/**
	 * Prebuilt page views indexed by position, reused each time the adapter instantiates that
	 * page.
	 */
	private ImageView[] mImageViews;

	private LinearLayout mIndicator;
	/**
	 * One dot per page, in page order, so onPageSelected can recolor them by index.
	 */
	private ImageView[] mIndicators;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_first_login);
		mViewPager = (ViewPager) findViewById(R.id.vpFirst);
		mIndicator = (LinearLayout) findViewById(R.id.firstIndicator);
		initPagerView();
	
		
	}
	private void initPagerView(){
		mImageUrls = new ArrayList<Integer>();
		mImageUrls.add(R.drawable.ic_bg_first_1);
		mImageUrls.add(R.drawable.ic_bg_first_2);
		mImageUrls.add(R.drawable.ic_bg_first_3);
		
		mIndicators = new ImageView[mImageUrls.size()];
		if(mImageUrls.size()<=1){
			//单张图时，注销掉标识
			mIndicator.setVisibility(View.GONE);
		}
		for(int i=0;i<mIndicators.length;i++){
			ImageView indicatorImageView = new ImageView(this);
			// Equal weight 1 spreads the dots across the row, and every dot after the first gets a
			// 25-pixel left gap.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT,1);
			if(i!=0){
				params.leftMargin = 25;
			}
			indicatorImageView.setLayoutParams(params);
			mIndicators[i] = indicatorImageView;
			// Page 0 is shown first, so its dot starts dark to match.
			if(i==0){
				mIndicators[i].setBackgroundResource(R.drawable.dot_dark);
			}else{
				mIndicators[i].setBackgroundResource(R.drawable.dot_white);
			}
			mIndicator.addView(indicatorImageView);
		}
		
		mImageViews = new ImageView[mImageUrls.size()];
		for (int i = 0; i < mImageViews.length; i++) {
			ImageView imageView = new ImageView(this);
			
			imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			mImageViews[i] = imageView;
		}
		// This needs at least three images; index 2 is the last of the three pages added above.
		mImageViews[2].setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				//页面跳转操作，跳转到登录页
				Intent intent = new Intent(FirstLoginActivity.this,GuideActivity.class);
				startActivity(intent);
			}
		});
		mViewPager.setCurrentItem(0);
		mViewPager.setAdapter(new MyAdapter());
		mViewPager.setOnPageChangeListener(new MyPageChangeListener());
		// Returning true consumes the touch so the pager cannot be swiped, while false lets normal
		// paging run.
		mViewPager.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(mImageUrls.size() == 0|| mImageUrls.size() == 1){
					//单张图片，设置滑动不监听
					return true;
				}
				return false;
			}
		});
		
		
	}
	public class MyAdapter extends PagerAdapter {

		@Override
		public int getCount() {

			return mImageViews.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// A page view may come wrapped in an OutlineContainer, in which case its first child
			// is the object that instantiateItem returned.
			if (view instanceof OutlineContainer) {
				return ((OutlineContainer) view).getChildAt(0) == object;
			} else {
				return view == object;
			}
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			// Removes the same view instance that instantiateItem added, so it can be added again
			// when the page comes back into range.
			mViewPager.removeView(mImageViews[position]);

		}

		@Override
		public Object instantiateItem(View container, int position) {
			// The image is set again on each instantiation, and the page view itself is the key
			// object handed back to the pager.
			mImageViews[position].setImageResource(mImageUrls.get(position));
			mViewPager.addView(mImageViews[position]);

			return mImageViews[position];
		}
	}
	private class MyPageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageSelected(int position) {
			// Example: with three dots, selecting position 1 gives white, dark, white.
			for(int i = 0; i < mIndicators.length;i++){
				if(i== position){
					mIndicators[i].setBackgroundResource(R.drawable.dot_dark);
				}else{
					mIndicators[i].setBackgroundResource(R.drawable.dot_white);
				}
			}
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

	}
}
