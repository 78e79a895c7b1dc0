package com.meizu.flyme.indpay.process.base.request.entry;

import com.google.gson.reflect.TypeToken;

/**
 * Feature  网络请求构造：url、header、表单参数、返回解析类型与回调，build()时发出请求
 * <p/>
 * The reply is parsed into the type of the TypeToken and handed to the listener's onResponse;
 * any failure goes to its onError.
 */
public interface IPayRequestBuilder {
    public IPayRequestBuilder setUrl(String url);

    public IPayRequestBuilder setHeader(String key, String value);

    public IPayRequestBuilder setTypeToken(TypeToken typeToken);

    public IPayRequestBuilder setListener(IPayResponseListener listener);

    public IPayRequestBuilder addParam(String key, String value);

    /**
     * Sends the parameters as a POST form.
     */
    public IPayRequest build();

    /**
     * Sends the parameters in the query of a GET.
     */
    public IPayRequest buildGet();
}
