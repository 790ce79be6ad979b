/*
 * Stand-in for the maker's status-reporting library, which no registry serves: only what Main
 * calls.
 */
package com.elverel.server.status.reporting;

public class ServerStatusInfo {

    private final TableauErrorCode errorCode;
    private final TableauErrorSource errorSource;
    private final TableauStatusCode statusCode;

    public ServerStatusInfo(TableauErrorCode errorCode, TableauErrorSource errorSource,
                            TableauStatusCode statusCode) {
        this.errorCode = errorCode;
        this.errorSource = errorSource;
        this.statusCode = statusCode;
    }
}
