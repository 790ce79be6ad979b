/*
 * Stand-in for the maker's status-reporting library, which no registry serves: only what Main
 * calls.
 */
package com.elverel.server.status.reporting;

public class TableauRuntimeException extends RuntimeException {

    private final ServerStatusInfo statusInfo;

    public TableauRuntimeException(String message, ServerStatusInfo statusInfo) {
        super(message);
        this.statusInfo = statusInfo;
    }
}
