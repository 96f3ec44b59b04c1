/*
 * Confirms deletion of a monitored port. On click it removes the port from the repository returned
 * by ListenerDatabase.getInstance, returns RESULT_OK to the caller and closes
 * PortToMonitorActivity.
 */
package com.obtenia.httplistenerfortasker;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class DeletePortListener implements DialogInterface.OnClickListener {
    private PortToMonitorActivity activity;
    private final int port;

    /**
     * The port is fixed at construction, so the dialog always deletes the port it was built for.
     */
    DeletePortListener(PortToMonitorActivity activity, int port) {
        this.activity = activity;
        this.port = port;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        PortRepository db = ListenerDatabase.getInstance(App.getAppContext());
        db.removePort(this.port);
        this.activity.setResult(Activity.RESULT_OK, new Intent());
        HttpListenerUtil.logVerbose("_PortToMonitor", "returning after deleting port");
        this.activity.finish();
    }
}
