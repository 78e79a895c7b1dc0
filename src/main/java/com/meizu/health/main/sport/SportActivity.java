package com.meizu.health.main.sport;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;

import com.meizu.health.R;
import com.meizu.health.log.HLog;
import com.meizu.health.main.ui.base.BaseActivity;
import com.meizu.health.main.utils.ShareUtils;
import com.meizu.health.main.utils.UIApi;
import com.meizu.health.service.SportService;

import java.io.File;
import java.util.List;

/**
 * The sport screen: hosts the map page and the digits page, starts and drives SportService (start, pause, resume,
 * stop) and keeps the sport-running flag (SportDataUtils.setSportStatus) that MainActivity and the keep-alive path
 * read. While a sport runs the controls are locked behind the slide-to-unlock view. Opened with a sport type
 * (startSport) it starts at once; opened while a sport runs it re-activates the service; after the stop the
 * screenshot of the page shown can be shared.
 */
public class SportActivity extends BaseActivity implements SportListener, SportGPSMonitor.HGPSListener,
        SportUnlockView.OnUnLockListener {
    public static final String KEY_SPORT_TYPE = "sport_type";
    private static final int SWITCH_MAP = 1000;
    private static final int SWITCH_DIGIT = 1001;
    private static final int REQUEST_PHOTO = 1;
    private static final int REQUEST_LOCATION = 2;

    private SportMapFragment mapFragment;
    private SportDigitFragment digitFragment;
    private SportBaseFragment curFragment;
    private SportGPSMonitor gpsMonitor;
    private SportUnlockView unlockView;
    private Button btnStart, btnPause, btnStop, btnShare;
    private int sportType;
    private boolean paused;
    private boolean listening;
    private SportPath runningPath;
    private File photo;

    /** Opens the sport screen and starts a sport of the type (0 walk, 1 run, 2 ride). */
    public static void startSport(Activity activity, int sportType) {
        Intent intent = new Intent(activity, SportActivity.class);
        intent.putExtra(KEY_SPORT_TYPE, sportType);
        activity.startActivity(intent);
    }

    @Override
    public int getContentViewId() {
        return R.layout.activity_sport;
    }

    @Override
    public void initActivity() {
        sportType = getIntent().getIntExtra(KEY_SPORT_TYPE, 0);
        String[] types = getResources().getStringArray(R.array.sport_types);
        setTitle(types[sportType >= 0 && sportType < types.length ? sportType : 0]);

        mapFragment = SportMapFragment.get();
        digitFragment = SportDigitFragment.get();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.container_sport, mapFragment, mapFragment.getFragmentTag())
                .add(R.id.container_sport, digitFragment, digitFragment.getFragmentTag())
                .hide(digitFragment)
                .commitNow();
        curFragment = mapFragment;

        unlockView = (SportUnlockView) getView(R.id.view_sport_unlock);
        unlockView.setOnUnLockListener(this);
        btnStart = (Button) getView(R.id.btn_sport_start);
        btnPause = (Button) getView(R.id.btn_sport_pause);
        btnStop = (Button) getView(R.id.btn_sport_stop);
        btnShare = (Button) getView(R.id.btn_sport_share);
        btnStart.setOnClickListener(controlListener);
        btnPause.setOnClickListener(controlListener);
        btnStop.setOnClickListener(controlListener);
        btnShare.setOnClickListener(controlListener);

        gpsMonitor = new SportGPSMonitor(getContext());
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
            startGpsMonitor();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }

        if (SportDataUtils.getSportStatus()) {
            // a sport is running (or was, before the process died): the service picks it up again
            SportService.executeCMD(getContext(), SportService.ACTION_ACTIVE);
            showRunning();
        } else if (getIntent().hasExtra(KEY_SPORT_TYPE)) {
            startSport();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startGpsMonitor();
        }
    }

    /** The pages hear the service once their views exist (they are made as the activity starts). */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (!listening) {
            listening = true;
            SportService.addListener(mapFragment);
            SportService.addListener(digitFragment);
            SportService.addListener(this);
        }
    }

    /** Satellites for the GPS quality bars; a platform without the GpsStatus calls shows none. */
    private void startGpsMonitor() {
        try {
            gpsMonitor.startMonitor(this);
        } catch (UnsupportedOperationException e) {
            HLog.d("no GPS status on this platform:" + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        try {
            gpsMonitor.cancelMonitor();
        } catch (UnsupportedOperationException e) {
            HLog.d("no GPS status on this platform:" + e.getMessage());
        }
        super.onDestroy();
    }

    private final View.OnClickListener controlListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == btnStart) {
                startSport();
            } else if (v == btnPause) {
                paused = !paused;
                SportService.executeCMD(getContext(), paused ? SportService.ACTION_PAUSE : SportService.ACTION_RESUME);
                btnPause.setText(paused ? R.string.sport_resume : R.string.sport_pause);
                if (!paused) {
                    lockControls();
                }
            } else if (v == btnStop) {
                stopSport();
            } else if (v == btnShare) {
                shareSport();
            }
        }
    };

    private void startSport() {
        SportDataUtils.setSportStatus(true);
        SportService.start(getContext(), sportType);
        showRunning();
    }

    private void stopSport() {
        SportService.executeCMD(getContext(), SportService.ACTION_STOP);
        SportDataUtils.setSportStatus(false);
        stopService(new Intent(getContext(), SportService.class));
        UIApi.setWidgetVisible(false, btnStart, btnPause, btnStop, unlockView);
    }

    /** The controls of a running sport, locked. */
    private void showRunning() {
        paused = false;
        btnPause.setText(R.string.sport_pause);
        UIApi.setWidgetVisible(false, btnStart, btnShare);
        lockControls();
    }

    private void lockControls() {
        unlockView.reset();
        UIApi.setWidgetVisible(true, unlockView);
        UIApi.setWidgetVisible(false, btnPause, btnStop);
    }

    @Override
    public void setUnLocked(boolean isUnlock) {
        if (isUnlock) {
            UIApi.setWidgetVisible(false, unlockView);
            UIApi.setWidgetVisible(true, btnPause, btnStop);
        }
    }

    /** 1000 shows the map page, 1001 the digits page. */
    public void switchFragment(int target) {
        SportBaseFragment show = target == SWITCH_DIGIT ? digitFragment : mapFragment;
        if (show == curFragment) {
            return;
        }
        getSupportFragmentManager().beginTransaction().hide(curFragment).show(show).commitNow();
        curFragment = show;
    }

    /** Takes a picture with the camera app into the pictures folder. */
    public void takePhoto() {
        File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            return;
        }
        dir.mkdirs();
        photo = new File(dir, "sport_" + System.currentTimeMillis() + ".jpg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // a file:// URI may not leave the app (targetSdk >= 24): the camera writes through the app's FileProvider
        intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(this, getPackageName() + ".fileprovider",
                photo));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        if (intent.resolveActivity(getPackageManager()) != null) {
            HLog.d("sport photo:" + photo.getAbsolutePath());
            startActivityForResult(intent, REQUEST_PHOTO);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_PHOTO && resultCode == RESULT_OK && runningPath != null) {
            List<String> photos = runningPath.getPhotopath();
            photos.add(photo.getAbsolutePath());
            SportMapDao.saveSportPath(runningPath.setPhotopath(photos));
        }
    }

    /** Shares a screenshot of the page shown (the map's own snapshot on the map page). */
    private void shareSport() {
        curFragment.snapShotScreen(new ScreenShotListener() {
            @Override
            public void onResult(final String savedPath) {
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        String title = getString(R.string.sport_share_title);
                        ShareUtils.shareBitmapMessage(SportActivity.this, savedPath, title, title);
                    }
                });
            }
        });
    }

    @Override
    public void onGpsStatus(final boolean isEnable, final int satellites) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                mapFragment.ressetGpsStatus(isEnable, satellites);
            }
        });
    }

    @Override
    public void onSportStart() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    showRunning();
                }
            }
        });
    }

    /** The pages show the route and the figures; the sport's photos go on the path kept here. */
    @Override
    public void onPathChange(SportPath path) {
        runningPath = path;
    }

    /** A sport picked up paused: the controls show "resume". */
    @Override
    public void onSportPause(SportPath sportPath) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    paused = true;
                    btnPause.setText(R.string.sport_resume);
                }
            }
        });
    }

    /** The pages show the time and steps. */
    @Override
    public void onStepAndTimeChange(int step, int n) {
    }

    /** The stored sport can be shared now. */
    @Override
    public void onSportComplete() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (!isFinishing()) {
                    UIApi.setWidgetVisible(true, btnShare);
                }
            }
        });
    }
}
