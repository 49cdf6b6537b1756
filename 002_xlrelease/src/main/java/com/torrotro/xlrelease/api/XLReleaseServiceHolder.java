/*
 * Keeps the list of API services in a static field, replaced on each init call.
 */
package com.torrotro.xlrelease.api;

import java.util.List;

public class XLReleaseServiceHolder {

    private static List<? extends ApiService> apiServices;

    public static void init(List<? extends ApiService> apiServices) {
        XLReleaseServiceHolder.apiServices = apiServices;
    }
}
