/*
 * Defines the schema of a local SQLite database of seven tables, and gives each table a public
 * name constant and a column array for callers that build queries. Callers get one shared helper
 * from getInstance. SQLiteOpenHelper calls onCreate when the file has no schema yet, and onUpgrade
 * when the version stored in the file is lower than DB_VERSION. onCreate creates all seven tables
 * and seeds the detail, stamp, stamp point and user tables with starting rows. onUpgrade drops
 * those four tables and runs onCreate again, so the four are rebuilt with fresh seed rows.
 */
package com.solrovan.trendmake;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * データベースヘルパー
 */
public class SQLiteDBHelper extends SQLiteOpenHelper {
    // シングルトン（access from getInstance）
    private static SQLiteDBHelper instance = null;

    // 詳細テーブル用
    // DB名
    private static final String DB_NAME = "shinkyuseikotsuinizumi.db";

    // DBバージョン
    private static final int DB_VERSION = 2;

    // テーブル情報
    public static final String DB_TABLE = "tblShinkyuseikotsuinIzumi";
    /**
     * Names appear in the same order as the columns in the matching create statement, with _id
     * first. Code that projects with this array can therefore read a column by its index here, for
     * example index 3 for post_title.
     */
    public static final String[] COLUMN_LIST = new String[]{
            "_id", "type", "post_id", "post_title", "post_content",
            "post_use", "post_image", "post_date", "start", "end"};

    // スタンプテーブル用
    // テーブル情報
    public static final String DB_TABLE_STAMP_TABLE = "tblWishLtdStampTable";
    /**
     * Every column after _id is declared text, so the flag, row and column values are stored and
     * compared as strings. For example, a get_flag written as '1' is the text '1', not the integer
     * 1.
     */
    public static final String[] COLUMN_LIST_STAMP_TABLE = new String[]{
            "_id", "stamp_no", "table_row", "table_column", "get_flag",
            "use_flag", "use_display", "register_date"};


    // スタンプポイントテーブル用
    // テーブル情報
    public static final String DB_TABLE_STAMP_POINT = "tblWishLtdStampPoint";
    /**
     * Only two data columns follow _id, and onCreate seeds one row with stamp_point '1'.
     */
    public static final String[] COLUMN_LIST_STAMP_POINT = new String[] {
            "_id", "stamp_point", "register_date" };


    // ユーザーテーブル用
    // テーブル情報
    public static final String DB_TABLE_USER = "tblWishLtdUser";
    /**
     * Holds the device token column. onCreate seeds one row, and onUpgrade drops and re-seeds this
     * table, so any stored token is lost on a version change.
     */
    public static final String[] COLUMN_LIST_USER = new String[] {
            "_id", "device_token", "register_date" };



    // 属性情報テーブル用
    // テーブル情報
    public static final String DB_TABLE_ATTRIBUTE_LIST = "tblAppManasysAttributeList";
    /**
     * The three attribute tables share attribute_key as a column. The schema has no foreign key or
     * index, so any link between them holds only through the values callers write.
     */
    public static final String[] COLUMN_LIST_ATTRIBUTE_LIST = new String[] {
            "_id", "attribute_base_id", "attribute_type", "attribute_key", "attribute_name" };

    // 属性選択情報テーブル用
    // テーブル情報
    public static final String DB_TABLE_ATTRIBUTE_SELECT_OPTION = "tblAppManasysAttributeSelectOption";
    public static final String[] COLUMN_LIST_ATTRIBUTE_SELECT_OPTION = new String[] {
            "_id", "attribute_key", "option_value", "option_name" };

    // 顧客情報テーブル用
    // テーブル情報
    public static final String DB_TABLE_CUSTOMER_INFO = "tblAppManasysCustomerInfo";
    /**
     * The attribute tables get no seed rows, so they are empty until callers insert rows.
     */
    public static final String[] COLUMN_LIST_CUSTOMER_INFO = new String[] {
            "_id", "attribute_key", "attribute_value", "attribute_type", "attribute_name" };


    /**
     * Creates the helper lazily on the first call and returns that same object afterwards. The
     * context passed on later calls is ignored.
     */
    public static SQLiteDBHelper getInstance(Context context) {
        if (instance == null) {
            // The database file is not opened here. SQLiteOpenHelper defers opening, and any
            // create or upgrade, until getReadableDatabase or getWritableDatabase is first called.
            instance = new SQLiteDBHelper(context);
        }
        return instance;
    }

    /**
     * コンストラクタ
     */
    public SQLiteDBHelper(Context context) {
        // A null cursor factory selects the default cursors. The version passed here is compared
        // with the version stored in the file, so raising DB_VERSION above 2 makes the next open
        // run onUpgrade.
        super(context, DB_NAME, null, DB_VERSION);
    }

