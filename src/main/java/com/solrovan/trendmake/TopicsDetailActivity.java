package com.solrovan.trendmake;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class TopicsDetailActivity extends Activity {

	String[] topicsTitleArray ;
	String[] topicsContentArray ;
	String[] topicsImageArray ;
	String[] topicsPostDateArray ;
	String[] topicsStartArray ;
	String[] topicsEndArray ;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.topics_detail);

		// TopicsListActivityから受け取る値
		Intent intent = getIntent();
		Integer position = intent.getIntExtra("position", 0);

		// フッターの新着NEWsアイコンの初期表示設定
		TopicsInfoSetting();

		if(topicsTitleArray == null || position >= topicsTitleArray.length){
			Toast.makeText(this, getString(R.string.no_topics_message), Toast.LENGTH_LONG).show();
		}else {

			String topics_postDate = topicsPostDateArray[position];
			String topics_title = topicsTitleArray[position];
			String topics_content = topicsContentArray[position];
			String topics_image = topicsImageArray[position];

			// TOPICSタイトル既読処理
			SharedPreferences preferences = getSharedPreferences("read_info", MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(topics_title + topics_postDate, true);
			editor.commit();

			// フッターの新着NEWsアイコンの再表示設定
			TopicsInfoSetting();

			// 改行対応
			String artContent = topics_content.replaceAll("\r\n", "<br />").replaceAll("\n", "<br />");

			String myhtml = "<html><head>";
			myhtml += "<meta http-equiv='content-type' content='text/html;charset=UTF-8'>";
			myhtml += "</head>";
			myhtml += "<body style='color:#000000;background-image: url(main_bg.png);background-size: 100% 100%;margin-top: 10px;margin-bottom: 20px;'>";
			myhtml += "<table><tr><td>";

			// 記事情報
			myhtml += "<table border='0'>";
			myhtml += "<tr>";
			myhtml += "<td>";
			myhtml += "<div align='left' style='margin-bottom: 10px;'>";
			myhtml += "<span  align='left' style='color:#a37e38;font-size: 14px;padding:4px 8px 1px 4px;background-image: url(topics_date_bg.png);background-size: 100%;'>"+ topics_postDate + "</span>";
			myhtml += "</div>";
			myhtml += "<div align='left'>";
			myhtml += "<span  align='left' style='color: #514a35;font-size: 20px;margin-bottom: 20px;'>"+ topics_title + "</span>";
			myhtml += "</div>";
			myhtml += "</td>";
			myhtml += "</tr>";
			myhtml += "</table>";

			// 線画像
			myhtml += "<div align='center' style='margin-top: 5px;'>";
			myhtml += "<img src='topics_list_shape.png' width='100%' height='1px'>";
			myhtml += "</div>";

			// 記事本文
			myhtml += "<div style='background-color:#fbfbf0;'>";

			// 記事画像
			if(topics_image.length() > 4){
				myhtml += "<div align='center' style='padding:10px 10px 0'>";
				myhtml += "<img class='flame' src='" + topics_image + "' width='100%'>";
				myhtml += "</div>";
			}

			// 本文テキスト
			myhtml += "<div align='left' style='line-height:140%;letter-spacing: 1px;font-size: 14px;color:#000000;padding:10px;'>";
			myhtml += artContent;
			myhtml += "</div>";
			myhtml += "</div>";

			myhtml += "</td></tr></table>";
			myhtml += "</body></html>";

			WebView wv = (WebView)findViewById(R.id.webview);
			wv.loadDataWithBaseURL("file:///android_res/drawable/", myhtml, "text/html", "utf-8", null);

			ImageButton disp_back = (ImageButton) findViewById(R.id.display_back);
			disp_back.setOnClickListener(
					new View.OnClickListener() {
						public void onClick(View v) {
							Intent intent = new Intent(TopicsDetailActivity.this, TopicsListActivity.class);
							startActivity(intent);
						}
					}
			);
		}

		// フッターの「行ってみるアイコン」押下時の処理
		ImageButton firstBottomImage = (ImageButton) findViewById(R.id.top_footer_btn_home);
		firstBottomImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(TopicsDetailActivity.this, HomeTopActivity.class);
				startActivity(intent);
			}
		});

		// フッターの「TOPICSアイコン」押下時の処理
		ImageButton secondBottomImage = (ImageButton) findViewById(R.id.top_footer_btn_topics);
		secondBottomImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(TopicsDetailActivity.this, TopicsListActivity.class);
				startActivity(intent);
			}
		});

		// フッターの「クーポンアイコン」押下時の処理
		ImageButton thirdBottomImage = (ImageButton) findViewById(R.id.top_footer_btn_coupon);
		thirdBottomImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(TopicsDetailActivity.this, CouponActivity.class);
				startActivity(intent);
			}
		});

		// フッターの「FREEスタンプカードアイコン」押下時の処理
		ImageButton fourthStampImage = (ImageButton) findViewById(R.id.top_footer_btn_stamp);
		fourthStampImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(TopicsDetailActivity.this, StampTableActivity.class);
				startActivity(intent);
			}
		});

		// フッターの「サイトアイコン」押下時の処理
		ImageButton fifthSiteImage = (ImageButton) findViewById(R.id.top_footer_btn_site);
		fifthSiteImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(TopicsDetailActivity.this, HomePageActivity.class);
				startActivity(intent);
			}
		});


	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.hometop_settings:
				Intent intent = new Intent(this, HomeTopActivity.class);
				startActivity(intent);
				break;

			case R.id.homepage_settings:
				Intent intent2 = new Intent(this, HomePageActivity.class);
				startActivity(intent2);
				break;

			case R.id.coupon_settings:
				Intent intent3 = new Intent(this, CouponActivity.class);
				startActivity(intent3);
				break;

			case R.id.stamp_settings:
				Intent intent4 = new Intent(this, StampTableActivity.class);
				startActivity(intent4);
				break;

			case R.id.topics_settings:
				Intent intent5 = new Intent(this, TopicsListActivity.class);
				startActivity(intent5);
				break;

			case R.id.end_settings:
				finish();
				break;

			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	// 共同配列に詰める
	private void setArticleArray(int article_type) {
		Cursor cursor = null;
		SQLiteDatabase db = null;
		try {
			SQLiteDBHelper dbHelper = new SQLiteDBHelper(this);
			db = dbHelper.getReadableDatabase();
			List<String> r_title_list = new ArrayList<String>();
			List<String> r_content_list = new ArrayList<String>();
			List<String> r_image_list = new ArrayList<String>();
			List<String> r_date_list = new ArrayList<String>();
			List<String> r_start_list = new ArrayList<String>();
			List<String> r_end_list = new ArrayList<String>();

			String[] param = { String.valueOf(article_type) };
			cursor = db.query("tblShinkyuseikotsuinIzumi", SQLiteDBHelper.COLUMN_LIST, "type=?", param, null, null, null);

			while (cursor.moveToNext()) {
				String r_title = cursor.getString(3);
				String r_content = cursor.getString(4);
				String r_image = cursor.getString(6);
				String r_postDate = cursor.getString(7);
				String r_start = cursor.getString(8);
				String r_end = cursor.getString(9);
				r_title_list.add(new String(r_title));
				r_content_list.add(new String(r_content));
				r_image_list.add(new String(r_image));
				r_date_list.add(new String(r_postDate));
				r_start_list.add(new String(r_start));
				r_end_list.add(new String(r_end));
			}

			String[] titleArray = r_title_list.toArray(new String[0]);
			String[] contentArray = r_content_list.toArray(new String[0]);
			String[] imageArray = r_image_list.toArray(new String[0]);
			String[] postDateArray = r_date_list.toArray(new String[0]);
			String[] startArray = r_start_list.toArray(new String[0]);
			String[] endArray = r_end_list.toArray(new String[0]);

			this.topicsTitleArray = titleArray;
			this.topicsContentArray = contentArray;
			this.topicsImageArray = imageArray;
			this.topicsPostDateArray = postDateArray;
			this.topicsStartArray = startArray;
			this.topicsEndArray = endArray;

		} catch (Exception e) {
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			// データベースを閉じる
			if (db != null) {
				db.close();
			}
		}

	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// フッターの新着NEWsアイコンの初期表示設定
		TopicsInfoSetting();
	}

	private void TopicsInfoSetting() {
		// Topics DB情報取得及び配列設定処理
		boolean chkStatus = true;
		while (chkStatus) {
			try{
				chkStatus = false;
				setArticleArray(1);
			}catch(Exception ex){
				chkStatus = true;
			}
		}

		Integer articleCnt = 0;
		if(topicsTitleArray != null) {
			articleCnt = topicsTitleArray.length;
		}

		// Topics既読状態確保用Preferenceの作成
		SharedPreferences readPreference = getSharedPreferences("read_info", MODE_PRIVATE);
		ImageView newNewIcon = (ImageView)findViewById(R.id.footer_topics_newicon);
		TextView newNewCnt = (TextView)findViewById(R.id.footer_topics_new_cnt_label);
		int cnt = 0;
		// 未読の記事を数える
		for (int i = 0; i < articleCnt; i++) {
			if (readPreference.getBoolean(topicsTitleArray[i] + topicsPostDateArray[i], false) != true) {
				cnt = cnt + 1;
			}
		}

		// 表示用のNew アイコンとカウントの設定
		if (cnt > 0) {
			newNewIcon.setVisibility( View.VISIBLE ) ;
			newNewCnt.setVisibility( View.VISIBLE ) ;
			String NewCntText = String.valueOf(cnt);
			newNewCnt.setText(NewCntText);
		} else {
			newNewIcon.setVisibility( View.GONE ) ;
			newNewCnt.setVisibility( View.GONE ) ;
		}
	}
}
