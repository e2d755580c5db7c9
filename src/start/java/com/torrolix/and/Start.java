package com.torrolix.and;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.torrolix.and.activity.MainActivity;
import com.torrolix.and.util.X5WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: launches MainActivity under Robolectric as Android would, with the stub server up,
 * prints what it loaded and shows, and saves a screenshot as target/start.png. With -Dlogin=alice
 * a login of that user is stored first, so the start restores its session.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        shop.ShopServer.start();
        String login = System.getProperty("login", "");
        if (!login.isEmpty()) {
            Support.loggedIn(login);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        if (!login.isEmpty()) {
            Support.await(() -> !Support.prefs().getString("rawCookies", "").isEmpty());
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("loaded: " + Support.loaded((X5WebView) activity.findViewById(R.id.web_filechooser)));
        System.out.println("title: " + ((TextView) activity.findViewById(R.id.titletv)).getText());
        System.out.println("rawCookies: " + Support.prefs().getString("rawCookies", ""));
        View decor = activity.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream(new File("target/start.png"))) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start.png");
    }
}
