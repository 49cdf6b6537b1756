package com.torrotro.deployit.service.validation;

/**
 * Checks configuration items against their type before they are stored.
 */
public class Validator {
}
