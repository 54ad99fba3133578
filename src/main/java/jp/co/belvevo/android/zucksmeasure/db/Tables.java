package jp.co.belvevo.android.zucksmeasure.db;

/**
 * テーブル定義クラス。
 */
public interface Tables {

    /**
     * Measure_Statusテーブル
     */
    public interface MeasureStatus {

        // テーブル名
        public static final String TABLE_NAME = "measure_status";
        // 計測ID
        public static final String ID = "id";
        // 計測ステータス
        public static final String STATUS = "status";
        // タイムスタンプ
        public static final String TIMESTAMP = "timestamp";
        
        /** TABLE作成SQL */
        public static final String CREATE_SQL = "create table "
                + TABLE_NAME + "(" + ID + " int primary key," + STATUS
                + " int," + TIMESTAMP + " bigint)";
    }

}
