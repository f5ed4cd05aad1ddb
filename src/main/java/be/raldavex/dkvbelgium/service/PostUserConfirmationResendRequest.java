/*
 * RoboSpice request that posts a body asking for the user confirmation to be sent again; unlike
 * the confirm call, its path carries no user id.
 */
package be.raldavex.dkvbelgium.service;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class PostUserConfirmationResendRequest extends RetrofitSpiceRequest<Void, DKVService> {
    private final PostUserConfirmationResendBody body;

    public PostUserConfirmationResendRequest(PostUserConfirmationResendBody body) {
        super(Void.class, DKVService.class);

        this.body = body;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        getService().postUserConfirmationResend(body);
        return null;
    }
}
