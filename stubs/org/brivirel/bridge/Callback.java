// Stand-in for the quick app engine's bridge: where a feature sends its later answers to the quick app.
package org.brivirel.bridge;

public interface Callback {

    void callback(Response response);
}
