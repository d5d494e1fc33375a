/*
 * Lists three alert sounds, labelled PERSONA DESAPARECIDA, MASCOTA DESAPARECIDA and VEHÍCULO
 * DESAPARECIDO, in the fragment_missing layout and plays the chosen one on tap. onCreateView finds
 * the ListView, then listSounds builds the entries and passes them to fillList, which attaches the
 * inner adapter. The adapter's rows keep their sound id in a ViewHolder tag, and the click
 * listener reads that tag to start a MediaPlayer that is released when playback completes.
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

public class MissingFragment extends Fragment {
    private FragmentManager fm;
    private ListView list_sounds;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_missing, container, false);

        list_sounds = view.findViewById(R.id.list_sounds);

        // Must follow the findViewById call, because fillList sets the adapter on list_sounds.
        listSounds();

        fm = getFragmentManager();

        return view;
    }

    /**
     * Entries are added in display order, so positions 0, 1 and 2 map to the missing, missing_pet
     * and missing_car sounds, and getCount returns 3.
     */
    public void listSounds(){

        ArrayList<Demo> lista = new ArrayList<Demo>();
        Demo demo;

        //MISSING
        demo = new Demo();
        demo.setName("PERSONA DESAPARECIDA");
        demo.setSound(R.raw.missing);
        lista.add(demo);

        demo = new Demo();
        demo.setName("MASCOTA DESAPARECIDA");
        demo.setSound(R.raw.missing_pet);
        lista.add(demo);

        demo = new Demo();
        demo.setName("VEHÍCULO DESAPARECIDO");
        demo.setSound(R.raw.missing_car);
        lista.add(demo);

        fillList(lista);

    }

    /**
     * getActivity() has to be non-null here, which holds when this is called from onCreateView.
     */
    public void fillList(ArrayList<Demo> lista) {

        CustomListAdapter customListAdapter = new CustomListAdapter(getActivity().getApplicationContext(),lista);
        list_sounds.setAdapter(customListAdapter);

    }

    /**
     * Wraps the caller's list by reference; getItem returns the Demo at a position and getItemId
     * returns the position itself.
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
         * Only when no recycled view is offered does it inflate a row and store a new ViewHolder
         * as its tag. A recycled row's holder is fetched back from the tag, and either way the row
         * is rebound to the current position.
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
            // Overwritten on each bind, so a reused row plays its current entry's sound and not
            // the one it showed before.
            holder.sound = listData.get(position).getSound();

            // The handler reads the holder from the tapped row's tag at click time, so it always
            // follows the row's current entry.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    // A new player is created per tap, so repeated taps overlap; each player
                    // releases itself in the completion callback.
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
         * Holds the row's label view and the raw resource id that the click listener plays.
         */
        class ViewHolder{
            TextView name;
            int sound;
        }
    }
}
