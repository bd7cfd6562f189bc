package com.yandex.auth.reg.data;

/**
 * Outcome of one registrator call: OK, a transport failure, or an error the server reported.
 */
public enum ErrorType {
    OK, NETWORK_ERROR, SSL_ERROR, PARSE_ERROR, SERVER_ERROR, UNKNOWN_ERROR
}
