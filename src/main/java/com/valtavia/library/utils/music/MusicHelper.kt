/*
 * Wraps one WlMedia instance that is set up for audio-only playback with SoundTouch on, and relays
 * its media callbacks to two optional IMusicPlayerListener slots. The player is built in the
 * constructor. A caller sets a source with setMusicUrl, then calls onStartMusic to prepare it.
 * Playback begins only when the library calls back onPrepared, which also caches the duration.
 * Each relayed callback goes first to mPlayerListener and then to mHomeListener, and a null slot
 * is skipped. The control methods pass straight through to the same WlMedia object.
 */
package com.valtavia.library.utils.music

import com.ywl5320.wlmedia.WlMedia
import com.ywl5320.wlmedia.enums.WlComplete
import com.ywl5320.wlmedia.enums.WlPlayModel
import com.ywl5320.wlmedia.listener.WlOnMediaInfoListener

class MusicHelper : WlOnMediaInfoListener {

    /**
     * Nullable in type, but init assigns it before any other member runs, and the !! dereferences
     * throughout rely on that.
     */
    var wlMedia: WlMedia? = null
    var mMusicUrl = ""

    //当前播放时间
    var mCurtPosition: Long = 0
    /**
     * Total length scaled by 1000 and filled in by onPrepared; it stays 0 until the first
     * preparation completes.
     */
    var mCurtDuration: Long = 0

    var mPlayerListener: IMusicPlayerListener? = null
    /**
     * Second listener slot. Every callback reaches it after mPlayerListener, and
     * removeHomeMusicListener clears it on its own.
     */
    var mHomeListener: IMusicPlayerListener? = null
    fun setMusicPlayerListener(listener: IMusicPlayerListener) {
        mPlayerListener = listener
    }

    fun setHomeMusicPlayerListener(listener: IMusicPlayerListener) {
        mHomeListener = listener
    }

    init {
        initMusicPlayer()
    }

    fun initMusicPlayer() {
        wlMedia = WlMedia()
        wlMedia!!.setPlayModel(WlPlayModel.PLAYMODEL_ONLY_AUDIO)
        wlMedia!!.setUseSoundTouch(true)
        wlMedia!!.setOnMediaInfoListener(this)
    }

    fun setMusicUrl(musicUrl: String) {
        mMusicUrl = musicUrl
        wlMedia!!.setSource(musicUrl)
    }

    fun getDuration(): Int {
        return wlMedia!!.duration.toInt()
    }

    fun isPlaying(): Boolean {
        return wlMedia!!.isPlaying
    }

    fun isPause(): Boolean {
        return wlMedia!!.isPause
    }

    /**
     * Only starts preparing the current source; the start() call happens later, in onPrepared.
     */
    fun onStartMusic() {
        wlMedia!!.prepared()
    }

    fun onNextMusic() {
        wlMedia!!.next()
    }

    fun onResumeMusic() {
        wlMedia!!.resume()
    }

    fun onPauseMusic() {
        wlMedia!!.pause()
    }

    fun onStopMusic() {
        wlMedia!!.stop()
    }

    fun onRelease() {
        wlMedia!!.release()
    }

    fun seekTo(seekTime: Double) {
        wlMedia!!.seek(seekTime)
    }

    fun getSpeed(): Double {
        return wlMedia!!.speed
    }

    fun setSpeed(speed: Double) {
        wlMedia!!.speed = speed
    }

    override fun onPrepared() {
        // getDuration truncates to Int before the scaling, so a duration of 215.7 becomes 215 and
        // then 215000.
        mCurtDuration = (getDuration() * 1000).toLong()
        // Starting here means playback begins only once the source is ready; listeners hear of it
        // after start has been called.
        wlMedia!!.start()
        if (mPlayerListener != null) {
            mPlayerListener!!.onPrepared()
        }
        if (mHomeListener != null) {
            mHomeListener!!.onPrepared()
        }
    }

    override fun onError(code: Int, msg: String) {
        if (mPlayerListener != null) {
            mPlayerListener!!.onError(code, msg)
        }
        if (mHomeListener != null) {
            mHomeListener!!.onError(code, msg)
        }
    }

    override fun onComplete(type: WlComplete, msg: String) {
        if (mPlayerListener != null) {
            mPlayerListener!!.onComplete(type, msg)
        }
        if (mHomeListener != null) {
            mHomeListener!!.onComplete(type, msg)
        }
    }

    override fun onTimeInfo(currentTime: Double, bufferTime: Double) {
        // Scaled by 1000, e.g. 12.345 gives 12345. The listeners get the total duration, as
        // IMusicPlayerListener promises, not the buffered time.
        mCurtPosition = (currentTime * 1000).toLong()
        if (mPlayerListener != null) {
            mPlayerListener!!.onTimeInfo(currentTime, wlMedia!!.duration)
        }
        if (mHomeListener != null) {
            mHomeListener!!.onTimeInfo(currentTime, wlMedia!!.duration)
        }
    }

    override fun readBuffer(read_size: Int): ByteArray {
        return ByteArray(0)
    }

    override fun onSeekFinish() {
        if (mPlayerListener != null) {
            mPlayerListener!!.onSeekFinish()
        }
        if (mHomeListener != null) {
            mHomeListener!!.onSeekFinish()
        }
    }

    override fun onLoopPlay(loopCount: Int) {
        if (mPlayerListener != null) {
            mPlayerListener!!.onLoopPlay(loopCount)
        }
        if (mHomeListener != null) {
            mHomeListener!!.onLoopPlay(loopCount)
        }
    }

    override fun onLoad(load: Boolean) {
        if (mPlayerListener != null) {
            mPlayerListener!!.onLoad(load)
        }
        if (mHomeListener != null) {
            mHomeListener!!.onLoad(load)
        }
    }

    override fun onPause(pause: Boolean) {
        if (mPlayerListener != null) {
            mPlayerListener!!.onPause(pause)
        }
        if (mHomeListener != null) {
            mHomeListener!!.onPause(pause)
        }
    }

    override fun decryptBuffer(encryptBuffer: ByteArray): ByteArray {
        return ByteArray(0)
    }

    /**
     * Clears only the first slot, so the home listener keeps receiving every callback.
     */
    fun removeMusicListener() {
        mPlayerListener = null
    }

    fun removeHomeMusicListener() {
        mHomeListener = null
    }
}
