/*
 * RoboSpice request with no parameters that fetches the current status message and hands the
 * parsed object to the listener unchanged.
 */
package be.raldavex.dkvbelgium.service;

import be.raldavex.dkvbelgium.StatusMessage;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class GetStatusMessageRequest extends RetrofitSpiceRequest<StatusMessage, DKVService> {
    public GetStatusMessageRequest() {
        super(StatusMessage.class, DKVService.class);
    }

    @Override
    public StatusMessage loadDataFromNetwork() throws Exception {
        return getService().getStatusMessage();
    }
}
