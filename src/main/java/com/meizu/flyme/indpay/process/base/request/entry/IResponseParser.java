/*
 * Turns a raw response string into a value of type T.
 */
package com.meizu.flyme.indpay.process.base.request.entry;

public interface IResponseParser<T> {
    public T parse(String data);
}
