/*
 * RoboSpice request that posts a new user registration, with no user id in the path, and returns
 * no result.
 */
package be.raldavex.dkvbelgium.service;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class PostUserRegistrationRequest extends RetrofitSpiceRequest<Void, DKVService> {
    private final PostUserRegistrationBody body;

    public PostUserRegistrationRequest(PostUserRegistrationBody body) {
        super(Void.class, DKVService.class);

        this.body = body;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        getService().postUserRegistration(body);
        return null;
    }
}
