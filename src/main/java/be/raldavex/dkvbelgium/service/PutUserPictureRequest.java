/*
 * RoboSpice request that puts a picture body for a user id and returns the server's parsed picture
 * response.
 */
package be.raldavex.dkvbelgium.service;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class PutUserPictureRequest extends RetrofitSpiceRequest<PutUserPictureResponse, DKVService> {
    private final String userId;
    private final PutUserPictureBody body;

    public PutUserPictureRequest(String userId, PutUserPictureBody body) {
        super(PutUserPictureResponse.class, DKVService.class);
        // With the retry policy set to null, a failed picture upload is not retried on its own.
        this.setRetryPolicy(null);

        this.userId = userId;
        this.body = body;
    }

    @Override
    public PutUserPictureResponse loadDataFromNetwork() throws Exception {
        return getService().putUserPicture(userId, body);
    }
}
