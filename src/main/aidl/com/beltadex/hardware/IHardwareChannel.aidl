package com.beltadex.hardware;

interface IHardwareChannel {
    boolean write(in byte[] data, int off, int len);
    byte[] request(in byte[] data, int timeoutMs);
    void close();
}
