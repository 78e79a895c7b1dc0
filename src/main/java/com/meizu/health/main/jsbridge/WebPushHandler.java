/*
 * Answers push-message queries from the web page. Each bridge method asks PushMessageDao for data
 * and hands the result to the paired WebPushEvent, which packages it for the page. The event is
 * given at construction and can be replaced through setEvent, and results are dropped while it is
 * null. requestUnread, requestMsg and requestDetail get their data through QueryMsgListener
 * callbacks. requestUnreadCount reads the count directly and replies within the same call.
 */
package com.meizu.health.main.jsbridge;

import android.app.Activity;
import android.text.TextUtils;
import android.webkit.WebView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meizu.health.log.HLog;
import com.meizu.health.main.ui.message.PushMessageDao;
import com.meizu.hybrid.handler.BaseUrlHandler;
import com.meizu.hybrid.method.HandlerMethod;
import com.meizu.hybrid.method.Parameter;

import java.util.List;

public class WebPushHandler extends BaseUrlHandler {

    //    请求未读消息
    //    请求消息内容
    //    请求消息详情
    //    获取统计未读消息数

    private static final String TAG = WebPushHandler.class.getSimpleName();
    private WebPushEvent mEvent;

    public WebPushHandler(Activity activity, WebView webView, String baseUrl, WebPushEvent eventBase) {
        super.setActivity(activity);
        super.setBaseUrl(baseUrl);
        super.setWebView(webView);
        setEvent(eventBase);
        HLog.d("handlerkey:" + getHandlerKey());
    }

    public void setEvent(WebPushEvent eventBase) {
        mEvent = eventBase;
    }

    public WebPushEvent getEvent() {
        return mEvent;
    }

    @Override public String getHandlerKey() {
        return "web_push";
    }

    @HandlerMethod public void requestUnread() {
        HLog.d(TAG, "requestUnreadArray:");
        PushMessageDao.getUnreadMsgArray(new PushMessageDao.QueryMsgListener() {
            @Override public void onResult(List<JsonElement> msglist) {
                // The DAO delivers the unread messages as a JSON array in the first list element.
                JsonArray msgArray = msglist.get(0).getAsJsonArray();
                HLog.d("requestUnreadArray:" + msgArray.toString());
                if (mEvent != null) {
                    mEvent.onResponseUnread(msgArray);
                }
            }
        });
    }

    @HandlerMethod public void requestMsg(
            @Parameter(value = "codearray") JsonArray codearray,
            @Parameter(value = "start") final Integer start) {
        // A null codearray is treated as empty, giving an empty code array.
        final int codeLen = codearray == null ? 0 : codearray.size();
        HLog.d(TAG, "requestMsg:codearray:" + codearray
                + ",start:" + start);
        // Missing codes, or codes that are not all digits, stay 0 at their position, so codes
        // stays aligned index by index with codearray.
        int[] codes = new int[codeLen];
        for (int i = 0; i < codeLen; i++) {
            final JsonObject obj = codearray.get(i).getAsJsonObject();
            if (obj != null && obj.has("code")) {
                final String codeStr = obj.get("code").getAsString();
                if (!TextUtils.isEmpty(codeStr) && TextUtils.isDigitsOnly(codeStr)) {
                    codes[i] = Integer.parseInt(codeStr);
                }
            }
        }
        // Copied into a local int so the callback can compute the next page's start.
        final int curStart = start;
        PushMessageDao.getPreviewMsg(codes, start, new PushMessageDao.QueryMsgListener() {
            @Override public void onResult(List<JsonElement> msgs) {
                if (mEvent != null) {
                    int len = msgs == null ? 0 : msgs.size();
                    // Next page start: start 20 with 10 messages gives 30. An empty page gives -1,
                    // meaning nothing more to load.
                    int nextIndex = len == 0 ? -1 : curStart + len;
                    mEvent.onResponseMsg(msgs, nextIndex);
                }
            }
        });
    }

    @HandlerMethod public void requestDetail(
            @Parameter(value = "codearray") JsonArray codearray,
            @Parameter(value = "index") final Integer index) {
        final int codeLen = codearray == null ? 0 : codearray.size();
        HLog.d(TAG, "requestDetail:codeLen:" + codeLen
                + ",index:" + index);
        int[] codes = new int[codeLen];
        for (int i = 0; i < codeLen; i++) {
            final JsonObject obj = codearray.get(i).getAsJsonObject();
            if (obj != null && obj.has("code")) {
                // getAsInt accepts a number or a numeric string and throws for anything else.
                // requestMsg instead leaves such codes as 0.
                codes[i] = obj.get("code").getAsInt();
            }
        }
        PushMessageDao.getMsgDetail(codes, index, new PushMessageDao.QueryMsgListener() {
            @Override public void onResult(List<JsonElement> msgs) {
                if (mEvent != null) {
                    // Only the first returned element goes to the page as the detail.
                    mEvent.onReadDetail(msgs.get(0));
                }
            }
        });
    }

    @HandlerMethod public void requestUnreadCount() {
        // Read synchronously, so the reply is sent before this method returns.
        int unReadCount = PushMessageDao.getUnreadMsgCount();
        HLog.d(TAG, "requestUnreadCount:" + unReadCount);
        if (mEvent != null) {
            mEvent.onUnreadCount(unReadCount);
        }
    }
}
