/*
 * Base screen: onCreate runs beforeOnCreate, sets the window flags, builds the content either
 * inside the base layout under a Toolbar or on its own, registers the event listener and calls
 * initActivity last. onDestroy unregisters the listener and drops pending posts. Subclasses supply
 * getContentViewId and initActivity and may override the hooks. The main-thread handler behind
 * runOnUi and the HAbsEvent instance serve the screen for its whole lifetime.
 */
package com.meizu.health.main.ui.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.meizu.health.R;
import com.meizu.health.eventbus.HAbsEvent;

import net.jaltador.small.HBaseUi.BaseAppCompatActivity;

/**
 * Base of the app's screens. The content layout is wrapped under a Toolbar (unless invokeToolbar()
 * is false); event messages between screens go through HAbsEvent; the exit broadcast finishes the
 * screen (BaseAppCompatActivity).
 */
public abstract class BaseActivity extends BaseAppCompatActivity {
    protected String TAG = getClass().getSimpleName();
    protected Button confirmBtn;
    protected ImageView goBackImg;
    private Toolbar mToolbar;
    private TextView mToolbarTitle;
    private Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * Forwards every event message received to this screen's overridable onHandleEventMessage.
     */
    private final HAbsEvent mEvent = new HAbsEvent() {
        @Override
        public void onHandleEventMessage(int msg, Bundle msgData) {
            BaseActivity.this.onHandleEventMessage(msg, msgData);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so a subclass can change the window before it is set up.
        beforeOnCreate();
        super.onCreate(savedInstanceState);
        if (setTransStatuBar()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        // With a Toolbar, the subclass layout is inflated (attached) into the base layout's
        // content frame, and the Toolbar becomes the support action bar with its own title hidden,
        // because the custom bar shows the title.
        if (invokeToolbar()) {
            setContentView(R.layout.activity_base);
            mToolbar = (Toolbar) findViewById(R.id.toolbar_base);
            ViewGroup content = (ViewGroup) findViewById(R.id.layout_base_content);
            LayoutInflater.from(this).inflate(getContentViewId(), content, true);
            setSupportActionBar(mToolbar);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            onCreateCustomToolBar(mToolbar);
        } else {
            setContentView(getContentViewId());
        }
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        mEvent.registerEventBus();
        initActivity();
    }

    @Override
    protected void onDestroy() {
        mEvent.unregisterEventBus();
        // A null token removes every runnable still waiting from runOnUi, so none runs after the
        // screen is destroyed.
        mUiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** Runs before super.onCreate and setContentView (window flags). */
    public void beforeOnCreate() {
    }

    /** false: the content layout is set as it is, with no Toolbar. */
    public boolean invokeToolbar() {
        return true;
    }

    /** true: translucent status bar. */
    public boolean setTransStatuBar() {
        return false;
    }

    public abstract int getContentViewId();

    /** Runs last in onCreate, once the views and the toolbar exist. */
    public abstract void initActivity();

    /** Fills the Toolbar; the default bar has a back image, a title and a (hidden) confirm button. */
    public void onCreateCustomToolBar(Toolbar toolbar) {
        // Zero insets let the inflated bar start at the Toolbar's edge.
        toolbar.setContentInsetsRelative(0, 0);
        // With the toolbar as root, inflate attaches the layout and returns the toolbar itself, so
        // the lookups below search the whole toolbar.
        View bar = getLayoutInflater().inflate(R.layout.layout_toolbar_base, toolbar);
        mToolbarTitle = (TextView) bar.findViewById(R.id.tv_base_title);
        confirmBtn = (Button) bar.findViewById(R.id.btn_base_confirm);
        goBackImg = (ImageView) bar.findViewById(R.id.img_base_back);
        goBackImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Copies the title known at this point (for example the activity label); later setTitle
        // calls update this view too.
        mToolbarTitle.setText(getTitle());
    }

    /** An event message sent by any screen through sendEventMessage; ids are HAbsEvent's. */
    public void onHandleEventMessage(int id, Bundle data) {
    }

    /** The page asks for the emoji/comment bar (WebMainHandler.openEmojiKeyBoard). */
    public void onKeyboardOpened(boolean visible, boolean showKeyboard, String hostName, int id) {
    }

    public void sendEventMessage(int id, Bundle data) {
        mEvent.sendEventMessage(id, data);
    }

    public Context getContext() {
        return this;
    }

    public void runOnUi(Runnable runnable) {
        // Posts even when called on the main thread, so the runnable runs later, not inline;
        // anything still pending is dropped in onDestroy.
        mUiHandler.post(runnable);
    }

    public void runOnUi(Runnable runnable, long delayMillis) {
        mUiHandler.postDelayed(runnable, delayMillis);
    }

    public void startActivity(Class<?> cls) {
        startActivity(cls, new Intent());
    }

    public void startActivity(Class<?> cls, Intent intent) {
        intent.setClass(this, cls);
        startActivity(intent);
    }

    public void setTitle(String title) {
        super.setTitle(title);
        // mToolbarTitle is null before onCreateCustomToolBar runs, when invokeToolbar is false, or
        // when an overriding bar does not set it; then only the activity title changes.
        if (mToolbarTitle != null) {
            mToolbarTitle.setText(title);
        }
    }

    public void setToolBarVisible(boolean visible) {
        // mToolbar is null when invokeToolbar returned false, and then this does nothing.
        if (mToolbar != null) {
            mToolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public View getView(int id) {
        return findViewById(id);
    }

    /**
     * These helpers cast the result of findViewById; a ClassCastException is thrown if the id
     * names a different kind of view.
     */
    public TextView getTextView(int id) {
        return (TextView) findViewById(id);
    }

    public EditText getEditText(int id) {
        return (EditText) findViewById(id);
    }

    public ListView getListView(int id) {
        return (ListView) findViewById(id);
    }

    public Button getButton(int id) {
        return (Button) findViewById(id);
    }

    public ImageView getImage(int id) {
        return (ImageView) findViewById(id);
    }

    public GridView getGridView(int id) {
        return (GridView) findViewById(id);
    }
}
