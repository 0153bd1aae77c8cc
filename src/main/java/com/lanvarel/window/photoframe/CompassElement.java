/*
 * Turns a compass image by the latest azimuth reported by the orientation sensor. The sensor
 * thread writes the volatile azimuth field and the draw step only reads it. The registered flag
 * makes register and unregister safe to call repeatedly. prepare, setVisible and release drive
 * listening, so the sensor runs only while the element is shown.
 */
package com.lanvarel.window.photoframe;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

/**
 * A compass: its image is turned by -azimuth. The orientation sensor is listened to while the
 * element is visible; no sensor leaves it still.
 */
final class CompassElement extends Element implements SensorEventListener
{
    private SensorManager sensorManager;
    private boolean registered;
    private volatile float azimuth;

    CompassElement(String type)
    {
        super(type);
    }

    @SuppressWarnings("deprecation")
    private synchronized void register()
    {
        if(registered)
            return;
        try
        {
            sensorManager = (SensorManager)engine.getContext().getSystemService(Context.SENSOR_SERVICE);
            if(sensorManager == null)
                return;
            Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
            if(sensor != null)
                registered = sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_UI);
        }
        catch(Exception ignored) { }
    }

    private synchronized void unregister()
    {
        if(!registered)
            return;
        // The flag is cleared before the call, so an unregister that throws still lets a later
        // register try again.
        registered = false;
        try
        {
            sensorManager.unregisterListener(this);
        }
        catch(Exception ignored) { }
    }

    @Override
    public void onSensorChanged(SensorEvent event)
    {
        // For the orientation sensor, values[0] is the azimuth in degrees from magnetic north.
        azimuth = event.values[0];
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy)
    {
    }

    // The engine loads while shown and calls setVisible only on later changes, so a fresh load
    // starts listening here.
    @Override
    public void prepare()
    {
        super.prepare();
        register();
    }

    @Override
    public void setVisible(boolean v)
    {
        super.setVisible(v);
        if(v)
            register();
        else
            unregister();
    }

    @Override
    public void release()
    {
        // Listening stops before the base release frees the element.
        unregister();
        super.release();
    }

    @Override
    protected void drawContent(Canvas canvas, Paint paint, Rect r)
    {
        canvas.save();
        canvas.rotate(-azimuth, r.exactCenterX(), r.exactCenterY());
        super.drawContent(canvas, paint, r);
        canvas.restore();
    }
}
