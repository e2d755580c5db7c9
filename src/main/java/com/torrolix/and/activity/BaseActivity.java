/*
 * Gives each activity that extends it one share listener that reports how a share ended as a short
 * toast: success, failure or cancel. BaseFragment copies this listener from its host in onAttach,
 * so fragments report through the same messages.
 */
package com.torrolix.and.activity;

import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;

public class BaseActivity extends AppCompatActivity {

    /** Tells the user how a share ended. */
    public UMShareListener shareListener = new UMShareListener() {
        // Nothing is shown when a share starts.
        @Override
        public void onStart(SHARE_MEDIA platform) {
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            Toast.makeText(BaseActivity.this, "分享成功", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            Toast.makeText(BaseActivity.this, "分享失败", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            Toast.makeText(BaseActivity.this, "分享取消", Toast.LENGTH_SHORT).show();
        }
    };
}
