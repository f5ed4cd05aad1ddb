/*
 * RoboSpice request that posts the login body and returns the server's reply parsed into a login
 * response, which has the fields of User.
 */
package be.raldavex.dkvbelgium.service;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class PostUserLoginRequest extends RetrofitSpiceRequest<PostUserLoginResponse, DKVService> {
    private final PostUserLoginBody body;

    public PostUserLoginRequest(PostUserLoginBody body) {
        super(PostUserLoginResponse.class, DKVService.class);

        this.body = body;
    }

    @Override
    public PostUserLoginResponse loadDataFromNetwork() throws Exception {
        return getService().postUserLogin(body);
    }
}
