// Stand-in for the platform's client id: one random id for this run of the app.
package ctrip.android.service.clientinfo;

import java.util.UUID;

public class ClientID {

    private static final String clientId = UUID.randomUUID().toString();

    public static String getClientID() {
        return clientId;
    }
}
