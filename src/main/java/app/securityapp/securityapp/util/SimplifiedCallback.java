package app.securityapp.securityapp.util;

import android.util.Log;

import com.mapbox.api.directions.v5.models.DirectionsResponse;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * Route request callback for callers that only handle the answer: a failed request is logged.
 */
public abstract class SimplifiedCallback implements Callback<DirectionsResponse> {

    @Override
    public void onFailure(Call<DirectionsResponse> call, Throwable throwable) {
        Log.e("SimplifiedCallback", "Route request failed: " + throwable.getMessage(), throwable);
    }
}
