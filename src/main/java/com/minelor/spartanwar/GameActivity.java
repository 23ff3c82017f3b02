/*
 * Hosts the native game. The static block loads the "game" library. onCreate starts the Java
 * helpers and the tracking, push, ad and analytics services, then either unzips the game data or
 * creates the GL view at once. The unzip work reports back through messages on the static handler,
 * which onGameMessage handles on the main thread; code 1003 is what leads to startGame after an
 * unzip. The static instance and handler let other classes reach this activity and the UI thread.
 * Lifecycle callbacks pass pause, resume, the back key and activity results on to the engine and
 * the store helper, and onDestroy stops the accelerometer and purges the helpers.
 */
package com.minelor.spartanwar;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.chartboost.sdk.Chartboost;
import com.flurry.android.FlurryAgent;
import com.melrevik.bravedynasty.R;
import com.minelor.spartanwar.google.android.gcm.GCMRegistrar;
import com.minelor.spartanwar.thirdparty.growmobile.GrowMobileTracker;
import com.minelor.spartanwar.utils.common.CommonUtils;
import com.minelor.spartanwar.utils.data.DataUtils;
import com.minelor.spartanwar.utils.db.DBUtils;
import com.minelor.spartanwar.utils.gl.GL2JNILib;
import com.minelor.spartanwar.utils.gl.GL2JNIView;
import com.minelor.spartanwar.utils.input.TextInput;
import com.minelor.spartanwar.utils.network.ExtHttpConnection;
import com.minelor.spartanwar.utils.network.NetUtils;
import com.minelor.spartanwar.utils.notification.NotificationUtils;
import com.minelor.spartanwar.utils.store.PollingUtils;
import com.minelor.spartanwar.utils.store.StoreUtils;
import com.minelor.spartanwar.utils.system.DeviceInfo;
import com.minelor.spartanwar.utils.video.VideoEngine;
import com.minelor.spartanwar.utils.view.MyRelativeLayout;

/**
 * The game's only activity: starts the engine and the bridges it calls, unzips the game data
 * on first start, then puts the GL view into the main layout.
 */
public class GameActivity extends Activity {
    /**
     * Set in onCreate before any helper is initialised; getChannel reads it, so static callers
     * need a created activity first.
     */
    public static GameActivity instance = null;
    /**
     * Bound to the main looper, so a message posted to it from any thread runs onGameMessage on
     * the UI thread.
     */
    public static Handler handler = null;

    /**
     * Not assigned in this class; while it is null, pause and resume are not passed to the engine,
     * and onDestroy skips purging every helper except DBUtils.
     */
    public GL2JNIView glSurfaceView = null;
    private MyRelativeLayout mainLayout = null;
    /**
     * Non-null only from message 1000 until 1003 or 1001 dismisses it; the 1002 case checks it, so
     * progress that arrives without a dialog is dropped.
     */
    private ProgressDialog unzipDialog = null;
    /**
     * The single registered accelerometer listener, or null; enableAccelerometer unregisters it
     * before registering a new one, so at most one is active.
     */
    private SensorEventListener accelerometerListener = null;

