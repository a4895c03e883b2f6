/*
 * Registers for accelerometer updates when created, turns each reading into a clamped sideways
 * tilt, and publishes it through a StateFlow until cancel unregisters it.
 */
package com.norvavex.bronline.game.common.sensormanager

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/** The device's sideways tilt as [scaleX], from -1 to 1 (0 while level or without a sensor), until [cancel]. */
class SensorDataManager(context: Context) : SensorEventListener {

    private val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private val _scaleX = MutableStateFlow(0f)
    val scaleX: StateFlow<Float> = _scaleX

    init {
        // On a device without an accelerometer nothing registers, and scaleX stays 0.
        sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.let {
            sensorManager.registerListener(this, it, SensorManager.SENSOR_DELAY_UI)
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        // The x acceleration is divided by standard gravity: 4.9 m/s² gives about 0.5. Shakes
        // stronger than g are clamped to ±1.
        _scaleX.value = (event.values[0] / SensorManager.GRAVITY_EARTH).coerceIn(-1f, 1f)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    fun cancel() = sensorManager.unregisterListener(this)
}
