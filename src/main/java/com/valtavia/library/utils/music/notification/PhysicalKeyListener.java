/*
 * Callbacks for home, recent-apps, assist, screen, unlock and lock events.
 */
package com.valtavia.library.utils.music.notification;

public interface PhysicalKeyListener {

    void onHome();
    void onRecentApp();
    void onAssist();
    void onScreenOn();
    void onScreenOff();
    void onUserPresent();
    void onLock();
}
