package com.beltadex.hardware;

// The service calls back from its own threads; oneway keeps it from waiting on the app.
oneway interface IHardwareCallback {
    void onEvent(int sessionId, int code, String msg);
    void onData(int sessionId, in byte[] payload);
}
