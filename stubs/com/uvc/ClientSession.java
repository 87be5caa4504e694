// Stand-in for the host framework (com.uvc): the client session of the signed-in user that hosts the modules.
package com.uvc;

import java.awt.Frame;

import com.uvc.core.AbstractApplication;
import com.uvc.server.LocalServer;
import com.uvc.services.GlobalPoolInterface;
import com.uvc.services.UserPreferenceDataInterface;

public class ClientSession extends AbstractApplication {

    public ClientSession(Frame frame, GlobalPoolInterface globalPool, LocalServer server,
            UserPreferenceDataInterface userPreferenceData) {
        super(frame, globalPool, server, userPreferenceData);
    }
}
