/*
 * Exercises the audio lesson player end to end. Each test registers 60-second lengths for the
 * lesson files, opens real screens through activity controllers and waits on the playback helper
 * held by the MusicManager singleton. Assertions read that singleton's current lesson and course
 * ids, notification id 1, the last "activity_control" value on the event bus, and the records the
 * server keeps after a collect or a play. playFromCatalogue stores the course screen it opened in
 * detailsScreen, so a test must call it before reading that field. Each screen is paused before
 * the next is launched, as on a real back stack.
 */
package com.wt.gx.ui.course;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import com.valtavia.library.utils.music.CourseCatalogResp;
import com.valtavia.library.utils.music.MusicHelper;
import com.valtavia.library.utils.music.MusicManager;
import com.valtavia.library.utils.music.notification.LiveDataBus;
import com.valtavia.library.utils.music.notification.MusicService;
import com.valtavia.library.weight.RoundProgressBar;
import com.wt.gx.R;
import com.wt.gx.ui.HomeTabAct;
import com.wt.gx.ui.course.act.CourseDetailsAct;
import com.wt.gx.ui.course.act.CourseOrderConfirmAct;
import com.wt.gx.ui.course.music.MusicListAct;
import com.wt.gx.ui.course.music.MusicPlayActNew;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

/** The audio player, its service and notification, the floating mini-player and the play list. */
public class MusicJobsTest extends CourseTestSupport {

    @Test
    public void audioLessonPlaysInThePlayerWithItsControls() throws Exception {
        user = login("13911000101");
        // WeChat is marked installed here so the share tap further down reaches the send step that
        // sharedToWeChat reads back.
        installWeChat();
        // Both lessons get a length of 60 seconds, stored as 60000 ms, which is what gives the
        // seek bar a maximum of 60 and the duration label "01:00" below.
        audioLength(mediaUrl(301), 60);
        audioLength(mediaUrl(302), 60);
        Robolectric.buildActivity(HomeTabAct.class).setup();
        MusicPlayActNew player = (MusicPlayActNew) playFromCatalogue("立春养肝").get();
        MusicHelper helper = MusicManager.getInstance().getMusicHelper();
        assertEquals("二十四节气养生", text(player.findViewById(R.id.text_course_title)));
        assertEquals("春季", text(player.findViewById(R.id.text_music_content)));
        // On the first lesson of the catalogue "previous" is disabled while "next" is enabled.
        assertFalse(player.findViewById(R.id.img_last).isEnabled());
        assertTrue(player.findViewById(R.id.img_next).isEnabled());
        assertNotNull(notifications().getNotification(1));
        // The notification's tap intent must be immutable; the PendingIntent's shadow exposes that
        // flag.
        assertTrue(shadowOf(notifications().getNotification(1).contentIntent).isImmutable());

        // Two taps on the play button toggle pause and then resume; waitFor polls because the
        // helper's state changes only after the tap has been handled.
        player.findViewById(R.id.img_play).performClick();
        waitFor(helper::isPause);
        player.findViewById(R.id.img_play).performClick();
        waitFor(() -> !helper.isPause());

        player.findViewById(R.id.img_seek).performClick();
        Dialog speed = dialogWith(R.id.music_speed_seekbar);
        // Thumb position 2 on the speed bar, once confirmed, must set playback speed to exactly
        // 1.5, since the delta is 0.
        drag(speed.findViewById(R.id.music_speed_seekbar), 2);
        speed.findViewById(R.id.btn_confirm).performClick();
        assertEquals(1.5, helper.getSpeed(), 0);

        player.findViewById(R.id.img_collect).performClick();
        // Collecting is checked on the server: the user's collect list (type 1, first page of 20)
        // must come to contain lesson 301.
        waitFor(() -> stored("Member/my_collect", "{\"type\":1,\"page\":1,\"num\":20}").contains("\"ml_id\":301"));

        player.findViewById(R.id.img_share).performClick();
        dialogWith(R.id.wechat_layout).findViewById(R.id.wechat_layout).performClick();
        // The expected string is scene 0, the app name as title, the lesson title as text, and the
        // course 3 page link built from SERVER by swapping "/app" for "/h5/course/3".
        assertEquals("0|" + player.getString(R.string.app_name) + "|立春养肝|" + SERVER.replace("/app", "/h5/course/3"), sharedToWeChat());

        // Seeking near the end: when the lesson completes the next one plays, and "previous" goes back.
        waitFor(() -> ((com.warkiz.widget.IndicatorSeekBar) player.findViewById(R.id.indicatorSeekBar)).getMax() == 60);
        // the time labels follow playback
        waitFor(() -> "01:00".equals(text(player.findViewById(R.id.text_duration))) && !"00:00".equals(text(player.findViewById(R.id.text_progress))));
        // Dragging to 58 of 60 leaves two seconds, so playback soon completes and the player moves
        // on to lesson 302.
        drag(player.findViewById(R.id.indicatorSeekBar), 58);
        assertEquals("the seek pauses and resumes playback", "play", events());
        waitFor(() -> "清明踏青".equals(text(player.findViewById(R.id.text_music_title))));
        waitFor(helper::isPlaying);
        // mCurtCatalogId shows that the manager switched to lesson 302, not only the title label.
        assertEquals(302, MusicManager.getInstance().mCurtCatalogId);
        // the pause logged with no current lesson on the way shows no error
        ShadowToast.reset();
        // "Previous" from lesson 302 goes back to 301; requestsDone drains pending requests before
        // the toast check, so an error toast caused by them would already be showing.
        player.findViewById(R.id.img_last).performClick();
        waitFor(() -> "立春养肝".equals(text(player.findViewById(R.id.text_music_title))));
        requestsDone();
        assertNull(ShadowToast.getTextOfLatestToast());
        // The notification's "next" while the player shows is handed to the player.
        Application app = RuntimeEnvironment.getApplication();
        // setPackage limits the broadcast to this app's package, where the action "next" is
        // expected to reach the open player.
        app.sendBroadcast(new Intent("next").setPackage(app.getPackageName()));
        waitFor(() -> "清明踏青".equals(text(player.findViewById(R.id.text_music_title))));
    }

