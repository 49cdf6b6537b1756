package com.torrotro.xlrelease.service;

import org.springframework.stereotype.Service;

/**
 * Exports completed releases as they go to the archive.
 */
@Service
public class CompletedReleaseExportService {
}
