/*
 * Demo screen for home-security notification sounds: each of its sixteen rows shows an event name
 * and plays the matching raw audio when tapped. onCreateView inflates fragment_casa_segura, finds
 * the ListView and calls listSounds. listSounds assembles the Demo entries and passes them to
 * fillList, which installs a CustomListAdapter. The adapter keeps a ViewHolder in each row's tag.
 * The holder caches the name TextView and the current sound id, and the row's click handler reads
 * that id back.
 */
package app.securityapp.securityapp.demo;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.securityapp.securityapp.R;
import app.securityapp.securityapp.model.Demo;

import java.util.ArrayList;

public class CasaSeguraFragment extends Fragment {

    private ListView list_sounds;
    private FragmentManager fm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_casa_segura, container, false);

        list_sounds = (ListView) layout.findViewById(R.id.list_sounds);

        // Must follow the findViewById assignment, because fillList sets the adapter on
        // list_sounds.
        listSounds();

        fm = getFragmentManager();

        return layout;
    }

    /**
     * Rows appear in the order they are added, from security breach at position 0 to incorrect DVR
     * access at position 15. Each Demo links a displayed name to a raw resource id.
     */
    public void listSounds(){
        ArrayList<Demo> list = new ArrayList<Demo>();
        Demo alarma = new Demo();
        alarma.setName("SEGURIDAD VIOLENTADA");
        alarma.setSound(R.raw.alarma);
        list.add(alarma);

        Demo medica = new Demo();
        medica.setName("EMERGENCIA MEDICA");
        medica.setSound(R.raw.medica);
        list.add(medica);

        Demo robo = new Demo();
        robo.setName("ROBO EN PROGRESO");
        robo.setSound(R.raw.robo_en_progreso);
        list.add(robo);

        Demo fuego = new Demo();
        fuego.setName("ALARMA DE FUEGO");
        fuego.setSound(R.raw.fuego);
        list.add(fuego);

        Demo falla_energia = new Demo();
        falla_energia.setName("FALLA DE ENERGÍA ELÉCTRICA");
        falla_energia.setSound(R.raw.falla_energia);
        list.add(falla_energia);

        // Power failure and power restoration use separate clips and sit next to each other in the
        // list.
        Demo retraura_energia = new Demo();
        retraura_energia.setName("ENERGÍA ELÉCTRICA RESTAURADA");
        retraura_energia.setSound(R.raw.restauracion_energia);
        list.add(retraura_energia);

        Demo movimiento = new Demo();
        movimiento.setName("DETECCIÓN DE MOVIMIENTO");
        movimiento.setSound(R.raw.movimiento);
        list.add(movimiento);

        Demo activada = new Demo();
        activada.setName("ALARMAS ACTIVADAS");
        activada.setSound(R.raw.alarmas_activadas);
        list.add(activada);

        Demo des_activada = new Demo();
        des_activada.setName("LAS ALARMAS HAN SIDO DESACTIVADAS");
        des_activada.setSound(R.raw.alarmas_desactivadas);
        list.add(des_activada);

        Demo recordatorio = new Demo();
        recordatorio.setName("RECORDATORIO");
        recordatorio.setSound(R.raw.recordatorio);
        list.add(recordatorio);

        // The three video events (loss, restoration, alteration) are grouped as consecutive rows.
        Demo perdida_video = new Demo();
        perdida_video.setName("PERDIDA DE VIDEO");
        perdida_video.setSound(R.raw.perdida_video);
        list.add(perdida_video);

        Demo restaura_video = new Demo();
        restaura_video.setName("RESTAURACIÓN DE VIDEO");
        restaura_video.setSound(R.raw.restaura_video);
        list.add(restaura_video);

        Demo alteracion_video = new Demo();
        alteracion_video.setName("ALTERACIÓN DE VIDEO");
        alteracion_video.setSound(R.raw.alteracion_video);
        list.add(alteracion_video);

        // Uses the same lineas_deteccion resource that the community alarm list plays for its
        // delimited-zone row.
        Demo lineas_deteccion = new Demo();
        lineas_deteccion.setName("INGRESO A ZONA DELIMITADA");
        lineas_deteccion.setSound(R.raw.lineas_deteccion);
        list.add(lineas_deteccion);

        Demo error_disco = new Demo();
        error_disco.setName("ERROR EN EL DISCO DEL DVR");
        error_disco.setSound(R.raw.error_disco);
        list.add(error_disco);

        Demo acceso_incorrecto = new Demo();
        acceso_incorrecto.setName("ACCESO INCORRECTO AL DVR");
        acceso_incorrecto.setSound(R.raw.acceso_incorrecto);
        list.add(acceso_incorrecto);

        fillList(list);
    }

    public void fillList(ArrayList<Demo> lista){

        // The adapter is built with the application context, and getActivity must be non-null at
        // this point, which holds during onCreateView.
        list_sounds.setAdapter(new CustomListAdapter(getActivity().getApplicationContext(),lista));

    }

    public class CustomListAdapter extends BaseAdapter {
        private ArrayList<Demo> listData;
        private LayoutInflater layoutInflater;

        public CustomListAdapter(Context aContext, ArrayList<Demo> listData) {
            this.listData = listData;
            layoutInflater = LayoutInflater.from(aContext);

        }

        @Override
        public int getCount() {
            // The row count is the size of the list built in listSounds, which is sixteen.
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position is returned as the id, since entries are never reordered or removed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // When no recycled row is offered, a list_sounds row is inflated and its new holder is
            // stored as the tag. Otherwise the existing holder is fetched back from the tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_sounds, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.sound_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.name.setText(listData.get(position).getName());
            // Overwriting the sound on every bind keeps a recycled row in step with the item now
            // at its position.
            holder.sound = listData.get(position).getSound();
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // v is the row view itself, so this holder reflects that row's most recent
                    // bind.
                    ViewHolder holder = (ViewHolder) v.getTag();
                    // Play the sound
                    MediaPlayer player = MediaPlayer.create(getActivity().getApplicationContext(), holder.sound);
                    player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            mp.release();
                        }
                    });
                    player.start();

                }
            });

            return convertView;
        }



        /**
         * Holds the row's name view and the raw resource id of the sound the row plays.
         */
        class ViewHolder {
            TextView name;
            int sound;
        }
    }

}