    @Test
    public void miniPlayerAndNotificationFollowPlaybackOnEveryScreen() throws Exception {
        user = login("13911000102");
        audioLength(mediaUrl(301), 60);
        audioLength(mediaUrl(302), 60);
        ActivityController<HomeTabAct> homeScreen = Robolectric.buildActivity(HomeTabAct.class).setup();
        HomeTabAct home = homeScreen.get();
        // Before any playback the home mini-player is hidden; resetPlayer cleared any lesson left
        // by an earlier test.
        assertEquals(View.GONE, home.findViewById(R.id.play_tips_layout).getVisibility());
        // Home is paused here and resumed near the end, where its mini-player must show the
        // playing lesson.
        homeScreen.pause();
        ActivityController<MusicPlayActNew> playerScreen = playFromCatalogue("立春养肝");
        // detailsScreen was set by playFromCatalogue on the line above; reading it before that
        // call would give null.
        CourseDetailsAct details = detailsScreen.get();
        MusicHelper helper = MusicManager.getInstance().getMusicHelper();

        // Back from the player, the course screen shows the mini-player.
        playerScreen.get().findViewById(R.id.img_back).performClick();
        assertTrue(playerScreen.get().isFinishing());
        // Finishing alone does not destroy the activity under Robolectric, so the controller is
        // driven through pause, stop and destroy before the course screen resumes.
        playerScreen.pause().stop().destroy();
        detailsScreen.resume();

        // The notification's "next" plays the next lesson; the catalogue still marks the first one, and tapping it plays that one again.
        Application app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("next").setPackage(app.getPackageName()));
        // After "next" the current lesson is 302, yet the first lesson's row tapped below plays
        // that lesson again.
        waitFor(() -> MusicManager.getInstance().mCurtCatalogId == 302);
        rowOf(details.findViewById(R.id.viewPager), "立春养肝", R.id.itemLayout).performClick();
        detailsScreen.pause();
        // The row tap only starts an intent; launch builds the player from that intent.
        ActivityController<MusicPlayActNew> again = launch(started(MusicPlayActNew.class));
        waitFor(() -> "立春养肝".equals(text(again.get().findViewById(R.id.text_music_title))));
        // Both conditions are polled together, so the wait ends only when lesson 301 is current
        // and actually playing.
        waitFor(() -> MusicManager.getInstance().mCurtCatalogId == 301 && helper.isPlaying());
        again.get().findViewById(R.id.img_back).performClick();
        again.pause().stop().destroy();
        detailsScreen.resume();
        assertEquals(View.VISIBLE, details.findViewById(R.id.playTipsLayout).getVisibility());
        assertEquals("立春养肝", text(details.findViewById(R.id.textMusicTitle)));
        details.findViewById(R.id.imgPlayStatus).performClick();
        waitFor(helper::isPause);
        details.findViewById(R.id.imgPlayStatus).performClick();
        waitFor(() -> !helper.isPause());
        // hiddeLayout2 collapses the mini-player into the floating button fabLayout; tapping that
        // button brings the mini-player back.
        details.findViewById(R.id.hiddeLayout2).performClick();
        assertEquals(View.GONE, details.findViewById(R.id.playTipsLayout).getVisibility());
        assertEquals(View.VISIBLE, details.findViewById(R.id.fabLayout).getVisibility());
        details.findViewById(R.id.fabLayout).performClick();
        assertEquals(View.VISIBLE, details.findViewById(R.id.playTipsLayout).getVisibility());

