/*
 * Records raw accelerometer samples for a session into a gzip-compressed text file in the app's
 * private storage. The constructor registers for sensor events immediately, but samples are
 * written only after start has opened the file and while the model reports the session as started.
 * start also saves the file name, which is the session start time, in shared preferences. cleanup
 * unregisters the listener and closes the stream, which finishes the gzip data.
 */
package com.belvavia.app.session.sensor.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.belvavia.app.session.sensor.manager.model.SessionDataModel;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.zip.GZIPOutputStream;

public class AccelerometerManager extends AbstractSessionManager implements SensorEventListener {
    
    private static final String TAG = AccelerometerManager.class.getSimpleName();

    private SensorManager mSensorManager;

    private Sensor mAccelerometer;

    /**
     * Null until start opens the file, and again after cleanup; onSensorChanged writes nothing
     * while it is null.
     */
    private GZIPOutputStream buf;

    private Context context;
    
    private SessionDataModel model;
    
    /**
     * Limited to five fraction digits with half-even rounding, so 0.123456 becomes "0.12346";
     * grouping and the decimal symbol follow the default locale.
     */
    private DecimalFormat df = new DecimalFormat();

    public AccelerometerManager(Context context, SessionDataModel model) {
        this.context = context;
        this.model = model;
        
        // Set up sensor for processing
        mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        // Registration happens at construction, so events arrive before start; they are discarded
        // until the model is started and buf exists.
        mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
        
        df.setMaximumFractionDigits(5);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void start() {
        long id = model.getStartTime();
        SharedPreferences prefs = context.getSharedPreferences("ClockitPreferences", Context.MODE_PRIVATE);
        // commit writes synchronously, so the file name is stored before the file is created
        // below.
        prefs.edit().putString("accelerometer file", id + "").commit();

        try {
            // The file is named by the start time alone; for example, a start time of 1500 gives a
            // file called "1500" in the files directory.
            buf = new GZIPOutputStream(new FileOutputStream(new File(context.getFilesDir(), id + "")));
        }
        catch (FileNotFoundException e) {
            // If opening fails, buf stays null and every sample for this session is skipped.
            Log.e(TAG, e.getMessage(), e);
        }
        catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (model.isStarted() == true) {
            Sensor sensor = event.sensor;
            if (sensor.getType() == Sensor.TYPE_ACCELEROMETER && buf != null) {
                float x = event.values[0];
                float y = event.values[1];
                float z = event.values[2];
                StringBuilder sb = new StringBuilder();
                sb.append(event.timestamp);
                sb.append("|");
                sb.append(df.format(x));
                sb.append("|");
                sb.append(df.format(y));
                sb.append("|");
                sb.append(df.format(z));
                // One line per sample, for example "123456789|0.1|9.80665|-0.5" followed by the
                // platform line separator; the first field is the event's nanosecond timestamp.
                sb.append(System.getProperty("line.separator"));

                try {
                    buf.write(sb.toString().getBytes("UTF-8"));
                }
                catch (IOException e) {
                    Log.e(TAG, e.getMessage(), e);
                }
            }
        }
    }

    @Override
    public void cleanup() {
        if (mSensorManager != null) {
            // The listener is removed before the stream is closed, so no further events try to
            // write.
            mSensorManager.unregisterListener(this);
        }
        
        try {
            if (buf != null) {
                buf.close();
                // Nulling the stream makes a second cleanup a no-op and stops late events from
                // writing.
                buf = null;
            }
        }
        catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }
}
