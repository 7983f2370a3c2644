package com.meizu.statsapp.v3.gslb.core;

class Utility {

    /**
     * True for an IPv4 literal or an IPv6 one (with or without the brackets of a URL host).
     */
    static boolean isIp(String host) {
        if (host == null) {
            return false;
        }
        return host.matches("\\d{1,3}(\\.\\d{1,3}){3}") || host.indexOf(':') >= 0;
    }
}
