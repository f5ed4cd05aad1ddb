/*
 * RoboSpice request that puts updated registration details for an existing user id and returns
 * nothing.
 */
package be.raldavex.dkvbelgium.service;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class PutUserRegistrationRequest extends RetrofitSpiceRequest<Void, DKVService> {
    private final String userId;
    private final PutUserRegistrationBody body;

    public PutUserRegistrationRequest(String userId, PutUserRegistrationBody body) {
        super(Void.class, DKVService.class);

        this.userId = userId;
        this.body = body;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        getService().putUserRegistration(userId, body);
        // The reply body is not used; null signals success to the listener.
        return null;
    }
}