    /**
     * (non-Javadoc)
     *
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {

        // 詳細テーブル用
        // テーブル作成
        db.execSQL("create table if not exists " + DB_TABLE + "(" +
                "_id integer primary key autoincrement, " +
                "type integer, " +
                "post_id text, " +
                "post_title text, " +
                "post_content text, " +
                "post_use text, " +
                "post_image text, " +
                "post_date text, " +
                "start text, " +
                "end text" +
                ")"
        );

        // テストレコード追加
        // タブごとに作る
        db.execSQL("insert into " + DB_TABLE + "(type, post_id, post_title, " +
                        "post_content, post_use, post_image, post_date, start, end) " +
                        "values ('0', '0', '件名', '内容', '使用条件', 'http://hoge.com/hoge.jpg', '2014.08.25', '2014.09.01', '2014.10.31');"
        );

        // The seed rows differ only in type. The value is written as the quoted string '1', but
        // the column's integer affinity makes SQLite store it as the integer 1, so a query for
        // type = 1 matches this row.
        db.execSQL("insert into " + DB_TABLE + "(type, post_id, post_title, " +
                        "post_content, post_use, post_image, post_date, start, end) " +
                        "values ('1', '0', '件名', '内容', '使用条件', 'http://hoge.com/hoge.jpg', '2014.08.25', '2014.09.01', '2014.10.31');"
        );

        db.execSQL("insert into " + DB_TABLE + "(type, post_id, post_title, " +
                        "post_content, post_use, post_image, post_date, start, end) " +
                        "values ('2', '0', '件名', '内容', '使用条件', 'http://hoge.com/hoge.jpg', '2014.08.25', '2014.09.01', '2014.10.31');"
        );

        // The seeded type values are 0, 1, 2 and 5. A query for type 3 or 4 therefore returns no
        // rows until other code inserts them.
        db.execSQL("insert into " + DB_TABLE + "(type, post_id, post_title, " +
                "post_content, post_use, post_image, post_date, start, end) " +
                "values ('5', '0', '件名', '内容', '使用条件', 'http://hoge.com/hoge.jpg', '2014.08.25', '2014.09.01', '2014.10.31');"
        );

        // スタンプテーブル用
        // テーブル作成
        db.execSQL("create table if not exists " + DB_TABLE_STAMP_TABLE + "(" +
                        "_id integer primary key autoincrement, " +
                        "stamp_no text, " +
                        "table_row text, " +
                        "table_column text, " +
                        "get_flag text, " +
                        "use_flag text, " +
                        "use_display text, " +
                        "register_date text" +
                        ")"
        );

        // テストレコード追加　デフォルトは1枚目のスタンプを押印済みの状態
        db.execSQL("insert into " + DB_TABLE_STAMP_TABLE + "(stamp_no, table_row, table_column, " +
                        "get_flag, use_flag, use_display, register_date) " +
                        "values ('0', '1', '1', '1', '1', '2/22', '2014.10.31');"
        );


        // スタンプポイントテーブル用
        // テーブル作成
        db.execSQL("create table if not exists " + DB_TABLE_STAMP_POINT + "(" +
                        "_id integer primary key autoincrement, " +
                        "stamp_point text, " +
                        "register_date text" +
                        ")"
        );

        // テストレコード追加　デフォルトは1枚目のスタンプを押印済みの状態
        db.execSQL("insert into " + DB_TABLE_STAMP_POINT + "(stamp_point, register_date) " +
                "values ('1', '2014.10.31');"
        );


        // ユーザーテーブル用
        // テーブル作成
        db.execSQL("create table if not exists " + DB_TABLE_USER + "(" +
                        "_id integer primary key autoincrement, " +
                        "device_token text, " +
                        "register_date text" +
                        ")"
        );

        // テストレコード追加
        db.execSQL("insert into " + DB_TABLE_USER + "(device_token, register_date) " +
                "values ('testuser', '2014.10.31');"
        );



        // 属性情報テーブル用
        // テーブル作成
        db.execSQL("create table if not exists " + DB_TABLE_ATTRIBUTE_LIST + "(" +
                "_id integer primary key autoincrement, " +
                "attribute_base_id text, " +
                "attribute_type text, " +
                "attribute_key text, " +
                "attribute_name text" +
                ")"
        );


        // 属性選択肢情報テーブル用
        // テーブル作成
        db.execSQL("create table if not exists " + DB_TABLE_ATTRIBUTE_SELECT_OPTION + "(" +
                "_id integer primary key autoincrement, " +
                "attribute_key text, " +
                "option_value text, " +
                "option_name text" +
                ")"
        );


        // 顧客情報テーブル用
        // テーブル作成
        db.execSQL("create table if not exists " + DB_TABLE_CUSTOMER_INFO + "(" +
                "_id integer primary key autoincrement, " +
                "attribute_key text, " +
                "attribute_value text, " +
                "attribute_type text, " +
                "attribute_name text" +
                ")"
        );

    }

    /**
     * The detail, stamp, stamp point and user tables are dropped; the user table because onCreate
     * seeds it again, and the start-up sync registers the device token anew. The attribute,
     * select option and customer tables keep their rows, and since onCreate uses "create table if
     * not exists", a column change to those tables is not applied on upgrade.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // アップグレード管理
        // 詳細・スタンプ関連のテーブルを削除してから再構築
        db.execSQL("drop table if exists " + DB_TABLE);
        // All four drops must run before onCreate. Otherwise "create table if not exists" would
        // keep each old table, and the inserts would add a second copy of every seed row.
        db.execSQL("drop table if exists " + DB_TABLE_STAMP_TABLE);
        db.execSQL("drop table if exists " + DB_TABLE_STAMP_POINT);
        db.execSQL("drop table if exists " + DB_TABLE_USER);
        // SQLiteOpenHelper runs onUpgrade inside a transaction. If any statement here or in
        // onCreate throws, the drops are rolled back and the stored version stays unchanged, so
        // the upgrade is tried again on the next open.
        onCreate(db);
    }


}
