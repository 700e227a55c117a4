/*
 * Hosts a MyBtChatFragment under a toolbar. It forwards layout clicks, file-chooser callbacks and
 * image-picker results to that fragment. The fragment is created on a fresh start and looked up
 * again from the fragment manager after recreation. Every forwarder null-checks it, because the
 * lookup can come back empty.
 */
package com.dalteria.mybtchat;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.dalteria.common.widgets.filechooser.OnFragmentInteractionListener;
import com.dalteria.myreader.R;
import com.dalteria.myreader.core.MyReaderActivity;

import java.io.File;
import java.util.ArrayList;

public class MyBtChatActivity extends MyReaderActivity implements OnFragmentInteractionListener {

    public static final String TAG = "MyBtChatActivity";

    /**
     * Set only in onCreate, by creation or by lookup in the content_fragment container.
     */
    private MyBtChatFragment fragment;

    @Override
    protected String getReceiverName() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main_chat);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitle("左右手");

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Only a fresh start adds a new fragment. After recreation the framework has already
        // restored the old one, and replacing it here would discard its state.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragment = new MyBtChatFragment();
            fragmentTransaction.replace(R.id.content_fragment, fragment);
            fragmentTransaction.commit();
        } else {
            // The result is null when no fragment sits in content_fragment. The forwarders below
            // then do nothing.
            fragment = (MyBtChatFragment) getSupportFragmentManager().findFragmentById(R.id.content_fragment);
        }

    }

    /**
     * Has the public void (View) shape that layout onClick attributes call. It passes the view
     * straight to the fragment, and onClick below works the same way.
     */
    public void editClick(android.view.View view) {
        if (fragment != null) {
            fragment.editClick(view);
        }
    }

    public void onClick(View view) {
        if (fragment != null) {
            fragment.onClick(view);
        }
    }

    @Override
    public void onSelectFiles(File[] files) {

        if (fragment != null) {
            fragment.onSelectFiles(files);
        }
    }

    @Override
    public void onSelectDirectory(String path) {
        if (fragment != null) {
            fragment.onSelectDirectory(path);
        }
    }

    @Override
    public void onCancelChooser() {
        if (fragment != null) {
            fragment.onCancelChooser();
        }
    }

    @Override
    public void setupViewPager(ViewPager viewPager) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The picker answers with MyBtChat.REQUEST_CODE_SEND_IMAGE (358). Other request codes are
        // left to the superclass call above.
        if (requestCode == MyBtChat.REQUEST_CODE_SEND_IMAGE) {
            if (data == null) {
                return;
            }
            //选择了图片
            ArrayList<String> select_result = data.getStringArrayListExtra("select_result");
            if (fragment != null) {
                // Starts one asynchronous IMAGE send for each path in the "select_result" extra,
                // in list order.
                for (String s : select_result) {
                    fragment.asynSendFile(s, WeChatBean.Type.IMAGE);
                }
            }

        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case android.R.id.home:
                finish();
                return true;
            // Returns true so the item counts as handled and never reaches the superclass handler.
            case R.id.moveTaskToBack:
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
