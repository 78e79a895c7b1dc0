/*
 * Builds a message input bar from layout_dialog_emoji with a text field, a send button, a hidden
 * emoji toggle and a ViewPager of emoji grids, and keeps the emoji pager and the system soft
 * keyboard from showing together. The constructor inflates the layout, wires the listeners in
 * initWidget and then calls close(), so the bar starts hidden until show() or getContentView()
 * runs. Each text edit is checked through OnEmojiSendListener.onCheckValid, and the send button
 * hands the text to onSend. A SoftKeyboardHelper on the decor view reports the keyboard opening,
 * which closes the emoji pager.
 */
package com.meizu.health.main.ui.emoji;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.meizu.health.R;
import com.meizu.health.main.ui.adapter.BaseAdapter;
import com.meizu.health.main.ui.adapter.BasePagerAdapter;
import com.meizu.health.main.ui.adapter.ViewHolder;
import com.meizu.health.main.utils.SoftKeyboardHelper;
import com.meizu.health.main.utils.UIApi;

import java.util.ArrayList;
import java.util.List;

public class EmojiKeyBoard implements SoftKeyboardHelper.SoftKeyboardStateListener {
    public static final int RES_NONE_STRING = -1;

    /**
     * Holds the instance from the latest create call; each call replaces it with a new
     * EmojiKeyBoard.
     */
    private static EmojiKeyBoard mEmojiKeyBoard;

    /**
     * Reassigned by every getGirdView call, so after initWidget it refers to the grid of the last
     * page.
     */
    private GridView sGrid;

    public static EmojiKeyBoard create(Activity activity, OnEmojiSendListener listener) {
        if (mEmojiKeyBoard != null) {
            mEmojiKeyBoard = null;
        }
        mEmojiKeyBoard = new EmojiKeyBoard(activity, listener);
        return mEmojiKeyBoard;
    }

    /**
     * The key argument is not passed on, so this builds the same keyboard as the two-argument
     * overload.
     */
    public static EmojiKeyBoard create(Activity activity, String key, OnEmojiSendListener listener) {
        if (mEmojiKeyBoard != null) {
            mEmojiKeyBoard = null;
        }
        mEmojiKeyBoard = new EmojiKeyBoard(activity, listener);
        return mEmojiKeyBoard;
    }

    /*核心区域*/
    private SoftKeyboardHelper mKeyboardHelper;
    private ViewPager mEmojiPager;
    private EmojiPagerAdapter pageradapter;
    private EmojiGridAdapter gridadapter;
    private OnEmojiSendListener sendListener;
    private EditText mEt;
    private CheckBox mCBox;
    private Activity mActivity;
    private Context mContext;
    private ViewGroup mRootView;//root

    /**
     * Uses the base context for resources and the input method service, and the activity for
     * inflation and its decor view. The bar ends hidden because close() runs after initWidget has
     * requested the keyboard.
     */
    public EmojiKeyBoard(Activity activity, OnEmojiSendListener listener) {
        mContext = activity.getBaseContext();
        mActivity = activity;
        sendListener = listener;

        setContentView();
        close();
    }

    private void setContentView() {
        if (mActivity != null) {
            mRootView = (RelativeLayout) mActivity.getLayoutInflater()
                    .inflate(R.layout.layout_dialog_emoji, null, false);
            initWidget(mRootView);
        }
    }

    /**
     * Makes the bar visible with the default hint before handing back the root view.
     */
    public View getContentView() {
        show();
        return mRootView;
    }

    /**
     * dialog dimiss
     */
    public boolean close() {
        // Clears the typed text and hides the keyboard before hiding the root; the emoji pager's
        // visibility is left unchanged.
        if (mEt != null) {
            mEt.setText("");
        }
        setSoftKeyBoard(false);
        UIApi.setWidgetVisible(false, mRootView);
        return true;
    }

    public boolean show() {
        return show(null);
    }


    public boolean show(String key) {
        if (mEt != null) {
            // A null or empty key falls back to the default hint.
            mEt.setHint(TextUtils.isEmpty(key) ? "说点什么吧" : key);
        }
        UIApi.setWidgetVisible(true, mRootView);
        return true;
    }

