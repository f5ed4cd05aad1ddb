/*
 * A base fragment that stays registered on the event bus from onCreate to onDestroy. It borrows
 * the request manager of its host DKVActivity and detects HTTP 401 failures so subclasses can
 * react to them.
 */
package be.raldavex.dkvbelgium;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.octo.android.robospice.SpiceManager;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;

import org.androidannotations.annotations.Bean;
import org.androidannotations.annotations.EFragment;

import java.net.HttpURLConnection;

import retrofit.client.Response;

@EFragment
public abstract class DKVFragment extends Fragment {

    /**
     * Cached after the first successful lookup from the host activity.
     */
    private SpiceManager spiceManager = null;

    @Bean
    protected EventBus eventBus;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        eventBus.register(this);
    }

    @Override
    public void onDestroy() {
        eventBus.unregister(this);
        super.onDestroy();
    }

    SpiceManager getSpiceManager() {
        // While the cache is null, each call tries again. It stays null when the fragment is
        // detached or its host is not a DKVActivity.
        if (spiceManager == null) {
            FragmentActivity activity = getActivity();

            if (activity instanceof DKVActivity) {
                //noinspection ConstantConditions
                spiceManager = ((DKVActivity) activity).spiceManager;
            }
        }

        return spiceManager;
    }

    /**
     * Returns true only when the failure carries an HTTP 401 response, and cancels the request if
     * a manager is available. Returns false for other statuses or when there is no response.
     */
    boolean onUnauthorizedNetworkRequest(SpiceException spiceException, SpiceRequest<?> request) {
        Response response = Utils.getHttpResponse(spiceException);

        if (response != null && response.getStatus() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            if (getSpiceManager() != null) {
                getSpiceManager().cancel(request);
            }
            return true;
        }

        return false;
    }
}
