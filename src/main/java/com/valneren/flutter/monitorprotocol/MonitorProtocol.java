package com.valneren.flutter.monitorprotocol;

/**
 * What the "monitor" channel needs from a monitor SDK; each call carries one MonitorParam.
 */
public interface MonitorProtocol {
    void monitorCommonLog(MonitorParam param);

    void monitorStatusRate(MonitorParam param);

    void monitorEvent(MonitorParam param);

    void uploadAlog(MonitorParam param);

    void monitorPerformance(MonitorParam param);

    void reportDartError(MonitorParam param);

    void monitorStatusAndDuration(MonitorParam param);

    void monitorDuration(MonitorParam param);
}
