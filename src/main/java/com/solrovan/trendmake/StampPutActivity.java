/*
 * Runs a camera screen that reads QR codes and turns a recognised code into a stamp on the user's
 * card through an HTTP API. Each preview frame goes to _previewCallback, which decodes it with
 * ZXing and compares the text to the stamp_qr_string resource, bare or followed by "_1" up to "_"
 * + STAMP_QR_MAX. A match that passes the network check starts executePutStamp, which sends the
 * stamp request. Only when the server answers "ok" does the task fetch the stamp table and point
 * total, rewrite the two local SQLite tables and open StampTableActivity. The static mToast is a
 * one-shot guard shared by the callback and the task, and read_stamp_cnt carries the scanned count
 * from the callback to the request; a footer of navigation buttons and an unread-topics badge,
 * counted from SQLite rows and the "read_info" preferences, complete the screen.
 */
package com.solrovan.trendmake;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ChecksumException;
import com.google.zxing.FormatException;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Reader;
import com.google.zxing.common.HybridBinarizer;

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

public class StampPutActivity extends Activity implements Callback, OnClickListener, AutoFocusCallback {
    /**
     * Four posture codes stored in mOrientation; onGetOrientation picks one from the display
     * rotation and changeRotation maps it to a preview angle in mDegree.
     */
    private static final int ORIENTATION_PORTRAIT_NORMAL = 1;
    private static final int ORIENTATION_PORTRAIT_INVERTED = 2;
    private static final int ORIENTATION_LANDSCAPE_NORMAL = 3;
    private static final int ORIENTATION_LANDSCAPE_INVERTED = 4;

    private static final String TAG = "ZXingTest";

    /**
     * Parallel arrays filled by setArticleArray, where index i of the title array and of the
     * post-date array come from the same topic row; TopicsInfoSetting joins each pair into a
     * preferences key. Both stay null until a read succeeds.
     */
    String[] topicsTitleArray;
    String[] topicsPostDateArray;

    /**
     * Angle in degrees passed to Camera.setDisplayOrientation in surfaceCreated and
     * surfaceChanged. It stays 90 until changeRotation stores 0, 180 or 270, and a new value
     * reaches the preview only the next time one of those two callbacks runs.
     */
    private int mDegree = 90;

    /**
     * Holds one of the ORIENTATION_ codes, or -1 before any has been assigned; since -1 equals
     * none of them, the first call that assigns a code always sees a change and calls
     * changeRotation.
     */
    private int mOrientation = -1;

    private Camera mCamera;
    private SurfaceView mSurfaceView;
    /**
     * Highest suffix accepted after the base QR text; with 2, only "_1" and "_2" map to a stamp
     * count.
     */
    private static final int STAMP_QR_MAX = 2;
    /**
     * Stamp count of the last matching scan, sent as the stamp_cnt query parameter. The preview
     * callback writes it before calling execute, and putStamp reads it later on the worker thread.
     */
    private int read_stamp_cnt = 0;

    /**
     * This is static, so it is shared by every instance of the activity. onCreate and onResume
     * clear it, which re-enables the one-shot toasts.
     */
    private static Toast mToast;
    private AlertDialog mDialog;

