// Stand-in for the app's VPN filter service manager: the VPN filter is a device-level service that
// doesn't run here. It only says whether the filter runs (false unless a test sets it) and records
// the last delay that updateIp was asked for.
package com.drariren.pornblocker.services;

public class PornBlockerServiceManager {

    public static boolean runningVPNFilter = false;
    public static Integer lastUpdateIpDelayMillis = null;

    public static boolean isRunningVPNFilter() {
        return runningVPNFilter;
    }

    public static void updateIp(int delayMillis) {
        lastUpdateIpDelayMillis = delayMillis;
    }
}
