package com.beltadex.hardware;

parcelable HwConfig;
