/*
 * Stand-in for the DataSync client's database list listener (a native engine no registry serves). 
 */
package com.yandex.datasync;

import com.yandex.runtime.Error;

public interface ListListener {
    void onDatabaseListUpdated(java.util.List<DatabaseInfo> databases);

    void onDatabaseListError(Error error);
}
