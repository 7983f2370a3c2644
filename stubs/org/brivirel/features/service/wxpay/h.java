// Stand-in for the quick app engine's pay feature: b() releases the pay request a closing quick app left
// pending; no pay request is ever made here, so there is nothing to release.
package org.brivirel.features.service.wxpay;

public class h {

    public static void b() {
    }
}
