/*
 * Activity with no layout: on creation it writes the measured row if none exists, then finishes at
 * once.
 */
package jp.co.belvevo.android.zucksmeasure.util;

import android.app.Activity;
import android.os.Bundle;

import jp.co.belvevo.android.zucksmeasure.db.BelvevoMeasureStatusDao;

public class EmptyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        BelvevoMeasureLog.i("TEST", "=========Empty onCreate()========");
        // setMeasured only logs when a row is already present, so reopening this activity does not
        // change the table.
        BelvevoMeasureStatusDao dao = new BelvevoMeasureStatusDao(this);
        // DB処理
        try {
            // DB処理
            dao.open();
            // DB更新
            dao.setMeasured();
        } finally {
            if (dao != null) {
                dao.close();
            }
        }

        // アプリ画面は表示せずに即時終了する。
        finish();
    }
}
