/*
 * Fetches customer-attribute definitions from the shop API and sends the filled-in values back.
 * onCreate starts getAttribute, which replaces the two definition tables only when the fetch
 * parses cleanly, then calls setAttributeForm on the UI thread. setAttributeForm fills the three
 * parallel definition lists and optionValueMap, and registerAttribute and putAttribute read these
 * later by index and by key. Both tasks build their requests through getApiBuilder, httpGet and
 * getOkResponse. Success needs a status of "ok"; the customer info table is then rewritten, the
 * flag is set and the screen finishes.
 */
package com.solrovan.trendmake;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * お客様属性登録画面
 * The shop's attribute definitions are fetched and kept in tblAppManasysAttributeList and
 * tblAppManasysAttributeSelectOption; the form has one input per attribute. Registered values are
 * kept in tblAppManasysCustomerInfo, and isSet in the check_flag prefs lets the stamp card's
 * collect button through.
 */
public class CustomerAttributeActivity extends Activity {

	// 属性定義（画面の並び順）
	private List<String> attributeKeyList = new ArrayList<String>();
	/**
	 * The key, type and name lists are parallel: index i in each describes the i-th input of the
	 * form. They are therefore always cleared and appended together.
	 */
	private List<String> attributeTypeList = new ArrayList<String>();
	private List<String> attributeNameList = new ArrayList<String>();
	// 選択肢の値（属性キーごと、Spinnerの並び順。先頭は未選択の""）
	private Map<String, List<String>> optionValueMap = new HashMap<String, List<String>>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.customer_attribute);

		// 登録ボタン
		Button registerBtn = (Button) findViewById(R.id.attribute_register);
		registerBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				registerAttribute();
			}
		});

		// 属性定義の取得（取得後に入力欄を作成）
		new getAttribute().execute();
	}

	/**
	 * Builds one input per stored attribute: an EditText for "text", a Spinner of the options for
	 * "select", each filled with the value stored in tblAppManasysCustomerInfo. The attribute key
	 * is the input's tag.
	 */
	private void setAttributeForm() {
		LinearLayout form = (LinearLayout) findViewById(R.id.attribute_form);
		// The views and every list are reset together, so rebuilding the form cannot leave indexes
		// pointing at old inputs.
		form.removeAllViews();
		attributeKeyList.clear();
		attributeTypeList.clear();
		attributeNameList.clear();
		optionValueMap.clear();

		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = new SQLiteDBHelper(this).getReadableDatabase();

			// 登録済みの値
			Map<String, String> storedValues = new HashMap<String, String>();
			// This maps attribute key to stored value. If a key appears twice, the later row wins.
			cursor = db.query("tblAppManasysCustomerInfo", SQLiteDBHelper.COLUMN_LIST_CUSTOMER_INFO, null, null, null, null, null);
			while (cursor.moveToNext()) {
				storedValues.put(cursor.getString(1), cursor.getString(2));
			}
			cursor.close();

			// Ordering by _id keeps the definitions in insertion order, which is the order of the
			// API's data array.
			cursor = db.query("tblAppManasysAttributeList", SQLiteDBHelper.COLUMN_LIST_ATTRIBUTE_LIST, null, null, null, null, "_id");
			while (cursor.moveToNext()) {
				String type = cursor.getString(2);
				String key = cursor.getString(3);
				String name = cursor.getString(4);
				// An attribute with no stored value starts empty, or on the placeholder entry if
				// it is a select.
				String value = storedValues.containsKey(key) ? storedValues.get(key) : "";

				TextView label = new TextView(this);
				label.setText(name);
				form.addView(label);

				View input;
				if ("select".equals(type)) {
					List<String> optionValues = new ArrayList<String>();
					List<String> optionNames = new ArrayList<String>();
					// Index 0 is a placeholder whose value is "". Leaving a spinner on it
					// therefore counts as empty in registerAttribute.
					optionValues.add("");
					optionNames.add("選択してください");
					String[] param = { key };
					Cursor option = db.query("tblAppManasysAttributeSelectOption", SQLiteDBHelper.COLUMN_LIST_ATTRIBUTE_SELECT_OPTION,
							"attribute_key=?", param, null, null, "_id");
					while (option.moveToNext()) {
						optionValues.add(option.getString(2));
						optionNames.add(option.getString(3));
					}
					option.close();

					Spinner spinner = new Spinner(this);
					spinner.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, optionNames));
					// indexOf gives -1 when the stored value is not among the options, and max
					// turns that into the placeholder. For example, with options "", "10", "20"
					// and a stored "20", the spinner opens at position 2.
					spinner.setSelection(Math.max(optionValues.indexOf(value), 0));
					optionValueMap.put(key, optionValues);
					input = spinner;
				} else {
					EditText edit = new EditText(this);
					edit.setText(value);
					input = edit;
				}
				// registerAttribute finds each input by this tag. Labels carry no tag, so they are
				// never matched.
				input.setTag(key);
				form.addView(input);

				attributeKeyList.add(key);
				attributeTypeList.add(type);
				attributeNameList.add(name);
			}
		} catch (Exception e) {
		} finally {
			// Closes whichever cursor is current; the customer-info cursor was already closed
			// before the variable was reused.
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
	}

	/**
	 * An attribute left empty stops the registration with a toast; else the values are sent.
	 */
	private void registerAttribute() {
		LinearLayout form = (LinearLayout) findViewById(R.id.attribute_form);
		Map<String, String> values = new LinkedHashMap<String, String>();
		// The definitions are walked in form order, and the LinkedHashMap keeps that order for the
		// query parameters putAttribute adds.
		for (int i = 0; i < attributeKeyList.size(); i++) {
			String key = attributeKeyList.get(i);
			View input = form.findViewWithTag(key);
			String value;
			if (input instanceof Spinner) {
				// The spinner position is mapped back through optionValueMap to the option value,
				// so position 0 yields "".
				value = optionValueMap.get(key).get(((Spinner) input).getSelectedItemPosition());
			} else {
				value = ((EditText) input).getText().toString();
			}
			// Checking stops at the first empty value. The toast names that attribute's label, and
			// no request is sent.
			if (value.length() == 0) {
				Toast.makeText(this, getString(R.string.attribute_empty_message, attributeNameList.get(i)), Toast.LENGTH_LONG).show();
				return;
			}
			values.put(key, value);
		}
		// Execution only gets here when every attribute has a non-empty value in values.
		new putAttribute(values).execute();
	}

	// APIのURL（共通部分）
	private Uri.Builder getApiBuilder(String module) {
		// Every request carries shop_id, module, device_token and device_type. Callers then append
		// their own parameters to the returned builder.
		Uri.Builder builder = new Uri.Builder();
		builder.scheme(getString(R.string.http_scheme));
		builder.authority(getString(R.string.jm_api_domain));
		builder.path(getString(R.string.jm_api_path));
		builder.appendQueryParameter("shop_id", getString(R.string.shop_id));
		builder.appendQueryParameter("module", module);
		// The token is read from the database each time the builder is built, so this call is made
		// inside doInBackground and not on the UI thread.
		builder.appendQueryParameter("device_token", getUserDeviceToken());
		builder.appendQueryParameter("device_type", getString(R.string.device_type));
		return builder;
	}

	// HttpGetの送信（失敗時はnull）
	private String httpGet(Uri.Builder builder) {
		String articleText = null;
		try {
			URL url = new URL(builder.toString());
			HttpGetObject http_get = new HttpGetObject(url);
			// connect() returns false on any status other than 200 and on I/O errors. articleText
			// then stays null.
			if (http_get.connect()) {
				articleText = http_get.getString();
			} else {
				// 通信失敗（端末トークンを含むクエリは出力しない）
				Log.d("http_connection_error", "接続エラーURL: " + url.getHost() + url.getPath());
			}
		} catch (MalformedURLException e) {
		}
		// The result is null on a failed connection or a malformed URL, and the response body
		// otherwise.
		return articleText;
	}

	// レスポンスのresponse部分（通信失敗・status が ok 以外は JSONException）
	private JSONObject getOkResponse(String articleText) throws JSONException {
		// A missing response is turned into the same exception as a bad status, so callers handle
		// both with one catch.
		if (articleText == null) {
			throw new JSONException("no response");
		}
		// The body must have the shape {"response": {"status": ..., ...}}; a missing key also
		// throws JSONException.
		JSONObject response = new JSONObject(articleText).getJSONObject("response");
		if (!"ok".equals(response.getString("status"))) {
			throw new JSONException("status " + response.getString("status"));
		}
		return response;
	}

	private static String decode(String value) throws UnsupportedEncodingException {
		// Percent escapes are read as UTF-8 bytes, and "+" becomes a space.
		return URLDecoder.decode(value, "utf-8");
	}

	// デバイストークンを取得する
	private String getUserDeviceToken() {
		String deviceToken = "";
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = new SQLiteDBHelper(this).getReadableDatabase();
			// The empty selection returns every row. The loop keeps the last row's token, and the
			// result is "" when the table has no rows.
			cursor = db.query("tblWishLtdUser", SQLiteDBHelper.COLUMN_LIST_USER, "", null, null, null, null);
			while (cursor.moveToNext()) {
				deviceToken = new String(cursor.getString(1));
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
		return deviceToken;
	}

	/**
	 * Fetches the attribute definitions and rebuilds the two definition tables from them. A failed
	 * fetch keeps the stored rows as they were. The form is built from the tables afterwards.
	 */
	public class getAttribute extends AsyncTask<String, Void, String> {

		public ProgressDialog m_ProgressDialog;

		@Override
		protected void onPreExecute() {
			m_ProgressDialog = new ProgressDialog(CustomerAttributeActivity.this);
			m_ProgressDialog.setMessage(getString(R.string.loading_message));
			m_ProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			// The network call and the table rewrite both run on the background thread.
			String articleText = httpGet(getApiBuilder(getString(R.string.module_attribute_list)));

			List<ContentValues> attributeValues = new ArrayList<ContentValues>();
			List<ContentValues> optionValues = new ArrayList<ContentValues>();
			try {
				// Every entry is parsed into lists before the database is touched. A JSON or
				// decoding error returns early, so the stored definitions survive a failed fetch.
				JSONArray data_array = getOkResponse(articleText).getJSONArray("data");
				for (int i = 0; i < data_array.length(); i++) {
					JSONObject post_data = data_array.getJSONObject(i);
					String key = decode(post_data.getString("attribute_key"));
					ContentValues attribute = new ContentValues();
					attribute.put("attribute_base_id", decode(post_data.getString("attribute_base_id")));
					attribute.put("attribute_type", decode(post_data.getString("attribute_type")));
					attribute.put("attribute_key", key);
					attribute.put("attribute_name", decode(post_data.getString("attribute_name")));
					attributeValues.add(attribute);

					// Each option row carries its attribute's key, which is what setAttributeForm
					// filters options by.
					JSONArray option_array = post_data.getJSONArray("options");
					for (int j = 0; j < option_array.length(); j++) {
						ContentValues option = new ContentValues();
						option.put("attribute_key", key);
						option.put("option_value", decode(option_array.getJSONObject(j).getString("option_value")));
						option.put("option_name", decode(option_array.getJSONObject(j).getString("option_name")));
						optionValues.add(option);
					}
				}
			} catch (JSONException e) {
				return null;
			} catch (UnsupportedEncodingException e) {
				return null;
			}

			// 属性定義テーブル再構築
			SQLiteDatabase db = SQLiteDBHelper.getInstance(CustomerAttributeActivity.this).getWritableDatabase();
			// An empty where clause deletes every row. Both tables are emptied before the inserts,
			// so definitions the server has dropped do not linger.
			db.delete("tblAppManasysAttributeList", "", null);
			db.delete("tblAppManasysAttributeSelectOption", "", null);
			for (ContentValues attribute : attributeValues) {
				db.insert("tblAppManasysAttributeList", null, attribute);
			}
			for (ContentValues option : optionValues) {
				db.insert("tblAppManasysAttributeSelectOption", null, option);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String msg) {
			if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
				m_ProgressDialog.dismiss();
			}
			// The form is built from the tables whether or not the fetch worked, so a failure
			// shows the previously stored definitions, or an empty form if there are none.
			setAttributeForm();
		}
	}

	/**
	 * Sends the values with the device token. On status "ok" the customer info table is replaced
	 * by them, isSet is set and the screen finishes with RESULT_OK.
	 */
	public class putAttribute extends AsyncTask<String, Void, String> {

		public ProgressDialog m_ProgressDialog;
		private Map<String, String> values;
		/**
		 * This flag is set in doInBackground and read in onPostExecute, which AsyncTask runs only
		 * after the background step has finished.
		 */
		private boolean registered = false;

		public putAttribute(Map<String, String> values) {
			this.values = values;
		}

		@Override
		protected void onPreExecute() {
			m_ProgressDialog = new ProgressDialog(CustomerAttributeActivity.this);
			m_ProgressDialog.setMessage(getString(R.string.loading_message));
			m_ProgressDialog.show();
		}

		@Override
		protected String doInBackground(String... params) {
			Uri.Builder builder = getApiBuilder(getString(R.string.module_attribute_register));
			for (Map.Entry<String, String> value : values.entrySet()) {
				// Each attribute is added as its own query parameter next to the common ones, for
				// example gender=1, age=20 and area set to the typed text.
				builder.appendQueryParameter(value.getKey(), value.getValue());
			}
			try {
				// A null body and a status other than "ok" both end here, and registered stays
				// false.
				getOkResponse(httpGet(builder));
			} catch (JSONException e) {
				return null;
			}
			registered = true;

			// 顧客情報テーブル再構築
			SQLiteDatabase db = SQLiteDBHelper.getInstance(CustomerAttributeActivity.this).getWritableDatabase();
			// The local table is replaced only after the server has accepted the values, one row
			// per attribute in form order.
			db.delete("tblAppManasysCustomerInfo", "", null);
			for (int i = 0; i < attributeKeyList.size(); i++) {
				ContentValues insert_value = new ContentValues();
				insert_value.put("attribute_key", attributeKeyList.get(i));
				// values holds every key, because registerAttribute starts this task only when no
				// attribute is empty.
				insert_value.put("attribute_value", values.get(attributeKeyList.get(i)));
				insert_value.put("attribute_type", attributeTypeList.get(i));
				insert_value.put("attribute_name", attributeNameList.get(i));
				db.insert("tblAppManasysCustomerInfo", null, insert_value);
			}
			return null;
		}

		@Override
		protected void onPostExecute(String msg) {
			if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
				m_ProgressDialog.dismiss();
			}
			if (registered) {
				// 登録済み（スタンプを貯められる）
				SharedPreferences.Editor editor = getSharedPreferences("check_flag", MODE_PRIVATE).edit();
				editor.putBoolean("isSet", true);
				editor.commit();
				// RESULT_OK tells the calling screen that registration happened.
				setResult(RESULT_OK);
				finish();
			} else {
				// On failure the screen stays open with the entered values, so the user can send
				// them again.
				Toast.makeText(CustomerAttributeActivity.this, getString(R.string.error_message), Toast.LENGTH_LONG).show();
			}
		}
	}
}
