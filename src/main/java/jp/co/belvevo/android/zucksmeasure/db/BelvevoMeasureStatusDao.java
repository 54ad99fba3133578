/*
 * Reads and writes the measure status table, which records whether this install has already been
 * measured. isMeasured reads the first row's status. setMeasured inserts a measured row only when
 * the table is empty, so repeated calls keep the first timestamp. Both need an open connection
 * from BaseDao.open.
 */
package jp.co.belvevo.android.zucksmeasure.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.Date;

import jp.co.belvevo.android.zucksmeasure.constants.BelvevoMeasureConstants;
import jp.co.belvevo.android.zucksmeasure.util.BelvevoMeasureUtil;

/**
 * 
 * DBアクセスを行うクラス。
 * 
 */
public class BelvevoMeasureStatusDao extends BaseDao implements Tables.MeasureStatus {

    /**
     * コンストラクタ。
     */
    public BelvevoMeasureStatusDao(Context context) {
        super(context);
    }

    /**
     * DB検索。<br>
     * DBを検索し、真偽値を返す。
     * 
     * @return 計測済ならtrue、計測済でなければfalse
     */
    public boolean isMeasured() {
        Cursor c = this.getSqLiteDatabase().query(TABLE_NAME, new String[] { STATUS }, null, null, null,
                null, null);
        boolean ret = false;

        // An empty table means no measurement yet, so ret stays false.
        if (c.moveToFirst()) {
            int status = c.getInt(c.getColumnIndex(STATUS));
            if (status == BelvevoMeasureConstants.MEASURE_STATUS_YES) {
                ret = true;
            } else {
                ret = false;
            }
        }
        c.close();
        return ret;
    }

    /**
     * 計測ステータスを計測済に変更する。<br>
     * DB接続があることが保証された状態で使うこと。
     */
    public void setMeasured() {
        Cursor c = this.getSqLiteDatabase().query(TABLE_NAME, new String[] { STATUS }, null, null, null,
                null, null);

        // Any existing row counts as already measured; inserting again would also collide with the
        // fixed id 1 on the primary key.
        if (c.getCount() > 0) {
            BelvevoMeasureUtil.log(mContext, BelvevoMeasureConstants.LOG_TAG,
                    BelvevoMeasureConstants.RESULT_CODE_DB_ALREADY_MEASURED);
            c.close();
            return;
        }
        c.close();

        ContentValues cv = new ContentValues();
        cv.put(ID, 1);
        cv.put(STATUS, BelvevoMeasureConstants.MEASURE_STATUS_YES);
        // Milliseconds since the epoch, stored in the bigint column.
        cv.put(TIMESTAMP, new Date().getTime());
        this.getSqLiteDatabase().insert(TABLE_NAME, null, cv);
    }
}
