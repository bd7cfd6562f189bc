/*
 * Binds SocialConnection for this app's own package, using the context from ContextHolder; the
 * command's name is always null.
 */
package com.yandex.auth.sync.command;

import android.content.Context;

import com.yandex.auth.social.SocialConnection;
import com.yandex.auth.util.ContextHolder;

public final class SocialCommand extends Command {

    public SocialCommand() {
        super(null);
    }

    @Override
    public final void execute() {
        Context context = ContextHolder.getContext();
        SocialConnection.getInstance().bind(context, context.getPackageName());
    }
}
