/*
 * Stand-in for the outside SSL-pinning network library: builds a Volley RequestQueue whose HTTPS
 * connections go through PinningSocketFactory; requests carry the uuid header from the
 * configuration's UuidProvider.
 */
package com.yandex.network.pinning;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.Network;
import com.android.volley.toolbox.DiskBasedCache;

import java.io.File;

import javax.net.ssl.SSLSocketFactory;

/**
 * build() returns a failed BuildResult with a message when there is no context, no configuration
 * or a setup exception. Otherwise it starts a queue cached on disk under pinning-volley.
 */
public class RequestQueueBuilder {
    protected final Context context;
    protected PinningConfiguration configuration;

    public RequestQueueBuilder(Context context) {
        this.context = context;
    }

    public RequestQueueBuilder setConfiguration(PinningConfiguration configuration) {
        this.configuration = configuration;
        return this;
    }

    protected Network createNetwork(SSLSocketFactory socketFactory) {
        return new PinningNetwork(socketFactory, configuration.uuidProvider);
    }

    public BuildResult<RequestQueue> build() {
        TrustIssueListeners listeners = new TrustIssueListeners();
        if (context == null) {
            return new BuildResult<RequestQueue>(null, "no context", listeners);
        }
        if (configuration == null) {
            return new BuildResult<RequestQueue>(null, "no configuration", listeners);
        }
        try {
            File cacheDir = new File(context.getCacheDir(), "pinning-volley");
            RequestQueue queue = new RequestQueue(new DiskBasedCache(cacheDir),
                    createNetwork(new PinningSocketFactory(configuration, listeners)));
            queue.start();
            return new BuildResult<RequestQueue>(queue, null, listeners);
        } catch (Exception e) {
            return new BuildResult<RequestQueue>(null, e.toString(), listeners);
        }
    }
}
