/*
 * Exercises the keypad screen for spending stamps. Setup registers the device, gives it three
 * stamps at the server with a direct GET on the stamp_depression module, and only then opens the
 * activity. Tests press keypad buttons, may answer two confirmation dialogs positively and wait
 * for the request, then compare the server balance, the latest toast, the started activity and the
 * local tables. The balance of three is what the expected values rest on: 3 - 1 leaves 2, and 4 is
 * more than there is.
 */
package com.solrovan.trendmake;

import static com.solrovan.trendmake.ShopFixture.app;
import static com.solrovan.trendmake.ShopFixture.db;
import static com.solrovan.trendmake.ShopFixture.finishTasks;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import java.net.URL;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StampUseActivityTest {

    @Rule
    public ShopFixture shop = new ShopFixture();

    private String token;
    private StampUseActivity activity;

    /** A device with three stamps at the shop, on the keypad screen. */
    @Before
    public void deviceWithThreePoints() throws Exception {
        token = shop.registerLocalDevice();
        // The URL is built from the same string resources the app uses, so the request reaches the
        // same server and path.
        String api = "http://" + app().getString(R.string.jm_api_domain) + app().getString(R.string.jm_api_path);
        new HttpGetObject(new URL(api + "?module=stamp_depression&stamp_cnt=3&device_token=" + token)).connect();
        // The activity is built after the server holds the balance.
        activity = Robolectric.buildActivity(StampUseActivity.class).setup().get();
    }

    /**
     * The views are clicked in the order given, as a user would key them.
     */
    private void press(int... ids) {
        for (int id : ids) {
            activity.findViewById(id).performClick();
        }
    }

    /**
     * Confirming the first dialog opens the second, and idling runs that; getLatestDialog then
     * returns the newer one, and finishTasks waits for the spend request.
     */
    private void confirmBothDialogs() throws Exception {
        for (int i = 0; i < 2; i++) {
            ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        finishTasks();
    }

    @Test
    public void keyedPointsAreSpentAtTheShopAndOnTheCard() throws Exception {
        // The keys "1" and "=" ask to spend one stamp.
        press(R.id.button1, R.id.buttonEqual);
        confirmBothDialogs();

        assertEquals(2, shop.server.device(token).points());
        // The success toast starts with the amount spent.
        assertEquals("1" + app().getString(R.string.stamp_use_ok), ShadowToast.getTextOfLatestToast());
        assertEquals(StampTableActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        Cursor points = db().query("tblWishLtdStampPoint", new String[]{"stamp_point"}, null, null, null, null, null);
        points.moveToFirst();
        assertEquals("2", points.getString(0));
        points.close();
        // Ordered by _id, the first card row is marked used and the second is not, so one stamp
        // was spent.
        Cursor card = db().query("tblWishLtdStampTable", new String[]{"use_flag"}, null, null, null, null, "_id");
        card.moveToFirst();
        assertEquals("1", card.getString(0));
        card.moveToNext();
        assertEquals("0", card.getString(0));
        card.close();
    }

    @Test
    public void nothingOrZeroKeyedAsksForAnAmount() {
        // An empty entry and an entry of "0" both get the amount message, and no dialog is opened.
        press(R.id.buttonEqual);
        assertEquals(app().getString(R.string.stamp_use_ng_3), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        press(R.id.button0, R.id.buttonEqual);
        assertEquals(app().getString(R.string.stamp_use_ng_3), ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowAlertDialog.getLatestDialog());
    }

    @Test
    public void moreThanTheBalanceIsRefused() throws Exception {
        // more digits than a number of points can have
        for (int i = 0; i < 11; i++) {
            // Eleven nines make 99999999999, above the int maximum of 2147483647; the entry is
            // refused before any dialog.
            press(R.id.button9);
        }
        press(R.id.buttonEqual);
        assertEquals(app().getString(R.string.stamp_use_ng_2), ShadowToast.getTextOfLatestToast());
        assertEquals(null, ShadowAlertDialog.getLatestDialog());

        // Clear drops the "1", so the display holds "4"; this passes the keypad and both dialogs,
        // and the refusal comes afterwards with the server still at 3.
        press(R.id.button1, R.id.buttonClear, R.id.button4, R.id.buttonEqual);
        assertEquals("4", ((TextView) activity.findViewById(R.id.display)).getText().toString());
        confirmBothDialogs();

        assertEquals(app().getString(R.string.stamp_use_ng_2), ShadowToast.getTextOfLatestToast());
        assertEquals(3, shop.server.device(token).points());
    }

    @Test
    public void aFailedSpendSaysSo() throws Exception {
        // The server fails the consume module, so the spend gets the failure toast, the balance
        // stays 3 and no screen is started.
        shop.server.failModule(app().getString(R.string.module_stamp_consume));
        press(R.id.button2, R.id.buttonEqual);
        confirmBothDialogs();

        assertEquals(app().getString(R.string.stamp_use_ng_1), ShadowToast.getTextOfLatestToast());
        assertEquals(3, shop.server.device(token).points());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
