/*
 * Runs the launch screen: it checks for a network connection, creates the default notification
 * channel on newer platforms, and starts the getArticle background task. That task registers the
 * device with GoogleCloudMessaging and refreshes the local SQLite tables from the configured API.
 * getArticle's doInBackground calls its fetch helpers in a fixed order, each filling private
 * arrays, then clears and rewrites the coupon, topics, top-image, customer and stamp rows from
 * those arrays and saves top images as PNG files. When the task finishes, or when the loading
 * image is tapped, the activity either opens HomeTopActivity directly or first asks for storage
 * and camera permission, depending on a string resource. PERMISSON_FLAG is the state shared
 * between the permission callback and the task's completion handler.
 */
package com.solrovan.trendmake;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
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
 * Holds the application context and the messaging client that the inner task reuses; both are set
 * only on the connected path of onCreate, so they stay null if the activity finished for lack of a
 * network.
 */
public class MainActivity extends Activity {
	private Context context;
	private GoogleCloudMessaging gcm;
	/**
	 * Request code passed to requestPermissions and matched in onRequestPermissionsResult; any
	 * other code is ignored there.
	 */
	public final int PERMISSON_REQUEST = 20;
	/**
	 * Set to 1 when the user denies the permissions; onPostExecute reads it, resets it to 0 and
	 * opens HomeTopActivity without asking again, so a denial given before the task finishes is
	 * not followed by a second prompt.
	 */
	public int PERMISSON_FLAG = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// getActiveNetworkInfo returns null when no network is active, which is handled separately
		// from a network that exists but is not connected; the two cases differ only in the number
		// of exclamation marks on the toast.
		ConnectivityManager cm =
				(ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();

		String network_error = this.getString(R.string.no_network_message);

		if (info == null) {
			// オフライン
			Toast.makeText(this, network_error + "!", Toast.LENGTH_LONG).show();
            finish();
			// finish only schedules the activity to close, so the return is needed to keep the
			// rest of onCreate from starting the task.
			return;
		}
		if (info.isConnected()) {
			// setRegisterId falls back to this application context if gcm is null when it runs.
			context = getApplicationContext();
			gcm = GoogleCloudMessaging.getInstance(this);

			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {//O=API26
				//NotificationManagerインスタンスの取得
				NotificationManager nm = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
				//通知チャンネルの設定
				NotificationChannel channel = new NotificationChannel(this.getString(R.string.channel_id_default),
						this.getString(R.string.channel_name_default), NotificationManager.IMPORTANCE_DEFAULT);
				//通知LEDを使用
				channel.enableLights(true);
				//ロック画面公開設定
				channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
				//NotificationManagerに通知チャンネルの新規作成を委託
				nm.createNotificationChannel(channel);
			}

			// The task runs on a background thread and reports back through onPostExecute; if
			// starting it throws, an error toast is shown and the activity finishes, but the click
			// listener below is still attached because there is no return here.
			try {
				new getArticle(this).execute();
			} catch(Exception e) {
				String error_message = this.getString(R.string.error_message);
				Toast.makeText(this, error_message, Toast.LENGTH_LONG).show();
				finish();
			}

			ImageView image = (ImageView)this.findViewById(R.id.loading);
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A resource value of "0" turns permission prompting off: tapping the image
					// then opens HomeTopActivity at once, without waiting for the task; any other
					// value goes through RequestPermission.
					if(MainActivity.this.getString(R.string.request_permission_enable).equals("0")) {
						Intent intent = new Intent(MainActivity.this, HomeTopActivity.class);
						MainActivity.this.startActivity(intent);
					} else {
						RequestPermission();
					}
				}
			});
		} else {
			// 未接続
			Toast.makeText(this, network_error + "!!", Toast.LENGTH_LONG).show();
            finish();
			return;
		}
	}

    /**
	 * パーミッションリクエスト関連
     */
	private void RequestPermission(){
		//パーミッションの状態を確認する。
		// ①対象がストレージへのアクセス許可 及び ②カメラの使用許可の状態を確認する
		int permissionCheck =ContextCompat.checkSelfPermission(this,Manifest.permission.WRITE_EXTERNAL_STORAGE) + ContextCompat.checkSelfPermission(this,Manifest.permission.CAMERA);
		// Each checkSelfPermission result is PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), so
		// the sum is 0 only when both are granted; for example 0 + -1 gives -1 and takes the
		// request branch. If granted, HomeTopActivity opens directly; otherwise the system dialog
		// is shown and the answer arrives in onRequestPermissionsResult.
		if(permissionCheck==PackageManager.PERMISSION_GRANTED){
			// 許可されている
			Intent intent = new Intent(MainActivity.this, HomeTopActivity.class);
			MainActivity.this.startActivity(intent);
		}else{
			// 許可されていない時の処理
			ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA},PERMISSON_REQUEST);
		}
	}

	/**
	 * Handles the answer to the request made in RequestPermission. Either way HomeTopActivity is
	 * started; the branches differ only in the toast asking the user to enable permissions and in
	 * setting PERMISSON_FLAG.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults){
		switch (requestCode) {
			case PERMISSON_REQUEST:
				// Uses the same sum test as RequestPermission on the two results, which come back
				// in the order they were requested: storage first, then camera.
				if (grantResults.length > 0 && grantResults[0] + grantResults[1] == PackageManager.PERMISSION_GRANTED) {
					// 許可された場合

					// HomeTopActivityに遷移
					Intent intent = new Intent(MainActivity.this,HomeTopActivity.class);
					MainActivity.this.startActivity(intent);
				} else {
					// 拒否された場合
					String enable_permission_msg = this.getString(R.string.enable_permission_msg);
					Toast.makeText(this, enable_permission_msg, Toast.LENGTH_LONG).show();

					// Recorded so that onPostExecute, if the task has not finished yet, opens
					// HomeTopActivity instead of asking again.
					this.PERMISSON_FLAG = 1;
					Intent intent = new Intent(MainActivity.this,HomeTopActivity.class);
					MainActivity.this.startActivity(intent);

				}
				return;
		}
	}

    /**
     * Inflates R.menu.main; returning true lets the menu be shown.
     */
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	/**
	 * No item is handled here; every selection goes to the default handling.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

    /**
	 *
	 * API Function
	 *
	 */

	public final static boolean savePngLocalStorage(String filename, Bitmap bitmap, Context mContext) throws IOException {
		// Writes the bitmap as PNG into the app-private file named filename and returns compress's
		// result. It works on a mutable ARGB_8888 copy, which is recycled in finally, so only the
		// copy's pixels are freed and the caller's bitmap stays usable. An IOException from
		// opening the file propagates to the caller.
		BufferedOutputStream stream = null;
		Bitmap copyBitmap = null;
		try {
			// MODE_PRIVATE makes the file readable only by this app and replaces any earlier
			// content of the same name.
			stream = new BufferedOutputStream(mContext.openFileOutput(filename, MODE_PRIVATE));
			copyBitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			return copyBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);

		} finally {
			if (copyBitmap != null)copyBitmap.recycle();
			// If openFileOutput failed, stream is still null and close throws; the empty catch
			// absorbs that and any close error, so the original exception is the one that
			// propagates.
			try {
				stream.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Background task that owns all data gathered during one launch. doInBackground fills the
	 * arrays below through the set helpers, then writes them to the database; the arrays are read
	 * only after every helper has run, so the helpers must all finish before the inserts start.
	 */
	public class getArticle extends AsyncTask<String, Void, String> {

		private MainActivity mainActivity;
		public ProgressDialog m_ProgressDialog;

		/**
		 * Parallel arrays per article kind, indexed together: entry i of each array describes the
		 * same post. The insert loops take their length from the title array and read every
		 * sibling at the same index.
		 */
		private String[] couponIdArray;
		private String[] couponTitleArray;
		private String[] couponContentArray;
		private String[] couponImageArray;
		private String[] couponPostDateArray;
		private String[] couponStartArray;
		private String[] couponEndArray;
		private String[] couponUseArray;

		private String[] newsIdArray;
		private String[] newsTitleArray;
		private String[] newsContentArray;
		private String[] newsImageArray;
		private String[] newsPostDateArray;
		private String[] newsStartArray;
		private String[] newsEndArray;

		private String[] imageIdArray;
		private String[] imageTitleArray;
		private String[] imageContentArray;
		private String[] imageImageArray;
		private String[] imagePostDateArray;
		private String[] imageStartArray;
		private String[] imageEndArray;
		private String[] imageUseArray;

		private String[] customerIdArray;
		private String[] customerTitleArray;
		private String[] customerContentArray;
		private String[] customerImageArray;
		private String[] customerPostDateArray;
		private String[] customerStartArray;
		private String[] customerEndArray;
		private String[] customerUseArray;

		/**
		 * Stamp rows, parallel in the same way and sized by stampNoArray.
		 */
		private String[] stampNoArray;
		private String[] stampRowArray;
		private String[] stampColumnArray;
		private String[] stampGetFlagArray;
		private String[] stampUseFlagArray;
		private String[] stampUseDisplayArray;

		/**
		 * Last stamp_points value read by setStampPoint; stays "0" when the response holds no rows
		 * or cannot be parsed.
		 */
		private String stampActivePoint = "0";

		private Drawable[] postImageDrawable;
		/**
		 * Set by setRegisterId to a line carrying either the registration ID or the IOException
		 * message.
		 */
		private String errorMessage = "";
		private String registerUri = "";

		private boolean stopFlag = false;

		public getArticle(MainActivity mainActivity) {
			this.mainActivity = mainActivity;
		}

		/**
		 * Shows a progress dialog on the UI thread before the background work begins;
		 * onPostExecute or onCancelled dismisses it.
		 */
		@Override
		protected void onPreExecute() {

			this.m_ProgressDialog = new ProgressDialog(MainActivity.this);
			String loading_message = MainActivity.this.getString(R.string.loading_message);
			this.m_ProgressDialog.setMessage(loading_message);
			this.m_ProgressDialog.show();
		}

		/**
		 * Runs on a background thread. Registration comes first because it stores the device token
		 * in tblWishLtdUser, which the customer, stamp and point requests then read through
		 * getUserDeviceToken. Each helper returns true and swallows malformed-URL and JSON errors
		 * itself, so a failed request leaves empty arrays; the surrounding loops repeat a call
		 * only when it throws. The return value is always null.
		 */
		@Override
		protected String doInBackground(String... msg) {

			/** jm_device_token取得 */
			boolean registerFlg = true;
			// Exits after the first call that does not throw.
			while(registerFlg) {
				try {
					registerFlg = false;
					setRegisterId();
				} catch(Exception e) {
					registerFlg = true;
				}
			}

			/** クーポン記事取得 */
			String coupon_type = MainActivity.this.getString(R.string.type_coupon);
			// The type resource must hold an integer; parseInt would otherwise throw
			// NumberFormatException, and that throw sits outside the retry loop.
			int couponFlag = Integer.parseInt(coupon_type);
			boolean couponFlg = true;
			while(couponFlg) {
				try {
					couponFlg = false;
					setArticleArray(couponFlag);
				} catch(Exception e) {
					couponFlg = true;
				}
			}

			/** ニュース記事取得 */
			String topics_type = MainActivity.this.getString(R.string.type_topics);
			int topicsFlag = Integer.parseInt(topics_type);
			boolean newsFlg = true;
			while(newsFlg) {
				try {
					newsFlg = false;
					setArticleArray(topicsFlag);
				} catch(Exception e) {
					newsFlg = true;
				}
			}

			/** イメージ記事取得 */
			String image_type = MainActivity.this.getString(R.string.type_top_image);
			int imageFlag = Integer.parseInt(image_type);
			boolean imageFlg = true;
			while(imageFlg) {
				try {
					imageFlg = false;
					setArticleArray(imageFlag);
				} catch(Exception e) {
					imageFlg = true;
				}
			}

			/** お客様記事取得 */
			String customer_type = MainActivity.this.getString(R.string.type_customer);
			int customerFlag = Integer.parseInt(customer_type);
			boolean customerFlg = true;
			while(customerFlg) {
				try {
					customerFlg = false;
					setArticleArray(customerFlag);
				} catch(Exception e) {
					customerFlg = true;
				}
			}

			/** スタンプラリーデータ取得 */
			boolean StampDataFlg = true;
			while(StampDataFlg) {
				try {
					StampDataFlg = false;
					setStampArray();
				} catch(Exception e) {
					StampDataFlg = true;
				}
			}

			/** スタンプラリーポイント取得 */
			boolean stampPointFlg = true;
			while(stampPointFlg) {
				try {
					stampPointFlg = false;
					setStampPoint();
				} catch(Exception e) {
					stampPointFlg = true;
				}
			}

			/** インサートクエリ */
			SQLiteDatabase db = SQLiteDBHelper.getInstance(MainActivity.this).getWritableDatabase();
			// Each kind is rebuilt by deleting its rows by type and inserting the new ones, so a
			// run that fetched nothing for a kind leaves that kind empty in the table.
			ContentValues insert_value;
			//クーポンテーブル再構築
			db.delete("tblShinkyuseikotsuinIzumi","type = " + coupon_type,null);
			// Only coupons carry a use value; topics, top images and customers store an empty
			// post_use. The coupon arrays are assigned before the retry loop can end, so a failed
			// request here means zero-length arrays and no inserts.
			if(couponTitleArray != null) {
				for (int i = 0; i < couponTitleArray.length; i++) {
					// 値のセット
					insert_value = new ContentValues();
					insert_value.put("type", coupon_type);
					insert_value.put("post_id", couponIdArray[i]);
					insert_value.put("post_title", couponTitleArray[i]);
					insert_value.put("post_content", couponContentArray[i]);
					insert_value.put("post_use", couponUseArray[i]);
					insert_value.put("post_image", couponImageArray[i]);
					insert_value.put("post_date", couponPostDateArray[i]);
					insert_value.put("start", couponStartArray[i]);
					insert_value.put("end", couponEndArray[i]);
					// インサート
					db.insert("tblShinkyuseikotsuinIzumi", null, insert_value);
				}
			}
			//ニュース記事テーブル再構築
			db.delete("tblShinkyuseikotsuinIzumi","type = " + topics_type,null);
			if(newsTitleArray != null) {
				for (int i = 0; i < newsTitleArray.length; i++) {
					// 値のセット
					insert_value = new ContentValues();
					insert_value.put("type", topics_type);
					insert_value.put("post_id", newsIdArray[i]);
					insert_value.put("post_title", newsTitleArray[i]);
					insert_value.put("post_content", newsContentArray[i]);
					insert_value.put("post_use", "");
					insert_value.put("post_image", newsImageArray[i]);
					insert_value.put("post_date", newsPostDateArray[i]);
					insert_value.put("start", newsStartArray[i]);
					insert_value.put("end", newsEndArray[i]);
					// インサート
					db.insert("tblShinkyuseikotsuinIzumi", null, insert_value);
				}
			}
			//イメージ画像記事テーブル再構築
			db.delete("tblShinkyuseikotsuinIzumi","type = " + image_type,null);
			// setArticleArray keeps at most five top-image posts, so at most five rows and five
			// downloads follow.
			if(imageTitleArray != null) {
				// 値のセット
				for (int i = 0; i < imageTitleArray.length; i++) {
					insert_value = new ContentValues();
					insert_value.put("type", image_type);
					insert_value.put("post_id", imageIdArray[i]);
					insert_value.put("post_title", imageTitleArray[i]);
					insert_value.put("post_content", imageContentArray[i]);
					insert_value.put("post_use", "");
					insert_value.put("post_image", imageImageArray[i]);
					insert_value.put("post_date", imagePostDateArray[i]);
					insert_value.put("start", imageStartArray[i]);
					insert_value.put("end", imageEndArray[i]);
					// インサート
					db.insert("tblShinkyuseikotsuinIzumi", null, insert_value);
				}
				// Each of the up to five image posts is downloaded and saved in app-private
				// storage as "<post_id>.png", overwriting any earlier file. An IOException on one
				// image is logged and the loop moves on to the next, as does content that does not
				// decode as a picture, which leaves any earlier file in place.
				for (int j = 0; j < imageTitleArray.length; j++) {
					//ローカル環境に画像DL＆保存
					URL url = null;
					Bitmap bmp = null;
					try {
						// post_image already holds the URL-decoded value from setArticleArray; a
						// malformed URL throws MalformedURLException, which is an IOException and
						// is caught below.
						url = new URL(imageImageArray[j]);
						HttpURLConnection conn = (HttpURLConnection) url.openConnection();
						conn.setDoInput(true);
						conn.connect();
						InputStream is = conn.getInputStream();

						bmp = BitmapFactory.decodeStream(is);
						if (bmp != null) {
							MainActivity.savePngLocalStorage(imageIdArray[j] + ".png", bmp, MainActivity.this);
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			//お客様記事テーブル再構築
			db.delete("tblShinkyuseikotsuinIzumi","type = " + customer_type,null);
			// Customer arrays always hold at least one row, since setArticleArray substitutes a
			// fixed record when the response has none.
			if(customerTitleArray != null) {
				for (int i = 0; i < customerTitleArray.length; i++) {
					// 値のセット
					insert_value = new ContentValues();
					insert_value.put("type", customer_type);
					insert_value.put("post_id", customerIdArray[i]);
					insert_value.put("post_title", customerTitleArray[i]);
					insert_value.put("post_content", customerContentArray[i]);
					insert_value.put("post_use", "");
					insert_value.put("post_image", customerImageArray[i]);
					insert_value.put("post_date", customerPostDateArray[i]);
					insert_value.put("start", customerStartArray[i]);
					insert_value.put("end", customerEndArray[i]);
					// インサート
					db.insert("tblShinkyuseikotsuinIzumi", null, insert_value);
				}
			}
			//スタンプラリーデータ再構築
			db.delete("tblWishLtdStampTable","",null);

			// ローカル環境の取得
			Date date = new Date();
			// Every stamp row and the point row written in this run share this one local-time
			// timestamp.
			SimpleDateFormat simpleDate = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
			String registerDate = simpleDate.format(date);

			// setStampArray always assigns this array before its retry loop can end, so the stamp
			// point row below is rewritten on every run, even when no stamp rows came back.
			if(stampNoArray != null) {
				for (int i = 0; i < stampNoArray.length; i++) {
					// 値のセット
					insert_value = new ContentValues();
					insert_value.put("stamp_no", stampNoArray[i]);
					insert_value.put("table_row", stampRowArray[i]);
					insert_value.put("table_column", stampColumnArray[i]);
					insert_value.put("get_flag", stampGetFlagArray[i]);
					insert_value.put("use_flag", stampUseFlagArray[i]);
					insert_value.put("use_display", stampUseDisplayArray[i]);
					insert_value.put("register_date", registerDate);
					// インサート
					db.insert("tblWishLtdStampTable", null, insert_value);
				}
				//スタンプラリーポイント再構築
				db.delete("tblWishLtdStampPoint","",null);
				// tblWishLtdStampPoint is kept to a single row: it was emptied above and now gets
				// one row with stampActivePoint.
				insert_value = new ContentValues();
				insert_value.put("stamp_point", stampActivePoint);
				insert_value.put("register_date", registerDate);
				db.insert("tblWishLtdStampPoint", null, insert_value);
			}

			// onPostExecute does not use its argument.
			return null;
		}


		/**
		 * Registers with GoogleCloudMessaging using the project number resource, sends the
		 * resulting ID to the API's register module, and replaces the contents of tblWishLtdUser
		 * with one row holding that ID and the current time. An IOException from register skips
		 * both the request and the database write and only changes errorMessage. Always returns
		 * true.
		 */
		private boolean setRegisterId(){
			String msg = "";
			try {
				// gcm is null only if onCreate did not set it; the application context saved there
				// is used instead.
				if (gcm == null) {
					gcm = GoogleCloudMessaging.getInstance(context);
				}
				String project_number = MainActivity.this.getString(R.string.project_number);
				String regid = gcm.register(project_number);
				msg = "Device registered, registration ID = " + regid;

				/**
				* http_getの作成と送信
				*/
				String http_scheme = MainActivity.this.getString(R.string.http_scheme);
				String jm_api_domain = MainActivity.this.getString(R.string.jm_api_domain);
				String jm_api_path = MainActivity.this.getString(R.string.jm_api_path);
				String shop_id = MainActivity.this.getString(R.string.shop_id);
				String module_register = MainActivity.this.getString(R.string.module_register);
				String device_type = MainActivity.this.getString(R.string.device_type);

				// Uri.Builderを使ってURLを作成
				Uri.Builder builder = new Uri.Builder();
				builder.scheme(http_scheme);
				builder.authority(jm_api_domain);
				builder.path(jm_api_path);
				builder.appendQueryParameter("shop_id", shop_id);
				builder.appendQueryParameter("module", module_register);
				builder.appendQueryParameter("device_token", regid);
				builder.appendQueryParameter("device_type", device_type);

				// Uriの作成
				String url_string = builder.toString();

				URL url = null;
				try {
					// URL, HttpGetの作成
					url = new URL(url_string);
					HttpGetObject http_get = new HttpGetObject(url);

					//HttpGetの送信
					if (http_get.connect()) {
						//HttpGetの結果からテキストを取得
						http_get.getString();
					} else {
						// 通信失敗
						Log.d("http_connection_error", "接続エラーURL: " + url);
					}
				} catch (MalformedURLException e) {
				}


				/** デバイストークンのDB登録 */
				try{
					// Deleting every row first keeps tblWishLtdUser to one token; any database
					// failure is absorbed by the empty catch below.
					SQLiteDatabase db_user = SQLiteDBHelper.getInstance(MainActivity.this).getWritableDatabase();

					//ユーザテーブル再構築
					db_user.delete("tblWishLtdUser","",null);

					// ローカル環境の取得
					Date date_user = new Date();
					SimpleDateFormat simpleDate_user = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
					String registerDate = simpleDate_user.format(date_user);

					// 値のセット
					ContentValues insert_value_user = new ContentValues();
					insert_value_user.put("device_token", regid);
					insert_value_user.put("register_date", registerDate);
					// インサート
					db_user.insert("tblWishLtdUser", null, insert_value_user);
				} catch (Exception e){

				}

			} catch (IOException ex) {
				msg = "Error :" + ex.getMessage();
			}
			errorMessage = msg;
			return true;
		}

	    /** setArticleArray
		 * @input記事の種類int[タイプ別フラグ]
		 * @return 常にtrue
		 */
		private boolean setArticleArray(int type){
			// タイプ別フラグの取得
			String coupon_type = MainActivity.this.getString(R.string.type_coupon);
			// Reads the four type codes so type can be matched: coupon, top image and customer
			// each pick their own module, and any other value, topics included, takes the topics
			// module and fills the news arrays. Only the customer request adds the device token
			// and device type. The response must be an object whose response.data is an array of
			// posts.
			int couponFlag = Integer.parseInt(coupon_type);

			String topics_type = MainActivity.this.getString(R.string.type_topics);
			int topicsFlag = Integer.parseInt(topics_type);

			String image_type = MainActivity.this.getString(R.string.type_top_image);
			int imageFlag = Integer.parseInt(image_type);

			String customer_type = MainActivity.this.getString(R.string.type_customer);
			int customerFlag = Integer.parseInt(customer_type);

			/**
			* http_getの作成と送信
			*/
			String http_scheme = MainActivity.this.getString(R.string.http_scheme);
			String jm_api_domain = MainActivity.this.getString(R.string.jm_api_domain);
			String jm_api_path = MainActivity.this.getString(R.string.jm_api_path);
			String shop_id = MainActivity.this.getString(R.string.shop_id);
			String device_type = MainActivity.this.getString(R.string.device_type);

			String module_coupon = MainActivity.this.getString(R.string.module_coupon);
			String module_topics = MainActivity.this.getString(R.string.module_topics);
			String module_top_image = MainActivity.this.getString(R.string.module_top_image);
			String module_customer = MainActivity.this.getString(R.string.module_customer);

			// Read before the request; an empty string results when no token row exists or the
			// database cannot be opened.
			String device_token = getUserDeviceToken();

			// Uri.Builderを使ってURLを作成
			Uri.Builder builder = new Uri.Builder();
			builder.scheme(http_scheme);
			builder.authority(jm_api_domain);
			builder.path(jm_api_path);
			builder.appendQueryParameter("shop_id", shop_id);
			if(type == couponFlag) {
				builder.appendQueryParameter("module", module_coupon);
			} else if (type == imageFlag) {
				builder.appendQueryParameter("module", module_top_image);
			} else if (type == customerFlag) {
				builder.appendQueryParameter("module", module_customer);
				builder.appendQueryParameter("device_token", device_token);
				builder.appendQueryParameter("device_type", device_type);
			} else {
				builder.appendQueryParameter("module", module_topics);
			}

			// Uriの作成
			String url_string = builder.toString();
			URL url = null;
			String articleText = null;


			// A malformed URL or a failed connect leaves articleText null, which is then parsed as
			// an empty string.
			try {
				// URL, HttpGetの作成
				url = new URL(url_string);
				HttpGetObject http_get = new HttpGetObject(url);

				//HttpGetの送信
				if (http_get.connect()) {
					//HttpGetの結果からテキストを取得
					articleText = http_get.getString();
				} else {
					// 通信失敗
					Log.d("http_connection_error", "接続エラーURL: " + url);
				}
			} catch (MalformedURLException e) {
			}

			/**
			* テキストをオブジェクトにパース
			*/
			// パース済み配列の作成
			List<String> PostIdArray = new ArrayList<String>();
			List<String> PostTitleArray = new ArrayList<String>();
			List<String> PostContentArray = new ArrayList<String>();
			List<String> PostUseArray = new ArrayList<String>();
			List<String> PostImageArray = new ArrayList<String>();
			List<String> PostDateArray = new ArrayList<String>();
			List<String> PostStartArray = new ArrayList<String>();
			List<String> PostEndArray = new ArrayList<String>();

			// パース用オブジェクトの作成
			try {
				// If the response cannot be parsed, the JSONException is swallowed. The lists keep
				// whatever was added before the failure, which is nothing when parsing fails at
				// the top level. A failed request has no text and is parsed as "", the same way.
				JSONObject jsonObj = new JSONObject(articleText != null ? articleText : "");
				// Nodeから配列を取得
				JSONArray data_array = jsonObj.getJSONObject("response").getJSONArray("data");

				// Copying to an array first means a non-object element throws before any post is
				// parsed, leaving all lists empty.
				JSONObject[] post_data = new JSONObject[data_array.length()];
				for(int i=0; i < post_data.length; i++) {
					post_data[i] = data_array.getJSONObject(i);
				}

				// 配列からパース
				for (int i = 0; i < post_data.length; i++) {
					// 上位5件の取得
					if (type == imageFlag && i >= 5) {
						break;
					}
					String PostId = post_data[i].getString("post_id");
					String PostTitle = post_data[i].getString("post_title");
					String PostContent = post_data[i].getString("post_content");
					String PostUse = "";
					// getString throws JSONException when a key is absent, which ends the parse
					// and keeps the posts added before that one; use is read only for coupons.
					if(type == couponFlag) {
						PostUse=post_data[i].getString("use");
					}
					String PostImage = post_data[i].getString("post_image");
					String PostDate = post_data[i].getString("post_date");
					String PostStart = post_data[i].getString("start");
					String PostEnd = post_data[i].getString("end");

					try {
						// Each value is URL-decoded as UTF-8, so "a+b%21" becomes "a b!". A
						// malformed escape throws IllegalArgumentException, which nothing here
						// catches, so the caller's loop calls the method again.
						String PostIdEC = URLDecoder.decode(PostId, "utf-8");
						PostIdArray.add(new String(PostIdEC));
						String PostTitleEC = URLDecoder.decode(PostTitle, "utf-8");
						PostTitleArray.add(new String(PostTitleEC));
						String PostContentEC = URLDecoder.decode(PostContent, "utf-8");
						PostContentArray.add(new String(PostContentEC));
						if(type == couponFlag) {
							String PostUseEC = URLDecoder.decode(PostUse, "utf-8");
							PostUseArray.add(new String(PostUseEC));
						}
						String PostImageEC = URLDecoder.decode(PostImage, "utf-8");
						PostImageArray.add(new String(PostImageEC));
						String PostDateEC = URLDecoder.decode(PostDate, "utf-8");
						PostDateArray.add(new String(PostDateEC));
						String PostStartEC = URLDecoder.decode(PostStart, "utf-8");
						PostStartArray.add(new String(PostStartEC));
						String PostEndEC = URLDecoder.decode(PostEnd, "utf-8");
						PostEndArray.add(new String(PostEndEC));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
			}

			// stringに変換
			String[] PostIdString = PostIdArray.toArray(new String[0]);
			String[] PostTitleString = PostTitleArray.toArray(new String[0]);
			String[] PostContentString = PostContentArray.toArray(new String[0]);
			String[] PostUseString = new String[15];
			if(type == couponFlag) {
				PostUseString = PostUseArray.toArray(new String[0]);
			}
			String[] PostImageString = PostImageArray.toArray(new String[0]);
			String[] PostDateString = PostDateArray.toArray(new String[0]);
			String[] PostStartString = PostStartArray.toArray(new String[0]);
			String[] PostEndString = PostEndArray.toArray(new String[0]);


			if(type == couponFlag) {
				couponIdArray = PostIdString;
				couponTitleArray = PostTitleString;
				couponContentArray = PostContentString;
				couponUseArray = PostUseString;
				couponImageArray = PostImageString;
				couponPostDateArray = PostDateString;
				couponStartArray = PostStartString;
				couponEndArray = PostEndString;
			}else if(type == imageFlag) {
				imageIdArray = PostIdString;
				imageTitleArray = PostTitleString;
				imageContentArray = PostContentString;
				imageImageArray = PostImageString;
				imagePostDateArray = PostDateString;
				imageStartArray = PostStartString;
				imageEndArray = PostEndString;
			}else if(type == customerFlag) {
				int len = PostIdString.length;
				// An empty customer response is replaced by one fixed record with post_id "1", so
				// the customer rows are never empty after a run.
				if(len == 0) {
					PostIdString = new String[]{"1"};
					PostTitleString = new String[]{"test"};
					PostContentString = new String[]{"test"};
					PostImageString = new String[]{"test"};
					PostDateString = new String[]{"2015.06.11"};
					PostStartString = new String[]{"2015.06.11"};
					PostEndString = new String[]{"2015.06.11"};
				}

				customerIdArray = PostIdString;
				customerTitleArray = PostTitleString;
				customerContentArray = PostContentString;
				customerImageArray = PostImageString;
				customerPostDateArray = PostDateString;
				customerStartArray = PostStartString;
				customerEndArray = PostEndString;
			}else{
				// Topics and any unrecognised type land here.
				newsIdArray = PostIdString;
				newsTitleArray = PostTitleString;
				newsContentArray = PostContentString;
				newsImageArray = PostImageString;
				newsPostDateArray = PostDateString;
				newsStartArray = PostStartString;
				newsEndArray = PostEndString;
			}
			return true;
		}

		/** setStampArray
		 */
		private boolean setStampArray(){
			/**
			* http_getの作成と送信
			*/
			String http_scheme = MainActivity.this.getString(R.string.http_scheme);
			// Fetches the stamp table for this device, passing the stamp_table_column and
			// stamp_table_row resource values with ascending order. It stores six parallel arrays
			// of the decoded stamp_no, row, column, get_flag, use_flag and use_display values. On
			// any failure the arrays are assigned with zero length, never left null.
			String jm_api_domain = MainActivity.this.getString(R.string.jm_api_domain);
			String jm_api_path = MainActivity.this.getString(R.string.jm_api_path);
			String shop_id = MainActivity.this.getString(R.string.shop_id);
			String device_type = MainActivity.this.getString(R.string.device_type);

			String device_token = getUserDeviceToken();

			String stamp_table_column = MainActivity.this.getString(R.string.stamp_table_column);
			String stamp_table_row = MainActivity.this.getString(R.string.stamp_table_row);
			String module_stamp_table = MainActivity.this.getString(R.string.module_stamp_table);

			// Uri.Builderを使ってURLを作成
			Uri.Builder builder = new Uri.Builder();
			builder.scheme(http_scheme);
			builder.authority(jm_api_domain);
			builder.path(jm_api_path);
			builder.appendQueryParameter("shop_id", shop_id);
			builder.appendQueryParameter("module", module_stamp_table);
			builder.appendQueryParameter("device_token", device_token);
			builder.appendQueryParameter("device_type", device_type);
			builder.appendQueryParameter("column", stamp_table_column);
			builder.appendQueryParameter("row", stamp_table_row);
			builder.appendQueryParameter("order", "asc");
			// Uriの作成
			String url_string = builder.toString();
			URL url = null;
			String articleText = null;


			try {
				// URL, HttpGetの作成
				url = new URL(url_string);
				HttpGetObject http_get = new HttpGetObject(url);

				//HttpGetの送信
				if (http_get.connect()) {
					//HttpGetの結果からテキストを取得
					articleText = http_get.getString();
				} else {
					// 通信失敗
					Log.d("http_connection_error", "接続エラーURL: " + url);
				}
			} catch (MalformedURLException e) {
			}

			/**
			* テキストをオブジェクトにパース
			*/
			// パース済み配列の作成
			List<String> stampNoArray = new ArrayList<String>();
			List<String> stampRowArray = new ArrayList<String>();
			List<String> stampColumnArray = new ArrayList<String>();
			List<String> stampGetFlagArray = new ArrayList<String>();
			List<String> stampUseFlagArray = new ArrayList<String>();
			// These locals shadow the fields of the same name; the this-qualified assignments
			// below are what publish the results.
			List<String> stampUseDisplay = new ArrayList<String>();

			// パース用オブジェクトの作成
			try {
				// 通信失敗時は空文字としてJSONExceptionで扱う
				JSONObject jsonObj = new JSONObject(articleText != null ? articleText : "");
				// Nodeから配列を取得
				JSONArray data_array = jsonObj.getJSONObject("response").getJSONArray("data");

				JSONObject[] post_data = new JSONObject[data_array.length()];
				for(int i=0; i < post_data.length; i++) {
					post_data[i] = data_array.getJSONObject(i);
				}

				// 配列からパース
				for (int i = 0; i < post_data.length; i++) {

					String stampNo = post_data[i].getString("stamp_no");
					String tableRow = post_data[i].getString("row");
					String tableColumn = post_data[i].getString("column");
					String get_flag = post_data[i].getString("get_flag");
					String usePostFlag = post_data[i].getString("use_flag");
					String use_display = post_data[i].getString("use_display");

					try {
						String stampNoEC = URLDecoder.decode(stampNo, "utf-8");
						stampNoArray.add(new String(stampNoEC));
						String tableRowEC = URLDecoder.decode(tableRow, "utf-8");
						stampRowArray.add(new String(tableRowEC));
						String tableColumnEC = URLDecoder.decode(tableColumn, "utf-8");
						stampColumnArray.add(new String(tableColumnEC));
						String get_flagEC = URLDecoder.decode(get_flag, "utf-8");
						stampGetFlagArray.add(new String(get_flagEC));
						String usePostFlagEC = URLDecoder.decode(usePostFlag, "utf-8");
						stampUseFlagArray.add(new String(usePostFlagEC));
						String use_display_EC = URLDecoder.decode(use_display, "utf-8");
						stampUseDisplay.add(new String(use_display_EC));
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
			}

			// stringに変換
			this.stampNoArray = stampNoArray.toArray(new String[0]);
			this.stampRowArray = stampRowArray.toArray(new String[0]);
			this.stampColumnArray = stampColumnArray.toArray(new String[0]);
			this.stampGetFlagArray = stampGetFlagArray.toArray(new String[0]);
			this.stampUseFlagArray = stampUseFlagArray.toArray(new String[0]);
			this.stampUseDisplayArray = stampUseDisplay.toArray(new String[0]);

			return true;
		}

		/** getUserDeviceToken
		 * @input   use sqlite
		 * @return  device_token [String]
		 **/
		private String getUserDeviceToken(){
			//SQLiteDatabaseのインスタンスを生成
			SQLiteDBHelper dbHelper = null;
			// Opens its own helper and closes the database in finally. Returns the second column
			// of SQLiteDBHelper.COLUMN_LIST_USER from tblWishLtdUser, or an empty string when
			// there is no row or any step fails; a failed open leaves db null, and the query then
			// throws into the empty catch.
			SQLiteDatabase db = null;
			String DeviceToken = "";

			try{
				// DBHelperオブジェクトの生成
				dbHelper = new SQLiteDBHelper(MainActivity.this);
				db = dbHelper.getReadableDatabase();
			}catch(Exception e){
			}

			Cursor cursor = null;

			try{
				// デバイストークンを検索
				cursor = db.query(
						"tblWishLtdUser",
						SQLiteDBHelper.COLUMN_LIST_USER,
						"",
						null,
						null,
						null,
						null
				);

				// Each row overwrites DeviceToken, so the last row read wins.
				while(cursor.moveToNext()){
					DeviceToken = new String(cursor.getString(1));
				}
			}catch(Exception e){
			}finally{
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
			}

			return DeviceToken;
		}

		/**
		 * setStampPoint function
		 */
		private boolean setStampPoint(){
			/**
			 * http_getの作成と送信
			 */
			String http_scheme = MainActivity.this.getString(R.string.http_scheme);
			// Requests the stamp point module for this device and sets stampActivePoint from the
			// response. Every element of response.data overwrites the value, so two rows carrying
			// 3 and 5 give 5; an empty or unparsable response leaves the previous value, initially
			// "0".
			String jm_api_domain = MainActivity.this.getString(R.string.jm_api_domain);
			String jm_api_path = MainActivity.this.getString(R.string.jm_api_path);
			String shop_id = MainActivity.this.getString(R.string.shop_id);
			String device_type = MainActivity.this.getString(R.string.device_type);

			String device_token = getUserDeviceToken();

			String module_stamp_points = MainActivity.this.getString(R.string.module_stamp_points);

			// Uri.Builderを使ってURLを作成
			Uri.Builder builder = new Uri.Builder();
			builder.scheme(http_scheme);
			builder.authority(jm_api_domain);
			builder.path(jm_api_path);
			builder.appendQueryParameter("shop_id", shop_id);
			builder.appendQueryParameter("module", module_stamp_points);
			builder.appendQueryParameter("device_token", device_token);
			builder.appendQueryParameter("device_type", device_type);

			// Uriの作成
			String url_string = builder.toString();
			URL url = null;
			String articleText = null;

			try {
				// URL, HttpGetの作成
				url = new URL(url_string);
				HttpGetObject http_get = new HttpGetObject(url);

				//HttpGetの送信
				if (http_get.connect()) {
					//HttpGetの結果からテキストを取得
					articleText = http_get.getString();
				} else {
					// 通信失敗
					Log.d("http_connection_error", "接続エラーURL: " + url);
				}
			} catch (MalformedURLException e) {
			}

			try {
				// 通信失敗時は空文字としてJSONExceptionで扱う
				JSONObject jsonObj = new JSONObject(articleText != null ? articleText : "");
				// Nodeから配列を取得
				JSONArray data_array = jsonObj.getJSONObject("response").getJSONArray("data");

				JSONObject[] post_data = new JSONObject[data_array.length()];
				for(int i=0; i < post_data.length; i++) {
					post_data[i] = data_array.getJSONObject(i);
				}

				// 配列からパース
				for (int i = 0; i < post_data.length; i++) {
					String StampPoint = post_data[i].getString("stamp_points");
					try {
						stampActivePoint = URLDecoder.decode(StampPoint, "utf-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			} catch (JSONException e) {
			}

			return true;
		}


		/**
		 * Runs on the UI thread after doInBackground. When the "0" resource disables prompting, it
		 * opens HomeTopActivity. If the user already denied permissions during loading, it clears
		 * the flag and opens it without asking. Otherwise RequestPermission either opens it at
		 * once or shows the permission dialog.
		 */
		@Override
		protected void onPostExecute(String msg) {
			// ProgressDialogを非表示
			if (this.m_ProgressDialog != null && this.m_ProgressDialog.isShowing()){
				this.m_ProgressDialog.dismiss();
			}
			if(MainActivity.this.getString(R.string.request_permission_enable).equals("0")) {
				Intent intent = new Intent(MainActivity.this, HomeTopActivity.class);
				MainActivity.this.startActivity(intent);
			}else if(PERMISSON_FLAG == 1){
				PERMISSON_FLAG = 0;
				Intent intent = new Intent(MainActivity.this, HomeTopActivity.class);
				MainActivity.this.startActivity(intent);
			}else{
				RequestPermission();
			}
		}

		/**
		 * Only dismisses the dialog; no activity is started when the task is cancelled.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			// ProgressDialogを非表示
			if (this.m_ProgressDialog != null && this.m_ProgressDialog.isShowing()){
				this.m_ProgressDialog.dismiss();
			}
		}
	}

    /**
	 *
	 * ショートカット作成
	 *
	 */
    private void makeShortCut() {
		// ショートカットの起動インテントを作成
		Intent shortcutIntent = new Intent("android.intent.action.VIEW");
        // Asks the launcher by broadcast to add a home-screen shortcut that opens this activity,
        // titled with app_name_short and using ic_launcher as its icon.
        shortcutIntent.setClassName(this, MainActivity.class.getName());

		// 起動インテント、アイコン、タイトルを指定してショートカットの作成要求を出します
		Intent intent = new Intent();
		intent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
		intent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name_short));
		intent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(this, R.drawable.ic_launcher));

		// ショートカットの作成を要求します
		intent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		// Set to false so the launcher is asked not to add a second copy of the same shortcut.
		intent.putExtra("duplicate", false);
		sendBroadcast(intent);
	}

}
