/*
 * Shows twelve connection-status alert sounds as a list and plays the tapped one. The entries come
 * in pairs, a SE HA PERDIDO message followed by its SE HA REESTABLECIDO counterpart, for servidor,
 * router, antena, estación, AP and nodo. listSounds builds them in order, and fillList binds them
 * through the inner adapter, whose rows keep the current sound id in a ViewHolder tag. The click
 * listener reads that tag, starts a MediaPlayer and releases it when playback completes.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.securityapp.securityapp.R;
import app.securityapp.securityapp.model.Demo;

import java.util.ArrayList;

public class MonitoreoRedesFragment extends Fragment {
    private FragmentManager fm;
    /**
     * Assigned in onCreateView before listSounds, which relies on it through fillList.
     */
    private ListView list_sounds;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false since the fragment framework attaches the returned view to the
        // container.
        View view = inflater.inflate(R.layout.fragment_monitoreo_redes, container, false);

        list_sounds = view.findViewById(R.id.list_sounds);

        // Must come after list_sounds is found, or fillList would have no ListView to set the
        // adapter on.
        listSounds();

        fm = getFragmentManager();

        return view;
    }

    /**
     * Each offline entry is followed by its online entry, so even positions hold offline sounds
     * and odd positions online ones. For example, positions 4 and 5 are the antena pair, and
     * positions 10 and 11 are the nodo pair.
     */
    public void listSounds(){

        ArrayList<Demo> lista = new ArrayList<Demo>();
        Demo demo;

        //MONITOREO-REDES
        demo = new Demo();
        demo.setName("SE HA PERDIDO LA CONEXIÓN CON UN SERVIDOR");
        demo.setSound(R.raw.servidor_offline);
        lista.add(demo);

        demo = new Demo();
        demo.setName("SE HA REESTABLECIDO LA CONEXIÓN CON UN SERVIDOR");
        demo.setSound(R.raw.servidor_online);
        lista.add(demo);

        demo = new Demo();
        demo.setName("SE HA PERDIDO LA CONEXIÓN CON UN ROUTER");
        demo.setSound(R.raw.router_offline);
        lista.add(demo);

        demo = new Demo();
        demo.setName("SE HA REESTABLECIDO LA CONEXIÓN CON UN ROUTER");
        demo.setSound(R.raw.router_online);
        lista.add(demo);

        demo = new Demo();
        demo.setName("SE HA PERDIDO LA CONEXIÓN CON UNA ANTENA");
        demo.setSound(R.raw.antena_offline);
        lista.add(demo);

        demo = new Demo();
        demo.setName("SE HA REESTABLECIDO LA CONEXIÓN CON UNA ANTENA");
        demo.setSound(R.raw.antena_online);
        lista.add(demo);

        demo = new Demo();
        demo.setName("SE HA PERDIDO LA CONEXIÓN CON UNA ESTACIÓN");
        demo.setSound(R.raw.estacion_offline);
        lista.add(demo);

        demo = new Demo();
        demo.setName("SE HA REESTABLECIDO LA CONEXIÓN CON UNA ESTACIÓN");
        demo.setSound(R.raw.estacion_online);
        lista.add(demo);

        demo = new Demo();
        demo.setName("SE HA PERDIDO LA CONEXIÓN CON UN AP");
        demo.setSound(R.raw.ap_offline);
        lista.add(demo);

        demo = new Demo();
        demo.setName("SE HA REESTABLECIDO LA CONEXIÓN CON UN AP");
        demo.setSound(R.raw.ap_online);
        lista.add(demo);

        demo = new Demo();
        demo.setName("SE HA PERDIDO LA CONEXIÓN CON UN NODO");
        demo.setSound(R.raw.nodo_offline);
        lista.add(demo);

        demo = new Demo();
        demo.setName("SE HA REESTABLECIDO LA CONEXIÓN CON UN NODO");
        demo.setSound(R.raw.nodo_online);
        lista.add(demo);

        // Passes all twelve entries at once, so getCount returns 12.
        fillList(lista);

    }

    /**
     * Needs an attached fragment for getActivity(); the adapter's inflater comes from the
     * application context.
     */
    public void fillList(ArrayList<Demo> lista) {

        CustomListAdapter customListAdapter = new CustomListAdapter(getActivity().getApplicationContext(),lista);
        list_sounds.setAdapter(customListAdapter);

    }


    /**
     * Backed by the caller's list without a copy; getItem returns the Demo at a position and
     * getItemId returns the position itself.
     */
    public class CustomListAdapter extends BaseAdapter{
        private ArrayList<Demo> listData;
        private LayoutInflater layoutInflater;

        public CustomListAdapter(Context aContext, ArrayList<Demo> listData)
        {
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
            return position;
        }

        /**
         * Recycles row views. New rows are inflated with their ViewHolder set as the tag, reused
         * rows recover the holder from the tag, and both are then rebound to the current position.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null)
            {
                convertView = layoutInflater.inflate(R.layout.list_sounds, null);
                holder = new ViewHolder();
                holder.name = convertView.findViewById(R.id.sound_name);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder)convertView.getTag();
            }

            holder.name.setText(listData.get(position).getName());
            // Must be refreshed on every bind; otherwise a recycled row would keep playing the
            // sound of the entry it displayed earlier.
            holder.sound = listData.get(position).getSound();

            // Replaces the row's previous listener on each bind. The handler reads the holder from
            // v's tag at tap time, so it follows the row's current entry.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    // Every tap gets its own player, so sounds can overlap. The completion
                    // callback releases each player once its clip ends.
                    MediaPlayer mp = MediaPlayer.create(getActivity().getApplicationContext(), holder.sound);
                    mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer player) {
                            player.release();
                        }
                    });
                    mp.start();
                }
            });

            return convertView;
        }

        /**
         * Row cache: the label view looked up once, and the raw resource id played on tap.
         */
        class ViewHolder{
            TextView name;
            int sound;
        }
    }
}
