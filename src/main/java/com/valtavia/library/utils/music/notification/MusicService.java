/*
 * Runs audio playback through the shared MusicManager and its MusicHelper, and shows it in a
 * single ongoing custom notification. Commands "play", "next", "prev" and "close" arrive two ways,
 * as broadcasts from the notification buttons through MusicReceiver or as strings on the
 * "notification_control" LiveDataBus channel, and both go through UIControl. State changes go back
 * out as strings on "activity_control". The notification, its manager and its RemoteViews are
 * static and are built once in onCreate. play must run first, because it is what fetches the
 * helper, and the control methods return early while mMusicHelper is null.
 */
package com.valtavia.library.utils.music.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.lifecycle.LifecycleService;
import androidx.lifecycle.Observer;

import com.valtavia.library.R;
import com.valtavia.library.utils.log.HHLog;
import com.valtavia.library.utils.music.CourseCatalogResp;
import com.valtavia.library.utils.music.IMusicPlayerListener;
import com.valtavia.library.utils.music.MusicHelper;
import com.valtavia.library.utils.music.MusicManager;
import com.ywl5320.wlmedia.enums.WlComplete;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * 音乐播放服务
 */
public class MusicService extends LifecycleService {

    private static final String TAG = "MusicService";
    /**
     * Every notify and cancel uses this one id, so each update replaces the same notification
     * instead of adding another.
     */
    private int NOTIFICATION_ID = 0x00000001;

    /**
     * activityLiveData is outgoing ("play", "pause", "complete", "progress", "next", "prev",
     * "close"); notificationLiveData is the incoming command channel observed in activityObserver.
     */
    private LiveDataBus.BusMutableLiveData<String> activityLiveData, notificationLiveData;
    private HomeWatcherReceiver homeWatcherReceiver;
    private MusicReceiver musicReceiver;
    /**
     * These three are static, so every instance shares them, and each onCreate overwrites them
     * with newly built objects.
     */
    private static Notification notification;
    private static NotificationManager manager;
    private static RemoteViews remoteViews;

    /**
     * Stays null until the first play call fetches the shared instances.
     */
    public MusicHelper mMusicHelper;
    public MusicManager mMusicManager;
    /**
     * The listener play installed on the shared helper, taken off again at destroy.
     */
    private IMusicPlayerListener mPlayerListener;
    /**
     * Set only by updateNotificationShow; pauseOrContinueMusic passes it back in to redraw the
     * same track.
     */
    public CourseCatalogResp.CatalogChildResp mCurtMusic = null;

    @Override
    public IBinder onBind(Intent intent) {
        super.onBind(intent);
        return new MusicBinder();
    }

    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        initRemoteViews();
        initNotification();
        activityObserver();
        registerMusicReceiver();
        registerHomeWatcherReceiver();

