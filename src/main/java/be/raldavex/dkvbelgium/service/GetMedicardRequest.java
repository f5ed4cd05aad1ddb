/*
 * RoboSpice request that looks up a medicard by its code and a date of birth and passes the parsed
 * response on.
 */
package be.raldavex.dkvbelgium.service;

import com.octo.android.robospice.request.retrofit.RetrofitSpiceRequest;

public class GetMedicardRequest extends RetrofitSpiceRequest<GetMedicardResponse, DKVService> {
    private final String medicardCode;
    private final String dateOfBirth;

    public GetMedicardRequest(String medicardCode, String dateOfBirth) {
        // The first class gives RoboSpice the result type; the second selects the Retrofit
        // interface that getService returns.
        super(GetMedicardResponse.class, DKVService.class);

        this.medicardCode = medicardCode;
        this.dateOfBirth = dateOfBirth;
    }

    @Override
    public GetMedicardResponse loadDataFromNetwork() throws Exception {
        return getService().getMedicard(medicardCode, dateOfBirth);
    }
}
