// Stand-in for YCVideoPlayer's VideoInfoBean (com.yc.video.config): one clarity / speed entry.
package com.yc.video.config;

public class VideoInfoBean {
    private final String title;
    private final String grade;
    private final String p;
    private final String url;

    public VideoInfoBean(String title, String grade, String p, String url) {
        this.title = title;
        this.grade = grade;
        this.p = p;
        this.url = url;
    }

    public String getTitle() {
        return title;
    }

    public String getGrade() {
        return grade;
    }

    public String getP() {
        return p;
    }

    public String getUrl() {
        return url;
    }
}
