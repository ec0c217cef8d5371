import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import cn.garretix.PlayerView;
import cn.garretix.engine.GarreTixPlayer;

/**
 * The library's start, as an app writes it: the licence key comes with the intent.
 */
public class ExampleActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!GarreTixPlayer.initialize(this, getIntent().getStringExtra("key"))) {
            Log.e("Example", "the licence key was refused");
            finish();
            return;
        }
        setContentView(new PlayerView(this));
    }
}
