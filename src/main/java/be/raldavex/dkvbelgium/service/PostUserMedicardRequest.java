/*
 * RoboSpice request that posts a medicard body to the medicard endpoint of a user id.
 */
package be.raldavex.dkvbelgium.service;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class PostUserMedicardRequest extends RetrofitSpiceRequest<Void, DKVService> {
    private final String userId;
    private final PostUserMedicardBody body;

    public PostUserMedicardRequest(String userId, PostUserMedicardBody body) {
        super(Void.class, DKVService.class);
        // Retries are disabled by the null policy, so a failed post is not repeated automatically.
        this.setRetryPolicy(null);

        this.userId = userId;
        this.body = body;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        getService().postUserMedicard(userId, body);
        return null;
    }
}
