// Stand-in for WlMedia's WlPlayModel (com.ywl5320.wlmedia.enums): what the player plays.
package com.ywl5320.wlmedia.enums;

public enum WlPlayModel {
    PLAYMODEL_ONLY_AUDIO
}
