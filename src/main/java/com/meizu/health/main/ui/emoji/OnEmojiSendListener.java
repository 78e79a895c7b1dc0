/*
 * Host callbacks that send and validate the emoji bar's text.
 */
package com.meizu.health.main.ui.emoji;

public interface OnEmojiSendListener {
    /*点击发送按钮时*/
    public boolean onSend(String content);
    /*检查输入文本*/
    public boolean onCheckValid(String content);

    public void onBack();
}
