/*
 * Checks that a refused licence key stops the player at every entry point. The example activity,
 * started with key "k", finishes itself, and both direct initialize calls then return false. Three
 * identical refusal lines show that nativeInit runs again on each attempt instead of reusing the
 * first failure.
 */
package cn.garretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cn.garretix.engine.GarreTixPlayer;

@RunWith(RobolectricTestRunner.class)
public class PlayerStartTest {
    @Test
    public void everyStartIsRefusedByTheLicenceCheck() throws Exception {
        // the host's part: the app's native library folder holds the stand-ins
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = StandIn.DIR;
        // ExampleActivity is in the default package, which Java cannot import, so it is loaded by
        // name through reflection.
        Class<? extends Activity> example = Class.forName("ExampleActivity").asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(example, new Intent().putExtra("key", "k")).setup().get();
        assertTrue(activity.isFinishing());

        assertFalse(GarreTixPlayer.initialize(activity, "k", StandIn.DIR));
        assertFalse(GarreTixPlayer.initializeWithoutSoLibraryLoad(activity, "k"));
        assertEquals(Collections.nCopies(3, "Engine.nativeInit: licence key refused"), StandIn.lines());
    }
}
