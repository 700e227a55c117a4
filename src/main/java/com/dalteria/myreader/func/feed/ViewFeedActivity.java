/*
 * Shows one pager page whose Fragment class is named by the "handler" string extra, with the
 * "title" extra used as both the tab title and the action-bar subtitle. onCreate loads that class
 * by reflection and, if the result is a Fragment, adds it to a TabAdaper. It then binds the
 * adapter to the ViewPager and links the TabLayout to it. setupViewPager repeats the reflective
 * load but uses MyReaderActivity.MyReaderAdapter; onCreate does not call it.
 */
package com.dalteria.myreader.func.feed;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.MyReaderActivity;

import java.util.LinkedHashMap;
import java.util.Map;

public class ViewFeedActivity extends AppCompatActivity {
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private TabAdaper tabAdaper;

    private String handler;
    private String title;
    private Intent intent;

    /**
     * Pager adapter keyed by page title. The LinkedHashMap keeps insertion order, so tab position
     * i is the i-th title added. Adding a page under a title that already exists replaces the
     * earlier page, and the count does not grow.
     */
    class TabAdaper extends FragmentPagerAdapter {
        Map<String, Fragment> fragmentMap;

        public TabAdaper(FragmentManager fm) {
            super(fm);
            fragmentMap = new LinkedHashMap<>();
        }

        public void addFragment(String title, Fragment page) {
            fragmentMap.put(title, page);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Copies the keys into a fresh array on every call, so position must be below
            // getCount.
            return fragmentMap.keySet().toArray(new String[0])[position];
        }

        @Override
        public Fragment getItem(int position) {
            // Finds a page in two steps, from position to title and then from title to fragment.
            String title = getPageTitle(position).toString();
            return fragmentMap.get(title);
        }

        @Override
        public int getCount() {
            return fragmentMap.size();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // requestWindowFeature must be called before setContentView; called afterwards, the
        // platform throws.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        intent = getIntent();

        PreferenceManager.getDefaultSharedPreferences(this);

        setContentView(R.layout.activity_feed_view);
        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // ActionBar
        ActionBar ab = getSupportActionBar();
        // getSupportActionBar returns the toolbar here only because setSupportActionBar ran on the
        // line before.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setSubtitle(intent.getStringExtra("title"));

        // TabLayout
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabAdaper = new TabAdaper(getSupportFragmentManager());

        Intent intent = getIntent();
        handler = intent.getStringExtra("handler");
        title = intent.getStringExtra("title");
        intent.getStringExtra("url");

        // A missing or empty handler leaves the adapter empty, so the pager shows no pages.
        if (handler != null && handler.length() > 0) {
            try {
                // Class.forName needs a fully qualified class name, and newInstance needs an
                // accessible no-argument constructor. Any failure is printed and the page is
                // skipped; a class that is not a Fragment is skipped without a message.
                Class<?> clazz = Class.forName(handler);
                Object obj = clazz.newInstance();
                if(obj instanceof Fragment){
                    tabAdaper.addFragment(title, (Fragment) obj);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        viewPager.setAdapter(tabAdaper);
        // setupWithViewPager takes the tab titles from the adapter's getPageTitle, so the adapter
        // has to be set first.
        tabLayout.setupWithViewPager(viewPager);

        setProgressBarIndeterminateVisibility(true);
    }

    /**
     * Builds a MyReaderAdapter from the same extras and installs it on the pager passed in. Note
     * that this adapter's addFragment takes (fragment, title), the reverse of TabAdaper's order.
     */
    public void setupViewPager(ViewPager viewPager) {
        MyReaderActivity.MyReaderAdapter adapter = new MyReaderActivity.MyReaderAdapter(getSupportFragmentManager());
        Intent intent = getIntent();

        String handler = intent.getStringExtra("handler");
        String title = intent.getStringExtra("title");

        if (handler != null && handler.length() > 0) {
            try {
                Class<?> clazz = Class.forName(handler);
                Object obj = clazz.newInstance();
                if(obj instanceof Fragment){
                    adapter.addFragment((Fragment) obj, title);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        viewPager.setAdapter(adapter);
    }

}
