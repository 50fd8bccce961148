package com;

/**
 * Gson model of the reply to the push-token update; no field of it is read.
 */
public class TokenResponse {
}
