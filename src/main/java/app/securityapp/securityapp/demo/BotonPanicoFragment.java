/*
 * Demo screen for the panic-button sounds. It shows two named rows, and tapping a row plays its
 * raw audio clip. onCreateView inflates the layout and locates the ListView. It then calls
 * listSounds, which builds the entries and hands them to fillList to bind a CustomListAdapter. Row
 * views are recycled through a tagged ViewHolder, and the same holder gives the click handler the
 * resource id to play.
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

public class BotonPanicoFragment extends Fragment {

    private ListView list_sounds;
    private FragmentManager fm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_seguridad_social, container, false);

        list_sounds = (ListView) layout.findViewById(R.id.list_sounds);

        // Depends on list_sounds having been found first, since fillList attaches the adapter to
        // it.
        listSounds();

        fm = getFragmentManager();

        return layout;
    }

    /**
     * Builds exactly two entries: position 0 is the panic button with the riesgo clip, and
     * position 1 is the nearby-help alert with the ayuda clip.
     */
    public void listSounds(){
        ArrayList<Demo> list = new ArrayList<Demo>();

        /*
        Botón de pánico
         */
        Demo panico = new Demo();
        panico.setName("BOTÓN DE PÁNICO");
        panico.setSound(R.raw.riesgo);
        list.add(panico);

        Demo emergencia = new Demo();
        emergencia.setName("ALGUIEN CERCA NECESITA AYUDA");
        emergencia.setSound(R.raw.ayuda);
        list.add(emergencia);

        fillList(list);
    }

    public void fillList(ArrayList<Demo> lista){
        // Uses the application context for the adapter's inflater. Calling this while the fragment
        // is detached would fail on the null getActivity.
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
            // Ids equal positions because the entry list is fixed.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates and tags a new holder only when no recycled row is passed in. Otherwise the
            // existing holder is read back from the tag.
            if (convertView == null) {
                convertView = layoutInflater.inflate(R.layout.list_sounds, null);
                holder = new ViewHolder();
                holder.name = (TextView) convertView.findViewById(R.id.sound_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.name.setText(listData.get(position).getName());
            // The sound id is refreshed on each bind, so reused rows play their current item.
            holder.sound = listData.get(position).getSound();
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Reads the holder from the tapped row's tag, not from the one captured at
                    // bind time.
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
