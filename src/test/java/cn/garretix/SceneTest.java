/*
 * Exercises Scene, the 3D view, with the 3D library loaded before each test. It covers licence
 * refusal, surface and EGL config, display rotation, batched touches, frame pacing, snapshots,
 * script and manifest loading, messages, target preloading, cloud setup and the recorder. Results
 * are read from the logged lines and from callbacks, and several callbacks are checked with
 * onUiThread to run on the main looper.
 */
package cn.garretix;

import static cn.garretix.StandIn.await;
import static cn.garretix.StandIn.frame;
import static cn.garretix.StandIn.lines;
import static cn.garretix.StandIn.show;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import cn.garretix.engine.GarreTix3D;

@RunWith(RobolectricTestRunner.class)
public class SceneTest {
    private Activity activity;

    @Before
    public void start() {
        StandIn.load3D();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static boolean onUiThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    @Test
    public void everyStartIsRefusedByTheLicenceCheck() {
        // All three entry points are refused, and each logs its own refusal line, so nativeInit
        // runs again on every attempt.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir = StandIn.DIR;
        assertFalse(GarreTix3D.initialize(activity, "k"));
        assertFalse(GarreTix3D.initialize(activity, "k", StandIn.DIR));
        assertFalse(GarreTix3D.initializeWithoutSoLibraryLoad(activity, "k"));
        assertEquals(Collections.nCopies(3, "GarreTix3D.nativeInit: licence key refused"), lines());
    }

    @Test
    public void sceneDrawsPausesAndDisposesOnce() {
        Scene scene = show(activity, new Scene(activity));
        frame(scene::runOnLoaded);
        scene.onPause();
        scene.onResume();
        // dispose is called twice, yet the detach is logged only once.
        scene.dispose();
        scene.dispose();
        assertEquals(List.of("Scene attached", "Scene surface created 1080x1920, MSAA enabled", "Engine.setRotation 0",
                "Scene surface changed 1080x1920"), lines().subList(0, 4));
        // The pause line carries the number of frames drawn so far, which is not fixed, so only
        // its shape is checked.
        assertTrue(lines().get(4).matches("Scene pause after \\d+ frames"));
        assertEquals("Scene resume", lines().get(5));
        assertEquals(1, lines("Scene detached").size());
        assertArrayEquals(new int[] { 4, 0 }, StandIn.config(scene));

        // With true passed to the constructor, the config has 0 samples instead of 4, still with
        // no alpha.
        Scene plain = show(activity, new Scene(activity, true));
        frame(plain::runOnLoaded);
        assertArrayEquals(new int[] { 0, 0 }, StandIn.config(plain));
    }

    @Test
    public void displayRotationReachesTheEngine() {
        // A rotation set before the scene exists reaches the engine as 90 degrees at surface
        // setup. A later change reaches it once the main looper has idled.
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        Scene scene = show(activity, new Scene(activity));
        frame(scene::runOnLoaded);
        shadowOf(activity.getWindowManager().getDefaultDisplay()).setRotation(Surface.ROTATION_270);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Engine.setRotation 90", "Engine.setRotation 270"), lines("Engine.setRotation"));

        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 16); // a broadcast reports rotation below API 17
        try {
            Scene old = new Scene(activity);
            // Below API 17, the scene registers exactly one configuration-change receiver, and
            // dispose unregisters it.
            assertEquals(1, receivers(old.configChangeReceiver));
            old.dispose();
            assertEquals(0, receivers(old.configChangeReceiver));
        } finally {
            // SDK_INT is a static field shared by the whole run, so it is restored even when an
            // assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    /**
     * Counts the registrations of this exact receiver object on the application.
     */
    private static long receivers(BroadcastReceiver receiver) {
        return shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.getBroadcastReceiver() == receiver).count();
    }

    @Test
    public void touchesReachTheEngineOneBatchPerSample() {
        Scene scene = show(activity, new Scene(activity));
        scene.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 540, 480, 0));
        MotionEvent move = MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 108, 192, 0);
        // Each sample after the first in a batched event becomes its own move from the previous
        // sample: 0.1 to 0.2, then 0.2 to 0.3.
        move.addBatch(20, 216, 384, 1, 1, 0);
        move.addBatch(30, 324, 576, 1, 1, 0);
        scene.dispatchTouchEvent(move);
        scene.dispatchTouchEvent(MotionEvent.obtain(0, 40, MotionEvent.ACTION_MOVE, 432, 768, 0));
        scene.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 432, 768, 0));
        StandIn.sync(scene);
        assertEquals(List.of("Scene touch down 0 at 0.500, 0.250 pressure 1.000",
                "Scene touch move: 0 (0.200, 0.200) from (0.100, 0.100) pressure 1.000",
                "Scene touch move: 0 (0.300, 0.300) from (0.200, 0.200) pressure 1.000",
                "Scene touch up 0 at 0.400, 0.400 pressure 1.000"), lines("Scene touch"));
    }

    @Test
    public void framesArePacedAndServeSnapshotsAndLoadedActions() {
        Scene capped = new Scene(activity);
        capped.setFPS(10);
        show(activity, capped);
        Scene free = show(activity, new Scene(activity));
        List<Boolean> ranOnUiThread = new ArrayList<>();
        // Queued before any frame, this action must run exactly once, and on the main looper.
        capped.runOnLoaded(() -> ranOnUiThread.add(onUiThread()));
        // Forty frames of the free scene give the capped scene time to fall behind, and pausing
        // both then logs their frame counts.
        for (int n = 0; n < 40; n++) {
            frame(free::runOnLoaded);
        }
        capped.onPause();
        free.onPause();
        List<String> pauses = lines("Scene pause");
        // The pause lines come in call order, capped first. The capped scene at 10 fps must have
        // drawn under a third of the free scene's frames.
        assertTrue(pauses.toString(), 3 * frames(pauses.get(0)) < frames(pauses.get(1)));
        assertEquals(List.of(true), ranOnUiThread);

        List<Bitmap> shots = new ArrayList<>();
        free.snapShot(new Scene.AsyncCallback<Bitmap>() {
            public void onSuccess(Bitmap result) { shots.add(result); }
            public void onFail(Throwable error) { fail(error.toString()); }
        });
        await(() -> !shots.isEmpty());
        assertEquals(List.of(1080, 1920), List.of(shots.get(0).getWidth(), shots.get(0).getHeight()));
    }

    private static int frames(String pause) {
        // The count is the fourth word of "Scene pause after N frames".
        return Integer.parseInt(pause.split(" ")[3]);
    }

    @Test
    public void scriptsAndManifestsLoadByContentOrTranslatedUri() throws Exception {
        File script = File.createTempFile("main", ".js");
        Files.writeString(script.toPath(), "var a = 1;");
        Scene.setUriTranslator(uri -> uri.equals("app://main.js") ? script.getPath() : null);
        Scene scene = show(activity, new Scene(activity));
        // Loading with content logs its character count ("print(1)" is 8 chars). Loading by URI
        // reads the translated file ("var a = 1;" is 10 bytes).
        scene.loadJavaScript("app://inline.js", "print(1)");
        scene.loadJavaScript("app://main.js");
        scene.loadManifest("app://scene.json", "{}");
        scene.loadManifest("app://missing.json");
        StandIn.sync(scene);
        List<String> loads = lines("Scene script");
        loads.addAll(lines("Scene manifest"));
        assertEquals(List.of("Scene script app://inline.js: 8 chars", "Scene script app://main.js from " + script.getPath() + ": 10 bytes",
                "Scene manifest app://scene.json: 2 chars", "Scene manifest app://missing.json not found"), loads);
    }

    @Test
    public void messagesComeBackToTheReceiverOnTheUiThread() {
        Scene scene = show(activity, new Scene(activity));
        List<String> received = new ArrayList<>();
        // The receiver gets back the name and params sent below, on the main looper.
        scene.setMessageReceiver((name, params) -> received.add(name + " " + Arrays.toString(params) + " " + onUiThread()));
        scene.sendMessage("ping", new String[] { "a", "b" });
        await(() -> !received.isEmpty());
        assertEquals(List.of("ping [a, b] true"), received);
        assertEquals(List.of("Scene message ping with 2 params"), lines("Scene message"));
    }

    @Test
    public void preLoadTargetAnswersOnTheUiThread() {
        Scene scene = show(activity, new Scene(activity));
        List<String> loads = new ArrayList<>();
        // "target.json" loads with true and the empty descriptor with false. Both answers come on
        // the main looper, and neither found nor lost is called.
        for (String desc : new String[] { "target.json", "" }) {
            scene.preLoadTarget(desc, new Scene.PreLoadCallback() {
                public void onLoad(boolean status) { loads.add(status + " " + onUiThread()); }
                public void onFound() { fail(); }
                public void onLost() { fail(); }
            });
        }
        await(() -> loads.size() == 2);
        assertEquals(List.of("true true", "false true"), loads);
    }

    @Test
    public void setupCloudReachesTheEngine() {
        Scene scene = show(activity, new Scene(activity));
        // Only the server address appears in the logged line, not the key or the secret.
        scene.setupCloud("https://cloud.test", "key", "secret");
        StandIn.sync(scene);
        assertEquals(List.of("Scene cloud server https://cloud.test"), lines("Scene cloud"));
    }

    @Test
    public void recorderReportsThroughItsFunctorsAndIsReleasedOnTheGlThread() {
        Scene scene = show(activity, new Scene(activity));
        PlayerRecorder.Configuration conf = new PlayerRecorder.Configuration();
        conf.OutputFilePath = "/sdcard/out.mp4";
        PlayerRecorder recorder = scene.createRecorder(conf);
        List<String> events = new ArrayList<>();
        assertTrue(PlayerRecorder.isAvailable());
        recorder.requestPermissions((status, message) -> events.add("permission " + status + " " + message));
        // The statuses are logged as 0 on open, 1 with the output path on start, and 2 on stop.
        // The start after close adds nothing.
        assertTrue(recorder.open((status, message) -> events.add("record " + status + " " + message)));
        recorder.start();
        recorder.stop();
        recorder.close();
        recorder.start();
        assertEquals(List.of("permission 0 granted", "record 0 opened", "record 1 /sdcard/out.mp4", "record 2 /sdcard/out.mp4"), events);

        CountDownLatch hold = new CountDownLatch(1);
        // This task blocks the GL thread, so dispose can only queue the release. No release line
        // appears until the latch opens.
        scene.queueEvent(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        recorder.dispose();
        assertEquals(List.of(), lines("PlayerRecorder released"));
        hold.countDown();
        await(() -> lines("PlayerRecorder released").size() == 1);
    }
}
