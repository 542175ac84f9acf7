/*
 * Supplies a ViewPager2 with fragments in the order they were added. It keeps a title and subtitle
 * per tab in parallel lists that addFragment keeps the same length, so index i in each list names
 * the same tab.
 */
package app.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.ArrayList;
import java.util.List;

public class TabPagerAdapter extends FragmentStateAdapter {

    private final List<Fragment> fragments = new ArrayList<>();
    private final List<String> titles = new ArrayList<>();
    private final List<String> subtitles = new ArrayList<>();

    public TabPagerAdapter(@NonNull FragmentManager fm, @NonNull Lifecycle lifecycle) {
        super(fm, lifecycle);
    }

    public Fragment createFragment(int position) {
        // Returns the stored instance rather than building a new one.
        return fragments.get(position);
    }

    public void addFragment(Fragment fragment, String title, String subtitle)
    {
        // Only appends to the lists; no change is reported to the adapter.
        fragments.add(fragment);
        titles.add(title);
        subtitles.add(subtitle);
    }

    public String getTitle(int index) {
        return titles.get(index);
    }

    public String getSubtitle(int index) {
        return subtitles.get(index);
    }

    @Override
    public int getItemCount() {
        return fragments.size();
    }
}
