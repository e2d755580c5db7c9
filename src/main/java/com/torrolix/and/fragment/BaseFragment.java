package com.torrolix.and.fragment;

import android.content.Context;
import android.view.KeyEvent;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.torrolix.and.activity.BaseActivity;
import com.umeng.socialize.UMShareListener;

public abstract class BaseFragment extends Fragment {

    /** The host activity's listener, which tells the user how a share ended. */
    protected UMShareListener shareListener;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        shareListener = ((BaseActivity) context).shareListener;
    }

    /** The host activity hands its key presses here; non-Back keys go back to the activity. */
    public abstract boolean onKeyDown(KeyEvent event);
}
