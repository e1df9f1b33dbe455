package h.a.a.a;

import android.support.v4.view.ViewPager;

import net.lucode.hackware.magicindicator.MagicIndicator;

/**
 * Stand-in for the page indicator's pager binding (h.a.a.a.b_2): the indicator follows the page
 * the pager selects.
 */
public class b_2 {
    public static void a(final MagicIndicator indicator, ViewPager pager) {
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                indicator.onPageSelected(position);
            }
        });
    }
}
