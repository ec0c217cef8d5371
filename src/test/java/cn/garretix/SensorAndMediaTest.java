package cn.garretix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;

import allano.plugin.sdl.MediaPlayerOnCompletionListener;
import cn.garretix.player.AttitudeSensor;

@RunWith(RobolectricTestRunner.class)
public class SensorAndMediaTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The shadow lets a test add fake sensors, push events to the registered listeners and inspect
     * those listeners; the first test relies on no sensor having been added.
     */
    private final ShadowSensorManager sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));

    @Before
    public void load() {
        StandIn.loadPlayer();
    }

    @Test
    public void noRotationSensorMeansUnsupported() {
        AttitudeSensor attitude = new AttitudeSensor(context);
        assertFalse(attitude.isSupported());
        assertNull(attitude.open(0, new AttitudeSensor.NativeOnUpdated()));
    }

    @Test
    public void gameRotationVectorIsPreferred() {
        Sensor game = ShadowSensor.newInstance(Sensor.TYPE_GAME_ROTATION_VECTOR);
        // The plain rotation vector is added first, so choosing the game sensor reflects a
        // preference rather than registration order.
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
        sensors.addSensor(game);
        new AttitudeSensor(context).open(0, new AttitudeSensor.NativeOnUpdated());
        // open registers one listener, and checking it against the game sensor shows which sensor
        // was chosen.
        assertTrue(sensors.hasListener(sensors.getListeners().get(0), game));
    }

    @Test
    public void rotationVectorEventsReachTheEngineUntilClosed() {
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        sensors.addSensor(rotation);
        AttitudeSensor.NativeOnUpdated engine = new AttitudeSensor.NativeOnUpdated();
        // The ptr value appears in every logged line and identifies the engine that received the
        // event.
        engine.ptr = 42;
        AttitudeSensor.IClosable handle = new AttitudeSensor(context).open(0, engine);
        // A vector of (0.6, 0, 0) gives w = sqrt(1 - 0.36) = 0.8, as the first expected line
        // shows.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[] { 0.6f, 0, 0 }).setTimestamp(5).build());
        // squares summing past 1 clamp w at 0
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(rotation, new float[] { 0.6f, 0.6f, 0.6f }).setTimestamp(6).build());
        handle.close();
        // Closing the handle must remove the listener from the sensor manager.
        assertTrue(sensors.getListeners().isEmpty());
        assertEquals(List.of("AttitudeSensor ptr 42: w 0.800 x 0.600 y 0.000 z 0.000 timestamp 5",
                "AttitudeSensor ptr 42: w 0.000 x 0.600 y 0.600 z 0.600 timestamp 6"), StandIn.lines());
    }

    @Test
    public void mediaPlayerCompletionReachesTheEngine() throws Exception {
        MediaPlayerOnCompletionListener listener = new MediaPlayerOnCompletionListener();
        Field func = MediaPlayerOnCompletionListener.class.getDeclaredField("func");
        func.setAccessible(true);
        func.setLong(listener, 7);
        DataSource source = DataSource.toDataSource("clip.mp3");
        // Registers the clip as 100 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(100, 0));
        MediaPlayer player = new MediaPlayer();
        player.setOnCompletionListener(listener);
        player.setDataSource("clip.mp3");
        player.prepare();
        player.start();
        // Advancing the main looper by 200 ms runs playback past the clip's 100 ms end, which
        // fires the completion callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(List.of("MediaPlayer completion, func 7"), StandIn.lines());
    }
}
