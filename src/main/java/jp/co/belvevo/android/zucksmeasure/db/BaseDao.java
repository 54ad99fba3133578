/*
 * Base for DAOs: it holds the caller's Context and one writable SQLiteDatabase, opened through an
 * inner SQLiteOpenHelper that creates the measure table when the database file is first created.
 * Subclasses must call open before using getSqLiteDatabase, and close afterwards.
 */
package jp.co.belvevo.android.zucksmeasure.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.belvevo.android.zucksmeasure.constants.BelvevoMeasureConstants;

public class BaseDao {

    /**
     * Null until open succeeds, so a subclass query run before open fails on a null database.
     */
    private SQLiteDatabase mSqLiteDatabase;
    protected Context mContext;

    public BaseDao(Context context)
    {
        mContext = context;
    }

    /**
     * DB接続を取得する。
     */
    public void open()
    {
        // A new helper is built on every open. It creates the file and runs onCreate only when the
        // file does not yet exist; the version stays at 1, so onUpgrade is never reached.
        DatabaseHelp helper = new DatabaseHelp(mContext);
        mSqLiteDatabase = helper.getWritableDatabase();
    }

    /**
     * DB接続を切断する。
     */
    public void close()
    {
        // Guards against close without a successful open.
        if(mSqLiteDatabase != null)
        {
            mSqLiteDatabase.close();
        }
    }

    /**
     * データベースを取得する。<br>
     * サブクラス内で各DBアクセスのために使用される。
     * @return データベース
     */
    public SQLiteDatabase getSqLiteDatabase()
    {
        return mSqLiteDatabase;
    }

    /**
     *
     * テーブルを作成するクラス。
     */
    class DatabaseHelp extends SQLiteOpenHelper implements Tables {

        /**
         * コンストラクタ
         *
         * @param context
         *            コンテキスト
         */
        public DatabaseHelp(Context context) {
            super(context, BelvevoMeasureConstants.DB_NAME, null, BelvevoMeasureConstants.DB_VERSION);
        }

        /**
         * テーブル作成時に呼び出される。
         *
         * @param db
         *            DB
         */
        @Override
        public void onCreate(SQLiteDatabase db) {

            db.execSQL(MeasureStatus.CREATE_SQL);
        }

        /**
         * 未使用。
         *
         * @param db
         *            DB
         * @param oldVersion
         *            旧DBバージョン
         * @param newVersion
         *            新DBバージョン
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }
}
