package com.meizu.flyme.indpay.process.base.request.entry;

/**
 * A request built by an IPayRequestBuilder and already on its way.
 */
public interface IPayRequest {
    public boolean isCanceled();

    /**
     * After cancel the request's listener is not called any more.
     */
    public void cancel();
}
