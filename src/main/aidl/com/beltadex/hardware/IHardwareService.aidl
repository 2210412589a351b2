package com.beltadex.hardware;

import com.beltadex.hardware.HwConfig;
import com.beltadex.hardware.IHardwareCallback;
import com.beltadex.hardware.IHardwareChannel;

interface IHardwareService {
    IHardwareChannel open(in HwConfig cfg, IHardwareCallback cb);
    void closeAll();
}
