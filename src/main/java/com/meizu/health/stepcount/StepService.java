package com.meizu.health.stepcount;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.text.TextUtils;

import com.meizu.health.dao.HealthDataDbHelper;
import com.meizu.health.dao.HealthDataPerf;
import com.meizu.health.dao.PhoneDbHelper;
import com.meizu.health.log.HLog;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Counts the phone's steps with its step-counter sensor (steps since boot) and keeps today's count in
 * PhoneDbHelper, one reading a sensor event; PhoneDbHelper turns each finished hour into a STEP health record and
 * has it synced. Started by "com.meizu.health.start_step_service", stopped by "...stop_step_service" (a bound band
 * counts instead). The day's baseline is kept in HealthDataPerf's phone step entry as "yyyyMMdd,base,last".
 */
public class StepService extends Service implements SensorEventListener {
    private static final String TAG = StepService.class.getSimpleName();
    public static final String ACTION_START = "com.meizu.health.start_step_service";
    public static final String ACTION_STOP = "com.meizu.health.stop_step_service";
    /** The phone's own steps are stored as device 0 (ProxyService syncs a missing deviceId as 0). */
    public static final int PHONE_DEVICE_ID = 0;
    public static final String PHONE_DEVICE_ADDRESS = "";
    /** Today's count, for the usage stats (HCommonReceiver.ACTION_ANALYSIS_STEP). */
    private static final String ACTION_ANALYSIS_STEP = "android.heanlth.action.analysis.stepservice";

    public interface StepListener {
        void onStep(int currentStep, String stepsPerHour);
    }

    private static boolean sRunning;
    private static StepListener sStepListener;
    private SensorManager mSensorManager;

    /** Starts counting and tells the listener today's steps, then again at each new reading. */
    public static void startStep(Context context, StepListener listener) {
        sStepListener = listener;
        requestWebStep(context, listener);
    }

    /**
     * Today's steps and their split by hour ("n0|n1|...|n23") for the user, from the stored readings. Starts the
     * counter when the phone has one and it is not running.
     */
    public static void requestWebStep(Context context, StepListener listener) {
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (!sRunning && sm != null && sm.getDefaultSensor(Sensor.TYPE_STEP_COUNTER) != null) {
            Intent intent = new Intent(context, StepService.class);
            intent.setAction(ACTION_START);
            context.startService(intent);
        }
        if (listener != null) {
            String perHour = PhoneDbHelper.getInstance(context).queryTodayStepsPerHour(HealthDataPerf.getUid(context));
            listener.onStep(sumSteps(perHour), perHour);
        }
    }

    private static int sumSteps(String perHour) {
        int sum = 0;
        for (String n : perHour.split("\\|")) {
            if (!TextUtils.isEmpty(n)) {
                sum += Integer.parseInt(n);
            }
        }
        return sum;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sRunning = true;
        mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? ACTION_START : intent.getAction();
        HLog.d(TAG, "onStartCommand:" + action);
        if (ACTION_STOP.equals(action)) {
            stopSelf();
            return START_NOT_STICKY;
        }
        Sensor counter = mSensorManager == null ? null : mSensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        if (counter == null) {
            HLog.d(TAG, "no step counter on this phone");
            stopSelf();
            return START_NOT_STICKY;
        }
        mSensorManager.unregisterListener(this);
        mSensorManager.registerListener(this, counter, SensorManager.SENSOR_DELAY_NORMAL);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        sRunning = false;
        sStepListener = null;
        if (mSensorManager != null) {
            mSensorManager.unregisterListener(this);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        int counter = (int) event.values[0];
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        String[] state = HealthDataPerf.getPhoneStep(this).split(",");
        int base = counter;
        int today = 0;
        if (state.length == 3 && state[0].equals(day)) {
            base = Integer.parseInt(state[1]);
            int last = Integer.parseInt(state[2]);
            if (counter < last) {
                // the counter restarted with the phone: carry on from today's count
                base = base - last;
            }
            today = counter - base;
        }
        HealthDataPerf.setPhoneStep(this, day + "," + base + "," + counter);

        Context context = getApplicationContext();
        int uid = HealthDataPerf.getUid(context);
        HealthDataDbHelper.getInstance(context).createUserTable(uid);
        PhoneDbHelper.getInstance(context).insertSteps(uid, PHONE_DEVICE_ID, PHONE_DEVICE_ADDRESS,
                System.currentTimeMillis(), today);

        Intent stat = new Intent(ACTION_ANALYSIS_STEP);
        stat.setPackage(getPackageName());
        stat.putExtra("step", today);
        sendBroadcast(stat);

        if (sStepListener != null) {
            requestWebStep(context, sStepListener);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
