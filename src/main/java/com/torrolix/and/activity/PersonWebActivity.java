package com.torrolix.and.activity;

import android.os.Bundle;
import android.view.KeyEvent;

import com.torrolix.and.R;
import com.torrolix.and.fragment.BaseFragment;
import com.torrolix.and.fragment.PersonFragment;
import com.torrolix.and.fragment.QuanWebViewFragment;

/**
 * Shows the person page, or with a "url" extra that page in the web page screen. Back goes to the
 * shown fragment; the fragments hand other keys back to this activity.
 */
public class PersonWebActivity extends BaseActivity {

    private BaseFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_web);
        String url = getIntent().getStringExtra("url");
        if (url == null) {
            fragment = new PersonFragment();
        } else {
            fragment = new QuanWebViewFragment();
            Bundle args = new Bundle();
            args.putString("url", url);
            args.putString("title", getIntent().getStringExtra("title"));
            fragment.setArguments(args);
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.person_web_container, fragment).commitNow();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return fragment.onKeyDown(event);
        }
        return super.onKeyDown(keyCode, event);
    }
}
