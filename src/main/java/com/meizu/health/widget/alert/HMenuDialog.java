/*
 * A list-style menu dialog showing an optional title and message above a list of options, which
 * reports the tapped row's position through MenuListItemClickListener. The constructor stores the
 * settings and shows the dialog, and onCreate then sizes the window for the chosen style: full
 * width at the bottom, or content-sized in the centre. It uses the caller's adapter when one is
 * given, and otherwise the inner HMenuAdapter built from the string array. That adapter colours
 * each row by its text, using the dialog colour for KEY_CANCEL and KEY_DELETE and the theme colour
 * for all other text, and hides the separator under the last row. A Back key press is reported
 * through onBack before the default key handling runs.
 */
package com.meizu.health.widget.alert;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.meizu.health.R;

public class HMenuDialog extends Dialog {
    // 取消key
    public static final String KEY_CANCEL = "取消";
    // 删除key
    public static final String KEY_DELETE = "删除";

    // 标题信息
    private String title;
    // 提示信息
    private String msg;
    /**
     * Option labels, used only when no adapter is passed; each label becomes one row in
     * HMenuAdapter.
     */
    private String[] list;
    private BaseAdapter adapter;
    private MenuListItemClickListener clickListener;

    /**
     * These defaults are overwritten by every constructor and applied in onCreate.
     */
    private boolean canceledOnTouchOutside = true;
    private boolean cancelable = true;

    public static final int RES_NONE_STRING = -1;

    public static final int STYLE_BOTTOM = 0;// menudialog在底部显示,宽度
    public static final int STYLE_CENTER = 1;// menudialog在中间显示，高度，适应
    /**
     * A value other than STYLE_BOTTOM or STYLE_CENTER leaves the window's width and gravity
     * unchanged in onCreate; only the height is set.
     */
    private int style = STYLE_BOTTOM;

    private Context mContext;

    /**
     * show() comes last because showing runs onCreate, which reads every field assigned above.
     */
    public HMenuDialog(Context context, String title, String msg, String[] strings, BaseAdapter adapter,
                       MenuListItemClickListener clickListener, int style, boolean canceledOnTouchOutside,
                       boolean cancelable) {
        super(context);
        mContext = context;
        this.title = title;
        this.msg = msg;
        list = strings;
        this.adapter = adapter;
        this.clickListener = clickListener;
        this.canceledOnTouchOutside = canceledOnTouchOutside;
        this.cancelable = cancelable;
        this.style = style;

        show();
    }

    /**
     * Both factories pass a null adapter, so the rows always come from the strings array.
     */
    public static HMenuDialog createMenuDialog(Context context, String title, String msg, String[] strings,
                                               MenuListItemClickListener clickListener, boolean canceledOnTouchOutside, boolean cancelable) {
        return new HMenuDialog(context, title, msg, strings, null, clickListener, STYLE_BOTTOM, canceledOnTouchOutside, cancelable);
    }

    public static HMenuDialog createMenuDialog(Context context, String title, String msg, String[] strings,
                                               MenuListItemClickListener clickListener, int style, boolean canceledOnTouchOutside, boolean cancelable) {
        return new HMenuDialog(context, title, msg, strings, null, clickListener, style, canceledOnTouchOutside, cancelable);
    }

    /**
     * Returns null for RES_NONE_STRING or when the resource lookup throws.
     */
    private static String getString(Context context, int res) {
        String s = null;
        if (res != RES_NONE_STRING) {
            try {
                s = context.getResources().getString(res);
            } catch (Exception e) {
            }
        }
        return s;
    }

