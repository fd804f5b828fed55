/*
 * Serves ViewPager pages from a list of fragments given at construction; position n returns the
 * list's element n, and a null list yields zero pages.
 */
package quarerio.ui.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

public class FragmentAdapter extends FragmentPagerAdapter {

	private List<Fragment> _list;
	
	public FragmentAdapter(FragmentManager fm, List<Fragment> list) {
		super(fm);
		_list = list;
	}

	@Override
	public Fragment getItem(int position) {
		return _list.get(position);
	}

	@Override
	public int getCount() {
		return _list != null ? _list.size() : 0;
	}

}
