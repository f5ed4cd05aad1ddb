/*
 * RoboSpice request that posts the forgot-password body to its endpoint; success yields null and a
 * failure surfaces as the request's error.
 */
package be.raldavex.dkvbelgium.service;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class PostUserForgotPasswordRequest extends RetrofitSpiceRequest<Void, DKVService> {
    private final PostUserForgotPasswordBody body;

    public PostUserForgotPasswordRequest(PostUserForgotPasswordBody body) {
        super(Void.class, DKVService.class);

        this.body = body;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        getService().postUserForgotPassword(body);
        return null;
    }
}
