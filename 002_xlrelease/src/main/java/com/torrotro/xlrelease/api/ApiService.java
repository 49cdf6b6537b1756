package com.torrotro.xlrelease.api;

/**
 * A public API service; scripts see it under its service name.
 */
public interface ApiService {

    String serviceName();
}
