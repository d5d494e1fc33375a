/*
 * Demo screen that lists community alarm sounds: each row shows an alarm name and plays its
 * bundled raw audio when tapped. onCreateView inflates the layout and finds the ListView.
 * listSounds then builds the Demo entries, and fillList attaches a CustomListAdapter over them.
 * The adapter recycles row views through a ViewHolder stored as each view's tag. That holder also
 * carries the sound id that the click handler plays.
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

public class AlarmaComunitaraFragment extends Fragment {

    private ListView list_sounds;
    private FragmentManager fm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_seguridad_social, container, false);

        list_sounds = (ListView) layout.findViewById(R.id.list_sounds);

        // Must run after list_sounds is assigned, because fillList sets the adapter on that view.
        listSounds();

        fm = getFragmentManager();

        return layout;
    }

    /**
     * List order is display order: position 0 is police assistance and position 4 is the
     * delimited-zone entry. Each Demo pairs a shown name with a raw resource id.
     */
    public void listSounds(){
        ArrayList<Demo> list = new ArrayList<Demo>();
        /*
        Alarmas comunitarias
         */
        Demo policia = new Demo();
        policia.setName("ASISTENCIA POLICIAL");
        policia.setSound(R.raw.camera_policia);
        list.add(policia);

        Demo medica = new Demo();
        medica.setName("ASISTENCIA MÉDICA");
        medica.setSound(R.raw.camera_medica);
        list.add(medica);

        Demo bomberos = new Demo();
        bomberos.setName("ASISTENCIA DE BOMBEROS");
        bomberos.setSound(R.raw.camera_bomberos);
        list.add(bomberos);

        Demo transito = new Demo();
        transito.setName("ASISTENCIA EN ACCIDENTE DE TRÁNSITO");
        transito.setSound(R.raw.camera_transito);
        list.add(transito);

        Demo lineas_deteccion = new Demo();
        lineas_deteccion.setName("INGRESO A ZONA DELIMITADA");
        lineas_deteccion.setSound(R.raw.lineas_deteccion);
        list.add(lineas_deteccion);

        fillList(list);
    }

    public void fillList(ArrayList<Demo> lista){

        // The adapter and its inflater get the application context. getActivity must be non-null
        // here, which holds while this runs from onCreateView.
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
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, since the list never changes after it is built.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // A null convertView means there is no recycled row, so a new one is inflated and its
            // holder is attached as the tag. Otherwise the holder already on the row is reused.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_sounds, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.sound_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.name.setText(listData.get(position).getName());
            // The sound is rewritten on every bind, so a recycled row does not play the sound of
            // the item it showed before.
            holder.sound = listData.get(position).getSound();
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // v is the row the listener was set on, so its tag is the holder from that
                    // row's latest bind.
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



        class ViewHolder {
            TextView name;
            int sound;
        }
    }

}
