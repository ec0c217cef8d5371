/*
 * Streams device orientation as quaternions. The constructor picks the game rotation vector sensor
 * and falls back to the plain rotation vector. open registers a listener that turns each sensor
 * event into (w, x, y, z, timestamp) for the given callback. It returns a handle whose close
 * unregisters that listener, or null when no sensor exists or registration fails.
 */
package cn.garretix.player;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

public class AttitudeSensor {

    public AttitudeSensor(Context appContext) {
        manager_ = (SensorManager) appContext.getSystemService(Context.SENSOR_SERVICE);
        sensor_ = manager_.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        if (sensor_ == null) {
            sensor_ = manager_.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        }
    }

    public boolean isSupported() {
        return sensor_ != null;
    }

    public interface IOnUpdated {
        void invoke(float w, float x, float y, float z, long timestamp);
    }

    public static class NativeOnUpdated implements IOnUpdated {
        public native void invoke(float w, float x, float y, float z, long timestamp);

        public long ptr;
    }

    public interface IClosable {
        void close();
    }

    public IClosable open(int samplingPeriodUs, final IOnUpdated onUpdated) {
        if (sensor_ == null) {
            return null;
        }
        final SensorEventListener listener = new SensorEventListener() {
            @Override
            public void onSensorChanged(SensorEvent sensorEvent) {
                // The event carries only x, y and z of a unit quaternion, so w is rebuilt as
                // sqrt(1 - x² - y² - z²). The clamp at 0 stops rounding from giving a negative
                // value and thus NaN. For example, x=0.6 and y=z=0 give d=0.64 and w=0.8; w is
                // never negative.
                float d = Math.max(0.0f, 1.0f - (sensorEvent.values[0] * sensorEvent.values[0]
                        + sensorEvent.values[1] * sensorEvent.values[1]
                        + sensorEvent.values[2] * sensorEvent.values[2]));
                onUpdated.invoke((float) Math.sqrt(d), sensorEvent.values[0], sensorEvent.values[1],sensorEvent.values[2], sensorEvent.timestamp);
            }

            @Override
            public void onAccuracyChanged(Sensor sensor, int i) {

            }
        };
        boolean result = manager_.registerListener(listener, sensor_, samplingPeriodUs);
        if (!result) {
            return null;
        }
        return new IClosable() {
            @Override
            public void close() {
                manager_.unregisterListener(listener);
            }
        };
    }

    private SensorManager manager_;
    private Sensor sensor_;
}
