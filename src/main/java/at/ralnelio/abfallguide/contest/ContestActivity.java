package at.ralnelio.abfallguide.contest;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import at.ralnelio.abfallguide.MainActivity;
import at.ralnelio.abfallguide.R;

/**
 * Shown by the splash instead of MainActivity while a contest runs; leads on to MainActivity.
 */
public class ContestActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contest);

        findViewById(R.id.bt_continue).setOnClickListener(v -> {
            startActivity(new Intent(this, MainActivity.class));
            finish();
        });
    }
}
