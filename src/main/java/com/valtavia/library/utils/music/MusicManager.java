/*
 * Holds the app-wide playback state in one lazily created instance. That instance owns a
 * MusicHelper, the current course and catalog ids and title, display flags, and a copy of the
 * course's entry list. Listener setters forward to the helper. The current, previous and next
 * lookups each scan the list for the entry whose id equals mCurtCatalogId. Callers therefore set
 * the list with setCourseMusicList and set that id before using the lookups, since the list field
 * starts null.
 */
package com.valtavia.library.utils.music;

import java.util.ArrayList;
import java.util.List;

public class MusicManager {

    private static MusicManager instance = null;

    private static MusicHelper mMusicHelper = null;

    public int mCurtCourseId = -1;
    /**
     * The default of -1 makes the lookups return null unless some entry has id -1.
     */
    public int mCurtCatalogId = -1;
    public String mCurtCatalogTitle = "";

    public String mCurtCourseImgUrl = "";


    public boolean isShowPlaying = false;

    public boolean isShowPlayTips = true;

    public boolean isShowPlayAct = false;

    public ArrayList<CourseCatalogResp.CatalogChildResp> mCurtCourseMusicList;

    private MusicManager() {
        mMusicHelper = new MusicHelper();
    }

    public static MusicManager getInstance() {
        if (instance == null) {
            instance = new MusicManager();
        }
        return instance;
    }

    /**
     * 获取播放音频对象
     */
    public MusicHelper getMusicHelper() {
        return mMusicHelper;
    }

    /**
     * 设置默认音频播放监听
     *
     * @param helperPlayerListener
     */
    public void setMusicPlayerListener(IMusicPlayerListener helperPlayerListener) {
        mMusicHelper.setMusicPlayerListener(helperPlayerListener);
    }

    /**
     * 设置HomeAct音频播放监听
     */
    public void setHomeMusicPlayerListener(IMusicPlayerListener listener) {
        mMusicHelper.setHomeMusicPlayerListener(listener);
    }

    /**
     * 移除监听
     */
    public void removePlayerListener() {
        mMusicHelper.removeMusicListener();
    }

    /**
     * 设置当前播放课程包内容
     *
     * @param musicList
     */
    public void setCourseMusicList(List<CourseCatalogResp.CatalogChildResp> musicList) {
        // Keeps one list that it owns and refills. Entries are added by reference, so changes to
        // the caller's list do not show here, but changes to an entry's fields do.
        if (null == mCurtCourseMusicList) {
            mCurtCourseMusicList = new ArrayList<>();
        }
        if (mCurtCourseMusicList.size() > 0) {
            mCurtCourseMusicList.clear();
        }
        mCurtCourseMusicList.addAll(musicList);
    }

    /**
     * 获取当前播放课程包内容
     */
    public List<CourseCatalogResp.CatalogChildResp> getCourseMusicList() {
        return mCurtCourseMusicList;
    }


    public CourseCatalogResp.CatalogChildResp getCurtMusic() {
        CourseCatalogResp.CatalogChildResp curtMusic = null;
        // The first entry with a matching id wins; the result is null when none matches.
        for (CourseCatalogResp.CatalogChildResp childResp : getCourseMusicList()) {
            if (childResp.id == mCurtCatalogId) {
                curtMusic = childResp;
                break;
            }
        }
        return curtMusic;
    }

    /**
     * Example: with ids [5, 8, 9] and mCurtCatalogId 8, the match is at index 1 and the entry with
     * id 5 is returned.
     */
    public CourseCatalogResp.CatalogChildResp getPreviousMusic() {
        int musicIndex = -1;
        for (int i = 0; i < getCourseMusicList().size(); i++) {
            if (getCourseMusicList().get(i).getId() == mCurtCatalogId) {
                musicIndex = i;
                break;
            }
        }
        CourseCatalogResp.CatalogChildResp previousMusic = null;
        // no previous item when the current one is first or not in the list
        if (musicIndex > 0) {
            previousMusic = getCourseMusicList().get(musicIndex - 1);
        }
        return previousMusic;
    }

    public CourseCatalogResp.CatalogChildResp getNextMusic() {
        int musicIndex = -1;
        for (int i = 0; i < getCourseMusicList().size(); i++) {
            if (getCourseMusicList().get(i).getId() == mCurtCatalogId) {
                musicIndex = i;
                break;
            }
        }
        CourseCatalogResp.CatalogChildResp nextMusic = null;
        if (musicIndex != -1) {
            // Example: with ids [5, 8, 9], current 8 returns 9. Current 9 sits at index 2, which
            // equals size - 1, so the result is null, as it is when the id is missing.
            if (musicIndex != getCourseMusicList().size() - 1) {
                nextMusic = getCourseMusicList().get(musicIndex + 1);
            }
        }
        return nextMusic;
    }

}
