/*
 * RoboSpice request that removes one medicard code from a user through the DELETE endpoint.
 */
package be.raldavex.dkvbelgium.service;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class DeleteUserMedicardRequest extends RetrofitSpiceRequest<Void, DKVService> {
    private final String userId;
    private final String medicardCode;

    public DeleteUserMedicardRequest(String userId, String medicardCode) {
        super(Void.class, DKVService.class);

        this.userId = userId;
        this.medicardCode = medicardCode;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        getService().deleteUserMedicard(userId, medicardCode);
        // The Void call has no useful result, so null reports success; a failed call throws to
        // RoboSpice instead.
        return null;
    }
}
