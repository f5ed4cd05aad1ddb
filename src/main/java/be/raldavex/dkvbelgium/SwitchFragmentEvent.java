package be.raldavex.dkvbelgium;

/**
 * Asks DrawerActivity to show the fragment of the given drawer id (one of its DRAWER_ID_*
 * values).
 */
public class SwitchFragmentEvent {

    private final long fragmentId;

    public SwitchFragmentEvent(long fragmentId) {
        this.fragmentId = fragmentId;
    }

    public long getFragmentId() {
        return fragmentId;
    }
}
