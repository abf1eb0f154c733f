/*
 * Plain data for one tracked page and its fragments, read by ActivityUtils.dumpActivityRecords to
 * build a text log.
 */
package com.landefen.app.os;

import androidx.collection.ArrayMap;

public class PageRecord {
    public String name;

    public String createTime;
    public String destroyTime;
    /**
     * destroyTime is printed only when destroyed is true.
     */
    public boolean destroyed = false;

    /**
     * May be null or empty; appendFragments then adds nothing.
     */
    public ArrayMap<Integer, FragmentRecord> fragments;

    public static class FragmentRecord {
        public String className;
        public String tag;

        public String state = "";
        /**
         * "VISIBLE" or "INVISIBLE" for a BaseFragment, "" for any other fragment.
         */
        public String visibility = "";
    }
}
