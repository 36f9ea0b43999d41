/*
 * Runs a three-page first-launch guide. A ViewPager shows fragments built from per-page image,
 * title and text resources, and a row of indicator images tracks the current page. The indicators
 * must be looked up before the pager is set up, because the pager setup and its page listener read
 * them. Tapping the pager plays a short bounce that hints pages are dragged. The last page hides
 * the indicators and offers a button that opens MainActivity and closes the guide.
 */
package com.melvinor.ui.android;

import android.content.Intent;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.melvinor.app.R;
import com.melvinor.common.Pref;
import com.melvinor.ui.utils.FontUtils;
import com.melvinor.ui.utils.ViewUtils;

public class FirstTimeGuideActivity extends BaseActivity {

    private GuidePageAdapter mPageAdapter;
    private ViewPager mPager;

    /**
     * Filled with three views by initPageIndicators; each index matches a pager position.
     */
    private ImageView[] mPageIndicators;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is built only when BaseActivity reports it is initialized; otherwise no view
        // is set and the pager and indicators stay null.
        if (isInitialized()) {
            setContentView(R.layout.activity_first_time_guide);

            // Must come first: initGuidePager reads mPageIndicators.
            initPageIndicators();
            initGuidePager();
        }
    }

    private void initGuidePager() {
        mPageAdapter = new GuidePageAdapter(getSupportFragmentManager());

        mPager = (ViewPager) findViewById(R.id.guide_pager);
        mPager.setVisibility(View.VISIBLE);
        mPager.setAdapter(mPageAdapter);
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int page) {
                // All indicators are reset, then the selected one is lit, so only one shows as on.
                // On the last page, e.g. page 2 of 3, 2 < 2 is false and the whole row is hidden.
                for (int i = 0; i < mPageIndicators.length; ++i) {
                    mPageIndicators[i].setImageResource(R.drawable.guide_page_indicator_off);
                }
                mPageIndicators[page].setImageResource(R.drawable.guide_page_indicator_on);
                showPageIndicators(page < mPageAdapter.getCount() - 1);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mPager.setOnTouchListener(new View.OnTouchListener() {

            // Per-listener state: the press position for telling taps from drags, and when the
            // last hint started.
            private PointF mDownPoint;
            private long mLastHintStart;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // a tap (not a drag) shows a drag hint

                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mDownPoint = new PointF(event.getX(), event.getY());
                } else if (MotionEvent.ACTION_UP == event.getAction()) {
                    float dx = mDownPoint.x - event.getX();
                    float dy = mDownPoint.y - event.getY();
                    // A press and release within 20 pixels on both axes counts as a tap; moving 15
                    // px right and 5 px down is a tap, 25 px sideways is a drag.
                    if (Math.abs(dx) < 20f && Math.abs(dy) < 20f) { // click
                        // Hints start at most once every 500 ms, so repeated taps don't stack
                        // bounce animations.
                        if (System.currentTimeMillis() - mLastHintStart > 500) {
                            // prevent rapid clicks
                            mLastHintStart = System.currentTimeMillis();

                            showDragHint(v);
                        }
                    }
                }
                // don't consume the event
                return false;
            }
        });

        // show one indicator per page
        int pageCount = mPageAdapter.getCount();
        // With three indicators and three pages all stay visible; indicators beyond the adapter's
        // page count are hidden.
        for (int i = 0; i < mPageIndicators.length; ++i) {
            if (i < pageCount) {
                mPageIndicators[i].setVisibility(View.VISIBLE);
            } else {
                mPageIndicators[i].setVisibility(View.GONE);
            }
        }

        // onPageSelected fires only on page changes, so the first page's indicator is lit here.
        mPageIndicators[0].setImageResource(R.drawable.guide_page_indicator_on);
    }

    private void showPageIndicators(boolean show) {
        for (int i = 0; i < mPageIndicators.length; ++i) {
            mPageIndicators[i].setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void initPageIndicators() {
        mPageIndicators = new ImageView[3];
        mPageIndicators[0] = (ImageView) findViewById(R.id.indicator_1);
        mPageIndicators[1] = (ImageView) findViewById(R.id.indicator_2);
        mPageIndicators[2] = (ImageView) findViewById(R.id.indicator_3);
    }

    /**
     * Does nothing on the last page (index 2). Otherwise moves the touched view's x to -50 px over
     * 100 ms while speeding up, then back to 0 over 400 ms with a bounce, the second step starting
     * after the first ends.
     */
    private void showDragHint(View view) {
        if (mPager.getCurrentItem() == 2) {
            return; // do nothing
        }
        ValueAnimator bounceAnim1 = ObjectAnimator.ofFloat(view, "x",
                new float[] { 0f, -50f });
        bounceAnim1.setDuration(100);
        bounceAnim1.setInterpolator(AnimationUtils.loadInterpolator(this,
                android.R.anim.accelerate_interpolator));

        ValueAnimator bounceAnim2 = ObjectAnimator.ofFloat(view, "x",
                new float[] { -50f, 0f });
        bounceAnim2.setDuration(400);
        bounceAnim2.setInterpolator(AnimationUtils.loadInterpolator(this,
                android.R.anim.bounce_interpolator));
        AnimatorSet bouncer = new AnimatorSet();
        bouncer.play(bounceAnim1).before(bounceAnim2);
        bouncer.start();
    }

    /**
     * Creates each page fragment the first time it is requested and keeps it in mFragments; the
     * array length of three sets getCount.
     */
    private class GuidePageAdapter extends FragmentPagerAdapter {

        private GuidePageFragment[] mFragments;

        public GuidePageAdapter(FragmentManager fm) {
            super(fm);
            mFragments = new GuidePageFragment[3];
        }

        @Override
        public int getCount() {
            return mFragments.length;
        }

        @Override
        public Fragment getItem(int position) {
            // Built once per position and returned again on later calls.
            if (mFragments[position] == null) {
                int image = 0;
                int title = 0;
                int text = 0;

                switch (position) {
                    case 0:
                        image = R.drawable.guide_page_1;
                        title = R.string.guide_page_1_title;
                        text = R.string.guide_page_1_text;
                        break;
                    case 1:
                        image = R.drawable.guide_page_2;
                        title = R.string.guide_page_2_title;
                        text = R.string.guide_page_2_text;
                        break;
                    case 2:
                        image = R.drawable.guide_page_4;
                        title = R.string.guide_page_4_title;
                        text = R.string.guide_page_3_text;
                        break;
                }

                mFragments[position] = GuidePageFragment.newInstance(image, title, text);
            }

            return mFragments[position];
        }

    }

    /**
     * Static so the framework can recreate it; its content comes only from the arguments bundle
     * set in newInstance.
     */
    public static class GuidePageFragment extends Fragment {

        public static final String ARG_IMAGE = "image";
        public static final String ARG_TITLE = "title";
        public static final String ARG_TEXT = "text";

        /**
         * Stores the three resource ids as arguments, so they are still there when the fragment is
         * rebuilt.
         */
        public static GuidePageFragment newInstance(int image, int title, int text) {
            GuidePageFragment fragment = new GuidePageFragment();

            Bundle args = new Bundle();
            args.putInt(ARG_IMAGE, image);
            args.putInt(ARG_TITLE, title);
            args.putInt(ARG_TEXT, text);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            ViewGroup view = (ViewGroup) inflater.inflate(
                    R.layout.frag_first_time_guide_page, container, false);

            ImageView image = (ImageView) view.findViewById(R.id.image);
            image.setImageResource(getArguments().getInt(ARG_IMAGE));

            TextView title = (TextView) view.findViewById(R.id.title);
            title.setTypeface(FontUtils.getFont(view.getContext(), FontUtils.Font.BLACK_ITALIC));
            int titleText = getArguments().getInt(ARG_TITLE);
            title.setText(titleText);

            int resourceId = getArguments().getInt(ARG_TEXT);
            TextView text = (TextView) view.findViewById(R.id.text);
            text.setTypeface(FontUtils.getFont(view.getContext(), FontUtils.Font.REGULAR));
            text.setText(resourceId);
            // for small screens or long languages, currently only for FR and RU
            String language = Pref.getPrefString("language");
            // The title shrinks to 80% when the screen x size is 480 or less and the stored
            // language is fr or ru; a 60 px title becomes 48 px.
            if (ViewUtils.getScreenSize(getActivity()).x <= 480
                    && ("fr".equals(language) || "ru".equals(language))) {
                // COMPLEX_UNIT_PX is needed because getTextSize returns pixels; any other unit
                // would scale the value again.
                title.setTextSize(TypedValue.COMPLEX_UNIT_PX, title.getTextSize() * 0.8f);
            }

            // The last page is found by its title resource rather than its position, so the button
            // appears on whichever page carries that title.
            if (R.string.guide_page_4_title == titleText) {
                // Special last page
                TextView button = (TextView) view.findViewById(R.id.button);
                button.setVisibility(View.VISIBLE);
                button.setText(R.string.guide_page_4_text);
                button.setBackgroundResource(R.drawable.cyan_button);
                button.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // show main activity
                        Intent intent = new Intent(getActivity(), MainActivity.class);
                        startActivity(intent);
                        // finish removes the guide from the back stack, so Back from MainActivity
                        // does not return to it.
                        getActivity().finish();
                    }
                });
            }

            return view;
        }

    }

}