    static {
        // Runs once per process when the class is first loaded, ahead of onCreate.
        System.loadLibrary("game");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // instance and handler are set first, so both are in place before any of the init calls
        // below runs.
        instance = this;
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                onGameMessage(msg);
            }
        };
        // The custom layout is the whole content view; getMainLayout hands it to other classes.
        mainLayout = new MyRelativeLayout(this);
        setContentView(mainLayout);

        // Each helper is initialised once here; onDestroy purges DBUtils always and the others
        // only when the GL view exists.
        DataUtils.initGameSettings();
        DeviceInfo.init();
        DBUtils.init();
        CommonUtils.init();
        NetUtils.init();
        ExtHttpConnection.init();
        TextInput.init();
        NotificationUtils.init();
        StoreUtils.init();
        VideoEngine.init();
        GL2JNILib.init();

        // Service keys come from string resources. GCM registration is asynchronous: its result
        // comes back as a broadcast that GCMBaseIntentService handles.
        GrowMobileTracker.init(this, getString(R.string.GrowMobile_APP_key), getString(R.string.GrowMobile_APP_Secret_key));
        GrowMobileTracker.trackOpen();
        GCMRegistrar.register(this, getString(R.string.senderId));
        Chartboost.startWithAppId(this, getString(R.string.chartboost_app_id), getString(R.string.chartboost_app_signature));
        new FlurryAgent.Builder().build(this, getString(R.string.flurry_api_key));
        PollingUtils.startPollingResultForUnclosedOrder();

        // isAppVersionExpired first: it reads the version code that a finished unzip saves.
        if (DataUtils.isAppVersionExpired()
                || !DataUtils.getSharedPreferences().getBoolean(DataUtils.KEY_HAS_UNZIP_DATA, false)) {
            // With storage mounted and enough free space the normal unzip runs; otherwise
            // unzipNagetiveGameData is called instead.
            if (DataUtils.isStorageMounted() && DataUtils.isStorageSpaceEnough()) {
                DataUtils.unzipGameData();
            } else {
                DataUtils.unzipNagetiveGameData();
            }
        } else {
            // The data was already unzipped for this version, so the view is created at once and
            // no unzip messages are expected.
            startGame();
        }
    }

    /**
     * Paths are set up before the view is created. This is reached either straight from onCreate
     * or from message 1003 after an unzip.
     */
    private void startGame() {
        GL2JNILib.setupPaths();
        GL2JNILib.createView();
    }

    /**
     * 1000 unzip started, 1002 progress (arg1 percent), 1003 unzip done, 1001 unzip failed,
     * 1004 keep the screen on, 1005 let it sleep.
     */
    private void onGameMessage(Message msg) {
        switch (msg.what) {
            case 1000:
                // A new dialog for each 1000. setMax(100) matches the percent carried in arg1, and
                // setCancelable(false) stops the player leaving it while data is unpacked.
                unzipDialog = new ProgressDialog(this);
                unzipDialog.setTitle(R.string.dialog_title_unzipping_file);
                unzipDialog.setMessage(getString(R.string.dialog_msg_unzipping_file));
                unzipDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                unzipDialog.setMax(100);
                unzipDialog.setCancelable(false);
                unzipDialog.show();
                break;
            case 1002:
                if (unzipDialog != null) {
                    unzipDialog.setProgress(msg.arg1);
                }
                break;
            case 1003:
                // The dialog is closed before the view is created.
                dismissUnzipDialog();
                startGame();
                break;
            case 1001:
                dismissUnzipDialog();
                // startGame is not called on this path, so the game does not start after this
                // alert is closed.
                new AlertDialog.Builder(this).setMessage(R.string.dialog_msg_unzip_failed)
                        .setPositiveButton(R.string.ok, null).setCancelable(false).show();
                break;
            case 1004:
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            case 1005:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            default:
                break;
        }
    }

    /**
     * Does nothing when no dialog is open. Clearing the field makes later 1002 messages be
     * ignored.
     */
    private void dismissUnzipDialog() {
        if (unzipDialog != null) {
            unzipDialog.dismiss();
            unzipDialog = null;
        }
    }

    public MyRelativeLayout getMainLayout() {
        return mainLayout;
    }

    /**
     * Goes through the static instance, so it throws if no GameActivity has been created yet.
     */
    public static String getChannel() {
        return instance.getString(R.string.APP_CHANNEL_BUGLY_USE);
    }

    /**
     * Ids for showDialog: 1 asks whether to exit and finishes the activity on yes, while 8 and 9
     * report GCM errors. The platform keeps each created dialog and shows it again for the same
     * id.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1:
                return new AlertDialog.Builder(this).setMessage(R.string.dialog_msg_exit_game)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).setNegativeButton(R.string.no, null).create();
            case 8:
                return new AlertDialog.Builder(this).setTitle(R.string.dialog_title_gcm_error)
                        .setMessage(R.string.dialog_msg_gcm_error_account_missing)
                        .setPositiveButton(R.string.ok, null).create();
            case 9:
                return new AlertDialog.Builder(this).setTitle(R.string.dialog_title_gcm_error)
                        .setMessage(R.string.dialog_msg_gcm_error_authentication_failed)
                        .setPositiveButton(R.string.ok, null).create();
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed and handed to the engine. The exit dialog appears only
        // if the engine later calls onBackKeyNotHandled.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            CommonUtils.onBackKeyPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Called on the GL thread when the engine did not take the back key.
     */
    public void onBackKeyNotHandled() {
        // showDialog must run on the UI thread, so the call is posted from the GL thread.
        runOnUiThread(new Runnable() {
            public void run() {
                showDialog(1);
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The view and the Lua side are paused together, and only after the view exists.
        if (glSurfaceView != null) {
            glSurfaceView.onPause();
            CommonUtils.onLuaPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (glSurfaceView != null) {
            glSurfaceView.onResume();
            CommonUtils.onLuaResume();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The store helper sees each result first; only results it does not claim reach the
        // default handling.
        if (!StoreUtils.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops sensor updates first, whatever state the game reached.
        enableAccelerometer(false, 0);
        if (glSurfaceView != null) {
            CommonUtils.purge();
            NetUtils.purge();
            ExtHttpConnection.purge();
            TextInput.purge();
            NotificationUtils.purge();
            StoreUtils.purge();
            VideoEngine.purge();
        }
        // Purged even when no GL view was made, because onCreate initialises it unconditionally.
        DBUtils.purge();
        super.onDestroy();
    }

    /**
     * Hands each accelerometer reading to the engine on the GL thread while enabled.
     */
    public void enableAccelerometer(boolean enable, float frequency) {
        // Any earlier listener is removed first. A call with enable false just stops updates, and
        // a call with true replaces the old rate.
        SensorManager sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (accelerometerListener != null) {
            sensorManager.unregisterListener(accelerometerListener);
            accelerometerListener = null;
        }
        if (enable) {
            accelerometerListener = new SensorEventListener() {
                public void onSensorChanged(SensorEvent event) {
                    // The values are copied into finals on the sensor callback because Android may
                    // reuse the SensorEvent after onSensorChanged returns.
                    final float x = event.values[0], y = event.values[1], z = event.values[2];
                    CommonUtils.runOnGLThread(new Runnable() {
                        public void run() {
                            GL2JNILib.accelerometerEvent(x, y, z);
                        }
                    });
                }

                public void onAccuracyChanged(Sensor sensor, int accuracy) {
                }
            };
            // A positive frequency in hertz becomes a period in microseconds: 60 Hz gives 1000000
            // / 60 = 16666 us. Zero or less falls back to SENSOR_DELAY_GAME; registerListener
            // accepts either form.
            int periodUs = frequency > 0 ? (int) (1000000 / frequency) : SensorManager.SENSOR_DELAY_GAME;
            sensorManager.registerListener(accelerometerListener,
                    sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), periodUs);
        }
    }
}
