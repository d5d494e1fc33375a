/*
 * Presents two alert sounds, ALERTA DE EMERGENCIA and MENSAJE DE INTERÉS CIUDADANO, in a ListView
 * inside the fragment_seguridad_social layout, and plays the tapped one. onCreateView looks up the
 * list and calls listSounds, which builds the entries and passes them to fillList to attach the
 * inner adapter. Rows carry their sound id in a ViewHolder tag, which the click handler uses to
 * start a MediaPlayer that it releases on completion.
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

public class NotificacionesMasivasFragment extends Fragment {
    private FragmentManager fm;
    private ListView list_sounds;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_seguridad_social, container, false);

        // Must run before listSounds, since fillList sets the adapter on this ListView.
        list_sounds = view.findViewById(R.id.list_sounds);

        listSounds();

        fm = getFragmentManager();

        return view;
    }

    /**
     * Position 0 is the emergency entry and position 1 the notificacion entry, giving getCount a
     * result of 2.
     */
    public void listSounds(){

        ArrayList<Demo> lista = new ArrayList<Demo>();
        Demo demo;

        //NOTIFICACIONES MASIVAS
        demo = new Demo();
        demo.setName("ALERTA DE EMERGENCIA");
        demo.setSound(R.raw.emergency);
        lista.add(demo);

        demo = new Demo();
        demo.setName("MENSAJE DE INTERÉS CIUDADANO");
        demo.setSound(R.raw.notificacion);
        lista.add(demo);


        fillList(lista);

    }

    /**
     * getActivity() must be non-null, which holds during onCreateView; the inflater is built from
     * the application context.
     */
    public void fillList(ArrayList<Demo> lista) {

        CustomListAdapter customListAdapter = new CustomListAdapter(getActivity().getApplicationContext(),lista);
        list_sounds.setAdapter(customListAdapter);

    }

    /**
     * Holds the caller's list by reference; ids are the positions themselves.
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
         * Reuses convertView when one is given, fetching its ViewHolder from the tag. Otherwise it
         * inflates a row and tags it with a new holder.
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
            // Refreshed on every bind so a recycled row plays the sound of its current entry.
            holder.sound = listData.get(position).getSound();

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    // A fresh player per tap, freed in the completion callback; a tap before a
                    // clip ends starts another, overlapping player.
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
         * Cached label view and raw sound id for one row, stored as that row's tag.
         */
        class ViewHolder{
            TextView name;
            int sound;
        }
    }
}
