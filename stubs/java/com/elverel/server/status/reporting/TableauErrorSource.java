/*
 * Stand-in for the maker's status-reporting library, which no registry serves: only what Main
 * calls.
 */
package com.elverel.server.status.reporting;

public enum TableauErrorSource {
    NeedsClassification
}
