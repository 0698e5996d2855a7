/*
 * Checks the home screen with the fixture's server and database. It covers the labels drawn from
 * stored posts and read flags, the screens each button, footer item and menu item starts, and the
 * intents started after confirm dialogs. It also covers toasts for share targets that are not
 * installed and the user menu toggle. The helpers click, let the main looper run posted work, and
 * take the next started intent; dialog actions only start their intent after the positive button.
 */
package com.solrovan.trendmake;

import static com.solrovan.trendmake.ShopFixture.app;
import static com.solrovan.trendmake.ShopFixture.db;
import static com.solrovan.trendmake.ShopFixture.insertPost;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTopActivityTest {

    @Rule
    public ShopFixture shop = new ShopFixture();

    private HomeTopActivity start() {
        return Robolectric.buildActivity(HomeTopActivity.class).setup().get();
    }

    /**
     * The result is null when the click started nothing, which the share test depends on.
     */
    private Intent clickAndGetStarted(HomeTopActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private void okOnDialog() {
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the work posted by the dialog button run before the caller reads the started
        // intent.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTheUserIdTheUnreadTopicsAndTheTopImage() {
        // Type 5 rows are cleared first, so the seeded row is the only source of the user id.
        db().delete("tblShinkyuseikotsuinIzumi", "type = ?", new String[]{"5"});
        insertPost("5", "000042", "", "", "2026.12.01", "", "");
        insertPost("1", "新メニュー", "内容", "", "2026.12.02", "", "");
        insertPost("1", "お休み", "内容", "", "2026.12.03", "", "");
        // This read_info key joins the second topic's title and date, marking it as read so the
        // badge counts the others.
        app().getSharedPreferences("read_info", 0).edit().putBoolean("お休み2026.12.03", true).commit();

        HomeTopActivity activity = start();

        assertEquals("ユーザーID：000042", ((TextView) activity.findViewById(R.id.customer_id)).getText().toString());
        // the seed topic and the new one are unread
        TextView badge = activity.findViewById(R.id.footer_topics_new_cnt_label);
        assertEquals(View.VISIBLE, badge.getVisibility());
        assertEquals("2", badge.getText().toString());
        ViewPager pager = activity.findViewById(R.id.pager);
        // One pager page is expected, showing the bundled top image.
        assertEquals(1, pager.getAdapter().getCount());
        ImageView page = pager.getChildAt(0).findViewById(R.id.top_main);
        assertEquals(R.drawable.top_main_01, shadowOf(page.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void buttonsFooterAndMenuOpenTheirScreens() {
        HomeTopActivity activity = start();
        // ids and screens are paired by index. Middle buttons and footer buttons are expected to
        // open the same four screens.
        int[] ids = {R.id.top_middle_btn_topics, R.id.top_middle_btn_coupon, R.id.top_middle_btn_stamp,
                R.id.top_middle_btn_website, R.id.top_footer_btn_topics, R.id.top_footer_btn_coupon,
                R.id.top_footer_btn_stamp, R.id.top_footer_btn_site, R.id.customer_attribute};
        Class<?>[] screens = {TopicsListActivity.class, CouponActivity.class, StampTableActivity.class,
                HomePageActivity.class, TopicsListActivity.class, CouponActivity.class,
                StampTableActivity.class, HomePageActivity.class, CustomerAttributeActivity.class};
        // Each iteration takes the next started intent, so every button's intent is checked by
        // itself.
        for (int i = 0; i < ids.length; i++) {
            assertEquals(screens[i].getName(), clickAndGetStarted(activity, ids[i]).getComponent().getClassName());
        }

        // Menu items are passed straight to onOptionsItemSelected with RoboMenuItem, without
        // inflating a menu.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.coupon_settings));
        assertEquals(CouponActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.end_settings));
        assertEquals(true, activity.isFinishing());
    }

    @Test
    public void dialogsOpenTheBrowserTheDialerAndTheMap() {
        HomeTopActivity activity = start();

        // The click only shows a dialog, and the browser intent is read after confirming it.
        clickAndGetStarted(activity, R.id.top_middle_btn_campaign);
        okOnDialog();
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.salon-site.example/publics/index/15/", browser.getDataString());

        clickAndGetStarted(activity, R.id.privacy_link);
        okOnDialog();
        // The privacy address is expected to end with the shop_id resource.
        assertEquals("http://privacy-site.example/privacy/?team=3&id=" + activity.getString(R.string.shop_id),
                shadowOf(activity).getNextStartedActivity().getDataString());

        clickAndGetStarted(activity, R.id.top_middle_btn_tel);
        okOnDialog();
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // The number comes from the tel_no resource, and the action opens the dialer instead of
        // placing a call.
        assertEquals("tel:" + activity.getString(R.string.tel_no), dial.getDataString());

        // no maps app here: the map button offers it from the store
        clickAndGetStarted(activity, R.id.top_info);
        okOnDialog();
        assertEquals("market://details?id=com.google.android.apps.maps", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void aShareToAMissingAppSaysSoAndMailIsOffered() {
        HomeTopActivity activity = start();

        for (int id : new int[]{R.id.friend_bn_line, R.id.friend_bn_facebook, R.id.friend_bn_twitter}) {
            // The toast record is reset so that the checked toast comes from this click.
            ShadowToast.reset();
            // Nothing is started when the target app is missing.
            assertEquals(null, clickAndGetStarted(activity, id));
            assertEquals(activity.getString(R.string.not_install_package), ShadowToast.getTextOfLatestToast());
        }

        clickAndGetStarted(activity, R.id.friend_bn_mail);
        okOnDialog();
        Intent mail = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        // The mail subject comes from the mail_title resource.
        assertEquals(activity.getString(R.string.mail_title), mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void theUserMenuOpensAndCloses() {
        HomeTopActivity activity = start();
        LinearLayout menu = activity.findViewById(R.id.user_menu_layout);
        ImageView arrow = activity.findViewById(R.id.yajirushi);

        activity.findViewById(R.id.user_menu_btn).performClick();
        assertEquals(View.VISIBLE, menu.getVisibility());
        // Opening the menu also swaps the arrow to the up drawable, and closing it swaps it back.
        assertEquals(R.drawable.yajirushi_mark_ue, shadowOf(arrow.getDrawable()).getCreatedFromResId());

        activity.findViewById(R.id.user_menu_btn).performClick();
        assertEquals(View.GONE, menu.getVisibility());
        assertEquals(R.drawable.yajirushi_mark_shita, shadowOf(arrow.getDrawable()).getCreatedFromResId());
    }
}
