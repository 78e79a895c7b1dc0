package com.meizu.health.main.ui.emoji;

import android.text.Editable;
import android.widget.EditText;

/**
 * Puts an emoji into the comment text as its name between the emoji flags, e.g. "[smile]".
 */
public class InputHelper {

    /** Inserts the emoji at the cursor, replacing a selection. */
    public static void input2OSC(EditText editText, Emojicon emojicon) {
        if (editText == null || emojicon == null) {
            return;
        }
        String text = Emojicon.EmojiConfig.flag_Start + emojicon.getEmojiStr() + Emojicon.EmojiConfig.flag_End;
        Editable editable = editText.getText();
        int start = Math.max(0, Math.min(editText.getSelectionStart(), editText.getSelectionEnd()));
        int end = Math.max(0, Math.max(editText.getSelectionStart(), editText.getSelectionEnd()));
        editable.replace(start, end, text);
    }
}
