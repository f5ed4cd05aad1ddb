// Stand-in for the Dropbox Chooser (it hands over to the Dropbox app on the device, which is not
// rebuilt): only the members this app calls.
// launch() starts, for a result, an Intent with the action "com.dropbox.android.intent.action.GET_CONTENT"
// and the extras "appKey" (String) and "resultType" (the ResultType's name). The app that answers
// returns the chosen file as: the result Intent's data = the link, the String extra "name" = the
// file name, the long extra "size" = its size in bytes (-1 when missing).
package com.dropbox.chooser.android;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class DbxChooser {
    private static final String ACTION_GET_CONTENT = "com.dropbox.android.intent.action.GET_CONTENT";

    private final String appKey;
    private ResultType resultType = ResultType.DIRECT_LINK;

    public DbxChooser(String appKey) {
        this.appKey = appKey;
    }

    public DbxChooser forResultType(ResultType resultType) {
        this.resultType = resultType;
        return this;
    }

    public void launch(Activity activity, int requestCode) {
        Intent intent = new Intent(ACTION_GET_CONTENT)
                .putExtra("appKey", appKey)
                .putExtra("resultType", resultType.name());
        activity.startActivityForResult(intent, requestCode);
    }

    public enum ResultType {
        DIRECT_LINK
    }

    public static class Result {
        private final Intent intent;

        public Result(Intent intent) {
            this.intent = intent;
        }

        public String getName() {
            return intent.getStringExtra("name");
        }

        public Uri getLink() {
            return intent.getData();
        }

        public long getSize() {
            return intent.getLongExtra("size", -1);
        }
    }
}
