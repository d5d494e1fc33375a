/*
 * Lists three sounds, PRE-ALERTA, PRE-ALERTA CONFIRMADA and PRE-ALERTA CANCELADA, in the
 * fragment_seguridad_social layout and plays one when its row is tapped. onCreateView finds the
 * ListView and calls listSounds, which builds the entries and hands them to fillList to attach the
 * inner adapter. Each row keeps its current sound id in a ViewHolder tag, which the click listener
 * reads to create a MediaPlayer that is released after playback.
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

public class PreAlertaFragment extends Fragment {
    private FragmentManager fm;
    private ListView list_sounds;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_seguridad_social, container, false);

        // Looked up first, because listSounds ends in fillList, which sets the adapter on this
        // view.
        list_sounds = view.findViewById(R.id.list_sounds);

        listSounds();

        fm = getFragmentManager();

        return view;
    }

    /**
     * Positions 0, 1 and 2 follow the order prealerta, prealerta_confirmada, prealerta_cancelada,
     * so getCount returns 3.
     */
    public void listSounds(){

        ArrayList<Demo> lista = new ArrayList<Demo>();
        Demo demo;

        //PREALERTAS
        demo = new Demo();
        demo.setName("PRE-ALERTA");
        demo.setSound(R.raw.prealerta);
        lista.add(demo);

        demo = new Demo();
        demo.setName("PRE-ALERTA CONFIRMADA");
        demo.setSound(R.raw.prealerta_confirmada);
        lista.add(demo);

        demo = new Demo();
        demo.setName("PRE-ALERTA CANCELADA");
        demo.setSound(R.raw.prealerta_cancelada);
        lista.add(demo);

        fillList(lista);

    }

    /**
     * Requires the fragment to be attached so getActivity() is non-null; the adapter's inflater
     * uses the application context.
     */
    public void fillList(ArrayList<Demo> lista) {

        CustomListAdapter customListAdapter = new CustomListAdapter(getActivity().getApplicationContext(),lista);
        list_sounds.setAdapter(customListAdapter);

    }

    /**
     * Refers to the caller's list directly; getItem returns the Demo at a position and getItemId
     * returns the position.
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
         * A null convertView leads to inflation and a new tagged ViewHolder. Otherwise the holder
         * comes back from the recycled row's tag, and the row is then rebound to this position.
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
            // Updated on every bind, because a recycled row would otherwise play the sound of the
            // entry it showed before.
            holder.sound = listData.get(position).getSound();

            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    // Each tap creates its own player, so taps can overlap, and each player is
                    // released in its completion callback.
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
         * Per-row cache: the label view found once at inflation, and the raw resource id played on
         * tap.
         */
        class ViewHolder{
            TextView name;
            int sound;
        }
    }
}
