/*
 * Runs a numeric keypad screen for spending stamp points. Digits build an amount in the display,
 * and "=" checks it and opens two confirmation dialogs. The last OK starts the executePutUse
 * background task, which fetches the balance from the server, compares it with the amount and
 * calls the consume module. When the server answers "ok", the task fetches the stamp grid and the
 * balance again and rewrites both local tables; onPostExecute then reports the outcome. At
 * creation and restart the activity also counts unread topics against SharedPreferences flags to
 * drive the footer badge.
 */
package com.solrovan.trendmake;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the click listener itself, so all twelve keypad buttons share one onClick, which maps
 * the clicked view back to its index in mId.
 */
public class StampUseActivity extends Activity implements View.OnClickListener {

	/********** ボタン情報 **********/
	ImageButton[] mButton;
	/**
	 * Order matters: positions 0 to 9 are the digit buttons and each position is also the digit it
	 * appends, position 10 is "=" and position 11 is clear, matching the KEY_ constants below.
	 */
	int[] mId = new int[] {
		R.id.button0,
		R.id.button1,
		R.id.button2,
		R.id.button3,
		R.id.button4,
		R.id.button5,
		R.id.button6,
		R.id.button7,
		R.id.button8,
		R.id.button9,
		R.id.buttonEqual,
		R.id.buttonClear,
	};

	// mId内のボタン位置
	private final int KEY_0 = 0;
	private final int KEY_1 = 1;
	private final int KEY_2 = 2;
	private final int KEY_3 = 3;
	private final int KEY_4 = 4;
	private final int KEY_5 = 5;
	private final int KEY_6 = 6;
	private final int KEY_7 = 7;
	private final int KEY_8 = 8;
	private final int KEY_9 = 9;
	/**
	 * onClick treats any index below KEY_EQUAL as a digit, so the "=" and clear positions must
	 * stay after the ten digit positions.
	 */
	private final int KEY_EQUAL = 10;
	private final int KEY_CLEAR = 11;

	// 状態
	int beforeStatus = 0;

	// 数値
	int total = 0;

	// 入力値
	String equalValue = "0";

	// スタンプ利用可能ポイント数
	String stampActivePoint = "0";

	// TextView
	TextView mTextView;

	/********************
		Activityイベント Start
	********************/
	/**
	 * Activity のライフサイクル：Activity作成時に呼び出される
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before TopicsInfoSetting and the findViewById calls below,
		// because they look up views inside it.
		setContentView(R.layout.stamp_use);

		/**********
			フッターのお知らせ表示
		**********/
		// 話題一覧情報と、未読件数の取得
		this.TopicsInfoSetting();

		// スタンプの有効ポイントを設定
		this.setStampActivePoint();

		// The display text is the only record of the amount being typed until "=" copies it into
		// equalValue.
		mTextView = (TextView)findViewById(R.id.display);

		// ボタンイベントの設定
		mButton = new ImageButton[mId.length];
		// mButton is filled in the same order as mId, and onClick relies on that shared index to
		// tell which key was pressed.
		for (int i = 0; i < mId.length; i++) {
			// ボタン画像情報の取得
			mButton[i] = (ImageButton)findViewById(mId[i]);
			// ボタン・クリック処理の生成
			mButton[i].setOnClickListener(this);
		}

		// 利用可能ポイントをセットする
		TextView point_label = (TextView)findViewById(R.id.current_point);
		// Shows the balance that setStampActivePoint just read, e.g. "pt/120pt" when the stored
		// point is 120. It is set only here, so onRestart does not refresh it.
		String point_value = "pt/" + this.stampActivePoint + "pt";
		point_label.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
		point_label.setText(point_value);

		// テンキー画面のBACKボタン
		ImageButton display_back = (ImageButton)findViewById(R.id.display_back);
		display_back.setOnClickListener(new View.OnClickListener() {
			// スタンプ画面に戻る
			public void onClick(View v) {
				// Starts a new StampTableActivity rather than finishing this one.
				Intent intent = new Intent(StampUseActivity.this, StampTableActivity.class);
				startActivity(intent);
			}
		});

