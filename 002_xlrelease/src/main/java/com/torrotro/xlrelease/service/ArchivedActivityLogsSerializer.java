package com.torrotro.xlrelease.service;

import org.springframework.stereotype.Component;

/**
 * Writes the activity logs of a release into its archive.
 */
@Component
public class ArchivedActivityLogsSerializer {
}
