package com.unicom.xiaowo.inner.session;

/** Checks the order state again later for the same start. */
class RecheckTask implements Runnable {
    final IpFlowSdk sdk;
    final long startTime;

    RecheckTask(IpFlowSdk sdk, long startTime) {
        this.sdk = sdk;
        this.startTime = startTime;
    }

    @Override
    public void run() {
        sdk.checkOrderState(startTime);
    }
}