    private void initWidget(final View rootView) {
        if (rootView != null) {
            mKeyboardHelper = new SoftKeyboardHelper(mActivity.getWindow().getDecorView());
            mKeyboardHelper.addSoftKeyboardStateListener(this);

            mEt = (EditText) rootView.findViewById(R.id.emoji_input);
            mCBox = (CheckBox) rootView.findViewById(R.id.emoji_switch);
            final TextView emoji_send = (TextView) rootView.findViewById(R.id.emoji_send);
            /*默认隐藏掉"表情"按钮*/
            UIApi.setWidgetVisible(false, mCBox);

            // Checking shows the emoji pager and hides the keyboard; unchecking does the reverse.
            mCBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    setEmojiKeyBoard(isChecked);
                    setSoftKeyBoard(!isChecked);
                }
            });
            emoji_send.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean sended = false;
                    if (sendListener != null) {
                        sended = sendListener.onSend(mEt.getText().toString());
                    }
                    // Text is cleared and the keyboard hidden only when the listener accepts the
                    // text; otherwise the text stays for editing. In both cases the emoji pager
                    // closes and the bar stays visible.
                    if (sended) {
                        mEt.setText("");
                        mEt.setHint("说点什么吧");
                        setSoftKeyBoard(false);
                    }
                    setEmojiKeyBoard(false);
                    UIApi.setWidgetVisible(true, rootView);
                }
            });
            emoji_send.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            break;
                        case MotionEvent.ACTION_UP:
                            break;
                    }
                    return false;
                }
            });
            mEt.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (sendListener != null) {
                        boolean isOK = sendListener.onCheckValid(s.toString());
						/*如果原始文本不满足条件之后，回溯内容*/
                        if (!isOK) {
                            // Keeps only the characters before the edit start, which drops
                            // anything after it too. For example, typing "d" at position 1 of
                            // "abc" gives "adbc" with start 1; if that is rejected, the field
                            // becomes "a". The setText call runs this watcher again on the
                            // shortened text.
                            String text = mEt.getText().toString().substring(0, start);
                            mEt.setText(text);
                            mEt.setSelection(start);
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    String text = s.toString();
                    // The send button takes the pressed colour while there is text and the natural
                    // colour when the field is empty.
                    if (!TextUtils.isEmpty(text)) {
                        int color = mContext.getResources().getColor(R.color.color_emoji_send_press);
                        emoji_send.setTextColor(color);
                    } else {
                        int color = mContext.getResources().getColor(R.color.color_emoji_send_nature);
                        emoji_send.setTextColor(color);
                    }
                }
            });
            mEmojiPager = (ViewPager) rootView.findViewById(R.id.emoji_pager);

            // One pager page is built for each list returned by DisplayRules.getAllEmojiData.
            List<List<Emojicon>> emojiIds = DisplayRules.getAllEmojiData();
            List<View> views = new ArrayList<View>();
            for (List<Emojicon> datas : emojiIds) {
                views.add(getGirdView(datas));
            }
            pageradapter = new EmojiPagerAdapter(views);
            mEmojiPager.setAdapter(pageradapter);
            // Opens with the pager hidden and the keyboard requested; the constructor's close()
            // then hides both.
            setEmojiKeyBoard(false);
            setSoftKeyBoard(true);
        }
    }

    /**
     * Builds one page as a grid with EmojiConfig.COLUMNS columns, where a tap inserts the emoji
     * into mEt through InputHelper.input2OSC. Each call also replaces gridadapter.
     */
    public GridView getGirdView(List<Emojicon> datas) {
        {
            sGrid = new GridView(mActivity);
            sGrid.setNumColumns(Emojicon.EmojiConfig.COLUMNS);
            gridadapter = new EmojiGridAdapter(mContext, datas, R.layout.layout_listitem_blog);
            sGrid.setAdapter(gridadapter);
            sGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Emojicon emoji = (Emojicon) parent.getAdapter().getItem(position);
                    // Tapping the delete icon, the same resource as EmojiConfig.DELETE_EMOJI_ID,
                    // inserts nothing here.
                    if (R.drawable.ic_action_del != emoji.getResId()) {
                        InputHelper.input2OSC(mEt, emoji);
                    }
                }
            });
            // A transparent selector hides the grid's default press highlight.
            sGrid.setSelector(new ColorDrawable(mContext.getResources().getColor(android.R.color.transparent)));
        }
        return sGrid;
    }

    private class EmojiGridAdapter extends BaseAdapter<Emojicon> {
        public EmojiGridAdapter(Context context, List<Emojicon> mDatas, int layoutId) {
            super(context, mDatas, layoutId);
        }

        @Override
        public void convert(ViewHolder holder, Emojicon bean) {
            // The item layout holds both an emoji image and a delete image; only the emoji image
            // is shown.
            holder.setVisible(R.id.layout_bmp, true);
            holder.setVisible(R.id.img_delbmp, false);
            // Each emoji resource must be a BitmapDrawable, or the cast throws ClassCastException.
            Drawable dw = mContext.getResources().getDrawable(bean.getResId());
            holder.setImageBitmap(R.id.img_bmp, ((BitmapDrawable) dw).getBitmap());
        }
    }

    private class EmojiPagerAdapter extends BasePagerAdapter {
        public EmojiPagerAdapter(List<View> viewLists) {
            super(viewLists);
        }
    }

    /**
     * Keeps pager visibility and toggle state in step. When setChecked changes the state, it fires
     * the toggle listener, which also sets the keyboard to the opposite state.
     */
    public void setEmojiKeyBoard(boolean flag) {
        UIApi.setWidgetVisible(flag, mEmojiPager);
        if (mCBox != null) {
            mCBox.setChecked(flag);
        }
    }

    public void setSoftKeyBoard(boolean flag) {
        if (mEt != null && mContext != null) {
            if (flag) {
                // Focus is requested first so the input method has mEt as its target.
                mEt.requestFocus();
                ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(mEt, InputMethodManager.SHOW_FORCED);
            } else {
                ((InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(mEt.getWindowToken(), 0);
            }
        }
    }


    @Override
    public void onSoftKeyboardOpened(int keyboardHeightInPx) {
        UIApi.setWidgetVisible(false, mEmojiPager);
        if (mCBox != null) {
            mCBox.setChecked(false);
        }
    }

    @Override
    public void onSoftKeyboardClosed() {
    }
}
