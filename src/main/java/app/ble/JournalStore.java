/*
 * Keeps a log of integer counts in a local SQLite table and sums them over recent calendar days.
 * Each log call stores the count with the current time in epoch milliseconds. sumDays turns a day
 * count into a start timestamp at local midnight and sums every row newer than it. The database is
 * opened once in the constructor and shared by both methods.
 */
package app.ble;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class JournalStore {
     private SQLiteDatabase db;
     private JournalOpenHelper helper;

     public JournalStore(Context context) {
          this.helper = new JournalOpenHelper(context);
          this.db = this.helper.getReadableDatabase();
     }

     public void log(int num) {
          long now = (new Date()).getTime();
          // dt is stored in epoch milliseconds, the unit sumDays compares against.
          this.db.execSQL("INSERT INTO journal(dt,num) VALUES(?,?)", new Object[]{now, num});
     }

    /**
     * 统计最近若干天（含今天）记录的 num 之和。
     *
     * @param days 计算天数
     */
     public int sumDays(int days) {
          Date now = new Date();
          DateFormat dayFormat = new SimpleDateFormat("yyyy-MM-dd");
          DateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
          /*
           * 1s=1000ms
           * 1min=60s=60000ms
           * 1hour=60min=60*60000ms
           * 1day=24hours=24 * 60 * 60000ms
           * 时间戳单位：毫秒
           */

          long since;
          // Example: with days 3, since is today's midnight minus 2 × 86,400,000 ms, so today and
          // the two days before count; days 1 gives today's midnight.
          try {
               //今天 00:00:00 的时间戳（毫秒）
               long dayStart = timeFormat.parse(dayFormat.format(now) + " 00:00:00").getTime();
               //再往前推 days - 1 天
               since = dayStart - (days - 1) * 1000 * 60 * 60 * 24L;
          } catch (Exception e) {
               Log.i("Journal", e.toString());
               // If parsing fails, since 0 lets every row with a positive time count.
               since = 0L;
          }

          Cursor cursor = this.db.rawQuery("select sum(num) from journal where dt>?", new String[]{String.valueOf(since)});
          cursor.moveToFirst();
          int sum = cursor.getInt(0);
          cursor.close();
          return sum;
     }

     private class JournalOpenHelper extends SQLiteOpenHelper {
          public JournalOpenHelper(Context context) {
               super(context, "journal", null, 1);
          }

          @Override
          public void onCreate(SQLiteDatabase database) {
               database.execSQL("CREATE TABLE IF NOT EXISTS journal(id INTEGER PRIMARY KEY AUTOINCREMENT, dt INTEGER, num INTEGER)");
          }

          @Override
          public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
          }
     }
}