        // The home screen has its own mini-player for the same lesson.
        homeScreen.resume();
        assertEquals(View.VISIBLE, home.findViewById(R.id.play_tips_layout).getVisibility());
        assertEquals("立春养肝", text(home.findViewById(R.id.text_music_title)));
        // On home, seek_layout toggles pause and resume, and img_record opens the play list for
        // course 3.
        home.findViewById(R.id.seek_layout).performClick();
        waitFor(helper::isPause);
        home.findViewById(R.id.seek_layout).performClick();
        waitFor(() -> !helper.isPause());
        home.findViewById(R.id.img_record).performClick();
        assertEquals(3, started(MusicListAct.class).getIntExtra("courseId", -1));
        homeScreen.pause();

        // The play list, opened from the mini-player, marks the lesson playing.
        details.findViewById(R.id.imgPlayRecord2).performClick();
        Intent toList = started(MusicListAct.class);
        assertEquals(3, toList.getIntExtra("courseId", -1));
        MusicListAct list = (MusicListAct) launch(toList).get();
        waitFor(() -> find(list.findViewById(R.id.recyclerView), "立春养肝") != null);
        assertEquals(View.VISIBLE, rowOf(list.findViewById(R.id.recyclerView), "立春养肝", R.id.itemLayout).findViewById(R.id.playing_layout).getVisibility());
        // The course screen below goes; the list's mini-player still follows playback.
        detailsScreen.pause().stop().destroy();
        RoundProgressBar progress = list.findViewById(R.id.roundProgressBar);
        long before = progress.getProgress();
        waitFor(() -> progress.getProgress() > before);

        // The notification's buttons: next, previous, pause, close.
        app.sendBroadcast(new Intent("next").setPackage(app.getPackageName()));
        waitFor(() -> MusicManager.getInstance().mCurtCatalogId == 302);
        waitFor(() -> "清明踏青".equals(text(list.findViewById(R.id.textMusicTitle))));
        // events() gives the last value posted on "activity_control", so each notification action
        // is checked right after it is sent.
        assertEquals("next", events());
        app.sendBroadcast(new Intent("prev").setPackage(app.getPackageName()));
        waitFor(() -> "立春养肝".equals(text(list.findViewById(R.id.textMusicTitle))));
        assertEquals(301, MusicManager.getInstance().mCurtCatalogId);
        waitFor(helper::isPlaying);
        // "play" toggles: while playing it pauses, and the bus then reports "pause".
        app.sendBroadcast(new Intent("play").setPackage(app.getPackageName()));
        waitFor(helper::isPause);
        assertEquals("pause", events());
        app.sendBroadcast(new Intent("close").setPackage(app.getPackageName()));
        waitFor(() -> "close".equals(events()));
        assertNull(notifications().getNotification(1));

