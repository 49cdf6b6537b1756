package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.Release;

import java.util.List;

import org.springframework.stereotype.Service;

/**
 * The releases that a gate may depend on.
 */
@Service
public class DependencyService {

    public List<Release> findAllDependencyCandidates(String gateId) {
        throw new UnsupportedOperationException("issue [engine]");
    }

    public Release getDependencyCandidate(String gateId, String releaseId) {
        throw new UnsupportedOperationException("issue [engine]");
    }
}