        activityLiveData = LiveDataBus.getInstance().with("activity_control", String.class);
    }

    private void initNotification() {
        String channelId = "play_control";
        String channelName = "播放控制";
        int importance = NotificationManager.IMPORTANCE_HIGH;
        createNotificationChannel(channelId, channelName, importance);
        Intent intent = new Intent(getApplicationContext(), NotificationClickReceiver.class);
        // Request code 0 with FLAG_UPDATE_CURRENT; tapping the notification body broadcasts to
        // NotificationClickReceiver rather than opening an activity.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | immutableFlag());
        notification = new NotificationCompat.Builder(this, channelId)
                .setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.mipmap.logo)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.logo))
                .setCustomContentView(remoteViews)        //设置通知正常状态的界面
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setAutoCancel(false)
                .setOnlyAlertOnce(true)//保证声音/震动只响一次
                .setOngoing(true)         //设为一个正在进行的通知，不可以滑动删除
                .build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            notification.bigContentView = remoteViews;   //设置通知展开时的样式
        }
        // The collapsed and the expanded view share one RemoteViews, so every set call on it
        // changes both.
        notification.contentView = remoteViews;
    }

    public void play(CourseCatalogResp.CatalogChildResp curtMusic) {
        // The helper is fetched and the listener installed only on the first call, or again if
        // either field is null; later calls reuse them.
        if (mMusicHelper == null || mMusicManager == null) {
            mMusicManager = MusicManager.getInstance();
            mMusicHelper = mMusicManager.getMusicHelper();
            mMusicHelper.setMusicPlayerListener(mPlayerListener = new IMusicPlayerListener() {
                @Override
                public void onPrepared() {
                    updatePlayIcon();
                }

                @Override
                public void onLoopPlay(int currentLoopCount) {

                }

                @Override
                public void onSeekFinish() {

                }

                @Override
                public void onError(int code, String msg) {

                }

                @Override
                public void onComplete(WlComplete complete, String currentUrl) {
                    // Only an end-of-file completion tells observers "complete"; any other
                    // completion kind only refreshes the button icon.
                    if (complete == WlComplete.WL_COMPLETE_EOF) {
                        activityLiveData.postValue("complete");
                    }
                    updatePlayIcon();
                }

                @Override
                public void onLoad(boolean isLoad) {

                }

                @Override
                public void onTimeInfo(double currTime, double totalTime) {
                    // The duration is the progress-bar maximum, in the same unit as currTime. The
                    // cast applies before the multiply: currTime 75.4 becomes 75, then 75000 ms,
                    // shown as "01:15".
                    int progress = mMusicHelper.getDuration();
                    remoteViews.setProgressBar(R.id.progressBar, progress, (int) currTime, false);
                    remoteViews.setTextViewText(R.id.text_progress, formatTime((long) currTime * 1000L));
                    remoteViews.setTextViewText(R.id.text_duration, formatTime((long) progress * 1000L));
                    // Re-posting pushes the new bar and times; the icon changed just after is only
                    // shown on the next notify.
                    manager.notify(NOTIFICATION_ID, notification);
                    updateProgress();
                    updatePlayIcon();
                }

                @Override
                public void onPause(boolean isPause) {
                    activityLiveData.postValue(isPause ? "pause" : "play");
                    updatePlayIcon();
                }
            });
        }
        // Each new track starts at normal speed; the id and title recorded on the manager are what
        // nextMusic and previousMusic later update.
        mMusicHelper.setSpeed(1.0);   //设置为正常播放
        mMusicManager.mCurtCatalogId = curtMusic.getId();
        mMusicManager.mCurtCatalogTitle = curtMusic.getTitle();
        mMusicHelper.setMusicUrl(curtMusic.getFile_url());
        mMusicHelper.onStartMusic();
        updateNotificationShow(curtMusic);
        activityLiveData.postValue("play");
        updateProgress();
    }

    public void closeMusic() {

    }

    public void pauseOrContinueMusic() {
        if (mMusicHelper == null) return;
        HHLog.e(">>>通知点击播放/暂停>>>>>>>");
        // Not playing at all: the track is stopped and restarted from its URL, and the return
        // skips the notification refresh below. Playing: toggle between resume and pause.
        if (!mMusicHelper.isPlaying()) {
            mMusicHelper.onStopMusic();
            mMusicHelper.onStartMusic();
            activityLiveData.postValue("play");
            return;
        } else {
            if (mMusicHelper.isPause()) {
                mMusicHelper.onResumeMusic();
                activityLiveData.postValue("play");
            } else {
                mMusicHelper.onPauseMusic();
                activityLiveData.postValue("pause");
            }
        }
        updateNotificationShow(mCurtMusic);
    }

    public void closeNotification() {
        // Only hides the notification and tells observers; playback is not stopped here.
        manager.cancel(NOTIFICATION_ID);
        activityLiveData.postValue("close");
    }

    public void nextMusic() {
        if (mMusicHelper == null) return;
        HHLog.e(">>>通知点击下一曲>>>>>>>");
        // While the manager's isShowPlayAct flag is set, the track is not changed here and only
        // "next" is posted, so whoever observes it does the switch.
        if (!mMusicManager.isShowPlayAct) {
            CourseCatalogResp.CatalogChildResp resp = mMusicManager.getNextMusic();
            if (resp != null) {
                mMusicManager.mCurtCatalogId = resp.getId();
                mMusicManager.mCurtCatalogTitle = resp.getTitle();
                HHLog.e("首页 点击通知栏 下一首：" + resp.getTitle());

                updateNotificationShow(resp);
                // The new URL must be set before onNextMusic so the switch loads the chosen track.
                mMusicHelper.setMusicUrl(resp.file_url);
                mMusicHelper.onNextMusic();
            }
        }
        activityLiveData.postValue("next");
    }

    public void previousMusic() {
        if (mMusicHelper == null) return;
        HHLog.e(">>>通知点击上一曲>>>>>>>");
        if (!mMusicManager.isShowPlayAct) {
            CourseCatalogResp.CatalogChildResp resp = mMusicManager.getPreviousMusic();
            if (resp != null) {
                mMusicManager.mCurtCatalogId = resp.getId();
                mMusicManager.mCurtCatalogTitle = resp.getTitle();
                HHLog.e("点击通知栏 上一曲：" + resp.getTitle());

                updateNotificationShow(resp);
                mMusicHelper.setMusicUrl(resp.file_url);
                // Same switch call as nextMusic; the direction comes only from getPreviousMusic and
                // the URL set above.
                mMusicHelper.onNextMusic();
            }
        }
        activityLiveData.postValue("prev");
    }

    private void initRemoteViews() {
        remoteViews = new RemoteViews(getPackageName(), R.layout.layout_music_notification);
        // Each button broadcasts a bare action string that MusicReceiver's filter matches.
        // setPackage keeps it inside this app, which a receiver registered with
        // RECEIVER_NOT_EXPORTED needs. All four use request code 0, and the differing actions
        // still keep the PendingIntents apart.
        Intent buttonIntent = new Intent("prev");
        buttonIntent.setPackage(getPackageName());
        PendingIntent intent_prev = PendingIntent.getBroadcast(this, 0, buttonIntent, immutableFlag());
        remoteViews.setOnClickPendingIntent(R.id.btn_notification_previous, intent_prev);

        buttonIntent = new Intent("play");
        buttonIntent.setPackage(getPackageName());
        PendingIntent intent_play = PendingIntent.getBroadcast(this, 0, buttonIntent, immutableFlag());
        remoteViews.setOnClickPendingIntent(R.id.btn_notification_play, intent_play);

        buttonIntent = new Intent("next");
        buttonIntent.setPackage(getPackageName());
        PendingIntent intent_next = PendingIntent.getBroadcast(this, 0, buttonIntent, immutableFlag());
        remoteViews.setOnClickPendingIntent(R.id.btn_notification_next, intent_next);

        buttonIntent = new Intent("close");
        buttonIntent.setPackage(getPackageName());
        PendingIntent intent_close = PendingIntent.getBroadcast(this, 0, buttonIntent, immutableFlag());
        remoteViews.setOnClickPendingIntent(R.id.btn_notification_close, intent_close);
    }

    private int immutableFlag() {
        // FLAG_IMMUTABLE exists only from API 23, so older versions get no extra flag.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0;
    }

    private void updatePlayIcon() {
        // A paused helper shows the play icon, anything else the pause icon. This only changes
        // remoteViews; a later notify makes it visible.
        if (mMusicHelper == null) return;
        if (mMusicHelper.isPause()) {
            remoteViews.setImageViewResource(R.id.btn_notification_play, R.drawable.music_play_btn);
        } else {
            remoteViews.setImageViewResource(R.id.btn_notification_play, R.drawable.music_pause_btn);
        }
    }

    public void updateNotificationShow(CourseCatalogResp.CatalogChildResp resp) {
        this.mCurtMusic = resp;
        updatePlayIcon();
        // Resets the bar to 0 of 100 and both times to "00:00" until onTimeInfo reports real
        // values.
        remoteViews.setImageViewResource(R.id.iv_album_cover, R.mipmap.logo);
        remoteViews.setTextViewText(R.id.tv_notification_song_name, resp.getTitle());
        remoteViews.setProgressBar(R.id.progressBar, 100, 0, false);
        remoteViews.setTextViewText(R.id.text_progress, formatTime(0L));
        remoteViews.setTextViewText(R.id.text_duration, formatTime(0L));
        manager.notify(NOTIFICATION_ID, notification);
    }

    //创建通知渠道
    private void createNotificationChannel(String channelId, String channelName, int importance) {
        // The manager is fetched on every version, and a channel is created only on O and above.
        // Lights, vibration and sound are switched off on the high-importance channel.
        manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setVibrationPattern(new long[]{0});
            channel.setSound(null, null);
            manager.createNotificationChannel(channel);
        }
    }

    private void registerMusicReceiver() {
        musicReceiver = new MusicReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("play");
        intentFilter.addAction("prev");
        intentFilter.addAction("next");
        intentFilter.addAction("close");
        // A "complete" broadcast reaches UIControl's default branch and does nothing.
        intentFilter.addAction("complete");
        registerReceiver(musicReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    private void registerHomeWatcherReceiver() {
        homeWatcherReceiver = new HomeWatcherReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent. ACTION_SCREEN_OFF);
        intentFilter.addAction(Intent. ACTION_SCREEN_ON);
        // Registered for screen on and off only, and the listener is attached after registration.
        registerReceiver(homeWatcherReceiver,intentFilter);

        homeWatcherReceiver.setListener(new PhysicalKeyListener() {
            @Override
            public void onHome() {
                HHLog.e(">>>>>>>短按Home键");
            }

            @Override
            public void onRecentApp() {
                HHLog.e(">>>>>>>长按Home键");
            }

            @Override
            public void onAssist() {
                HHLog.e(">>>>>>>samsung 长按Home键");
            }

            @Override
            public void onScreenOn() {
                HHLog.e(">>>>>>>开屏");
            }

            @Override
            public void onScreenOff() {
                HHLog.e(">>>>>>>锁屏");
                // Re-posts the existing notification unchanged when the screen goes off.
                manager.notify(NOTIFICATION_ID, notification);
            }

            @Override
            public void onUserPresent() {
                HHLog.e(">>>>>>>解锁");
            }

            @Override
            public void onLock() {
                HHLog.e(">>>>>>>锁屏");
                manager.notify(NOTIFICATION_ID, notification);
            }
        });
    }

    /*============================================观察控制点击和播放状态===========================================================*/
    private void activityObserver() {
        //在需要接收消息的地方注册liveDataBus
        notificationLiveData = LiveDataBus.getInstance().with("notification_control", String.class);
        // The observer is bound to this service's lifecycle, so it stops with onDestroy without an
        // explicit remove.
        notificationLiveData.observe(this, new Observer<String>() {
            @Override
            public void onChanged(String code) {
                UIControl(code, "MusicService");
            }
        });
    }

    private void UIControl(String code, String from) {
        // The cases are the same action strings the notification buttons broadcast, so both input
        // paths share one dispatch.
        switch (code) {
            case "play"://播放暂停
                pauseOrContinueMusic();
                break;
            case "next"://下一曲
                nextMusic();
                break;
            case "prev"://上一曲
                previousMusic();
                break;
            case "close"://关闭通知栏
                closeNotification();
                break;
            default:
                break;
        }
    }


    /**
     * An inner class, so each broadcast acts on the service instance that registered it.
     */
    public class MusicReceiver extends BroadcastReceiver {
        public static final String TAG = "MusicReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            UIControl(intent.getAction(), TAG);
        }
    }

    private void updateProgress() {
        // Posts only a "progress" signal and carries no position.
        activityLiveData.postValue("progress");
    }

    /**
     * Turns milliseconds into minutes and seconds. Minutes wrap at 60, so 3725000 ms (62 min 5 s)
     * shows as "02:05".
     */
    private String formatTime(Long time) {
        Date date = new Date(time);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("mm:ss");
        // 时长按UTC格式化，避免非整点时区造成分钟偏移
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return simpleDateFormat.format(date);
    }
    /*============================================观察完毕===========================================================*/


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Both receivers are unregistered so the destroyed service no longer handles broadcasts.
        if (musicReceiver != null) {
            unregisterReceiver(musicReceiver);
        }
        if (homeWatcherReceiver != null) {
            unregisterReceiver(homeWatcherReceiver);
        }
        // The helper outlives this service: its listener goes, unless another has replaced it,
        // and so does the notification whose buttons this service answered.
        if (mMusicHelper != null && mMusicHelper.getMPlayerListener() == mPlayerListener) {
            mMusicHelper.removeMusicListener();
        }
        manager.cancel(NOTIFICATION_ID);
    }
}
