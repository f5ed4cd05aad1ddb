/*
 * RoboSpice request that posts the forgot-account body, made of a medicard code and a date of
 * birth, and returns nothing on success.
 */
package be.raldavex.dkvbelgium.service;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class PostUserForgotAccountRequest extends RetrofitSpiceRequest<Void, DKVService> {
    private final PostUserForgotAccountBody body;

    public PostUserForgotAccountRequest(PostUserForgotAccountBody body) {
        super(Void.class, DKVService.class);

        this.body = body;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        getService().postUserForgotAccount(body);
        return null;
    }
}
