package com.fenvatia.blesdk.bluetooh;

/**
 * Called by send, and by resend on failure, with the command's action type.
 */
public interface BleBussinessCallbak {
    /**
     *
     * @param writestate  write state
     * @param action   action
     */
    public  void complete(boolean writestate, int action);
}
