/*
 * Records one session's total hit count, passed in as the "totalHit" string extra, in a
 * JournalStore, then shows that total beside the sums that JournalStore returns for 1, 7 and 30
 * days.
 */
package cn.drabetra.remote09;

import android.os.Bundle;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ble.JournalStore;

public class ResultActivity extends AppCompatActivity {

    private JournalStore hitRecorder;
    private TextView totalHitView, todayHitView, weekHitView, monthHitView;
    private String totalHitText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the screen appear over the lock screen.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.activity_result);

        hitRecorder = new JournalStore(this);
        totalHitText = getIntent().getStringExtra("totalHit");
        // parseInt throws if the extra is missing or not a number. A recreated activity has logged
        // its total already.
        if (savedInstanceState == null) {
            hitRecorder.log(Integer.parseInt(totalHitText));
        }

        totalHitView = findViewById(R.id.totalHit);
        totalHitView.setText(totalHitText);
        todayHitView = findViewById(R.id.todayHit);
        // The sums are read after the log call, so they are taken after this session's total has
        // been stored.
        todayHitView.setText(String.valueOf(hitRecorder.sumDays(1)));
        weekHitView = findViewById(R.id.weekHit);
        weekHitView.setText(String.valueOf(hitRecorder.sumDays(7)));
        monthHitView = findViewById(R.id.monthHit);
        monthHitView.setText(String.valueOf(hitRecorder.sumDays(30)));
    }
}
