/*
 * Lists the topic posts one line each, with the post date above the title, and opens
 * TopicsDetailActivity when a line is tapped. setArticleArray fills two parallel arrays in query
 * order, and onCreate joins them into lines. onItemClick sends only the tapped index, so the
 * detail screen must read the same rows in the same order for the index to pick the same topic.
 */
package com.solrovan.trendmake;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * 話題一覧画面
 * One line per topic, in the order TopicsDetailActivity reads them, so a tapped line's position
 * is that topic's index there.
 */
public class TopicsListActivity extends Activity implements AdapterView.OnItemClickListener {

	/**
	 * These two arrays are parallel and equal in length. They stay null when the query throws
	 * before they are assigned.
	 */
	String[] topicsTitleArray;
	String[] topicsPostDateArray;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.topics_list);

		// 話題一覧データの取得
		setArticleArray(Integer.parseInt(getString(R.string.type_topics)));

		List<String> lines = new ArrayList<String>();
		// The null check covers a failed query, which then falls through to the empty-list toast.
		if (topicsTitleArray != null) {
			for (int i = 0; i < topicsTitleArray.length; i++) {
				lines.add(topicsPostDateArray[i] + "\n" + topicsTitleArray[i]);
			}
		}
		if (lines.isEmpty()) {
			Toast.makeText(this, getString(R.string.no_topics_message), Toast.LENGTH_LONG).show();
		}

		ListView listView = (ListView) findViewById(R.id.topics_list);
		listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, lines));
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// トピックス詳細画面に遷移
		Intent intent = new Intent(TopicsListActivity.this, TopicsDetailActivity.class);
		// Lines are added in array order, so the list position is the row index.
		intent.putExtra("position", position);
		startActivity(intent);
	}

	// 話題一覧データの取得（TopicsDetailActivityと同じ条件・並び）
	private void setArticleArray(int type) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = new SQLiteDBHelper(this).getReadableDatabase();
			List<String> listTitle = new ArrayList<String>();
			List<String> listPostDate = new ArrayList<String>();

			String[] param = { String.valueOf(type) };
			cursor = db.query("tblShinkyuseikotsuinIzumi", SQLiteDBHelper.COLUMN_LIST, "type=?", param, null, null, null);
			while (cursor.moveToNext()) {
				listTitle.add(new String(cursor.getString(3)));
				listPostDate.add(new String(cursor.getString(7)));
			}
			// The arrays are assigned only after the loop has read every row.
			topicsTitleArray = listTitle.toArray(new String[0]);
			topicsPostDateArray = listPostDate.toArray(new String[0]);
		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}
}
