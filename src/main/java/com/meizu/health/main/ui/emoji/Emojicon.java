/*
 * Immutable value for one emoji: its drawable resource id, an int value, a name string and a
 * remote string. The nested EmojiConfig holds constants shared by the emoji code.
 */
package com.meizu.health.main.ui.emoji;

import com.meizu.health.R;
import com.meizu.health.main.bizzbean.HBaseEntity;

public class Emojicon extends HBaseEntity {
    private final int resId;
    private final int value;
    private final String emojiStr;

    private final String remote;

    public Emojicon(int id, int value, String name, String remote) {
        this.resId = id;
        this.value = value;
        emojiStr = name;
        this.remote = remote;
    }

    public int getResId() {
        return resId;
    }

    public String getRemote() {
        return remote;
    }

    public int getValue() {
        return value;
    }

    public String getEmojiStr() {
        return emojiStr;
    }

    public static class EmojiConfig {
        public static final String flag_Start = "[";
        public static final String flag_End = "]";
        /**
         * EmojiKeyBoard uses COLUMNS as the grid's column count. It compares item resource ids
         * against ic_action_del, the same resource as DELETE_EMOJI_ID.
         */
        public static final int COLUMNS = 7;
        public static final int DELETE_EMOJI_ID = R.drawable.ic_action_del;
        public static final int COUNT_IN_PAGE = 20;
    }
}
