package com.wt.gx.pro;

import android.os.Environment;

import java.io.File;

/**
 * All paths end with a separator, so file names can be appended directly; values are fixed once
 * when the class loads.
 */
public class BaseSDPath {

	/**
	 * SD root dir
	 */
	public static final String SD_DIR = Environment.getExternalStorageDirectory() + File.separator;

	/**
	 * dir of app
	 */
	public static final String BASE_FILE_DIR = "Tradition" + File.separator;

	/**
	 * path of the app in SD
	 */
	public static final String BASE_SDCARD_PATH = SD_DIR + BASE_FILE_DIR;

	/**
	 * path of cached image
	 */
	public static final String BASE_IMG_PATH = BASE_SDCARD_PATH + "images/";

	/**
	 * path of camera image
	 */
	public static final String BASE_ALBUM_IMG_PATH = SD_DIR + "DCIM/Camera/";

	/**
	 * path of files
	 */
	public static final String BASE_FILE_PATH = BASE_SDCARD_PATH + "files/";

	/**
	 * path of videos
	 */
	public static final String BASE_VIDEO_PATH = BASE_SDCARD_PATH + "videos/";

	/**
	 * music path
	 */
	public static final String BASE_MUSIC_PATH = BASE_SDCARD_PATH + "music/";

}
