/*
 * Builds a yes/no AlertDialog around the zona_id argument. "Si" hands the id to the host
 * ZonesActivity's borrarZona, and "No" just cancels; the fragment keeps no state of its own.
 */
package app.securityapp.securityapp.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.securityapp.securityapp.ZonesActivity;

/**
 * Asks before deleting a zone. Argument "zona_id"; it must be shown from ZonesActivity, which
 * deletes the zone and reloads its list.
 */
public class ConfirmDeleteZoneFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Declared final so the click listener can capture it; it is read once, when the dialog is
        // built.
        final String zona_id = getArguments().getString("zona_id");

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Eliminar Zona")
                .setMessage("¿Confirma que desea eliminar esta zona?")
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    // The cast requires the host to be a ZonesActivity, and any other host throws
                    // ClassCastException. AlertDialog closes itself after a button tap, so there
                    // is no dismiss call here.
                    public void onClick(DialogInterface dialog, int id) {
                        ((ZonesActivity) getActivity()).borrarZona(zona_id);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        return builder.create();
    }
}
