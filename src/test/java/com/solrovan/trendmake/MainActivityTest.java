/*
 * Runs MainActivity's start-up sync against the fixture's shop server and checks what lands in the
 * database and files. The first test prepares a device with three collected stamps and expects
 * coupons, topics, the user number, saved images, stamp rows and a stamp point. The second test
 * breaks the coupons module and the image downloads and expects the sync to still open the home
 * screen. The last two cover denied permissions and having no network. column reads one column
 * ordered by _id, and posts narrows it to one post type.
 */
package com.solrovan.trendmake;

import static com.solrovan.trendmake.ShopFixture.app;
import static com.solrovan.trendmake.ShopFixture.db;
import static com.solrovan.trendmake.ShopFixture.finishTasks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import shopapi.ShopApiServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public ShopFixture shop = new ShopFixture();

    /**
     * Ordering by _id makes the lists compare in insertion order. A null where clause reads every
     * row.
     */
    private static List<String> column(String table, String column, String where, String... args) {
        List<String> values = new ArrayList<>();
        Cursor cursor = db().query(table, new String[]{column}, where, args, null, null, "_id");
        while (cursor.moveToNext()) {
            values.add(cursor.getString(0));
        }
        cursor.close();
        return values;
    }

    /** A column of the synced posts of one type. */
    private static List<String> posts(String column, String type) {
        return column("tblShinkyuseikotsuinIzumi", column, "type = ?", type);
    }

    @Test
    public void theSyncStoresTheShopsDataAndOpensTheHomeScreen() throws Exception {
        // a device that has collected three stamps before this start
        String token = GoogleCloudMessaging.getInstance(app()).register(app().getString(R.string.project_number));
        // The base address is built from the same resources the app uses. The two raw requests
        // register the token and record three stamps on the server before the sync runs.
        String api = "http://" + app().getString(R.string.jm_api_domain) + app().getString(R.string.jm_api_path);
        new HttpGetObject(new URL(api + "?module=register&device_token=" + token)).connect();
        new HttpGetObject(new URL(api + "?module=stamp_depression&stamp_cnt=3&device_token=" + token)).connect();
        // Permissions are granted up front so the sync is not held up by a permission request.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // finishTasks() lets the sync's background work complete before anything is checked.
        finishTasks();

        // Exactly one token is expected to reach the server: the one registered above.
        assertEquals(List.of(token), new ArrayList<>(shop.server.tokens()));
        assertEquals(List.of(token), column("tblWishLtdUser", "device_token", null));
        assertEquals(List.of("初回限定 カット10%オフ", "トリートメント無料", "お誕生日月500円引き"),
                posts("post_title", "0"));
        assertEquals("初回ご来店の方のみ。他の割引との併用はできません。", posts("post_use", "0").get(0));
        assertEquals(3, posts("post_title", "1").size());
        // The type 5 post holds the customer number the server assigned to this device.
        assertEquals(List.of(shop.server.device(token).customerNo), posts("post_title", "5"));
        List<String> images = posts("post_id", "2");
        assertEquals(List.of("301", "302"), images);
        // Each image post is saved under its post id with a .png suffix, and the saved file is
        // expected to be 320 pixels wide.
        for (String id : images) {
            File png = app().getFileStreamPath(id + ".png");
            assertEquals(320, BitmapFactory.decodeFile(png.getPath()).getWidth());
        }
        List<String> got = column("tblWishLtdStampTable", "get_flag", null);
        assertEquals(20, got.size());
        // Twenty stamp rows are kept, and the first three are marked got because the server holds
        // three stamps for this device.
        assertEquals(List.of("1", "1", "1", "0"), got.subList(0, 4));
        assertEquals(List.of("3"), column("tblWishLtdStampPoint", "stamp_point", null));
        assertEquals(HomeTopActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Native graphics make BitmapFactory decode real bytes, so a body that is not a picture fails
     * as it would on a device.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aFailingModuleOrAnImageThatIsNoPictureStillEndsTheSync() throws Exception {
        // the coupons answer HTTP 500, and both top images' addresses answer JSON
        Path data = Files.createTempFile("shop-data", ".tsv");
        // The top image name is replaced by an API address, so each image download receives a JSON
        // body.
        Files.writeString(data, Files.readString(Paths.get(ShopApiServer.DEFAULT_DATA))
                .replace("top_image.png", "http://localhost/api/?module=topics"));
        shop.server.stop();
        // The server is restarted on its default port with the edited data, so the app's
        // configured address still reaches it.
        shop.server = new ShopApiServer(ShopApiServer.DEFAULT_PORT, data);
        shop.server.start();
        // The coupon module answers with an error while the other modules keep working.
        shop.server.failModule("coupon");
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        finishTasks();

        // No coupons are stored, while topics and image rows are still synced.
        assertEquals(0, posts("post_title", "0").size());
        assertEquals(3, posts("post_title", "1").size());
        assertEquals(List.of("301", "302"), posts("post_id", "2"));
        // The image post row is kept, but no picture file is written for it.
        assertFalse(app().getFileStreamPath("301.png").exists());
        assertEquals(HomeTopActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutPermissionsItAsksAndADenialStillOpensTheHomeScreen() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        finishTasks();

        // With nothing granted, both permissions are requested together in this order.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(List.of(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA), List.of(asked));
        // Granting one permission and denying the other is expected to show the enable-permission
        // toast and still open the home screen.
        activity.onRequestPermissionsResult(activity.PERMISSON_REQUEST, asked,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});

        assertEquals(activity.getString(R.string.enable_permission_msg), ShadowToast.getTextOfLatestToast());
        assertEquals(HomeTopActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void withoutANetworkItSaysSoAndFinishes() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        String message = app().getString(R.string.no_network_message);

        // A null active network is one offline case; the disconnected Wi-Fi info below is the
        // other.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The suffixes "!" and "!!" tell the two offline cases apart in the toast text.
        assertEquals(message + "!", ShadowToast.getTextOfLatestToast());
        assertTrue(offline.isFinishing());

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        MainActivity disconnected = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(message + "!!", ShadowToast.getTextOfLatestToast());
        assertTrue(disconnected.isFinishing());
        // Neither offline start sends a token to the server.
        assertEquals(0, shop.server.tokens().size());
    }
}
