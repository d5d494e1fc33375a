package app.securityapp.securityapp.dialogs;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.widget.DatePicker;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import app.securityapp.securityapp.TrackingActivity;
import app.securityapp.securityapp.desaparecidos.AddDesaparecidoActivity;
import app.securityapp.securityapp.gps.AddDeviceActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date picker that opens on the "fecha" argument (yyyy-MM-dd; today when it does not parse) and
 * gives the picked day back to the host named by the "activity" argument through its setDate.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

    private String activity = "";

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Calendar c = Calendar.getInstance();
        Bundle args = getArguments();
        if (args != null) {
            activity = args.getString("activity", "");
            String fecha = args.getString("fecha");
            if (fecha != null) {
                try {
                    c.setTime(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(fecha));
                } catch (ParseException e) {
                    // A label such as the button's hint: the picker starts on today.
                }
            }
        }
        return new DatePickerDialog(getActivity(), this,
                c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        // Locale.US keeps the digits ASCII, since the hosts send this text to the server.
        String fecha = String.format(Locale.US, "%04d-%02d-%02d", year, month + 1, day);
        if (activity.equals("tracking")) {
            ((TrackingActivity) getActivity()).setDate(fecha);
        } else if (activity.equals("AddDevice")) {
            ((AddDeviceActivity) getActivity()).setDate(fecha);
        } else if (activity.equals("AddDesaparecidoActivity")) {
            ((AddDesaparecidoActivity) getActivity()).setDate(fecha);
        }
    }
}
