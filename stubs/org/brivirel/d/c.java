// Stand-in for the quick app engine's launcher registry: hosts add launcher clients; a launch intent goes to
// the first client that responds to it.
package org.brivirel.d;

import android.content.Context;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class c {

    public interface a {
        boolean respond(Intent intent);

        void launch(Context context, Intent intent);
    }

    private static final List<a> sClients = new CopyOnWriteArrayList<>();

    public static void a(a client) {
        sClients.add(client);
    }

    public static void a(Context context, Intent intent) {
        for (a client : sClients) {
            if (client.respond(intent)) {
                client.launch(context, intent);
                return;
            }
        }
    }
}
