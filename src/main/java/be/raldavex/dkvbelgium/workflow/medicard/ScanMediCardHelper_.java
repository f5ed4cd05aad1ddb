/*
 * Holds a Context for ScanMediCardHelper. getInstance_ creates a new helper on every call, and
 * rebind replaces the context. init_ does nothing.
 */
package be.raldavex.dkvbelgium.workflow.medicard;

import android.content.Context;

public final class ScanMediCardHelper_
    extends ScanMediCardHelper
{

    private Context context_;

    private ScanMediCardHelper_(Context context) {
        context_ = context;
        init_();
    }

    public static ScanMediCardHelper_ getInstance_(Context context) {
        return new ScanMediCardHelper_(context);
    }

    public void rebind(Context context) {
        context_ = context;
        init_();
    }

    private void init_() {
    }

}
