/*
 * RoboSpice request that posts a confirmation body to the confirm endpoint of the given user id.
 */
package be.raldavex.dkvbelgium.service;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class PostUserConfirmationRequest extends RetrofitSpiceRequest<Void, DKVService> {
    private final String userId;
    private final PostUserConfirmationBody body;

    public PostUserConfirmationRequest(String userId, PostUserConfirmationBody body) {
        super(Void.class, DKVService.class);

        this.userId = userId;
        this.body = body;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        getService().postUserConfirmation(userId, body);
        // Returning null marks success; any error from the call propagates to RoboSpice as the
        // request's failure.
        return null;
    }
}
