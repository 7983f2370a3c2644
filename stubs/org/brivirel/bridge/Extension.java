// Stand-in for the quick app engine's bridge: how an action answers.
package org.brivirel.bridge;

public class Extension {

    public enum Mode {
        SYNC, ASYNC, CALLBACK
    }
}
