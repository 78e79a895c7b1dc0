package com.meizu.flyme.indpay.sign;

/**
 * Builds the string that is signed: "name=value" pairs joined by '&', in the order they are
 * given. A null value counts as "".
 */
public class ParamBuilder {
    private final StringBuilder mBuilder = new StringBuilder();

    public static ParamBuilder getInstance() {
        return new ParamBuilder();
    }

    public ParamBuilder param(String name, String value) {
        if (mBuilder.length() > 0) {
            mBuilder.append('&');
        }
        mBuilder.append(name).append('=').append(value == null ? "" : value);
        return this;
    }

    public String build() {
        return mBuilder.toString();
    }
}
