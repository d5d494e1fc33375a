/*
 * Inflates the activity-history screen and collects what it needs to query the service: the
 * subscription id from its arguments, the stored user id and token from the session, and the
 * service base URL from resources.
 */
package app.securityapp.securityapp;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.SessionManager;

import java.util.HashMap;

public class ActivityFragment extends Fragment {

    private String host;
    private String suscription_id;
    SessionManager session;
    private User usuario = new User();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_activity, container, false);

        // The fragment must be created with an arguments bundle; without one, getArguments() is
        // null and this call throws.
        suscription_id = getArguments().getString("suscription_id");

        session = new SessionManager(getActivity().getApplicationContext());

        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));
        
        getActivity().setTitle("Historial de actividad");
        host = getString(R.string.service_url);

        return rootView;
    }
}
