package jalsanor.hamastars.ebook.WhiteBoardObject.Sensor;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import jalsanor.hamastars.ebook.Main;

/**
 * Shake detection for the pages' shake animations. Controller starts it (startSensor) when the
 * page has an object that reacts to the device being shaken (WhiteBoardObjectBase.needSenser)
 * and stops it when the page is left. A shake is an acceleration of more than 2.5 g apart from
 * gravity; it plays the page's shake animations (Controller.playShakeAnimation), at most once a
 * second.
 */
public class SensorObject implements SensorEventListener {

	private final String DEV = "SensorObject";

	private static final float SHAKE_THRESHOLD_GRAVITY = 2.5f;
	private static final long SHAKE_INTERVAL = 1000;

	private SensorManager sensorManager = null;
	private Sensor accelerometer = null;
	private boolean isRunning = false;
	private long lastShakeTime = 0;

	public SensorObject(Context context) {
		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		if (sensorManager != null)
			accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer == null)
			Log.d(DEV, "no accelerometer");
	}

	public void startSensor() {
		if (isRunning || sensorManager == null || accelerometer == null)
			return;
		// isRunning takes the registration result, so a failed registration leaves it false and a
		// later startSensor tries again.
		isRunning = sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
	}

	public void stopSensor() {
		if (!isRunning)
			return;
		// sensorManager cannot be null here: isRunning only becomes true after a successful
		// registration.
		sensorManager.unregisterListener(this);
		isRunning = false;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() != Sensor.TYPE_ACCELEROMETER)
			return;
		float gX = event.values[0] / SensorManager.GRAVITY_EARTH;
		float gY = event.values[1] / SensorManager.GRAVITY_EARTH;
		float gZ = event.values[2] / SensorManager.GRAVITY_EARTH;
		// About 1 g while the device lies still, whichever way it is held.
		double gForce = Math.sqrt(gX * gX + gY * gY + gZ * gZ);
		// A device lying still reads about 1 g, so it never crosses 2.5 g.
		if (gForce > SHAKE_THRESHOLD_GRAVITY) {
			long now = System.currentTimeMillis();
			// Shakes inside the interval are dropped and do not extend it. Shakes at 0, 600 and
			// 1100 ms play at 0 and 1100.
			if (now - lastShakeTime < SHAKE_INTERVAL)
				return;
			lastShakeTime = now;
			Log.d(DEV, "shake " + gForce);
			Main.controller.playShakeAnimation();
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
}
