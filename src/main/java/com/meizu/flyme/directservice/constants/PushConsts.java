/*
 * Holds a shared string key naming whether Flyme quick apps are available.
 */
package com.meizu.flyme.directservice.constants;

public interface PushConsts {

    /*
     * flyme 快应用是否可用
     */
    String IS_AVAILABLE_FLYME_QAPP = "isAvailable-flyme-qapp";

}
