/*
 * Builds the emoji pages from RES and NAMES, which are paired by index. Each page takes up to
 * COUNT_IN_PAGE emojis and ends with a delete entry.
 */
package com.meizu.health.main.ui.emoji;

import com.meizu.health.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The emojis the comment bar offers, in pages of {@link Emojicon.EmojiConfig#COUNT_IN_PAGE}, each page ending
 * with the delete key.
 */
public class DisplayRules {
    private static final int[] RES = {R.drawable.emoji_smile, R.drawable.emoji_laugh, R.drawable.emoji_cry,
            R.drawable.emoji_heart, R.drawable.emoji_good};
    private static final String[] NAMES = {"微笑", "大笑", "哭", "爱心", "赞"};

    public static List<List<Emojicon>> getAllEmojiData() {
        List<List<Emojicon>> pages = new ArrayList<List<Emojicon>>();
        List<Emojicon> page = null;
        for (int i = 0; i < RES.length; i++) {
            if (page == null) {
                page = new ArrayList<Emojicon>();
            }
            page.add(new Emojicon(RES[i], i, NAMES[i], NAMES[i]));
            // A page closes when it reaches COUNT_IN_PAGE or at the last emoji, and the delete
            // entry is added after that. With a page size of 3, five emojis give [3 + delete] and
            // [2 + delete].
            if (page.size() == Emojicon.EmojiConfig.COUNT_IN_PAGE || i == RES.length - 1) {
                page.add(new Emojicon(Emojicon.EmojiConfig.DELETE_EMOJI_ID, -1, "", ""));
                pages.add(page);
                page = null;
            }
        }
        return pages;
    }
}
