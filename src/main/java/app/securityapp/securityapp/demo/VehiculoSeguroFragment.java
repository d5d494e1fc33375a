/*
 * Lists nine vehicle alert messages and plays the recorded audio for whichever row is tapped.
 * onCreateView inflates the layout, locates the ListView and then calls listSounds. listSounds
 * builds the Demo entries in display order and passes them to fillList, which installs a
 * CustomListAdapter. That adapter recycles row views through a ViewHolder kept in each row's tag.
 * The tag also carries the current sound id, so the click handler plays the sound of whatever item
 * the row is showing at that moment.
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

public class VehiculoSeguroFragment extends Fragment {
    private ListView list_sounds;
    private FragmentManager fm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vehiculo_seguro, container, false);
        list_sounds = (ListView) view.findViewById(R.id.list_sounds);

        // Called only after list_sounds is set, since fillList dereferences it when attaching the
        // adapter.
        listSounds();
        fm = getFragmentManager();

        return view;
    }

    /**
     * Builds nine name and sound pairs whose order fixes the rows, for example row 6, "HAN
     * ENCENDIDO EL MOTOR DEL VEHÍCULO", plays R.raw.turn_on.
     */
    public void listSounds(){
        ArrayList<Demo> arrayList = new ArrayList<>();

        Demo demo = new Demo();
        demo.setName("SOLICITAN AUXILIO EN VEHÍCULO");
        demo.setSound(R.raw.solicitan_auxilio_en_vehiculo);
        arrayList.add(demo);

        demo = new Demo();
        demo.setName("HAN SOBREPASADO EL ÁREA DE RESTRICCIÓN");
        demo.setSound(R.raw.sobrepaso_area_restriccion);
        arrayList.add(demo);

        demo = new Demo();
        demo.setName("HAN SOBREPASADO LOS 200 METROS PERMITIDOS");
        demo.setSound(R.raw.move200);
        arrayList.add(demo);

        demo = new Demo();
        demo.setName("VEHICULO EN MOVIMIENTO");
        demo.setSound(R.raw.vehiculo_movimiento);
        arrayList.add(demo);

        demo = new Demo();
        demo.setName("SE HAN ACTIVADO LAS ALARMAS DEL VEHÍCULO");
        demo.setSound(R.raw.vehiculo_alarmas_activadas);
        arrayList.add(demo);

        demo = new Demo();
        demo.setName("EL VEHÍCULO HA SOBREPASADO EL LÍMITE DE VELOCIDAD");
        demo.setSound(R.raw.vehiculo_sobrepasa_velocidad);
        arrayList.add(demo);

        demo = new Demo();
        demo.setName("HAN ENCENDIDO EL MOTOR DEL VEHÍCULO");
        demo.setSound(R.raw.turn_on);
        arrayList.add(demo);

        demo = new Demo();
        demo.setName("SE HA APAGADO EL MOTOR DEL VEHÍCULO");
        demo.setSound(R.raw.turn_off);
        arrayList.add(demo);

        demo = new Demo();
        demo.setName("SE HAN ABIERTO LAS PUERTAS DEL VEHÍCULO");
        demo.setSound(R.raw.vehiculo_puertas_abiertas);
        arrayList.add(demo);

        fillList(arrayList);

    }

    public void fillList(ArrayList<Demo> lista){
        // The adapter is created with the application context and is used only to obtain a
        // LayoutInflater for the rows.
        CustomListAdapter customListAdapter = new CustomListAdapter(getActivity().getApplicationContext(),lista);
        list_sounds.setAdapter(customListAdapter);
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
            // The count follows the list size, so with the nine entries above the ListView shows
            // nine rows.
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids equal positions, so the fourth row reports id 3; they do not stay stable if the
            // list order changes.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder = null;
            // With no recycled view, a row is inflated and its holder attached with setTag. When
            // the ListView hands back an off-screen row, the holder is fetched from the tag
            // instead of looking the TextView up again.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_sounds, null);
                viewHolder = new ViewHolder();
                viewHolder.name = (TextView) convertView.findViewById(R.id.sound_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.name.setText(listData.get(position).getName());
            // The holder is updated on every call, not only when a row is created, because a
            // reused row must play its new item's sound rather than the one it showed before.
            viewHolder.sound = listData.get(position).getSound();
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder aux = (ViewHolder) v.getTag();
                    // The listener ignores position and takes the sound from the clicked view's
                    // tag, which always matches the row's latest bind.
                    MediaPlayer mp= MediaPlayer.create(getActivity().getApplicationContext(),aux.sound);
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            // Releasing the player on completion frees it, since nothing else
                            // keeps a reference once onClick returns.
                            player.release();
                        }
                    });
                    mp.start();
                }
            });

            return convertView;
        }


        /**
         * One holder per inflated row: it caches the label view and the resource id that the click
         * listener plays.
         */
        class ViewHolder {
            TextView name;
            int sound;
        }
    }
}
