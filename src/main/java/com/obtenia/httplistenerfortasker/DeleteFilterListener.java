/*
 * Confirms deletion of a named filter. On click it looks the name up in the PortFilterActivity's
 * in-memory filter list, removes that entry, reports RESULT_OK and closes the activity.
 */
package com.obtenia.httplistenerfortasker;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

final class DeleteFilterListener implements DialogInterface.OnClickListener {
    private PortFilterActivity activity;
    private final String filterName;

    DeleteFilterListener(PortFilterActivity portFilterActivity, String name) {
        this.activity = portFilterActivity;
        this.filterName = name;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int filterIndex = this.activity.findFilterPosition(this.filterName);
        // When the name is not found, the activity closes without setting a result and the list is
        // left unchanged.
        if (filterIndex == -1) {
            HttpListenerUtil.logVerbose("_PortFilters", "unable to locate the filter to be deleted. should not happen");
            this.activity.finish();
            return;
        }
        this.activity.filters.remove(filterIndex);
        this.activity.setResult(Activity.RESULT_OK, new Intent());
        HttpListenerUtil.logVerbose("_PortFilters", "returning after deleting filter");
        this.activity.finish();
    }
}
