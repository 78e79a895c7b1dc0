/*
 * Base class for the request managers: it keeps the application context and a factory, and each
 * request method gets a new builder from that factory through getRequestBuilder.
 */
package com.meizu.flyme.indpay.process.base.request;

import android.content.Context;

import com.meizu.flyme.indpay.process.base.request.entry.IPayRequestBuilder;
import com.meizu.flyme.indpay.process.base.request.entry.IRequestBuilderFactory;

public class BaseRequestManager {
    protected Context mContext;

    protected IRequestBuilderFactory mRequestBuilderCreator;

    public BaseRequestManager(Context context, IRequestBuilderFactory requestBuilderCreator) {
        // The application context is kept rather than the caller's context, so a manager does not
        // hold on to an activity.
        this.mContext = context.getApplicationContext();
        this.mRequestBuilderCreator = requestBuilderCreator;
    }

    protected IPayRequestBuilder getRequestBuilder() {
        return this.mRequestBuilderCreator.create();
    }
}
