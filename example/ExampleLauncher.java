import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts ExampleActivity under Robolectric as the Android host would, with the app's native
 * library folder holding the stand-in libraries, and prints what the run logged. Run it with
 * {@code mvn -B test -Dtest=ExampleLauncher [-Dkey=...]}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleLauncher {
    @Test
    public void launch() {
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = System.getProperty("garretix.stubs.dir");
        Intent intent = new Intent().putExtra("key", System.getProperty("key", "example-key"));
        Robolectric.buildActivity(ExampleActivity.class, intent).setup();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            System.out.println(item.tag + ": " + item.msg);
        }
    }
}