		/**********
			フッター表示
		**********/
		// NEWSアイコンのクリック処理
		ImageButton head_footer_btn_home = (ImageButton)findViewById(R.id.top_footer_btn_home);
		// Each footer button starts its screen with a plain Intent, passing no extras and leaving
		// this activity in place.
		head_footer_btn_home.setOnClickListener(new View.OnClickListener() {
			// NEWSアイコンのクリック処理：Activityの起動
			public void onClick(View v) {
				// 次画面のアクティビティ起動
				Intent intent = new Intent(StampUseActivity.this, HomeTopActivity.class);
				startActivity(intent);
			}
		});
		// TOPICSアイコンのクリック処理
		ImageButton head_footer_btn_topics = (ImageButton)findViewById(R.id.top_footer_btn_topics);
		head_footer_btn_topics.setOnClickListener(new View.OnClickListener() {
			// TOPICSアイコンのクリック処理：Activityの起動
			public void onClick(View v) {
				// 次画面のアクティビティ起動
				Intent intent = new Intent(StampUseActivity.this, TopicsListActivity.class);
				startActivity(intent);
			}
		});
		// COUPONアイコンのクリック処理
		ImageButton head_footer_btn_coupon = (ImageButton)findViewById(R.id.top_footer_btn_coupon);
		head_footer_btn_coupon.setOnClickListener(new View.OnClickListener() {
			// COUPONアイコンのクリック処理：Activityの起動
			public void onClick(View v) {
				// 次画面のアクティビティ起動
				Intent intent = new Intent(StampUseActivity.this, CouponActivity.class);
				startActivity(intent);
			}
		});
		// STAMPアイコンのクリック処理
		ImageButton head_footer_btn_stamp = (ImageButton)findViewById(R.id.top_footer_btn_stamp);
		head_footer_btn_stamp.setOnClickListener(new View.OnClickListener() {
			// STAMPアイコンのクリック処理：Activityの起動
			public void onClick(View v) {
				// 次画面のアクティビティ起動
				Intent intent = new Intent(StampUseActivity.this, StampTableActivity.class);
				startActivity(intent);
			}
		});
		// ABOUTアイコンのクリック処理
		ImageButton head_footer_btn_site = (ImageButton)findViewById(R.id.top_footer_btn_site);
		head_footer_btn_site.setOnClickListener(new View.OnClickListener() {
			// ABOUTアイコンのクリック処理：Activityの起動
				public void onClick(View v) {
				// 次画面のアクティビティ起動
				Intent intent = new Intent(StampUseActivity.this, HomePageActivity.class);
				startActivity(intent);
			}
		});
	}

	@Override
	public void onClick(View v) {
		// Scans mButton for the clicked view and acts on the matching index; the break at the end
		// stops the scan once a match has been handled.
		for(int i = 0; i < mId.length; i++) {
			if (v.equals(mButton[i])) {
				if (i == KEY_CLEAR) {
					// [ AC ]ボタンの処理

					/********** 表示エリアの値をクリア **********/
					mTextView.setText("");
					// After a clear the display is empty, so an immediate "=" falls into the
					// empty-input branch and shows the zero-point message.
					total = 0;
					beforeStatus = KEY_CLEAR;
				} else if (i == KEY_EQUAL) {
					// [ = ]ボタンの処理

					/********** 表示エリアの値を取得 **********/
					String inputValue = mTextView.getText().toString();
					beforeStatus = KEY_EQUAL;

					/********** 表示エリアにデータがなければ、エラー表示 **********/
					if (inputValue != null && inputValue.length() != 0) {

						/********** 数値にできない桁数は、どの保有ポイントより多い **********/
						try {
							// Only digits can reach the display, so parsing fails only when the
							// number exceeds int range, e.g. eleven nines; that is reported as
							// more points than any balance, and the break leaves the loop before
							// the later checks.
							Integer.parseInt(inputValue);
						} catch (NumberFormatException e) {
							Toast.makeText(StampUseActivity.this, getString(R.string.stamp_use_ng_2), Toast.LENGTH_LONG).show();
							break;
						}

						/********** ０ポイントの場合には処理をしない **********/
						if (Integer.parseInt(inputValue) <= 0) {

							/********** ０ポイントエラー **********/
							// メッセージ表示
							Toast.makeText(StampUseActivity.this, getString(R.string.stamp_use_ng_3), Toast.LENGTH_LONG).show();

						} else {
							// 正常なら「=」を押した時点での入力値を保持しておく
							// ※displayが更新されても、下記「dialog」内は「equalValue」を参照するので、その際にポイントがおかしくなることを回避する
							equalValue = inputValue;

							// 入力された文字列を数値に変換する
							int result = Integer.parseInt(equalValue);

							// 表示用に、整数部分を取得
							String result_i = String.valueOf(result);

							/********** 表示エリアの値を確認する **********/
							AlertDialog.Builder dialog = new AlertDialog.Builder(this);
							// The first dialog shows the amount after the int round trip, so "007"
							// is shown as 7. Its OK opens a second confirmation, and only that
							// second OK starts the network work.
							dialog.setTitle(getString(R.string.app_name));
							dialog.setMessage(result_i + getString(R.string.dialog_message_1));
							String ok_btn_label = getString(R.string.dialog_ok);
							String cancel_btn_label = getString(R.string.dialog_ng);
							dialog.setPositiveButton(ok_btn_label, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									AlertDialog.Builder confirmDialog = new AlertDialog.Builder(StampUseActivity.this);
									confirmDialog.setTitle(getString(R.string.app_name));
									confirmDialog.setMessage(getString(R.string.dialog_message_2));
									String ok_btn_label = getString(R.string.dialog_ok);
									String cancel_btn_label = getString(R.string.dialog_ng);
									confirmDialog.setPositiveButton(ok_btn_label, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {

											/********** ネットワークへの接続確認 **********/
											ConnectivityManager conMgr = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
											// getActiveNetworkInfo returns null when no network is
											// active. Both that case and a network that is not
											// connected show the no-network toast and close the
											// screen; only the trailing "!" or "!!" differs.
											NetworkInfo netInfo = conMgr.getActiveNetworkInfo();

											// オフラインの場合
											String no_network_message = getString(R.string.no_network_message);
											if (netInfo == null){
												Toast.makeText(StampUseActivity.this, no_network_message + "!", Toast.LENGTH_LONG).show();

												// この画面を閉じる
												finish();

												return;
											}

											// ネットワークへの接続が確認された場合
											if (netInfo.isConnected()) {
												// 非同期でスタンプ消費処理を実行
												try {
													// 表示エリアの値をポイントに変換して指定
													String result_i = String.valueOf(Integer.parseInt(equalValue));
													// The amount comes from equalValue, captured when
													// "=" was pressed, rather than from the display,
													// which may have changed while the dialogs were
													// open. The constructor only stores the value;
													// execute runs onPreExecute on the UI thread and
													// then doInBackground off it.
													executePutUse epu = new executePutUse(result_i);
													epu.execute();
												} catch (Exception e) {
													// 冗長的だが「try-catch」でエラーを丸める

													// エラーメッセージの表示
													String error_message = getString(R.string.error_message);
													Toast.makeText(StampUseActivity.this, error_message, Toast.LENGTH_LONG).show();

													// この画面を閉じる
													finish();
												}
											// オフライン（ネットワークに接続できないとき）の場合
											} else {
												Toast.makeText(StampUseActivity.this, no_network_message + "!!", Toast.LENGTH_LONG).show();

												// この画面を閉じる
												finish();
											}
										}
									});
									// The cancel handler is empty; AlertDialog dismisses itself on
									// any button press, so the user returns to the keypad with the
									// display unchanged.
									confirmDialog.setNegativeButton(cancel_btn_label, new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
										}
									});
									confirmDialog.create().show();
								}
							});
							dialog.setNegativeButton(cancel_btn_label, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
								}
							});
							dialog.create().show();
						}
					} else {
						// 表示エリアにデータがない場合

						// ０ポイントエラーメッセージ表示
						Toast.makeText(StampUseActivity.this, getString(R.string.stamp_use_ng_3), Toast.LENGTH_LONG).show();

					}

				} else if (i < KEY_EQUAL) {
					// 0～9の数字ボタンの処理

					/********** 表示エリアの値を更新 **********/
					String inputValue = mTextView.getText().toString() + String.valueOf(i);
					// Digits are appended as text, so leading zeros can build up, e.g. "0" then
					// "5" gives "05". The parse at "=" drops them.
					mTextView.setText(inputValue);
					mTextView.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
					beforeStatus = i;
				}
				break;
			}
		}
	}

	/**
	 * スタンプの有効獲得ポイントを設定
	 */
	private void setStampActivePoint() {

		// Reads every row of the local point table and keeps column 1 of the last row. With no
		// rows, or on any exception, stampActivePoint keeps its earlier value ("0" at start). The
		// finally block closes the cursor and the database on every path.
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {

			// データを取得（スタンプポイントテーブル）
			SQLiteDBHelper helper = new SQLiteDBHelper(this);
			db = helper.getReadableDatabase();

			// カラムの定義
			String[] columns = SQLiteDBHelper.COLUMN_LIST_STAMP_POINT;

			// WHERE句
			String whereCause = "";

			// 実行
			cursor = db.query(
				"tblWishLtdStampPoint", // テーブル名
				columns, // 取得するカラムを指定
				whereCause, // 選択条件
				null, // 上記の条件指定に引数を使用する場合は、ここに配列で記述
				null, // groupBy
				null, // having
				null // orderBy
			);

			// カーソルからデータを取得
			while(cursor.moveToNext()) {
				// 既存データがあれば下記値を保持
				this.stampActivePoint = new String(cursor.getString(1)); // スタンプ有効取得ポイント
			}

		} catch (Exception e) {
			// 取得できない場合は現在の値のまま
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	/********************
		Menuイベント Start
	********************/
	/**
	 * Menuイベント
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true lets the inflated menu be shown.
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each menu item starts its matching screen, and the end item finishes this activity.
		// Every case then falls through to the superclass result.
		switch (item.getItemId()) {
		case R.id.hometop_settings:
			Intent intent = new Intent(StampUseActivity.this, HomeTopActivity.class);
			startActivity(intent);
			break;
		case R.id.stamp_settings:
			intent = new Intent(StampUseActivity.this, StampTableActivity.class);
			startActivity(intent);
			break;
		case R.id.topics_settings:
			intent = new Intent(StampUseActivity.this, TopicsListActivity.class);
			startActivity(intent);
			break;
		case R.id.coupon_settings:
			intent = new Intent(StampUseActivity.this, CouponActivity.class);
			startActivity(intent);
			break;
		case R.id.homepage_settings:
			intent = new Intent(StampUseActivity.this, HomePageActivity.class);
			startActivity(intent);
			break;
		case R.id.end_settings:
			finish();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	/********************
		Activityイベント Start
	********************/
	// 話題一覧用の一時記憶変数
	String topicsTitleArray[]; // 表示用_タイトル
	/**
	 * The title and post-date arrays are parallel: index i of each comes from the same row, and
	 * TopicsInfoSetting relies on that to build the read-flag keys.
	 */
	String topicsPostDateArray[]; // 表示用_登録日付
	/**
	 * 話題一覧データを取得
	 */
	private void setArticleArray(int page_no) {
		// Loads topic rows of the given type from the local table, but keeps only titles (column
		// 3) and post dates (column 7) in fields. Both fields are assigned together after the
		// loop, so if an exception occurs they keep their earlier values, which are null if no
		// load has ever succeeded.
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			// データを取得（一覧）
			SQLiteDBHelper helper = new SQLiteDBHelper(this);
			db = helper.getReadableDatabase();

			// 配列の準備
			List<String> listTitle = new ArrayList<String>(); // タイトル
			List<String> listContent = new ArrayList<String>();
			List<String> listImage = new ArrayList<String>();
			List<String> listPostDate = new ArrayList<String>();
			List<String> listStart = new ArrayList<String>();
			List<String> listEnd = new ArrayList<String>();

			// カラムの定義
			String[] columns = SQLiteDBHelper.COLUMN_LIST;

			// WHERE句
			String whereCause = "type=?";
			// The type is bound as a query argument, so page_no 1 selects rows whose type column
			// equals "1".
			String[] whereArgs = { String.valueOf(page_no) };

			// 実行
			cursor = db.query(
				"tblShinkyuseikotsuinIzumi", // テーブル名
				columns, // 取得するカラムを指定
				whereCause, // 選択条件
				whereArgs, // 上記の条件指定に引数を使用する場合は、ここに配列で記述
				null, // groupBy
				null, // having
				null // orderBy
			);

			// カーソルからデータを取得
			while(cursor.moveToNext()) {
				// 配列データを読み込み
				listTitle.add(new String(cursor.getString(3))); // タイトル_表示用
				listContent.add(new String(cursor.getString(4)));
				listImage.add(new String(cursor.getString(6)));
				listPostDate.add(new String(cursor.getString(7)));
				listStart.add(new String(cursor.getString(8)));
				listEnd.add(new String(cursor.getString(9)));
			}

			// 配列をセット
			String[] arrTitle = listTitle.toArray(new String[0]);
			String[] arrContent = listContent.toArray(new String[0]);
			String[] arrImage = listImage.toArray(new String[0]);
			String[] arrPostDate = listPostDate.toArray(new String[0]);
			String[] arrStart = listStart.toArray(new String[0]);
			String[] arrEnd = listEnd.toArray(new String[0]);

			// メンバに設定
			this.topicsTitleArray = arrTitle;
			this.topicsPostDateArray = arrPostDate;

		} catch (Exception e) {
			// 取得できない場合は現在の値のまま
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * Activity のライフサイクル：再描画時に呼び出される（初回起動で呼び出されないらしい）
	 */
	@Override
	protected void onRestart() {
		// Runs when the user comes back to this stopped activity, so the unread badge can reflect
		// topics that were read on other screens.
		super.onRestart();

		/**********
			フッターのお知らせ表示
		**********/

		// 話題一覧情報と、未読件数の取得
		this.TopicsInfoSetting();
	}

	/**********
		フッターのお知らせ表示-未読状態の取得表示
	**********/
	private void TopicsInfoSetting() {

		// 話題一覧の情報を取得
		int page_no = 1; // リスト種別に応じて変更
		// If no load has ever filled the arrays, topicsCo stays 0, the loop does not run and the
		// badge is hidden.
		this.setArticleArray(page_no);
		Integer topicsCo = 0;
		if (this.topicsTitleArray != null) {
			topicsCo = this.topicsTitleArray.length;
		}

		// 端末に保存された既読状態を取得
		SharedPreferences pref = this.getSharedPreferences("read_info", MODE_PRIVATE);

		ImageView imagenew = (ImageView)findViewById(R.id.footer_topics_newicon);
		TextView unread_cnt_label = (TextView)findViewById(R.id.footer_topics_new_cnt_label);
		int newData = 0;
		for (int i = 0; i < topicsCo; i++) {
			// 一覧の件数ループ
			Boolean result_read = false;

			// A topic counts as read only if "read_info" holds true under its title joined to its
			// post date; e.g. title "Sale" with post date "D1" gives the key "SaleD1". A missing
			// key defaults to false, so such a topic counts as unread.
			result_read = pref.getBoolean(this.topicsTitleArray[i] + this.topicsPostDateArray[i],false); // 記事単位での既読確認（タイトル＋日時で一意と想定）
			// 未読があれば新着アイコンと件数を画面に表示
			if (!result_read) {
				newData++;
			}
		}

		// With 3 unread topics, for example, the icon and the label "3" are shown. With none, both
		// are GONE, so they take no layout space.
		if (newData > 0) {
			imagenew.setVisibility(View.VISIBLE);
			unread_cnt_label.setVisibility(View.VISIBLE);
			unread_cnt_label.setText(String.valueOf(newData));
		} else {
			imagenew.setVisibility(View.GONE);
			unread_cnt_label.setVisibility(View.GONE);
		}
	}

	/********************
		スタンプ消費用非同期通信ライブラリ Start
	********************/
	public class executePutUse extends AsyncTask<String, Void, String> {

		/********** 画面イベント関連 **********/
		public ProgressDialog m_ProgressDialog;

		/********** エラーメッセージ **********/
		private String errorMessage = "";

		/********** スタンプ利用ポイントの格納 **********/
		private String stampUsePoint = "0";

	    /**
	     * コンストラクタ
	     */
	    public executePutUse(String inputString) {
	    	// 利用ポイントを保持
	    	this.stampUsePoint = inputString;
		}

		/**
		 * 画面の制御_開始時
		 */
		@Override
		protected void onPreExecute() {
			/********** プログレスダイアログ開始 **********/
			this.m_ProgressDialog = new ProgressDialog(StampUseActivity.this);
			// onPreExecute runs on the UI thread before any network call; onPostExecute and
			// onCancelled both dismiss this dialog.
			String loading_message = getString(R.string.loading_message);
			this.m_ProgressDialog.setMessage(loading_message); //　ProgressDialogに表示するメッセージを設定
			this.m_ProgressDialog.show(); //　ProgressDailogの開始
		}

		/**
		 * 処理フロー
		 */
		@Override
		protected String doInBackground(String... params) {

			/********** サーバーのポイント情報の取得 **********/
			this.setStampPoint();

			/********** スタンプ処理の実行 **********/
			// 利用ポイントが現在の保有ポイント以下かチェック
			Integer target_statusPoint = Integer.parseInt(this.stampUsePoint); // 利用ポイント
			// Inside the task, stampActivePoint is the task's own field declared further down,
			// which hides the activity field. It holds the balance just fetched by setStampPoint,
			// or "0" if that fetch failed. For example, a request for 30 against a fetched 25 sets
			// lackFlag, and no consume call is made.
			Integer active_statusPoint = Integer.parseInt(stampActivePoint); // 所持ポイント

			if (target_statusPoint <= active_statusPoint) {
				// AM01_スタンプ処理
				this.useStamp();
				// Only a status of exactly "ok" from useStamp leads to the refresh. Any other
				// status, or a failed request that leaves the default "ng", skips every local
				// write.
				if ("ok".equals(this.stampStatus)) {

					// AM02_取得状態の最新化
					this.setStampArray();

					// AM03_ポイント数の最新化
					this.setStampPoint();

					// LIB_ローカルDBの準備
					SQLiteDatabase db = SQLiteDBHelper.getInstance(StampUseActivity.this).getWritableDatabase();

					// LIB_各テーブルの準備
					String tbl = "";

					/********** AM02_取得状態の最新化 **********/
					// LIB_スタンプ全件削除
					tbl = "tblWishLtdStampTable";
					// Both local tables are replaced wholesale: an empty where clause deletes
					// every row, and then the freshly fetched rows are inserted. If setStampArray
					// gathered nothing, the stamp table ends up empty.
					db.delete(tbl, "", null); // すべて削除

					// 現在日時を文字列で取得
					Date currentDate = new Date();
					// A single timestamp, formatted in the default locale and time zone, goes on
					// every row inserted in this pass.
					SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					String dateString = sdf.format(currentDate);

					// LIB_スタンプを追記（都度更新）
					for (int i = 0; i < stampNoArray.length; i++) {
						// 追記
						tbl = "tblWishLtdStampTable";
						ContentValues val = new ContentValues();
						// The six stamp arrays are parallel, since setStampArray adds an entry to
						// all six lists together, so each inserted row combines values from one
						// JSON entry.
						val.put("stamp_no", stampNoArray[i]); // スタンプId
						val.put("table_row", stampRowArray[i]); // 行番号
						val.put("table_column", stampColumnArray[i]); // 列番号
						val.put("get_flag", stampGetFlagArray[i]); // 取得フラグ
						val.put("use_flag", stampUseFlagArray[i]); // 利用フラグ
						val.put("use_display", stampUseDisplayArray[i]); // 利用表示名称
						val.put("register_date", dateString); // 登録日付
						db.insert(tbl, null, val); // テーブルに追記を実行
					}

					/********** AM03_ポイント数の最新化 **********/
					// LIB_スタンプポイント全件削除
					tbl = "tblWishLtdStampPoint";
					db.delete(tbl, "", null); // すべて削除

					// LIB_スタンプポイントを追記（都度更新）
					tbl = "tblWishLtdStampPoint";
					ContentValues val = new ContentValues();
					// This value comes from the second setStampPoint call, made after the consume
					// call succeeded, so the stored point is the balance the server reported after
					// spending.
					val.put("stamp_point", this.stampActivePoint); // スタンプポイント
					val.put("register_date", dateString); // 登録日付
					db.insert(tbl, null, val); // テーブルに追記を実行
				}
			} else {
				// ポイント不足を設定
				this.lackFlag = true;
			}

			// The outcome travels in the stampStatus and lackFlag fields, not in the return value.
			return null;
		}

		// スタンプ状態
		private String stampStatus = "ng";
		// ポイント不足判定
		private Boolean lackFlag = false;

		/**
		 * AM01_スタンプ処理
		 */
		private boolean useStamp() {

			/********** URL設定 **********/
			String http_scheme = getString(R.string.http_scheme);
			String jmapi_domain = getString(R.string.jm_api_domain);
			String jmapi_path = getString(R.string.jm_api_path);
			String shop_id = getString(R.string.shop_id);
			String device_type = getString(R.string.device_type);
			// The device token is read from the local user table on every request, so each of the
			// three server calls does its own database read.
			String device_token = this.getUserDeviceToken();
			String module = getString(R.string.module_stamp_consume);

			// Builds a GET URL to the configured API with shop, module, device token, device type
			// and point amount; appendQueryParameter percent-encodes each value.
			Uri.Builder builder = new Uri.Builder();
			builder.scheme(http_scheme)
				.authority(jmapi_domain)
				.path(jmapi_path)
				.appendQueryParameter("shop_id", shop_id)
				.appendQueryParameter("module", module)
				.appendQueryParameter("device_token", device_token)
    			.appendQueryParameter("device_type", device_type)
    			.appendQueryParameter("point", this.stampUsePoint)
				;

			// スタンプ処理
			String request_url = builder.toString();

			/********** HttpGet実行 **********/
			URL url = null;
			String str = null;
			try {
				url = new URL(request_url);
				HttpGetObject httpObj =	new HttpGetObject(url);
				// str stays null after a failed connect or a malformed URL. The JSON step below
				// then fails, and stampStatus keeps its earlier value.
				if (httpObj.connect()) {
					str = httpObj.getString();
				} else {
					// エラーログ（端末トークンを含むクエリは出力しない）
					Log.d("http_connection_error", "接続エラーURL: " + url.getHost() + url.getPath());
				}
			} catch (MalformedURLException e) {}

			/********** レスポンスデータの変換 **********/
			JSONObject json= null;
			// Reads response.status from the body. A missing key or an unparsable body throws
			// JSONException, which is caught and ignored, so stampStatus stays "ng" unless a parse
			// succeeds.
			try {
				// 通信失敗時は空文字としてJSONExceptionで扱う
				json = new JSONObject(str != null ? str : "");
				// 成功ステータスを保持
				this.stampStatus = json.getJSONObject("response").getString("status");

			} catch (JSONException e) {}
			json = null;

			// Always returns true; success or failure is signalled only through stampStatus.
			return true;
		}

		/**
		 * ローカルDBからユーザー情報を取得
		 */
		private String getUserDeviceToken() {

			// Keeps column 1 of the last row in the local user table. When the table is empty or
			// the read fails, the result is the empty string, and requests go out with an empty
			// device_token.
			String device_token = "";
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				// データを取得（一覧）
				SQLiteDBHelper helper = new SQLiteDBHelper(StampUseActivity.this);
				db = helper.getReadableDatabase();

				// カラムの定義
				String[] columns = SQLiteDBHelper.COLUMN_LIST_USER;

				// WHERE句
				String whereCause = "";

				// 実行
				cursor = db.query(
					"tblWishLtdUser",	// テーブル名
					columns, // 取得するカラムを指定
					whereCause, // 選択条件
					null, // 上記の条件指定に引数を使用する場合は、ここに配列で記述
					null, // groupBy
					null, // having
					null // orderBy
				);

				// カーソルからデータを取得
				while(cursor.moveToNext()) {
					device_token = new String(cursor.getString(1));
				}

			} catch (Exception e) {
				// 取得できない場合は取得済みの値を返す
			} finally {
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			}

			return device_token;
		}

		/********** スタンプテーブル内容 **********/
		// スタンプNoの配列
		private String stampNoArray[];
		// スタンプ行の配列
		private String stampRowArray[];
		// スタンプ列の配列
		private String stampColumnArray[];
		// スタンプ取得の配列
		private String stampGetFlagArray[];
		// スタンプ利用の配列
		private String stampUseFlagArray[];
		// スタンプ利用表示の配列
		private String stampUseDisplayArray[];

		/**
		 * AM02_取得状態の最新化
		 */
		private boolean setStampArray() {

			/********** URL設定 **********/
			String http_scheme = getString(R.string.http_scheme);
			String jmapi_domain = getString(R.string.jm_api_domain);
			String jmapi_path = getString(R.string.jm_api_path);
			String shop_id = getString(R.string.shop_id);
			String device_type = getString(R.string.device_type);
			String device_token = this.getUserDeviceToken();
			// The grid's column and row counts come from string resources and are sent as query
			// parameters, together with a fixed order=asc.
			String column = getString(R.string.stamp_table_column);
			String row = getString(R.string.stamp_table_row);
			String module = getString(R.string.module_stamp_table);

			Uri.Builder builder = new Uri.Builder();
			builder.scheme(http_scheme)
				.authority(jmapi_domain)
				.path(jmapi_path)
				.appendQueryParameter("shop_id", shop_id)
				.appendQueryParameter("module", module)
				.appendQueryParameter("device_token", device_token)
    			.appendQueryParameter("device_type", device_type)
    			.appendQueryParameter("column", column)
    			.appendQueryParameter("row", row)
    			.appendQueryParameter("order", "asc")
				;

			// スタンプ情報取得
			String request_url = builder.toString();

			/********** HttpGet実行 **********/
			URL url = null;
			String str = null;
			try {
				url = new URL(request_url);
				HttpGetObject httpObj =	new HttpGetObject(url);
				if (httpObj.connect()) {
					str = httpObj.getString();
				} else {
					// エラーログ（端末トークンを含むクエリは出力しない）
					Log.d("http_connection_error", "接続エラーURL: " + url.getHost() + url.getPath());
				}
			} catch (MalformedURLException e) {}

			/********** 配列の準備 **********/
			// スタンプNo
			List<String> listStampNo = new ArrayList<String>();
			// スタンプ行
			List<String> listStampRow = new ArrayList<String>();
			// スタンプ列
			List<String> listStampColumn = new ArrayList<String>();
			// スタンプ取得フラグ
			List<String> listStampGetFlag = new ArrayList<String>();
			// スタンプ利用フラグ
			List<String> listStampUseFlag = new ArrayList<String>();
			// スタンプ利用表示
			List<String> listStampUseDisplay = new ArrayList<String>();

			/********** レスポンスデータの変換 **********/
			JSONObject json= null;
			JSONObject property = null;
			JSONArray array = null;
			try {
				// 通信失敗時は空文字としてJSONExceptionで扱う
				json = new JSONObject(str != null ? str : "");
				// Expects response.data to be an array of objects, each carrying all six keys. A
				// missing key throws JSONException, which ends the loop and keeps only the entries
				// gathered before it.
				array = json
					.getJSONObject("response")
					.getJSONArray("data");

				// JSON解析
				JSONObject[] contribute = new JSONObject[array.length()];
				for (int i = 0; i < contribute.length; i++) {
					contribute[i] = array.getJSONObject(i);
				}
				for (int k = 0; k < contribute.length; k++ ) {
					property = contribute[k];
					String recNo = property.getString("stamp_no"); // スタンプNo
					String recRow = property.getString("row"); // 行番号
					String recColumn = property.getString("column"); // 列番号
					String recGetFlag = property.getString("get_flag"); // 取得フラグ
					String recUseFlag = property.getString("use_flag"); // 利用フラグ
					String recUseDisplay = property.getString("use_display"); // 利用表示名

					try {
						// Each value is URL-decoded as UTF-8 before it is stored, so "a%20b" and
						// "a+b" both become "a b".
						recNo = URLDecoder.decode(recNo, "utf-8");
						listStampNo.add(new String(recNo));

						recRow = URLDecoder.decode(recRow, "utf-8");
						listStampRow.add(new String(recRow));

						recColumn = URLDecoder.decode(recColumn, "utf-8");
						listStampColumn.add(new String(recColumn));

						recGetFlag = URLDecoder.decode(recGetFlag, "utf-8");
						listStampGetFlag.add(new String(recGetFlag));

						recUseFlag = URLDecoder.decode(recUseFlag, "utf-8");
						listStampUseFlag.add(new String(recUseFlag));

						recUseDisplay = URLDecoder.decode(recUseDisplay, "utf-8");
						listStampUseDisplay.add(new String(recUseDisplay));

					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {}
			json = null;
			property = null;
			array = null;

			// 配列をセット
			String[] arrStampNo = listStampNo.toArray(new String[0]);
			String[] arrStampRow = listStampRow.toArray(new String[0]);
			String[] arrStampColumn = listStampColumn.toArray(new String[0]);
			String[] arrStampGetFlag = listStampGetFlag.toArray(new String[0]);
			String[] arrStampUseFlag = listStampUseFlag.toArray(new String[0]);
			String[] arrStampUseDisplay = listStampUseDisplay.toArray(new String[0]);

			// メンバに設定
			this.stampNoArray = arrStampNo;
			this.stampRowArray = arrStampRow;
			this.stampColumnArray = arrStampColumn;
			this.stampGetFlagArray = arrStampGetFlag;
			this.stampUseFlagArray = arrStampUseFlag;
			this.stampUseDisplayArray = arrStampUseDisplay;

			return true;
		}

		/**
		 * AM03_ポイント数の最新化
		 */
		private String stampActivePoint = "0";
		/**
		 * Fetches the balance into the task's stampActivePoint. doInBackground calls it before the
		 * amount check and again after a successful consume. If several data entries arrive, the
		 * last stamp_points wins; on any failure the previous value stays.
		 */
		private boolean setStampPoint() {

			/********** URL設定 **********/
			String http_scheme = getString(R.string.http_scheme);
			String jmapi_domain = getString(R.string.jm_api_domain);
			String jmapi_path = getString(R.string.jm_api_path);
			String shop_id = getString(R.string.shop_id);
			String device_type = getString(R.string.device_type);
			String device_token = this.getUserDeviceToken();
			String module = getString(R.string.module_stamp_points);

			Uri.Builder builder = new Uri.Builder();
			builder.scheme(http_scheme)
				.authority(jmapi_domain)
				.path(jmapi_path)
				.appendQueryParameter("shop_id", shop_id)
				.appendQueryParameter("module", module)
				.appendQueryParameter("device_token", device_token)
    			.appendQueryParameter("device_type", device_type)
				;

			// 保有ポイント情報取得
			String request_url = builder.toString();

			/********** HttpGet実行 **********/
			URL url = null;
			String str = null;
			try {
				url = new URL(request_url);
				HttpGetObject httpObj =	new HttpGetObject(url);
				if (httpObj.connect()) {
					str = httpObj.getString();
				} else {
					// エラーログ（端末トークンを含むクエリは出力しない）
					Log.d("http_connection_error", "接続エラーURL: " + url.getHost() + url.getPath());
				}
			} catch (MalformedURLException e) {}

			/********** レスポンスデータの変換 **********/
			JSONObject json= null;
			JSONObject property = null;
			JSONArray array = null;
			try {
				// 通信失敗時は空文字としてJSONExceptionで扱う
				json = new JSONObject(str != null ? str : "");
				array = json
					.getJSONObject("response")
					.getJSONArray("data");

				// JSON解析
				JSONObject[] contribute = new JSONObject[array.length()];
				for (int i = 0; i < contribute.length; i++) {
					contribute[i] = array.getJSONObject(i);
				}
				for (int k = 0; k < contribute.length; k++ ) {
					property = contribute[k];
					String recStampPoints = property.getString("stamp_points"); // スタンプポイント

					try {
						recStampPoints = URLDecoder.decode(recStampPoints, "utf-8");
						this.stampActivePoint = recStampPoints;
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {}
			json = null;
			property = null;
			array = null;

			return true;
		}

		/**
		 * 処理フロー_終了時
		 */
		@Override
		protected void onPostExecute(String str) {

			/********** プログレスダイアログ停止 **********/
			if( this.m_ProgressDialog != null && this.m_ProgressDialog.isShowing() ){
			     // The isShowing check avoids dismissing a dialog that is already gone.
			     this.m_ProgressDialog.dismiss();
			}

			/********** スタンプ処理に成功した場合 **********/
			if ("ok".equals(this.stampStatus)) {

				/********** スタンプ処理の実行_完了メッセージ表示 **********/
				String stamp_use_ok = getString(R.string.stamp_use_ok);
				// The toast puts the amount sent to the server in front of the success text, e.g.
				// "30" followed by it, and then a new StampTableActivity is started.
				Toast.makeText(StampUseActivity.this, this.stampUsePoint + stamp_use_ok, Toast.LENGTH_LONG).show();

				// 次画面のアクティビティ起動
				Intent intent = new Intent(StampUseActivity.this, StampTableActivity.class);
				startActivity(intent);

			} else {

				// lackFlag is set only by the local balance check, so every other failure,
				// including network or parse errors, shows the generic failure message.
				if (lackFlag) {
					/********** スタンプ処理に失敗：ポイント不足 **********/
					// エラーメッセージの表示
					String error_message = getString(R.string.stamp_use_ng_2);
					Toast.makeText(StampUseActivity.this, error_message, Toast.LENGTH_LONG).show();

				} else {
					/********** スタンプ処理に失敗：システムエラー **********/
					// エラーメッセージの表示
					String error_message = getString(R.string.stamp_use_ng_1);
					Toast.makeText(StampUseActivity.this, error_message, Toast.LENGTH_LONG).show();
				}
			}
		}

		/**
		 * 処理キャンセル_CANCELLED
		 */
		@Override
		protected void onCancelled() {
			// When the task is cancelled, this runs instead of onPostExecute, so the progress
			// dialog has to be dismissed here as well; no message is shown.
			super.onCancelled();
			/********** プログレスダイアログ停止 **********/
			if( this.m_ProgressDialog != null && this.m_ProgressDialog.isShowing() ){
			     this.m_ProgressDialog.dismiss();
			}
		}
	}
}