        // Tapping the mini-player opens the player on the lesson; closing it stops playback everywhere.
        list.findViewById(R.id.playTipsLayout).performClick();
        assertEquals(301, started(MusicPlayActNew.class).getIntExtra("catalogId", -1));
        // closeLayout2 stops playback, hides the mini-player and the floating button, and sets the
        // current lesson id to -1; home then hides its mini-player when resumed.
        list.findViewById(R.id.closeLayout2).performClick();
        assertEquals(View.GONE, list.findViewById(R.id.playTipsLayout).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.fabLayout).getVisibility());
        assertFalse(helper.isPlaying());
        assertEquals(-1, MusicManager.getInstance().mCurtCatalogId);
        homeScreen.resume();
        assertEquals(View.GONE, home.findViewById(R.id.play_tips_layout).getVisibility());
    }

    @Test
    public void playListOpensLessonsAndSendsLockedOnesToTheOrder() throws Exception {
        user = login("13911000103");
        // In course 1, tapping one row opens a buy dialog whose confirm starts the order screen
        // for course 1, while tapping the other row starts the player.
        MusicListAct list = start(MusicListAct.class, course(1));
        waitFor(() -> find(list.findViewById(R.id.recyclerView), "巧言令色") != null);
        rowOf(list.findViewById(R.id.recyclerView), "巧言令色", R.id.itemLayout).performClick();
        Dialog buy = dialogWith(R.id.tv_confirm);
        assertEquals("请先购买课程！", text(buy.findViewById(R.id.tv_tips)));
        buy.findViewById(R.id.tv_confirm).performClick();
        assertEquals(1, started(CourseOrderConfirmAct.class).getIntExtra("courseId", -1));

        rowOf(list.findViewById(R.id.recyclerView), "学而时习之", R.id.itemLayout).performClick();
        // A playable row starts the player with catalog id 101 and has already set the manager's
        // current course to 1.
        assertEquals(101, started(MusicPlayActNew.class).getIntExtra("catalogId", -1));
        assertEquals(1, MusicManager.getInstance().mCurtCourseId);
        // Opening the lesson is recorded on the server in the user's play list.
        waitFor(() -> stored("Appindex/play_list", "{\"page\":1,\"num\":20}").contains("\"ml_id\":101"));

        // In course 2 a row opens the course details screen instead of the player; the tap is
        // repeated to show that a second tap does the same.
        MusicListAct videos = start(MusicListAct.class, course(2));
        waitFor(() -> find(videos.findViewById(R.id.recyclerView), "什么是阴阳") != null);
        rowOf(videos.findViewById(R.id.recyclerView), "什么是阴阳", R.id.itemLayout).performClick();
        assertEquals(2, started(CourseDetailsAct.class).getIntExtra("courseId", -1));
        rowOf(videos.findViewById(R.id.recyclerView), "什么是阴阳", R.id.itemLayout).performClick();
        assertEquals(2, started(CourseDetailsAct.class).getIntExtra("courseId", -1));
    }

    @Test
    public void aServiceThatGoesLeavesNoNotificationBehind() throws Exception {
        audioLength(mediaUrl(301), 60);
        // The service is created directly, with no screen, and given a lesson built by hand whose
        // file_url matches the url given a length above.
        ServiceController<MusicService> service = Robolectric.buildService(MusicService.class).create();
        CourseCatalogResp.CatalogChildResp lesson = new CourseCatalogResp.CatalogChildResp();
        lesson.setId(301);
        lesson.setTitle("立春养肝");
        lesson.file_url = mediaUrl(301);
        service.get().play(lesson);
        MusicHelper helper = MusicManager.getInstance().getMusicHelper();
        waitFor(helper::isPlaying);
        assertNotNull(notifications().getNotification(1));

        // After destroy the playback position still advances, so the missing notification follows
        // from the service going, not from playback stopping.
        service.destroy();
        long position = helper.getMCurtPosition();
        waitFor(() -> helper.getMCurtPosition() > position);
        assertNull(notifications().getNotification(1));
    }

    /**
     * Set by playFromCatalogue and read by the test that called it; it stays null in tests that
     * never call it.
     */
    private ActivityController<CourseDetailsAct> detailsScreen;

    /** Opens the free course, taps an audio lesson in its catalogue and starts the player the way the catalogue does. */
    private ActivityController<MusicPlayActNew> playFromCatalogue(String lesson) throws Exception {
        Intent toDetails = new Intent(RuntimeEnvironment.getApplication(), CourseDetailsAct.class).putExtras(course(3));
        detailsScreen = launch(toDetails);
        View pager = detailsScreen.get().findViewById(R.id.viewPager);
        waitFor(() -> find(pager, lesson) != null);
        rowOf(pager, lesson, R.id.itemLayout).performClick();
        Intent toPlayer = started(MusicPlayActNew.class);
        // The course screen is paused before the player launches, as it would be on the stack.
        detailsScreen.pause();
        ActivityController<MusicPlayActNew> player = launch(toPlayer);
        waitFor(() -> lesson.equals(text(player.get().findViewById(R.id.text_music_title))));
        // Returning only once playback runs lets callers read the helper's state at once.
        waitFor(MusicManager.getInstance().getMusicHelper()::isPlaying);
        return player;
    }

    /** Moves a seek bar's thumb as a finger would. */
    private static void drag(View indicatorSeekBar, int progress) {
        // The IndicatorSeekBar must hold a plain SeekBar as its first child; the listener is taken
        // from that bar's shadow.
        SeekBar bar = (SeekBar) ((android.view.ViewGroup) indicatorSeekBar).getChildAt(0);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(bar).getOnSeekBarChangeListener();
        // Start tracking, a change with fromUser true, then stop tracking, in that order, imitate
        // a finger gesture; settle then runs the work this queues.
        listener.onStartTrackingTouch(bar);
        bar.setProgress(progress);
        listener.onProgressChanged(bar, progress, true);
        listener.onStopTrackingTouch(bar);
        settle();
    }

    private static String events() {
        // The LiveData value is read directly, so the result is null if nothing was posted since
        // resetPlayer cleared the bus.
        return LiveDataBus.getInstance().with("activity_control", String.class).getValue();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /**
     * A bundle holding only courseId, the extra these course screens are opened with.
     */
    private static Bundle course(int id) {
        Bundle bundle = new Bundle();
        bundle.putInt("courseId", id);
        return bundle;
    }
}
