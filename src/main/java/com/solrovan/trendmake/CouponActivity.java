/*
 * Shows the stored coupon posts as a plain text list. onCreate gets the coupon type from a string
 * resource and passes it to getCouponList. That method opens its own database handle, closes it
 * again, and turns each matching row into one multi-line string for an ArrayAdapter. When nothing
 * is found, a toast appears and the list is still set, empty.
 */
package com.solrovan.trendmake;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * クーポン画面
 * Each coupon that the start-up sync stored: title, content, use conditions and valid period.
 */
public class CouponActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.coupon);

		// クーポンデータの取得
		List<String> coupons = getCouponList(Integer.parseInt(getString(R.string.type_coupon)));
		// This reuses the topics message. It also shows when the query throws, because
		// getCouponList then returns only the rows it had read before the exception.
		if (coupons.isEmpty()) {
			Toast.makeText(this, getString(R.string.no_topics_message), Toast.LENGTH_LONG).show();
		}

		ListView listView = (ListView) findViewById(R.id.coupon_list);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, coupons));
	}

	// クーポン一覧を表示用の文字列で取得（1件1行）
	private List<String> getCouponList(int type) {
		List<String> coupons = new ArrayList<String>();
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = new SQLiteDBHelper(this).getReadableDatabase();
			String[] param = { String.valueOf(type) };
			cursor = db.query("tblShinkyuseikotsuinIzumi", SQLiteDBHelper.COLUMN_LIST, "type=?", param, null, null, null);
			// Each row becomes four lines: the title, the content, the conditions line, and a
			// validity line that joins the start and end values with a wave dash.
			while (cursor.moveToNext()) {
				// 3:タイトル 4:内容 5:使用条件 8:開始 9:終了
				coupons.add(cursor.getString(3) + "\n"
						+ cursor.getString(4) + "\n"
						+ "使用条件：" + cursor.getString(5) + "\n"
						+ "有効期間：" + cursor.getString(8) + "～" + cursor.getString(9));
			}
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return coupons;
	}
}
