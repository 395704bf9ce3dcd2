package fr.evvavex.donteat.tools;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * Makes the pages circular: a drag past the last page lands on the first one, and a drag before
 * the first one on the last. Such a drag ends without settling on another page, which is how it
 * is told apart from an ordinary page change.
 */
public class CircularViewPagerHandler implements ViewPager.OnPageChangeListener {
    private final ViewPager mViewPager;
    private int mCurrentPosition;
    private int mScrollState;

    public CircularViewPagerHandler(ViewPager viewPager) {
        mViewPager = viewPager;
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPosition = position;
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_IDLE && mScrollState == ViewPager.SCROLL_STATE_DRAGGING) {
            wrapAround();
        }
        mScrollState = state;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    private void wrapAround() {
        PagerAdapter adapter = mViewPager.getAdapter();
        if (adapter == null || adapter.getCount() < 2) return;
        int lastPosition = adapter.getCount() - 1;
        if (mCurrentPosition == lastPosition) {
            mViewPager.setCurrentItem(0, false);
        } else if (mCurrentPosition == 0) {
            mViewPager.setCurrentItem(lastPosition, false);
        }
    }
}
