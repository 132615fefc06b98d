/*
 * Forwards the launch straight to MainActivity and finishes itself, so it does not stay on the
 * back stack.
 */
package hundred.five.malta.volume.booster;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher activity; it opens MainActivity and closes.
 */
public class SplashActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

}
