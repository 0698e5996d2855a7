/*
 * Launches MainActivity against a local shop server on the default port, lets start-up tasks
 * finish, answers the permission request as granted and follows started intents to the home
 * screen. It prints two home screen labels and draws the decor view into a PNG. The Config
 * qualifiers fix a 360 by 640 dp xhdpi screen, and native graphics mode makes the drawing produce
 * real pixels.
 */
package com.solrovan.trendmake;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import shopapi.ShopApiServer;

/**
 * Starts the app as the launcher would, against the shop API stand-in, under Robolectric: not a
 * test (it asserts nothing). It prints what the home screen shows and saves a picture of it as
 * target/home.png. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // The server is started here rather than by the fixture rule, and stopped in the finally
        // block even if a step throws.
        ShopApiServer server = new ShopApiServer(ShopApiServer.DEFAULT_PORT, Paths.get(ShopApiServer.DEFAULT_DATA));
        server.start();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // This lets the start-up sync's tasks and their callbacks run, which is what makes the
            // permission request.
            ShopFixture.finishTasks();

            // the start-up sync asked for storage and camera: the user allows both
            String[] asked = shadowOf(main).getLastRequestedPermission().requestedPermissions;
            // The grant is recorded before the result is delivered, so permission checks made
            // while handling it see both as granted.
            shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
            main.onRequestPermissionsResult(main.PERMISSON_REQUEST, asked,
                    new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
            // Started intents are read in order until the home screen's turns up; if none does,
            // the null intent makes the loop throw.
            Intent next = shadowOf(main).getNextStartedActivity();
            while (!next.getComponent().getClassName().equals(HomeTopActivity.class.getName())) {
                next = shadowOf(main).getNextStartedActivity();
            }

            // Building with the found intent passes its extras to the home screen.
            HomeTopActivity home = Robolectric.buildActivity(HomeTopActivity.class, next).setup().get();
            TextView unread = home.findViewById(R.id.footer_topics_new_cnt_label);
            System.out.println("home screen: " + ((TextView) home.findViewById(R.id.customer_id)).getText());
            // The unread label is printed only while it is visible; otherwise "0" is printed.
            System.out.println("home screen: unread topics " + (unread.getVisibility() == View.VISIBLE ? unread.getText() : "0"));

            View root = home.getWindow().getDecorView();
            // setup() has laid out the decor view, so its size is the screen's: at xhdpi, 360 by
            // 640 dp is 720 by 1280 pixels.
            Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            // The path is relative to the working directory, and the target directory must already
            // exist.
            try (OutputStream out = new FileOutputStream("target/home.png")) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("home screen: picture in target/home.png");
        } finally {
            server.stop();
        }
    }
}
