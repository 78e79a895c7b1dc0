package com.meizu.flyme.indpay.process.base.request.entry;

/**
 * Supplied by the app: the SDK sends its requests through the app's own network stack.
 */
public interface IRequestBuilderFactory {
    /**
     * A new builder for each request.
     */
    public IPayRequestBuilder create();
}
