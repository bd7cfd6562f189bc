/*
 * Stand-in for the DataSync client's conflict rule (a native engine no registry serves). Which
 * side wins when a record changed both in a snapshot and in the database.
 */
package com.yandex.datasync;

public enum ResolutionRule {
    LOCAL, REMOTE
}
