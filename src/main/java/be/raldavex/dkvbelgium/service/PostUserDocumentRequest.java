/*
 * RoboSpice request that uploads a streamed document body for a user id and returns no result.
 */
package be.raldavex.dkvbelgium.service;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class PostUserDocumentRequest extends RetrofitSpiceRequest<Void, DKVService> {
    private final String userId;
    private final PostUserDocumentBody body;

    public PostUserDocumentRequest(String userId, PostUserDocumentBody body) {
        super(Void.class, DKVService.class);
        // A null retry policy turns off automatic retries, so a failed upload of the streamed PDF
        // is not sent again on its own.
        this.setRetryPolicy(null);

        this.userId = userId;
        this.body = body;
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        getService().postUserDocument(userId, body);
        return null;
    }
}
