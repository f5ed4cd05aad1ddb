/*
 * JSON reply of the medicard lookup; Gson fills its single medicard field by name.
 */
package be.raldavex.dkvbelgium.service;

import be.raldavex.dkvbelgium.MediCard;

public class GetMedicardResponse {
    private MediCard medicard;

    public MediCard getMedicard() {
        return medicard;
    }

    public void setMedicard(MediCard medicard) {
        this.medicard = medicard;
    }
}
