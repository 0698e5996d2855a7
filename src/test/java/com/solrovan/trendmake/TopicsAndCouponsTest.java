/*
 * Checks the topic list and detail screens, the coupon list and the home page web view. Tests
 * write rows into the posts table with insertPost, type "1" for topics and "0" for coupons, after
 * deleting that type's rows so only their own posts appear. They then build each activity and read
 * adapters, intents, web view loads, toasts and saved preferences through Robolectric shadows.
 */
package com.solrovan.trendmake;

import static com.solrovan.trendmake.ShopFixture.app;
import static com.solrovan.trendmake.ShopFixture.db;
import static com.solrovan.trendmake.ShopFixture.insertPost;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TopicsAndCouponsTest {

    @Rule
    public ShopFixture shop = new ShopFixture();

    @Test
    public void aTappedTopicOpensItsPageAndIsRead() {
        // Any topics already in the table are removed, so the list holds just the two inserted
        // here.
        db().delete("tblShinkyuseikotsuinIzumi", "type = ?", new String[]{"1"});
        insertPost("1", "年末年始の営業", "12月31日から休業します。", "", "2026.12.14", "", "");
        insertPost("1", "冬のヘアケア", "乾燥対策をご紹介します。", "", "2026.12.01", "", "");

        TopicsListActivity list = Robolectric.buildActivity(TopicsListActivity.class).setup().get();
        ListView listView = list.findViewById(R.id.topics_list);
        assertEquals(2, listView.getAdapter().getCount());
        // Each list item is the date, a newline, then the title; index 1 is the second post
        // inserted.
        assertEquals("2026.12.01\n冬のヘアケア", listView.getAdapter().getItem(1));
        // The click passes the tapped index to the detail screen as the "position" extra.
        shadowOf(listView).performItemClick(1);
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertEquals(TopicsDetailActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(1, opened.getIntExtra("position", 0));

        // The detail screen is built with that intent, so it shows the same post.
        TopicsDetailActivity detail = Robolectric.buildActivity(TopicsDetailActivity.class, opened).setup().get();
        // The HTML given to loadDataWithBaseURL holds the post's title and its content.
        String page = shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains("冬のヘアケア") && page.contains("乾燥対策をご紹介します。"));
        // The read mark is kept in the "read_info" preferences under the title followed by the
        // date.
        assertTrue(app().getSharedPreferences("read_info", 0).getBoolean("冬のヘアケア2026.12.01", false));
        // Of the two topics one is now read, so the footer shows one unread.
        assertEquals("1", ((TextView) detail.findViewById(R.id.footer_topics_new_cnt_label)).getText().toString());
    }

    @Test
    public void noTopicsSaysSo() {
        db().delete("tblShinkyuseikotsuinIzumi", "type = ?", new String[]{"1"});
        // With no topic rows the adapter is empty and a toast says there are none.
        TopicsListActivity list = Robolectric.buildActivity(TopicsListActivity.class).setup().get();
        assertEquals(0, ((ListView) list.findViewById(R.id.topics_list)).getAdapter().getCount());
        assertEquals(app().getString(R.string.no_topics_message), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void couponsShowTitleUseConditionsAndPeriod() {
        // Only coupon rows are cleared, so the two inserted below are the whole list.
        db().delete("tblShinkyuseikotsuinIzumi", "type = ?", new String[]{"0"});
        insertPost("0", "カット10%オフ", "初回のお客様限定", "初めての方のみ", "2026.12.01", "2026.12.01", "2027.01.31");
        insertPost("0", "トリートメント無料", "カラーと同時で無料", "カラー同時利用", "2026.12.05", "2026.12.05", "2027.02.28");

        CouponActivity coupons = Robolectric.buildActivity(CouponActivity.class).setup().get();
        ListAdapter adapter = ((ListView) coupons.findViewById(R.id.coupon_list)).getAdapter();
        assertEquals(2, adapter.getCount());
        // Each coupon item is four lines: title, content, the use conditions and the validity
        // period from start to end.
        assertEquals("カット10%オフ\n初回のお客様限定\n使用条件：初めての方のみ\n有効期間：2026.12.01～2027.01.31", adapter.getItem(0));
        assertEquals("トリートメント無料\nカラーと同時で無料\n使用条件：カラー同時利用\n有効期間：2026.12.05～2027.02.28", adapter.getItem(1));
    }

    @Test
    public void theHomePageShowsTheShopsSite() {
        HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
        // The home page loads the shop site's address straight into the web view.
        assertEquals("http://www.salon-site.example/", shadowOf((WebView) home.findViewById(R.id.webview)).getLastLoadedUrl());
    }
}
