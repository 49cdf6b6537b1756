package com.torrotro.xlrelease.service;

import com.torrotro.xlrelease.domain.GateCondition;

import org.springframework.stereotype.Service;

@Service
public class GateConditionService {

    public GateCondition findById(String conditionId) {
        throw new UnsupportedOperationException("issue [engine]");
    }
}
