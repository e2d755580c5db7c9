package com.torrolix.and.activity;

import static com.torrolix.and.Support.loaded;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.torrolix.and.R;
import com.torrolix.and.util.X5WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsHome() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("首页", ((TextView) a.findViewById(R.id.titletv)).getText().toString());
        X5WebView wv = a.findViewById(R.id.web_filechooser);
        assertEquals("https://mall.example/app/index.php?i=3&c=entry&do=app_index&m=bsht_tbk", loaded(wv));
        assertTrue(wv.getSettings().getUserAgentString().endsWith(" torrolix/12"));
    }
}
