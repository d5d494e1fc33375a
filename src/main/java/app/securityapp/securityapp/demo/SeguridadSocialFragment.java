/*
 * Shows a list of two named audio samples and plays a sample's sound when its row is tapped.
 * onCreateView inflates the layout and finds the ListView. It then calls listSounds, which builds
 * the Demo entries and passes them to fillList, which attaches a CustomListAdapter. The adapter
 * binds each row through a ViewHolder stored in the row's tag, and the click handler reads the
 * sound id back from that tag.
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

public class SeguridadSocialFragment extends Fragment {
    private ListView list_sounds;
    private FragmentManager fm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_seguridad_social, container, false);
        list_sounds = view.findViewById(R.id.list_sounds);
        // Must run after list_sounds is assigned, because fillList sets the adapter directly on
        // that ListView.
        listSounds();
        fm = getFragmentManager();
        return view;
    }

    /**
     * Each entry pairs a display label with a raw audio resource id, and insertion order is row
     * order, so "ASISTENCIA INFANTIL" is row 0.
     */
    public void listSounds(){
        ArrayList<Demo> arrayList = new ArrayList<>();

        Demo demo = new Demo();
        demo.setName("ASISTENCIA INFANTIL");
        demo.setSound(R.raw.asistencia_infantil);
        arrayList.add(demo);

        demo = new Demo();
        demo.setName("ASISTENCIA ADULTO MAYOR");
        demo.setSound(R.raw.asistencia_adulto_mayor);
        arrayList.add(demo);

        fillList(arrayList);

    }

    public void fillList(ArrayList<Demo> lista){
        // The constructor stores this list reference as is, so later changes to lista affect what
        // getCount and getView report.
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
            return listData.size();
        }

        @Override
        public Object getItem(int position) {
            return listData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is simply the position, so row 1 has id 1.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder viewHolder = null;
            // A null convertView means there is no row to recycle, so one is inflated and its
            // holder saved in the tag; otherwise the holder saved earlier is reused.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_sounds, null);
                viewHolder = new ViewHolder();
                viewHolder.name = (TextView) convertView.findViewById(R.id.sound_name);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            viewHolder.name.setText(listData.get(position).getName());
            // Rewritten on every bind so that a recycled row carries the sound of the item it now
            // shows, which is what onClick reads back from the tag.
            viewHolder.sound = listData.get(position).getSound();
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder aux = (ViewHolder) v.getTag();
                    // Each tap creates a separate player, so quick repeated taps play overlapping
                    // copies, and each player releases itself once its playback completes.
                    MediaPlayer mp= MediaPlayer.create(getActivity().getApplicationContext(),aux.sound);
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
         * Kept in the row's tag: name avoids repeated findViewById lookups, and sound carries the
         * resource id to the click listener.
         */
        class ViewHolder {
            TextView name;
            int sound;
        }
    }
}
