/*
 * Registers a Spring service bean that declares no members of its own.
 */
package com.torrotro.xlrelease.api.internal;

import org.springframework.stereotype.Service;

@Service
public class InternalMetadataDecoratorService {
}
