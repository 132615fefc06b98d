package hundred.five.malta.volume.booster;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Target of the notification tap; it only forwards to SplashActivity and closes.
 */
public class StartActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, SplashActivity.class));
        finish();
    }

}
