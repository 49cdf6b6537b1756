package com.torrotro.xlrelease.api;

import java.util.List;

public class XLReleaseServiceHolder {

    public static void init(List<? extends ApiService> apiServices) {
        throw new UnsupportedOperationException("issue [server]");
    }
}
