/*
 * Pager adapter over a ready-made list of fragments. The page count is the list size, or zero when
 * the list is null, and page n is the fragment at index n.
 */
package app.question;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.io.Serializable;
import java.util.ArrayList;

public class QuestionListAdapter extends FragmentPagerAdapter implements Serializable {

    public ArrayList<? extends Fragment> items;

    public QuestionListAdapter(FragmentManager fragmentManager,
                               ArrayList<? extends Fragment> items) {
        super(fragmentManager);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public Fragment getItem(int position) {
        // position must lie within the list.
        return items.get(position);
    }
}
