package com.meizu.statsapp.v3.gslb.core;

import com.meizu.statsapp.v3.gslb.logger.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Resolves the host of a domain request for the usage record; the request itself resolves the
 * host on its own.
 */
public interface Dns {

    /**
     * @return the host's address as text, or null when it does not resolve
     */
    String lookup(String host);

    Dns SYSTEM = new Dns() {
        @Override
        public String lookup(String host) {
            try {
                // Goes through the system resolver and may block; a literal IP comes back
                // unchanged.
                return InetAddress.getByName(host).getHostAddress();
            } catch (UnknownHostException e) {
                Logger.w("dns lookup failed: " + host);
                // Only UnknownHostException becomes null.
                return null;
            }
        }
    };
}
