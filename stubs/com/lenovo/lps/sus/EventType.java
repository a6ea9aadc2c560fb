// Stand-in for the self-update service SDK, which is not served: the events its listener hears.
package com.lenovo.lps.sus;

public enum EventType {
    SUS_QUERY_RESP
}
