package com.solrovan.trendmake;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Looper;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Paths;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;

import shopapi.ShopApiServer;

/**
 * Runs the shop API stand-in on its default port, where the app's jm_api_domain points, with a
 * fresh local database for each test.
 */
public class ShopFixture extends ExternalResource {

    public ShopApiServer server;

    @Override
    protected void before() throws Exception {
        // the helper is a singleton: a new test's app must not write into the last test's file
        Field instance = SQLiteDBHelper.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server = new ShopApiServer(ShopApiServer.DEFAULT_PORT, Paths.get(ShopApiServer.DEFAULT_DATA));
        server.start();
    }

    @Override
    protected void after() {
        server.stop();
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Lets every AsyncTask started so far finish, then runs their onPostExecute. */
    static void finishTasks() throws Exception {
        FutureTask<Void> marker = new FutureTask<>(() -> null);
        AsyncTask.SERIAL_EXECUTOR.execute(marker);
        marker.get(30, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static SQLiteDatabase db() {
        return SQLiteDBHelper.getInstance(app()).getWritableDatabase();
    }

    /** A row of the posts table, as the start-up sync stores it. */
    static void insertPost(String type, String title, String content, String use, String date, String start, String end) {
        ContentValues values = new ContentValues();
        values.put("type", type);
        values.put("post_id", title.hashCode());
        values.put("post_title", title);
        values.put("post_content", content);
        values.put("post_use", use);
        values.put("post_image", "");
        values.put("post_date", date);
        values.put("start", start);
        values.put("end", end);
        db().insert("tblShinkyuseikotsuinIzumi", null, values);
    }

    /** Registers the device token that the local user table holds (the seed row's) with the stand-in. */
    String registerLocalDevice() throws Exception {
        Cursor user = db().query("tblWishLtdUser", SQLiteDBHelper.COLUMN_LIST_USER, null, null, null, null, null);
        user.moveToLast();
        String token = user.getString(1);
        user.close();
        String url = "http://" + app().getString(R.string.jm_api_domain) + app().getString(R.string.jm_api_path)
                + "?module=" + app().getString(R.string.module_register) + "&device_token=" + token;
        new HttpGetObject(new URL(url)).connect();
        return token;
    }
}