    /**
     * Builds the screen once: layout, unread badge, preview surface and footer. The camera is not
     * opened here; that happens in surfaceCreated, which reaches this activity through the holder
     * callback registered in onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stamp_put);
        read_stamp_cnt = 1;

        // Reads the topics from SQLite and sets the unread badge; onRestart repeats this so the
        // badge is recounted when the user comes back to this screen.
        TopicsInfoSetting();

        mToast = null;

        mSurfaceView = (SurfaceView) findViewById(R.id.preview_view);
        mSurfaceView.setOnClickListener(this);

        mDialog = new AlertDialog.Builder(this)
            .setCancelable(false)
            .setPositiveButton("Yes", null)
            .create();

        // ホームボタン
        ImageButton bttnHome = (ImageButton) findViewById(R.id.top_footer_btn_home);
        // Each footer button starts its target activity without calling finish, so this screen
        // stays on the back stack behind it.
        bttnHome.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // ホーム画面表示
                Intent intent=new Intent(StampPutActivity.this,HomeTopActivity.class);
                startActivity(intent);
            }
        });

        // 話題ボタン
        ImageButton bttnTopics = (ImageButton) findViewById(R.id.top_footer_btn_topics);
        bttnTopics.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // 話題一覧画面表示
                Intent intent=new Intent(StampPutActivity.this,TopicsListActivity.class);
                startActivity(intent);
            }
        });

        // 印刷クーポンボタン
        ImageButton bttnCoupon = (ImageButton) findViewById(R.id.top_footer_btn_coupon);
        bttnCoupon.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // クーポン画面表示
                Intent intent=new Intent(StampPutActivity.this,CouponActivity.class);
                startActivity(intent);
            }
        });

        // スタンプカードボタン
        ImageButton bttnStamp = (ImageButton) findViewById(R.id.top_footer_btn_stamp);
        bttnStamp.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // スタンプカード画面表示
                Intent intent=new Intent(StampPutActivity.this,StampTableActivity.class);
                startActivity(intent);
            }
        });

        // サイトボタン
        ImageButton bttnSite = (ImageButton) findViewById(R.id.top_footer_btn_site);
        bttnSite.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // サイト画面表示
                Intent intent=new Intent(StampPutActivity.this,HomePageActivity.class);
                startActivity(intent);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        mSurfaceView.getHolder().addCallback(this);
        // Back on this screen, the next scan shows its result again.
        mToast = null;

        // パーミッションが無ければ終了
        if(
            ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                + ContextCompat.checkSelfPermission(this, android.Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED
        ) {
            // checkSelfPermission gives PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1), so the
            // sum is 0 only when both storage and camera are granted. One denial gives -1 and two
            // give -2, and either closes the screen.
            finish();
        }
    }

    /**
     * Opens camera id 0 and binds it to the preview surface; the preview itself starts in
     * surfaceChanged. If setPreviewDisplay throws, the error is only printed and mCamera stays
     * open.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        mCamera = Camera.open(0);

        mCamera.setDisplayOrientation(mDegree);
        try {
            mCamera.setPreviewDisplay(holder);
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches the frame callback, then applies focus mode, orientation and preview size before
     * startPreview; because the callback is attached here, each surface change also resumes
     * decoding after a matched scan detached it.
     */
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        mCamera.setPreviewCallback(_previewCallback);
        Camera.Parameters params = mCamera.getParameters();
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Continuous-picture focus is used above API 14 and plain auto focus below that.
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
        }
        else {
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        mCamera.setDisplayOrientation(mDegree);
        // Takes the first entry of the supported list rather than matching the surface size w x h.
        // The preview callback reads the size back from the parameters on every frame, so decoding
        // uses whatever size is set here.
        Camera.Size size = params.getSupportedPreviewSizes().get(0);
        params.setPreviewSize(size.width, size.height);
        mCamera.setParameters(params);
        mCamera.startPreview();
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        // The callback is removed before release so no frame is delivered to a released camera.
        mCamera.setPreviewCallback(null);
        mCamera.release();
        mCamera = null;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Called for each preview frame while attached. Text decoded from a frame leads to one of
     * three outcomes: a stamp request, a network error toast, or closing the screen for an
     * unrecognised code; each outcome except the stamp request ends with finish.
     */
    private PreviewCallback _previewCallback = new PreviewCallback() {
        public void onPreviewFrame(byte[] data, Camera camera) {
            // The size is read per frame so the luminance source matches the buffer. In the
            // default NV21 preview format the first width*height bytes are the luminance plane
            // that PlanarYUVLuminanceSource reads; the crop spans the whole frame, and false
            // leaves the image unmirrored.
            Camera.Size size = camera.getParameters().getPreviewSize();

            PlanarYUVLuminanceSource _source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false);
            BinaryBitmap _bitmap = new BinaryBitmap(new HybridBinarizer(_source));

            // A new MultiFormatReader without hints is built per frame, so it tries every format
            // it supports, not only QR.
            Reader _reader = new MultiFormatReader();
            try {
                // decode throws NotFoundException for frames without a readable code; the empty
                // catch blocks at the end let such frames, and checksum or format failures, pass
                // silently so the next frame simply tries again.
                String strValue = _reader.decode(_bitmap).getText();

                // 末尾の "_番号" からスタンプ数を決める
                String valueCompare = getString(R.string.stamp_qr_string);
                // The loop looks for the base text plus "_1" through "_" + STAMP_QR_MAX. On a
                // match it sets valueCompare to the full text and uses the suffix as the stamp
                // count. For example, "<base>_2" sends 2. "<base>_3" matches nothing, so the check
                // below fails and the activity finishes. The bare base text with no suffix also
                // passes the check below, and then the count stays 1.
                read_stamp_cnt = 1;
                for (int i=1; i<=STAMP_QR_MAX; i++) {
                    if (strValue.equals(valueCompare + "_" + i)) {
                        valueCompare = valueCompare + "_" + i;
                        read_stamp_cnt = i;
                        break;
                    }
                }

                if (valueCompare.equals(strValue)) {
                    // ネットワーク接続確認
                    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo ni = cm.getActiveNetworkInfo();
                    String stringNetError = getString(R.string.no_network_message);
                    // getActiveNetworkInfo returns null when no network is active. That case and a
                    // present but unconnected network show the same message, told apart only by
                    // one or two exclamation marks, and both close the screen without contacting
                    // the server.
                    if (ni == null) {
                        Toast toast = Toast.makeText(StampPutActivity.this, stringNetError + "!", Toast.LENGTH_LONG);
                        toast.show();
                        finish();
                        return;
                    }
                    else if (ni.isConnected()) {
                        // Success
                    } else {
                        Toast toast = Toast.makeText(StampPutActivity.this, stringNetError + "!!", Toast.LENGTH_LONG);
                        toast.show();
                        finish();
                        return;
                    }

                    // StampLTD post
                    // One request a scan: later frames of the same code are not decoded until
                    // surfaceChanged sets the callback again, when the screen shows once more.
                    camera.setPreviewCallback(null);
                    try {
                        // The task is started from this callback, which runs on the thread that
                        // opened the camera; surfaceCreated runs on the main thread, where
                        // AsyncTask.execute must be called. The catch covers failures in creating
                        // or starting the task, not failures of the request, which the task
                        // reports itself.
                        executePutStamp eS = new executePutStamp(strValue);
                        eS.execute();
                    } catch (Exception e) {
                        String stringErr = getString(R.string.error_message);
                        Toast toast = Toast.makeText(StampPutActivity.this, stringErr, Toast.LENGTH_LONG);
                        toast.show();
                        finish();
                        return;
                    }
                }
                else {
                    // 意味のないQRコードを読み取った場合
                    if (mToast == null) {
                        // The toast shows only while mToast is null, so repeated unrecognised
                        // codes before the next onResume produce at most one toast; the finish
                        // call after this block closes the screen either way.
                        String stringPutQr = getString(R.string.stamp_put_qr);
                        mToast = Toast.makeText(StampPutActivity.this, stringPutQr, Toast.LENGTH_LONG);
                        mToast.show();

                        // 終了
                        finish();
                    }

                    // 終了
                    finish();
                }
            }
            catch (NotFoundException e) {
            }
            catch (ChecksumException e) {
            }
            catch (FormatException e) {
            }
        }
    };
    // カメラ画面の回転
    public void onGetOrientation() {
        // Classifies the current display rotation into one of the ORIENTATION_ codes. The previous
        // code is kept in a local so changeRotation runs only when the classification changes.
        WindowManager mWindowManager = getWindowManager();
        int rotation = mWindowManager.getDefaultDisplay().getRotation();

        int Orientation = mOrientation;

        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The outer test splits on whether the display is at ROTATION_0 or ROTATION_180; each half
        // assigns the four codes in its own pattern, comparing the same rotation value against
        // degree bounds.
        if (display.getOrientation() == Surface.ROTATION_0 || display.getOrientation() == Surface.ROTATION_180) {
            if (rotation < 315 && rotation >= 45) {
                if (rotation < 315 && rotation >= 225) {
                    if (mOrientation != ORIENTATION_PORTRAIT_INVERTED) {
                        mOrientation = ORIENTATION_PORTRAIT_INVERTED;
                    }
                } else if (rotation < 225 && rotation >= 135) {
                    if (mOrientation != ORIENTATION_LANDSCAPE_INVERTED) {
                        mOrientation = ORIENTATION_LANDSCAPE_INVERTED;
                    }
                } else if (rotation < 135 && rotation > 45) {
                    if (mOrientation != ORIENTATION_PORTRAIT_NORMAL) {
                        mOrientation = ORIENTATION_PORTRAIT_NORMAL;
                    }
                }
            } else if (mOrientation != ORIENTATION_LANDSCAPE_NORMAL) {
                mOrientation = ORIENTATION_LANDSCAPE_NORMAL;
            }
        } else {
            if (rotation < 315 && rotation >= 45) {
                if (rotation < 315 && rotation >= 225) {
                    if (mOrientation != ORIENTATION_LANDSCAPE_NORMAL) {
                        mOrientation = ORIENTATION_LANDSCAPE_NORMAL;
                    }
                } else if (rotation < 225 && rotation >= 135) {
                    if (mOrientation != ORIENTATION_PORTRAIT_INVERTED) {
                        mOrientation = ORIENTATION_PORTRAIT_INVERTED;
                    }
                } else if (rotation < 135 && rotation > 45) {
                    if (mOrientation != ORIENTATION_LANDSCAPE_INVERTED) {
                        mOrientation = ORIENTATION_LANDSCAPE_INVERTED;
                    }
                }
            } else if (mOrientation != ORIENTATION_PORTRAIT_NORMAL) {
                mOrientation = ORIENTATION_PORTRAIT_NORMAL;
            }
        }

        // Passes the new code and the previous one; the angle chosen depends on the new code and
        // the current display rotation.
        if (Orientation != mOrientation) {
            changeRotation(mOrientation, Orientation);
        }
    }

    /**
     * Maps a posture code to a preview angle, using the display rotation to choose between two
     * angles for three of the codes. It only updates mDegree and logs, so the camera applies the
     * angle at its next surfaceCreated or surfaceChanged.
     */
    private void changeRotation(int rotateUnit, int preRotateUnit) {
        WindowManager mWindowManager = getWindowManager();
        Display mDisplay = mWindowManager.getDefaultDisplay();
        int mRotation = mDisplay.getRotation();
        // Worked cases: LANDSCAPE_NORMAL at ROTATION_0 stores 90 and at any other rotation 270;
        // PORTRAIT_NORMAL stores 180 only at ROTATION_270, else 0; PORTRAIT_INVERTED stores 0 only
        // at ROTATION_90, else 180; LANDSCAPE_INVERTED always stores 270. Any other code leaves
        // mDegree unchanged.
        switch (rotateUnit) {
            case ORIENTATION_PORTRAIT_NORMAL:
                if (mRotation == Surface.ROTATION_270) {
                    mDegree = 180;

                    Log.v("CameraActivity", "Orientation = 180");
                } else {
                    mDegree = 0;
                    Log.v("CameraActivity", "Orientation = 0");
                }
                break;
            case ORIENTATION_PORTRAIT_INVERTED:
                if (mRotation == Surface.ROTATION_90) {
                    mDegree = 0;
                    Log.v("CameraActivity", "Orientation = 0");
                } else {
                    mDegree = 180;
                    Log.v("CameraActivity", "Orientation = 180");
                }
                break;
            case ORIENTATION_LANDSCAPE_NORMAL:
                if (mRotation == Surface.ROTATION_0) {
                    mDegree = 90;
                    Log.v("CameraActivity", "Orientation = 90");
                } else {
                    mDegree = 270;
                    Log.v("CameraActivity", "Orientation = 270");
                }
                break;
            case ORIENTATION_LANDSCAPE_INVERTED:
                mDegree = 270;
                Log.v("CameraActivity", "Orientation = 270");
                break;
            default:
                break;
        }
    }

    /*
    話題一覧データの取得
     */
    private void setArticleArray(int type) {
        // Loads every topic row of one type from SQLite. Columns are read by position within
        // SQLiteDBHelper.COLUMN_LIST, so the indexes 3, 4, 6, 7, 8 and 9 below must stay in step
        // with that list.
        SQLiteDatabase db = null;
        Cursor c = null;

        try {
            db = new SQLiteDBHelper(this).getReadableDatabase();

            List<String> listTitle = new ArrayList<String>();
            List<String> listContent = new ArrayList<String>();
            List<String> listPicUrl = new ArrayList<String>();
            List<String> listDate = new ArrayList<String>();
            List<String> listLinkUrl = new ArrayList<String>();
            List<String> listAddText = new ArrayList<String>();

            String[] type_arg = {String.valueOf(type)};

            c = db.query(
                "tblShinkyuseikotsuinIzumi",
                SQLiteDBHelper.COLUMN_LIST,
                "type=?", type_arg,
                null,null,null
            );

            while (c.moveToNext()) {
                // new String(null) throws, so one null column stops the loop. The catch swallows
                // it, and the fields keep their previous values, or stay null on the first call.
                String title = new String(c.getString(3));
                listTitle.add(title);
                String content = new String(c.getString(4));
                listContent.add(content);
                String picurl = new String(c.getString(6));
                listPicUrl.add(picurl);
                String date = new String(c.getString(7));
                listDate.add(date);
                String linkurl = new String(c.getString(8));
                listLinkUrl.add(linkurl);
                String addtext = new String(c.getString(9));
                listAddText.add(addtext);
            }

            String[] arrayTitle = listTitle.toArray(new String[0]);
            String[] arrayContent = listContent.toArray(new String[0]);
            String[] arrayPicUrl = listPicUrl.toArray(new String[0]);
            String[] arrayDate = listDate.toArray(new String[0]);
            String[] arrayLinkUrl = listLinkUrl.toArray(new String[0]);
            String[] arrayAddText = listAddText.toArray(new String[0]);

            // The fields are replaced only after the whole cursor has been read, so the title and
            // date arrays always come from the same read and have equal length.
            topicsTitleArray = arrayTitle;
            topicsPostDateArray = arrayDate;

        } catch (Exception e) {

        } finally {
            // The closes are nested in finally blocks so the database is still closed when closing
            // the cursor throws.
            try {
                if (c != null) {
                    c.close();
                }
            } catch (Exception e2) {
            } finally {
                try {
                    if (db != null) {
                        db.close();
                    }
                } catch (Exception e3) {
                }
            }
        }
    }

    /*
      戻ってきた時にも更新する
     */
    protected void onRestart() {
        // Runs when the activity returns from the stopped state, not on first start, so together
        // with onCreate the badge is counted on every visit.
        super.onRestart();

        TopicsInfoSetting();
    }

    /*
     topics data and info
     */
    private void TopicsInfoSetting() {
        // 新着があるかどうかなどの確認
        setArticleArray(1);
        // 現状のトピックの数
        Integer iAlreadyTopicsCnt = 0;
        // topicsTitleArray stays null if no read has succeeded, which leaves the count at zero and
        // hides the badge.
        if (null != topicsTitleArray) {
            iAlreadyTopicsCnt = topicsTitleArray.length;
        }
        int iUnreadCnt = 0;
        // 既読チェック
        SharedPreferences pref = getSharedPreferences("read_info", MODE_PRIVATE);
        // タイトルアイコンUI
        ImageView iconNew = (ImageView) findViewById(R.id.footer_topics_newicon);
        TextView tvUnread = (TextView) findViewById(R.id.footer_topics_new_cnt_label);// 未読数

        for (int i=0; i < iAlreadyTopicsCnt; i++) {
            // A topic counts as read when the "read_info" preferences hold true under its title
            // joined directly to its post date; a missing key defaults to false. Example: five
            // topics with two such keys set to true give an unread count of 3.
            boolean isRead = pref.getBoolean(topicsTitleArray[i] + topicsPostDateArray[i], false);
            if(!isRead) {
                // 未読数を数える
                iUnreadCnt++;
            }
        }

        if (iUnreadCnt > 0) {   // 未読あり
            iconNew.setVisibility(View.VISIBLE);
            tvUnread.setVisibility(View.VISIBLE);
            tvUnread.setText(String.valueOf(iUnreadCnt));
        } else {
            iconNew.setVisibility(View.GONE);
            tvUnread.setVisibility(View.GONE);
        }
    }

    // 独自スレッドの呼び出し
    public class executePutStamp extends AsyncTask<String, Void, String>
    {
        /**
         * Created on the main thread in onPreExecute and dismissed in onPostExecute or
         * onCancelled.
         */
        public ProgressDialog m_ProgressDialog = null;
        private String errorMessage = "";
        private String stringBarCodeStr = "";    // QRコードの読み取り値
        /**
         * Status text from the stamp_depression response. It stays empty when the request or
         * parsing fails, and only the exact value "ok" leads to the refresh and the success path.
         */
        private String stampStatus = "";

        // Stamp Data Array
        private String[] stampNoArray;
        /**
         * These arrays and stampNoArray above are parallel, one entry per stamp cell, filled by
         * setStampArray; doInBackground writes index i of all six into one table row.
         */
        private String[] stampRowArray;
        private String[] stampColumnArray;
        private String[] stampGetFlagArray;
        private String[] stampUseFlagArray;
        private String[] stampUseDisplayArray;

        // Stamp point
        private String stampActivePoint = "0";    // 有効期限外のポイントを除いたstampポイント

        /**
         * コンストラクタ.
         */
        public executePutStamp(String strURL) {
            // Stores the decoded QR text in stringBarCodeStr; putStamp builds its request from
            // resources, the stored device token and read_stamp_cnt.
            super();
            stringBarCodeStr = strURL;
        }

        /**
         * バックグランド処理前処理.
         * 処理中ダイアログを表示
         */
        @Override
        protected void onPreExecute() {
            //ここはまだ処理が始まっていないので画面のデザインやカーソルが使える
            // 処理中ダイアログを表示する
            m_ProgressDialog = new ProgressDialog(StampPutActivity.this);
            String dialogMessage = getString(R.string.loading_message);
            m_ProgressDialog.setMessage(dialogMessage);
            m_ProgressDialog.show();
        }

        /**
         * バックグラウンド処理
         * スタンプ押下の結果で切り替え
         */
        @Override
        protected String doInBackground(String... arg0)
        {
            // Up to three requests run in order on the worker thread: the stamp, then the stamp
            // table, then the points. The last two run only after an "ok" status, so a refused
            // stamp leaves local data untouched. Each helper stores its result in the task's
            // fields, and this method always returns null.
            putStamp();

            if ("ok".equals(stampStatus)) {
                // スタンプカードの取得
                setStampArray();

                // StampLTD のポイント
                setStampPoint();

                // stampのとってきた内容を保存する。
                final SQLiteDBHelper dbHelper = SQLiteDBHelper.getInstance(StampPutActivity.this);
                final SQLiteDatabase db = dbHelper.getWritableDatabase();

                // The table is cleared before the new rows go in. If setStampArray got no data its
                // arrays are empty, so the table is left with no rows.
                db.delete("tblWishLtdStampTable", "", null);

                Date regDate = new Date();//本日の日付時刻
                // Every stamp row and the point row written in this refresh carry this one local
                // timestamp.
                SimpleDateFormat date_sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String         strRegisterDate = date_sdf.format(regDate);

                // Indexing all six arrays by stampNoArray.length holds because setStampArray
                // appends to all six lists together for each item it parses.
                for (int i = 0; i < stampNoArray.length; i++) {
                    ContentValues values = new ContentValues();
                    values.put("stamp_no", stampNoArray[i]);
                    values.put("table_row", stampRowArray[i]);
                    values.put("table_column", stampColumnArray[i]);
                    values.put("get_flag", stampGetFlagArray[i]);
                    values.put("use_flag", stampUseFlagArray[i]);
                    values.put("use_display", stampUseDisplayArray[i]);
                    values.put("register_date", strRegisterDate);
                    db.insert("tblWishLtdStampTable", null, values);
                }

                // StampPoint DB に保存する
                db.delete("tblWishLtdStampPoint", "", null);
                ContentValues values = new ContentValues();
                values.put("stamp_point", stampActivePoint);
                values.put("register_date", strRegisterDate);
                db.insert("tblWishLtdStampPoint", null, values);
            }

            return null;
        }

        /**
         * バックグラウンド終了処理.
         * スレッド処理終了後に実行される
         * 処理中ダイアログを消す
         */
        @Override
        protected void onPostExecute(String returnVal)
        {
            // Runs on the main thread after doInBackground. Both outcomes are guarded by mToast:
            // if a toast was already made since the last onResume, neither the navigation nor the
            // finish happens.
            if (m_ProgressDialog != null)
            {
                if (m_ProgressDialog.isShowing())
                {
                    m_ProgressDialog.dismiss();
                }
            }

            // Any other status, including the empty one left by a failed connection, takes the NG
            // branch, so a network failure shows the same message as a rejected code.
            if ("ok".equals(stampStatus)) {
                if (mToast == null) {
                    String stringPutOK = getString(R.string.stamp_put_ok);
                    mToast = Toast.makeText(StampPutActivity.this, stringPutOK, Toast.LENGTH_LONG);
                    mToast.show();

                    // 正常取得なら スタンプテーブルに遷移
                    Intent intent=new Intent(StampPutActivity.this,StampTableActivity.class);
                    startActivity(intent);
                }
            } else {
                // 不正なQR
                if (mToast == null) {
                    String stringPutNG = getString(R.string.stamp_put_ng);
                    mToast = Toast.makeText(StampPutActivity.this, stringPutNG, Toast.LENGTH_LONG);
                    mToast.show();

                    // 終了
                    finish();
                }
            }
        }

        /**
         * バックグラウンドキャンセル処理.
         * 処理中ダイアログを消す
         */
        @Override
        protected void onCancelled() {
            // Only dismisses the dialog; no toast, navigation or finish follows a cancel.
            super.onCancelled();

            if (m_ProgressDialog != null) {
                if (m_ProgressDialog.isShowing()) {
                    m_ProgressDialog.dismiss();
                }
            }
        }

        // スタンプの押下 stamp_depression
        private boolean putStamp() {
            // Sends stamp_depression as a GET, with shop id, device token, device type and stamp
            // count in the query string, and stores response.status into stampStatus. Example:
            // with read_stamp_cnt 2 the query ends in stamp_cnt=2.
            String scheme = getString(R.string.http_scheme);        // ほぼ決め打ちのスキーム
            String authority = getString(R.string.jm_api_domain);   // ドメイン全般共通
            String path = getString(R.string.jm_api_path);          // パスは共通
            String shop_id = getString(R.string.shop_id);           // 店舗ID
            String module = "stamp_depression";                      // トリガー
            String device_token = getUserDeviceToken();             // デバイストークン取得
            String device_type = getString(R.string.device_type);   // デバイスタイプ(androidかiosか)
            String stamp_cnt = Integer.toString(read_stamp_cnt);

            Uri.Builder uriBuilder = new Uri.Builder();
            Uri uri = uriBuilder.scheme(scheme)
                .authority(authority)
                .path(path)
                .appendQueryParameter("shop_id",shop_id)
                .appendQueryParameter("module",module)
                .appendQueryParameter("device_token",device_token)
                .appendQueryParameter("device_type",device_type)
                .appendQueryParameter("stamp_cnt",stamp_cnt)
                .build();
            String uriStr = uri.toString();
            // APIの呼び出し
            URL object = null;
            String response = null;
            try {
                object = new URL(uriStr);
                HttpGetObject reqAPI = new HttpGetObject(object);
                // On failure the URL is logged with its query removed, so the device token and
                // shop id are not written to the log.
                if (reqAPI.connect()) {
                    // connection ok
                    response = reqAPI.getString();
                } else {
                    // connection fail
                    Log.d("http_connection_error", "接続エラーURL: " + uri.buildUpon().clearQuery().build());
                }
            } catch (MalformedURLException e) {
            }

            JSONObject jsonObject = null;
            try {
                // A null response is turned into a JSONException so the single catch handles it
                // like malformed JSON, leaving stampStatus empty.
                if (response == null) {
                    throw new JSONException("no response");
                }
                jsonObject = new JSONObject(response);
                JSONObject jsonObjectStatus = jsonObject.getJSONObject("response");
                String strStatus = jsonObjectStatus.getString("status");
                stampStatus = strStatus;    // レスポンスステータスの取得

            } catch (JSONException e) {
            }
            // Returns true on every path; doInBackground does not read the result.
            return true;
        }

        // デバイストークンを取得する
        private String getUserDeviceToken(){
            // Reads column 1 of every row in tblWishLtdUser and keeps the last one. With no rows
            // or any error it returns an empty string, which is then sent as an empty device_token
            // parameter. Each request helper calls this, so a successful scan reads the token
            // three times.
            SQLiteDatabase db = null;
            Cursor c = null;
            String deviceToken = "";

            try {
                db = new SQLiteDBHelper(StampPutActivity.this).getReadableDatabase();

                c = db.query(
                    "tblWishLtdUser",
                    SQLiteDBHelper.COLUMN_LIST_USER,
                    "", null,
                    null,null,null
                );

                while (c.moveToNext()) {
                    deviceToken = new String(c.getString(1));
                }
            } catch (Exception e) {

            } finally {
                try {
                    if (c != null) {
                        c.close();
                    }
                } catch (Exception e2) {
                } finally {
                    try {
                        if (db != null) {
                            db.close();
                        }
                    } catch (Exception e3) {
                    }
                }
            }
            return deviceToken;
        }

        // スタンプカードの取得 stamp_table
        private boolean setStampArray() {
            // Requests the stamp_table module with the grid size from the stamp_table_column and
            // stamp_table_row resources and ascending order. It expects response.data to be an
            // array of objects with stamp_no, row, column, get_flag, use_flag and use_display.
            String scheme = getString(R.string.http_scheme);        // ほぼ決め打ちのスキーム
            String authority = getString(R.string.jm_api_domain);   // ドメイン全般共通
            String path = getString(R.string.jm_api_path);          // パスは共通
            String shop_id = getString(R.string.shop_id);           // 店舗ID
            String module = "stamp_table";                          // トリガー
            String device_token = getUserDeviceToken();             // デバイストークン取得
            String device_type = getString(R.string.device_type);   // デバイスタイプ(androidかiosか)
            String column = getString(R.string.stamp_table_column);
            String row = getString(R.string.stamp_table_row);
            String order = "asc";

            Uri.Builder uriBuilder = new Uri.Builder();
            Uri uri = uriBuilder.scheme(scheme)
                .authority(authority)
                .path(path)
                .appendQueryParameter("shop_id",shop_id)
                .appendQueryParameter("module",module)
                .appendQueryParameter("device_token",device_token)
                .appendQueryParameter("device_type",device_type)
                .appendQueryParameter("column",column)
                .appendQueryParameter("row",row)
                .appendQueryParameter("order",order)
                .build();
            String uriStr = uri.toString();
            // APIの呼び出し
            URL object = null;
            String response = null;
            try {
                object = new URL(uriStr);
                HttpGetObject reqAPI = new HttpGetObject(object);
                if (reqAPI.connect()) {
                    // connection ok
                    response = reqAPI.getString();
                } else {
                    // connection fail
                    Log.d("http_connection_error", "接続エラーURL: " + uri.buildUpon().clearQuery().build());
                }
            } catch (MalformedURLException e) {
            }

            // The lists are filled inside the try, so a JSONException while reading the fields of
            // item k keeps items 0 to k-1 and drops the rest.
            List<String> listStampNo = new ArrayList<String>();
            List<String> listTableRow = new ArrayList<String>();
            List<String> listTableColumn = new ArrayList<String>();
            List<String> listGetFlag = new ArrayList<String>();
            List<String> listUseFlag = new ArrayList<String>();
            List<String> listUseDisplay = new ArrayList<String>();

            JSONObject jsonObject = null;
            JSONObject jsonObjectStatus = null;
            JSONArray jsonArray = null;

            try {
                if (response == null) {
                    throw new JSONException("no response");
                }
                jsonObject = new JSONObject(response);

                jsonObjectStatus = jsonObject.getJSONObject("response");

                jsonArray = jsonObjectStatus.getJSONArray("data");

                int numArray = jsonArray.length();

                JSONObject items[] = new JSONObject[numArray];

                // すべてのアイテムをJSONObjectに変換し格納する
                for (int i = 0; i < numArray; i++) {
                    items[i] = jsonArray.getJSONObject(i);
                }

                // あとはitems配列を展開して、処理する
                for (int i = 0; i < items.length; i++) {
                    // APIで取得した結果
                    String stampNo = items[i].getString("stamp_no");
                    String rowValue = items[i].getString("row");
                    String columnValue = items[i].getString("column");
                    String getFlag = items[i].getString("get_flag");
                    String useFlag = items[i].getString("use_flag");
                    String useDisplay = items[i].getString("use_display");

                    String decodeStr = "";
                    try {
                        // Each value is URL-decoded as UTF-8 before storage; for example "a%20b"
                        // and "a+b" both become "a b".
                        decodeStr = URLDecoder.decode(stampNo, "utf-8");
                        String s = new String(decodeStr);
                        listStampNo.add(s);

                        decodeStr = URLDecoder.decode(rowValue, "utf-8");
                        s = new String(decodeStr);
                        listTableRow.add(s);

                        decodeStr = URLDecoder.decode(columnValue, "utf-8");
                        s = new String(decodeStr);
                        listTableColumn.add(s);

                        decodeStr = URLDecoder.decode(getFlag, "utf-8");
                        s = new String(decodeStr);
                        listGetFlag.add(s);

                        decodeStr = URLDecoder.decode(useFlag, "utf-8");
                        s = new String(decodeStr);
                        listUseFlag.add(s);

                        decodeStr = URLDecoder.decode(useDisplay, "utf-8");
                        s = new String(decodeStr);
                        listUseDisplay.add(s);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

            } catch (JSONException e) {

            }

            // Assigned even after a failure, so doInBackground always gets non-null arrays, empty
            // when nothing was parsed.
            stampNoArray = listStampNo.toArray(new String[0]);
            stampRowArray = listTableRow.toArray(new String[0]);
            stampColumnArray = listTableColumn.toArray(new String[0]);
            stampGetFlagArray = listGetFlag.toArray(new String[0]);
            stampUseFlagArray = listUseFlag.toArray(new String[0]);
            stampUseDisplayArray = listUseDisplay.toArray(new String[0]);

            return true;
        }

        // スタンプポイントの取得 stamp_points
        private boolean setStampPoint() {
            // Requests the stamp_points module and takes stamp_points from response.data. Each
            // object overwrites stampActivePoint, so with several the last wins; an empty array or
            // a failed request leaves the default "0".
            String scheme = getString(R.string.http_scheme);        // ほぼ決め打ちのスキーム
            String authority = getString(R.string.jm_api_domain);   // ドメイン全般共通
            String path = getString(R.string.jm_api_path);          // パスは共通
            String shop_id = getString(R.string.shop_id);           // 店舗ID
            String module = "stamp_points";                         // トリガー
            String device_token = getUserDeviceToken();             // デバイストークン取得
            String device_type = getString(R.string.device_type);   // デバイスタイプ(androidかiosか)

            Uri.Builder uriBuilder = new Uri.Builder();
            Uri uri = uriBuilder.scheme(scheme)
                .authority(authority)
                .path(path)
                .appendQueryParameter("shop_id",shop_id)
                .appendQueryParameter("module",module)
                .appendQueryParameter("device_token",device_token)
                .appendQueryParameter("device_type",device_type)
                .build();
            String uriStr = uri.toString();
            // APIの呼び出し
            URL object = null;
            String response = null;
            try {
                object = new URL(uriStr);
                HttpGetObject reqAPI = new HttpGetObject(object);
                if (reqAPI.connect()) {
                    // connection ok
                    response = reqAPI.getString();
                } else {
                    // connection fail
                    Log.d("http_connection_error", "接続エラーURL: " + uri.buildUpon().clearQuery().build());
                }
            } catch (MalformedURLException e) {
            }

            JSONObject jsonObject = null;
            JSONObject jsonObjectStatus = null;
            JSONArray jsonArray = null;
            try {
                if (response == null) {
                    throw new JSONException("no response");
                }
                jsonObject = new JSONObject(response);

                jsonObjectStatus = jsonObject.getJSONObject("response");

                jsonArray = jsonObjectStatus.getJSONArray("data");

                int numArray = jsonArray.length();

                JSONObject items[] = new JSONObject[numArray];

                // すべてのアイテムをJSONObjectに変換し格納する
                for (int i = 0; i < numArray; i++) {
                    items[i] = jsonArray.getJSONObject(i);
                }

                // あとはitems配列を展開して、処理する
                for (int i = 0; i < items.length; i++) {
                    // APIで取得した結果
                    String pointValue = items[i].getString("stamp_points");

                    String decodeStr = "";
                    try {
                        decodeStr = URLDecoder.decode(pointValue, "utf-8");
                        stampActivePoint = decodeStr;
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

            } catch (JSONException e) {

            }
            return true;
        }
    }
}
