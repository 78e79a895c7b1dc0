/*
 * Handle returned by pay and confirm so that a caller can cancel the running flow.
 */
package com.meizu.flyme.indpay.process.pay;

public interface IProcessController {
    public void cancel();

    public boolean isCanceled();
}