    /**
     * Same as the full constructor with no adapter and the bottom style.
     */
    public HMenuDialog(Context context, String title, String msg, String[] list, MenuListItemClickListener clickListener,
                       boolean canceledOnTouchOutside, boolean cancelable) {
        this(context, title, msg, list, null, clickListener, STYLE_BOTTOM, canceledOnTouchOutside, cancelable);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getContext().setTheme(R.style.menu_dialog);
        setCanceledOnTouchOutside(canceledOnTouchOutside);
        this.setCancelable(cancelable);
        Window win = getWindow();

        // Clears the decor view's padding so that, with a MATCH_PARENT width, the content can
        // reach the window edges.
        win.getDecorView().setPadding(0, 0, 0, 0);

        WindowManager.LayoutParams lp = win.getAttributes();

        if (style == STYLE_BOTTOM) {
            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
            lp.gravity = Gravity.BOTTOM;
        } else if (style == STYLE_CENTER) {// 宽高适应
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
        }
        // Height follows the content in both styles, so a short list gives a short dialog.
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

        setContentView(R.layout.layout_dialog_list);
        // The adjusted attributes are written back to the window only after the content view is
        // set.
        win.setAttributes(lp);

        // The header container and its separator line are shown when the title, the message or
        // both are non-empty; otherwise they keep their state from the layout.
        if (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(msg)) {
            LinearLayout lay = (LinearLayout) findViewById(R.id.content_lay);
            View title_msg = findViewById(R.id.msg_line);
            lay.setVisibility(View.VISIBLE);
            title_msg.setVisibility(View.VISIBLE);
        }
        TextView titletv = (TextView) findViewById(R.id.title);
        if (!TextUtils.isEmpty(title)) {
            titletv.setVisibility(View.VISIBLE);
            titletv.setText(title);
        }
        TextView msgtv = (TextView) findViewById(R.id.msg);
        if (!TextUtils.isEmpty(msg)) {
            msgtv.setVisibility(View.VISIBLE);
            msgtv.setText(msg);
        }
        final ListView listView = (ListView) findViewById(R.id.content_list);

        if (style == STYLE_CENTER) {
            findViewById(R.id.dialog_container).setBackgroundResource(R.drawable.dialog_bg);
        }

        // An adapter passed by the caller takes precedence, and the list field is then ignored.
        if (adapter == null) {
            adapter = new HMenuAdapter(mContext, list);
        }
        listView.setAdapter(adapter);
        // Both calls remove the ListView's own dividers; rows draw their own line view instead,
        // which HMenuAdapter hides on the last row.
        listView.setDividerHeight(0);
        listView.setDivider(null);
        listView.setBackgroundDrawable(null);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The dialog is dismissed before the listener runs; position is the 0-based row
                // index, so tapping the third row passes 2.
                dismiss();
                if (clickListener != null) {
                    clickListener.onDialogItemClick(position);
                }
                listView.requestFocus();
            }
        });
    }

    /**
     * 將dp單位轉換成屏幕顯示像素單位
     *
     * @param context      上下文
     * @param value        需要換算的dp值
     * @return 換算後的px
     */
    public static int dp2px(Context context, float value) {
        // applyDimension multiplies by the screen density, and the result is rounded: 16dp at
        // density 2.0 gives 32.0, so 32, and 3dp at density 1.5 gives 4.5, which Math.round turns
        // into 5.
        float pxRealValue;
        pxRealValue = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                context.getResources().getDisplayMetrics());

        return Math.round(pxRealValue);
    }

    /**
     * onBack is called on every Back key-down, whether or not the dialog then closes.
     */
    public interface MenuListItemClickListener {
        public void onDialogItemClick(int position);

        public void onBack();
    }

    /**
     * Declared as an inner class so it can read the enclosing dialog's style when choosing row
     * backgrounds.
     */
    public class HMenuAdapter extends BaseAdapter {

        private String[] list;

        private Context context;

        public HMenuAdapter(Context context, String[] list) {
            this.context = context;
            this.list = list;
        }

        @Override
        public int getCount() {
            // A null array gives zero rows, so getView runs only when the array is non-null.
            return list != null ? list.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return list != null ? list[position] : null;
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0, so the position alone identifies the tapped option.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // A row is inflated only when there is no recycled view; its holder is kept in the
            // view's tag so recycled rows skip the findViewById lookups.
            if (convertView == null) {
                holder = new ViewHolder();
                if (list != null) {
                    convertView = View.inflate(context, R.layout.layout_dialog_list_item, null);
                    holder.text = (TextView) convertView.findViewById(R.id.msg);
                    holder.line = convertView.findViewById(R.id.line);
                }

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.text.setText(list[position]);

            // The colour is set on every bind because a recycled row would otherwise keep its
            // previous colour. KEY_DELETE first gets the theme colour here and is then overwritten
            // below, so it ends in the same dialog colour as KEY_CANCEL.
            if (!KEY_CANCEL.equals(list[position])) {
                holder.text.setTextColor(context.getResources().getColor(R.color.color_theme));
            } else {
                holder.text.setTextColor(context.getResources().getColor(R.color.colot_dialog));
            }
            if (KEY_DELETE.equals(list[position])) {
                holder.text.setTextColor(context.getResources().getColor(R.color.colot_dialog));
            }

            // With three items, only position 2 hides its line; INVISIBLE keeps the line's space,
            // so all rows stay the same height. Both branches give the centre style the same row
            // background.
            if (getCount() - 1 == position) {
                holder.line.setVisibility(View.INVISIBLE);
                if (style == STYLE_CENTER) {
                    convertView.setBackgroundResource(R.drawable.dialog_item_background);
                }
            } else {
                holder.line.setVisibility(View.VISIBLE);
                if (style == STYLE_CENTER) {
                    convertView.setBackgroundResource(R.drawable.dialog_item_background);
                }
            }

            return convertView;
        }

        public class ViewHolder {
            TextView text;

            View line; // listview的分割线

        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The listener is told first, and super.onKeyDown then still runs the Dialog's default
        // Back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (clickListener != null)
                clickListener.onBack();
        }
        return super.onKeyDown(keyCode, event);
    }
}
