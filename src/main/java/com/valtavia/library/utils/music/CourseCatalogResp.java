/*
 * Holds one catalog entry (id, course id, title) and its son_list of child entries. Each child
 * carries an id, title, file URL, three int fields and a playing flag. getChildList creates an
 * empty list when son_list is null, so callers can iterate it without a null check.
 */
package com.valtavia.library.utils.music;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * @description 描述:听课目录
 */
public class CourseCatalogResp implements Serializable {

    public int id;
    public int course_id;
    public String title;
    public List<CatalogChildResp> son_list;

    /**
     * Stores the given list reference as is, so later changes to the caller's list show through
     * son_list.
     */
    public void setChildList(List<CatalogChildResp> childList) {
        this.son_list = childList;
    }

    public List<CatalogChildResp> getChildList() {
        if (son_list == null) {
            son_list = new ArrayList<>();
        }
        return son_list;
    }


    /**
     * Element type of son_list and of MusicManager's current list. Its getters and setters map one
     * to one onto the public fields, so either path reads the same value.
     */
    public static class CatalogChildResp {

        public int id;
        public String title;
        public String file_url;
        public int try_see;
        public int course_type;
        public int is_collect;
        /**
         * Starts false for every new child and changes only through setPlaying or a direct write.
         */
        public boolean isPlaying = false;

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getFile_url() {
            return file_url;
        }

        public void setFile_url(String file_url) {
            this.file_url = file_url;
        }

        public int getTry_see() {
            return try_see;
        }

        public void setTry_see(int try_see) {
            this.try_see = try_see;
        }

        public int getCourse_type() {
            return course_type;
        }

        public void setCourse_type(int course_type) {
            this.course_type = course_type;
        }

        public boolean isPlaying() {
            return isPlaying;
        }

        public void setPlaying(boolean playing) {
            isPlaying = playing;
        }

        public int getIs_collect() {
            return is_collect;
        }

        public void setIs_collect(int is_collect) {
            this.is_collect = is_collect;
        }
    }
}
