/*
 * Supplies a fixed set of five pager pages. getItem builds a new page fragment for each position
 * and passes it a label, which the fragment stores in its arguments under "msg". getPageTitle
 * gives every page an empty title.
 */
package baka3.mypagerlib;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class pgExampleFragmentPagerAdapter extends FragmentPagerAdapter {
    public pgExampleFragmentPagerAdapter (FragmentManager frag_manager) {
        super(frag_manager);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return pgFirstFragment.newInstance("FirstFragment,   Instance 1");
            case 1:
                return pgSecondFragment.newInstance("SecondFragment, Instance 2");
            case 2:
                return pgThirdFragment.newInstance("ThirdFragment,   Instance 3");
            case 3:
                return pgFourthFragment.newInstance("FourthFragment,   Instance 4");
            case 4:
                return pgFifthFragment.newInstance("FifthFragment,   Instance 5");
            // Positions outside 0 to 4 get a third-page fragment; the pager does not ask for these
            // while getCount returns 5.
            default:
                return pgThirdFragment.newInstance("ThirdFragment,  Default");
        }
    }

    @Override
    public int getCount() {
        // Must match the cases in getItem, since the pager asks for positions 0 up to this count
        // minus one.
        return 5;   // このサンプルは固定で５ページ
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // ページタイトルは空
        return "";
    }
}
