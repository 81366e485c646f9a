/*
 * Builds a tab host with four icon-only tabs (map, companies, blacklist, history) and keeps one
 * child fragment per tab, found or added under the tab's tag. onTabChanged is where tabs switch.
 * It first lets the companies fragment save if that tab is being left. Then it either adds the new
 * tab's fragment to its container on the first visit or refreshes the one already there. The last
 * tab tag is the state carried between calls, and the instance is retained across activity
 * recreation.
 */
package com.quadaren.mobile.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.quadaren.mobile.R;
import com.quadaren.mobile.QuadaRenApp;

public class TabsFragment extends Fragment implements TabHost.OnTabChangeListener
{

    private TabHost _tabHost;
    private View _viewRoot;
    private String _lastTabTag = "";
    private LocationFragment _locationFragment;
    private CompaniesFragment _companiesFragment;
    private BlackListFragment _blacklistFragment;
    private OrderHistoryFragment _historyFragment;

    public TabsFragment()
    {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        _viewRoot = inflater.inflate(R.layout.fragment_tabs, null);

        _tabHost = (TabHost) _viewRoot.findViewById(android.R.id.tabhost);
        _tabHost.setup();
        _tabHost.getTabWidget().setDividerDrawable(null);

        Resources res = getResources();
        TabHost.TabSpec tabSpec;

        tabSpec = _tabHost.newTabSpec("map");
        // The empty label leaves only the drawable visible on each tab.
        tabSpec.setIndicator("", res.getDrawable(R.drawable.menu_map));
        tabSpec.setContent(R.id.main_map);
        _tabHost.addTab(tabSpec);

        tabSpec = _tabHost.newTabSpec("companies");
        tabSpec.setIndicator("", res.getDrawable(R.drawable.menu_companies));
        tabSpec.setContent(R.id.main_companies);
        _tabHost.addTab(tabSpec);

        tabSpec = _tabHost.newTabSpec("blacklist");
        tabSpec.setIndicator("", res.getDrawable(R.drawable.menu_blacklist));
        tabSpec.setContent(R.id.main_blacklist);
        _tabHost.addTab(tabSpec);

        tabSpec = _tabHost.newTabSpec("history");
        tabSpec.setIndicator("", res.getDrawable(R.drawable.menu_history));
        tabSpec.setContent(R.id.main_history);
        _tabHost.addTab(tabSpec);

        // The listener is set after all tabs exist. Map is already current after the first addTab,
        // so selecting it again fires no callback, hence the explicit onTabChanged call that adds
        // the map fragment.
        _tabHost.setOnTabChangedListener(this);

        _tabHost.setCurrentTabByTag("map");
        onTabChanged("map");
        
        return _viewRoot;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // A retained instance keeps _lastTabTag and the fragment fields when the activity is
        // recreated, while the fragments themselves are restored by the fragment manager.
        this.setRetainInstance(true);
    }

    @Override
    public void onTabChanged(String tabId)
    {

        // Leaving the companies tab lets its fragment save before another tab is shown. On the
        // first call _lastTabTag is empty, so nothing is saved.
        if (_lastTabTag.equals("companies")) {
            // Found by tag, since after a recreation the field can hold the destroyed instance.
            _companiesFragment = (CompaniesFragment) getFragmentManager().findFragmentByTag("companies");
            _companiesFragment.saveCompaniesIfNeeded();
        }

        // Set before the new tab is handled, so the next call knows which tab is being left.
        _lastTabTag = tabId;

        if (tabId.equals("map")) {
            FragmentManager fragmentManager = getFragmentManager();
            Fragment _frag = fragmentManager.findFragmentByTag(tabId);

            // A fragment found by tag means the tab was opened before. The field takes _frag, which
            // after a recreation is the instance the fragment manager restored.
            if (_frag == null) {
                _locationFragment = new LocationFragment();
                // commit() is asynchronous, so the new fragment's view appears after this method
                // returns.
                fragmentManager.beginTransaction().add(R.id.main_map, _locationFragment, tabId).commit();
            } else {
                _locationFragment = (LocationFragment) _frag;
                // A fragment restored with the activity has no view yet and sets the title itself.
                if (_locationFragment.getView() != null)
                    _locationFragment.setHeaderTitle(QuadaRenApp.getInstance().getPhoneNumber());
            }
        }

        // On later visits the companies fragment gets its title back and update() called; on the
        // first visit the new fragment sets itself up.
        if (tabId.equals("companies")) {
            FragmentManager fragmentManager = getFragmentManager();
            Fragment _frag = fragmentManager.findFragmentByTag(tabId);

            if (_frag == null) {
                _companiesFragment = new CompaniesFragment();
                fragmentManager.beginTransaction().add(R.id.main_companies, _companiesFragment, tabId).commit();
            } else {
                _companiesFragment = (CompaniesFragment) _frag;
                _companiesFragment.setHeaderTitle(getString(R.string.companies_title));
                _companiesFragment.update();
            }
        }

        if (tabId.equals("blacklist")) {
            FragmentManager fragmentManager = getFragmentManager();
            Fragment _frag = fragmentManager.findFragmentByTag(tabId);

            if (_frag == null) {
                _blacklistFragment = new BlackListFragment();
                fragmentManager.beginTransaction().add(R.id.main_blacklist, _blacklistFragment, tabId).commit();
            } else {
                _blacklistFragment = (BlackListFragment) _frag;
                _blacklistFragment.setHeaderTitle(getString(R.string.action_blacklist));
                // Starting LoaderActivity from the child fragment sends the result to that
                // fragment's onActivityResult, so a revisit reloads the tab's data.
                _blacklistFragment.startActivityForResult(new Intent(getActivity(), LoaderActivity.class), 900);
            }
        }
        if (tabId.equals("history")) {
            FragmentManager fragmentManager = getFragmentManager();
            Fragment _frag = fragmentManager.findFragmentByTag(tabId);

            if (_frag == null) {
                _historyFragment = new OrderHistoryFragment();
                fragmentManager.beginTransaction().add(R.id.main_history, _historyFragment, tabId).commit();
            } else {
                _historyFragment = (OrderHistoryFragment) _frag;
                _historyFragment.setHeaderTitle(getString(R.string.action_history));
                // Uses the same request code 400 as OrderHistoryFragment.onCreateView, so a
                // revisit runs the same path as the first visit, with initAdapter called on
                // RESULT_OK.
                _historyFragment.startActivityForResult(new Intent(getActivity(), LoaderActivity.class), 400);
            }
        }
    }
}
