// Stand-in for the self-update service SDK, which is not served: its listener.
package com.lenovo.lps.sus;

public interface SUSListener {
    void onUpdateNotification(EventType eventType, String param, Object o);
}
