/*
 * Shows a stamp card screen: it reads stamp rows and the current point total from a local SQLite
 * database, builds a five-column grid of stamp cells whose look depends on got and used flags, and
 * shows the total. The add button opens the receipt scan screen only after it checks an approval
 * flag in shared preferences, the platform version, and runtime storage and camera permissions;
 * when it has to ask, onRequestPermissionsResult continues the flow. Footer buttons and the
 * options menu open other screens. A topics unread badge is recomputed on create and on restart by
 * comparing topic titles and post dates with read markers in preferences. The database loaders run
 * in onCreate before the grid is built, because the grid reads the arrays they fill.
 */
package com.solrovan.trendmake;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements the item click listener so that a clicked position opens the topic detail screen; the
 * rest of the screen state lives in the fields below, which the database loaders fill.
 */
public class StampTableActivity extends Activity implements AdapterView.OnItemClickListener{
	// スタンプ記録用配列
	String[] stampNoArray;	// スタンプの番号（フィールド1）
	/**
	 * These arrays are parallel: index i in each comes from the same database row, in cursor
	 * order, and all of them stay null until setStampArray completes.
	 */
	String[] stampRowArray;	// スタンプの縦座標（フィールド2）
	String[] stampColumnArray;	// スタンプの横座標（フィールド3）
	String[] stampGetFlagArray;	// スタンプを取得済かフラグ（フィールド4）
	String[] stampUseFlagArray;	// スタンプを使用済かフラグ（フィールド5）
	String[] stampUseDisplayArray;	// スタンプに表示する日付（フィールド6）
	/**
	 * Stays "0" when the point table has no rows or its read throws, because setStampActivePoint
	 * only overwrites it row by row.
	 */
	String stampActivePoint = "0";	// 初期値を0点と指定
	// トピックス複数日付
	String[] topicsTitleArray;
	/**
	 * Title and post date arrays are parallel, and for each index the two strings joined together
	 * form the preference key that marks a topic as read.
	 */
	String[] topicsPostDateArray;
	// 承認用
	private SharedPreferences checkPref;
	// 動的権限用の定義（アンドロイド6.0以上）ここから------------
	public final int PERMISSON_REQUEST = 20;
	// 動的権限用の定義（アンドロイド6.0以上）ここまで------------
	@Override
	public void onCreate(Bundle savedInstanceState){
		// The loaders must run before the grid loop because it reads the arrays they fill; topics
		// are loaded first only to set the footer badge.
		super.onCreate(savedInstanceState);
		// レイアウトファイル（画面）を設定する
		setContentView(R.layout.stamp_table);
		// 承認用
		checkPref =getSharedPreferences("check_flag", Context.MODE_PRIVATE);
		// トピックス複数日付
		TopicsInfoSetting();
		// スタンプテーブルのデータベース参照
		setStampArray();
		// 現在のスタンプポイントのポイント取得のデータベース参照
		setStampActivePoint();
		// スタンプ枠作成
	    // スタンプの数分ループ
	    Integer stampLoopCount = 0;
	    // Null here means setStampArray threw and swallowed the error; an empty table gives a
	    // zero-length array instead, which skips this toast and builds no cells.
	    if (stampNoArray == null) {
	    	String msg = getString(R.string.no_topics_message);
	    	Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
	    } else {
	    	stampLoopCount = stampNoArray.length;
	    }
	    TableLayout table = (TableLayout)findViewById(R.id.tableLayout);
	    TableRow tr = null;
	    // A new row starts at indices 0, 5, 10 and so on, so tr is always set before it is used;
	    // for 12 stamps the rows hold 5, 5 and 2 cells.
	    for(int i = 0; i < stampLoopCount; i++){
	    	// stampKbn picks the cell style: 0 blank, 1 got, 2 used with a label. For example,
	    	// getFlag 1, useFlag 1 and empty display text give 1, because kind 2 needs non-empty
	    	// text.
	    	Integer stampKbn = 0;
	    	String label = "";
	    	// スタンプ取得フラグが1の場合は、取得済のため
	    	Integer getFlag = Integer.parseInt(stampGetFlagArray[i]);
	    	Integer useFlag = Integer.parseInt(stampUseFlagArray[i]);
	    	if (getFlag == 1) {
	    		stampKbn = 1;
		    	if (useFlag == 1 && stampUseDisplayArray[i] != null && stampUseDisplayArray[i].length() !=0) {
		    		stampKbn = 2;
		    		label = stampUseDisplayArray[i];
		    	}
	    	}
	    	// 5列テーブルを作成
	    	if (i % 5 == 0) {
	    		// TableRowのインスタンス生成
	    		tr = new TableRow(this);
	    		table.addView(tr);
	    		tr.setGravity(Gravity.CENTER);
	    	}
	    	// Each cell gets the stamp number, its style kind and its label, and createLinear
	    	// decides which of these to show.
	    	tr.addView(createLinear(stampNoArray[i], stampKbn, label));
	    }
	    // 現在のポイントを表示部分に描写。
	    TextView tv = (TextView)findViewById(R.id.genzai_pt);
	    tv.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));	// Fontセリフ指定
	    tv.setText(stampActivePoint);
		// 「ためる」ボタンを押されるとレシート撮影画面に遷移
	    ImageButton imageButtonTameru = (ImageButton) findViewById(R.id.stamp_bn_tameru);
	    // The add button goes through four checks in order: the approval flag, then the platform
	    // version, then the runtime permissions, and only then the receipt scan screen.
	    imageButtonTameru.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {
	        	// 承認されているかのチェック
	        	if (!checkPref.getBoolean("isSet", false)) {
	        	 // カスタマー属性未登録状態
	    		 AlertDialog.Builder alert_confirm = new AlertDialog.Builder(StampTableActivity.this);
	    		 // Without approval the dialog offers registration on OK or an explanatory toast
	    		 // on NG; neither choice opens the scan screen.
	    		 alert_confirm.setTitle(getString(R.string.app_name));
	    		 alert_confirm.setMessage(getString(R.string.dialog_message_custom));
	    		 final String ok = getString(R.string.dialog_ok);
	    		 final String ng = getString(R.string.dialog_ng);
	    		 alert_confirm.setPositiveButton(ok, new DialogInterface.OnClickListener() {
	    		   @Override
	    		   public void onClick(DialogInterface dialog, int which) {
		    			// カスタマー属性登録画面へ遷移
		    	        Intent intent = new Intent(StampTableActivity.this,CustomerAttributeActivity.class);
		    	        // Starts the registration screen with request code 0.
		    	        startActivityForResult(intent, 0);
	    		   }
	    		 });
	    		 alert_confirm.setNegativeButton(ng, new DialogInterface.OnClickListener() {
	    		   @Override
	    		   public void onClick(DialogInterface dialog, int which) {
	   		            String msg = getString(R.string.dialog_message_custom_toast);
	   		            Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
	    		   }
	    		 });
	    		 // ダイアログの作成
	    		 AlertDialog alert = alert_confirm.create();
	    		 // ダイアログの表示
	    		 alert.show();
	        } else {
	        	// 2.3.3以下はスタンプ機能を未サポートとする。
	        	if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
		    	    // API 10 and below never reach the scan screen. Because mToast is static and
		    	    // stays non-null while the message is showing, repeated taps do not stack
		    	    // toasts.
		    	    if (mToast == null) {
		    	    	String msg = getString(R.string.dialog_message_unsupported);
		    	        mToast = Toast.makeText(view.getContext(), msg, Toast.LENGTH_LONG);
		    	        // トーストが消えたら参照を解放するため、ビューを包む
		    	        new FrameLayout(view.getContext()) {
		    	            {
		    	                // The toast view is wrapped in an anonymous FrameLayout so that
		    	                // its detach, when the toast goes away, clears mToast and lets a
		    	                // later tap show a new one.
		    	                addView(mToast.getView());
		    	                mToast.setView(this);
		    	            }

		    	            @Override
		    	            public void onDetachedFromWindow() {
		    	                super.onDetachedFromWindow();
		    	                mToast = null;
		    	            }
		    	        };
		    	        mToast.show();
		    	    }
	        	}
	            // 2.3.3より新しい場合の処理
	            // ----------------動的権限確認ここから----------------
	        	else if (    ContextCompat.checkSelfPermission(StampTableActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
	                       + ContextCompat.checkSelfPermission(StampTableActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
	                // PERMISSION_GRANTED is 0 and a denial is negative, so the sum of both checks
	                // equals GRANTED only when storage and camera are both granted; otherwise both
	                // are requested and the flow resumes in onRequestPermissionsResult.
	                ActivityCompat.requestPermissions(
	                        StampTableActivity.this,
	                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},
	                        PERMISSON_REQUEST);
	        	}
	        	// ----------------動的権限確認ここまで----------------
				else {
		        // カスタマー属性登録済（レシートスキャン画面へ遷移）
	    			Intent intent = new Intent(StampTableActivity.this,StampPutActivity.class);
	    	        // Reached only when the user is approved, the platform is above API 10 and
	    	        // both permissions are already granted.
	    	        startActivity(intent);

		        }
	        }
	            }
	        });
		// 「つかう」ボタンを押されると、画面遷移
	    ImageButton imageButtonTsukau = (ImageButton) findViewById(R.id.stamp_bn_tsukau);
	    imageButtonTsukau.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {
   			    // The use button opens its screen without the approval, version or permission
   			    // checks that guard the add button.
   			    Intent intent = new Intent(StampTableActivity.this,StampUseActivity.class);
   		        startActivity(intent);
	            }
	        });
		// トップメニュー（HOME）
	    ImageButton imageButtonHome = (ImageButton) findViewById(R.id.top_footer_btn_home);
	    imageButtonHome.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View view) {
		        // Each footer button starts a new activity and leaves this one running beneath it.
		        Intent intent = new Intent(StampTableActivity.this,HomeTopActivity.class);
		        startActivity(intent);
	        }
	    });
		// ボタン設定（トピックス）
	    ImageButton imageButtonTopics = (ImageButton) findViewById(R.id.top_footer_btn_topics);
	    imageButtonTopics.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View view) {
        	     Intent intent = new Intent(StampTableActivity.this,TopicsListActivity.class);
        	     startActivity(intent);
				}
			});
		// ボタン設定（クーポン）
	    ImageButton imageButtonCoupon = (ImageButton) findViewById(R.id.top_footer_btn_coupon);
	    imageButtonCoupon.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View view) {
	        	 Intent intent = new Intent(StampTableActivity.this,CouponActivity.class);
         	     startActivity(intent);
				}
			});
		// ボタン設定（ホームページ）
	    ImageButton imageButtonSite = (ImageButton) findViewById(R.id.top_footer_btn_site);
	    imageButtonSite.setOnClickListener(new View.OnClickListener() {
	         public void onClick(View view) {
         	     Intent intent = new Intent(StampTableActivity.this,HomePageActivity.class);
         	     startActivity(intent);
				}
			});
		}

	// 動的権限確認（アンドロイド6.0以上）ここから------------
	@Override
	public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
	    // Only PERMISSON_REQUEST is handled; any other request code does nothing here.
	    switch (requestCode) {
	        case PERMISSON_REQUEST: {
	            // Uses the same sum rule as the request, where 0 plus 0 means both are granted.
	            // The scan screen then opens directly, because approval and version were already
	            // checked before the request was made.
	            if (grantResults.length > 0
	                    && grantResults[0] + grantResults[1] == PackageManager.PERMISSION_GRANTED) {

	                // 許可されているので処理を続行
		    		// スタンプ登録画面へ遷移
						Intent intent = new Intent(StampTableActivity.this,StampPutActivity.class);
						startActivity(intent);

	            } else {

	                // 許可されなかった時の処理
                    String msg     = getString(R.string.enable_permission_msg);
                    // Any denial only shows a toast and leaves the user on this screen.
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();

	            }
	            return;
	        }
	    }
	}
	// 動的権限確認（アンドロイド6.0以上）ここまで------------
	// スタンプ枠作成
	private LinearLayout createLinear(String str, Integer kbn, String label) {
		// 5列テーブルを作成
		LinearLayout layout = new LinearLayout(this);
		// Builds one cell, a vertical centred layout that holds a single TextView. Kind 0 shows
		// the stamp number on the blank frame, kind 1 shows the active frame with no text, and
		// kind 2 shows the label on the dated frame; any other kind gets no background and no
		// text.
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER);
		// スタンプ背景枠（空白・取得済・使用済）分岐
		if (kbn == 0) {
			layout.setBackgroundResource(R.drawable.stamp_use_blank);
		} else if (kbn == 1) {
			layout.setBackgroundResource(R.drawable.stamp_use_active);
		} else if (kbn == 2) {
			layout.setBackgroundResource(R.drawable.stamp_use_date);
		}
		// スタンプ枠に押すスタンプの文字列
		TextView txt = new TextView(this);
		if (kbn == 0) {
			txt.setText(str);
		} else if (kbn == 1) {
			txt.setText("");
		} else if (kbn == 2) {
			txt.setText(label);
		}
		txt.setGravity(Gravity.CENTER);
		// Used cells take size 20 for their label and other cells take size 30; the one-argument
		// setTextSize reads the value in scaled pixels.
		if (kbn == 2) {
			txt.setTextColor(Color.parseColor("#3c341c"));	// 押した後の文字色
			txt.setTextSize(20);
		} else {
			txt.setTextColor(Color.parseColor("#e3e0db"));	// 通常時の文字色
			txt.setTextSize(30);
		}
		txt.setPadding(2, 2, 2, 2);
		txt.setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));	// Fontセリフ指定
		layout.addView(txt);
		return layout;
	}
	
    /**
     * Static so it outlives any single instance of the activity; a non-null value means an
     * unsupported-version toast is on screen.
     */
    private static Toast mToast;


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// mainというxmlをメニュー項目とする
		getMenuInflater().inflate(R.menu.main, menu);
		// Returning true makes the inflated menu appear.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Each item starts its screen, and the stamp item starts this same activity as a new
		// instance; the end item finishes only this activity. The super result is returned for
		// every item.
		switch(item.getItemId()){
    	case R.id.hometop_settings:
    		Intent intent = new Intent(this, HomeTopActivity.class);
    		startActivity(intent);
    		break;
    	case R.id.homepage_settings:
    		Intent intent1 = new Intent(this, HomePageActivity.class);
    		startActivity(intent1);
    		break;
    	case R.id.topics_settings:
    		Intent intent2 = new Intent(this, TopicsListActivity.class);
    		startActivity(intent2);
    		break;
    	case R.id.stamp_settings:
    		Intent intent3 = new Intent(this, StampTableActivity.class);
    		startActivity(intent3);
    		break;
    	case R.id.coupon_settings:
    		Intent intent4 = new Intent(this, CouponActivity.class);
    		startActivity(intent4);
    		break;
    	case R.id.end_settings:
    		finish();
    		break;
		}
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Listviewのitemがクリックされたときの処理
	 *
	 * @param parent android.widget.AdapterView<?>
	 * @param view android.view.View
	 * @param position Listviewのポジション
	 * @param id ListviewのID
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// トピックス詳細画面に遷移
		Intent intent = new Intent(StampTableActivity.this, TopicsDetailActivity.class);
		// The clicked row index is passed as the int extra "position".
		intent.putExtra("position", position);
		startActivity(intent);
	}
	
	/** スタンプ機能で使用する配列にデータ投入
	 * 
	 */
	private void setStampArray(){
		// Reads every stamp row in cursor order into lists and then converts each list to an
		// array. Any exception is caught and dropped, so the fields keep their earlier values.
		Cursor cursor = null;
		 try {
			 // スタンプ情報を取得する
			 //	 TABLE名	：「tblWishLtdStampTable」
			 //	 ORDER BY	：なし
			 //	 WHERE	：なし
			 SQLiteDBHelper helper = new SQLiteDBHelper(StampTableActivity.this);
			 SQLiteDatabase db = helper.getReadableDatabase();
		     try {
		    	 // スタンプ情報
		    	 String stampNo;	// スタンプ番号
		    	 String stampRow;	// スタンプの表示行（横）
		    	 String stampColumn;	// スタンプの表示列（縦）
		    	 String stampGetFlag;	// スタンプ取得済かフラグ
		    	 String stampUseFlag;	// スタンプ使用済かフラグ
		    	 String stampUseDisplay;	// スタンプの表示テキスト
		    	 // 配列定義
		    	 List<String> stampNoList = new ArrayList<String>();
		    	 List<String> stampRowList = new ArrayList<String>();
		    	 List<String> stampColumnList = new ArrayList<String>();
		    	 List<String> stampGetFlagList = new ArrayList<String>();
		    	 List<String> stampUseFlagList = new ArrayList<String>();
		    	 List<String> stampUseDisplayList = new ArrayList<String>();
		         // An empty selection with null arguments means no WHERE clause, so every row is
		         // returned.
		         cursor = db.query("tblWishLtdStampTable", SQLiteDBHelper.COLUMN_LIST_STAMP_TABLE, "", null, null, null, null);
		         while(cursor.moveToNext()) {
		             // Column indexes 1 to 6 follow the order of COLUMN_LIST_STAMP_TABLE. A NULL
		             // column among 1 to 5 makes new String throw, which aborts the whole load, so
		             // the arrays stay null and onCreate shows the no-data toast. A NULL display
		             // text stays null, which onCreate reads as no text.
		             stampNo = new String(cursor.getString(1)); // スタンプ番号
		             stampRow = new String(cursor.getString(2)); // スタンプの表示行（横）
		             stampColumn = new String(cursor.getString(3)); // スタンプの表示列（縦）
		             stampGetFlag = new String(cursor.getString(4)); // スタンプ取得済かフラグ
		             stampUseFlag = new String(cursor.getString(5)); // スタンプ使用済かフラグ
		             stampUseDisplay = cursor.getString(6); // スタンプの表示テキスト
					 // 配列に一覧をセット
		             stampNoList.add(stampNo);
		             stampRowList.add(stampRow);
		             stampColumnList.add(stampColumn);
		             stampGetFlagList.add(stampGetFlag);
		             stampUseFlagList.add(stampUseFlag);
		             stampUseDisplayList.add(stampUseDisplay);
		         }
  			 // スタンプ番号の配列変換
		     String[] stampNoWork = stampNoList.toArray(new String[0]);
		     stampNoArray = stampNoWork;
			 // スタンプの縦座標の配列変換
		     String[] stampRowWork = stampRowList.toArray(new String[0]);
		     stampRowArray = stampRowWork;
			 // スタンプの横座標の配列変換
		     String[] stampColumnWork = stampColumnList.toArray(new String[0]);
		     stampColumnArray = stampColumnWork;
			 // スタンプを取得済かフラグの配列変換
		     String[] stampGetFlagWork = stampGetFlagList.toArray(new String[0]);
		     stampGetFlagArray = stampGetFlagWork;
			 // スタンプを使用済かフラグの配列変換
		     String[] stampUseFlagWork = stampUseFlagList.toArray(new String[0]);
		     stampUseFlagArray = stampUseFlagWork;
			 // スタンプに表示する日付の配列変換
		     String[] stampUseDisplayWork = stampUseDisplayList.toArray(new String[0]);
		     stampUseDisplayArray = stampUseDisplayWork;
		     } finally {
		         // The cursor and database are closed even when the query or a row throws; the
		         // outer catch then hides the error.
		         if(cursor != null) {
		             cursor.close();
		         }
		         db.close();
		     }
		 } catch (Exception e) {
		 }
	}

	/** スタンプ機能で使用用の現在のポイントを取得する。
	 * 
	 */
	private void setStampActivePoint(){
		// The field keeps the value from the last row read. With no rows, or with a NULL point
		// column that makes new String throw, it keeps its previous value, which is "0" at first.
		Cursor cursor = null;
		 try {
			 // 現在のポイントを取得する
			 //	 TABLE名	：「tblWishLtdStampPoint」
			 //	 ORDER BY	：なし
			 //	 WHERE	：なし
			 SQLiteDBHelper helper = new SQLiteDBHelper(StampTableActivity.this);
			 SQLiteDatabase db = helper.getReadableDatabase();
		     try {
				 // ポイントの登録値を抽出
		         cursor = db.query("tblWishLtdStampPoint", SQLiteDBHelper.COLUMN_LIST_STAMP_POINT, "", null, null, null, null);
		         while(cursor.moveToNext()) {
		             stampActivePoint = new String(cursor.getString(1)); // 現在のポイント
		         }
		     } finally {
		         if(cursor != null) {
		             cursor.close();
		         }
		         db.close();
		     }
		 } catch (Exception e) {
		 }
	}

	/**
	 * Loads topics of the given type, passed as a string through the type=? argument. Only titles
	 * and post dates are stored in fields, and both are replaced together once the whole query
	 * succeeds.
	 */
	private void setArticleArray(int mainTopicsFlagInt){
		Cursor cursor = null;
		 try {
			 SQLiteDBHelper helper = new SQLiteDBHelper(StampTableActivity.this);
			 SQLiteDatabase db = helper.getReadableDatabase();
		     try {
				 // 渡されたtypeで絞り込む
				String[] minTypeCodeSel = {
						String.valueOf(mainTopicsFlagInt)
					};
		    	 // 配列定義
			    List<String> topicsTitleList			= new ArrayList<String>();
			    List<String> topicsContentsList			= new ArrayList<String>();
			    List<String> topicsPictureFileNameList	= new ArrayList<String>();
			    List<String> topicsPostDateList			= new ArrayList<String>();
			    List<String> topicsSubChk1List			= new ArrayList<String>();
			    List<String> topicsSubChk2List			= new ArrayList<String>();
		         // Reads columns 3, 4, 6, 7, 8 and 9 of COLUMN_LIST; a NULL in any of them throws
		         // and leaves the previous topic arrays in place.
		         cursor = db.query("tblShinkyuseikotsuinIzumi", SQLiteDBHelper.COLUMN_LIST, "type=?", minTypeCodeSel, null, null, null);
		         while(cursor.moveToNext()) {
		             topicsTitleList.add(new String(cursor.getString(3)));
		             topicsContentsList.add(new String(cursor.getString(4)));
		             topicsPictureFileNameList.add(new String(cursor.getString(6)));
		             topicsPostDateList.add(new String(cursor.getString(7)));
		             topicsSubChk1List.add(new String(cursor.getString(8)));
		             topicsSubChk2List.add(new String(cursor.getString(9)));
		         }
		         String[] topicsTitleWork = topicsTitleList.toArray(new String[0]);
		         String[] topicsContentsWork = topicsContentsList.toArray(new String[0]);
		         String[] topicsPictureFileNameWork = topicsPictureFileNameList.toArray(new String[0]);
		         String[] topicsPostDateWork = topicsPostDateList.toArray(new String[0]);
		         String[] topicsSubChk1Work = topicsSubChk1List.toArray(new String[0]);
		         String[] topicsSubChk2Work = topicsSubChk2List.toArray(new String[0]);
		         topicsTitleArray = topicsTitleWork;
		         topicsPostDateArray = topicsPostDateWork;
		     } finally {
		         if(cursor != null) {
		             cursor.close();
		         }
		         db.close();
		     }
		 } catch (Exception e) {
		 }
	}
	
	/** 画面記述
	 * 
	 */
	@Override
	protected void onRestart() {
		// Only the unread badge is refreshed on restart; the stamp grid and point total are built
		// in onCreate alone.
		super.onRestart();
		// トピックス複数日付
		TopicsInfoSetting();
	}

	/**
	 * Counts topics of type 1 whose title-plus-date key is absent or false in read_info, then
	 * shows the badge with that count or hides it. For example, 4 topics with one key stored as
	 * true give a badge of 3.
	 */
	private void TopicsInfoSetting() {
		// 新着情報の取得
		setArticleArray(1);
		// 新着情報の取得件数の取得
		Integer topicsCntAll = 0;
		// Null arrays, left by a load that never succeeded, count as zero topics and so hide the
		// badge.
		if (topicsTitleArray != null) {
			topicsCntAll = topicsTitleArray.length;
		}
		// トピックス未読情報を取得
		SharedPreferences pref =getSharedPreferences("read_info", Context.MODE_PRIVATE);
		ImageView footerTopicsNewIcon = (ImageView)findViewById(R.id.footer_topics_newicon);
		TextView footerTopicsNewCntLabel = (TextView)findViewById(R.id.footer_topics_new_cnt_label);
		// 全件繰り返し
		int topics_misoudoku_cnt = 0;
		for (int i = 0; i < topicsCntAll; i++) {
			// 未読の場合はカウントする。
			if(!pref.getBoolean(topicsTitleArray[i] + topicsPostDateArray[i], false)){
				topics_misoudoku_cnt += 1;
			}
		}
		// 未読がある場合
		if (topics_misoudoku_cnt > 0) {
			// NEWアイコンを表示
			footerTopicsNewIcon.setVisibility(View.VISIBLE);
			// The icon and the count label always change visibility together.
			footerTopicsNewCntLabel.setVisibility(View.VISIBLE);
			footerTopicsNewCntLabel.setText(String.valueOf(topics_misoudoku_cnt));
		// 未読が無い場合
		} else {
			// NEWアイコンを非表示
			footerTopicsNewIcon.setVisibility(View.GONE);
			footerTopicsNewCntLabel.setVisibility(View.GONE);
		}

	}

}
