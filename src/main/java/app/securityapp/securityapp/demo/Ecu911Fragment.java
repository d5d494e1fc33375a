/*
 * Shows a list of 32 labelled alert sounds and plays the matching raw audio resource when a row is
 * tapped. The labels carry the prefixes POLICIA, TRÁNSITO, MÉDICA and BOMBEROS. When the view is
 * created, listSounds builds the Demo entries in display order and hands them to fillList, which
 * wraps them in the inner adapter and attaches it to the ListView. The adapter binds each row's
 * label and keeps the row's sound id in a ViewHolder stored as the row's tag. The row's click
 * listener reads that tag to create, start and, on completion, release a MediaPlayer.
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

public class Ecu911Fragment extends Fragment {
    private FragmentManager fm;
    /**
     * Looked up in onCreateView; it must be set before listSounds runs, because fillList attaches
     * the adapter to it.
     */
    private ListView list_sounds;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_seguridad_social, container, false);

        list_sounds = view.findViewById(R.id.list_sounds);

        // Runs after list_sounds is found and while the fragment is attached, since fillList needs
        // both the ListView and getActivity(). The list is rebuilt every time the view is
        // recreated.
        listSounds();

        fm = getFragmentManager();

        return view;
    }

    /**
     * Builds a fresh list on each call, adding entries in on-screen order, so an adapter position
     * equals the insertion index. For example, position 0 is the DISPAROS entry, and position 13
     * is ATROPELLO, the first TRÁNSITO entry after the 13 POLICIA ones.
     */
    public void listSounds(){

        ArrayList<Demo> lista = new ArrayList<Demo>();
        // The variable is reused, but each block assigns a new instance before setting it, so no
        // two list entries share one object.
        Demo demo;

        //POLICÍA
        demo = new Demo();
        demo.setName("POLICIA: DISPAROS");
        demo.setSound(R.raw.disparos);
        lista.add(demo);

        demo = new Demo();
        demo.setName("POLICIA: INDIVIDUO ARMADO");
        demo.setSound(R.raw.individuo_armado);
        lista.add(demo);

        demo = new Demo();
        demo.setName("POLICIA: SECUESTRO");
        demo.setSound(R.raw.secuestro);
        lista.add(demo);

        demo = new Demo();
        demo.setName("POLICIA: INVASIÓN A DOMICILIO");
        demo.setSound(R.raw.invasion_a_domicilio);
        lista.add(demo);

        demo = new Demo();
        demo.setName("POLICIA: DELINCUENTE CONOCIDO");
        demo.setSound(R.raw.delincuente_conocido);
        lista.add(demo);

        demo = new Demo();
        demo.setName("POLICIA: ASESINATO");
        demo.setSound(R.raw.asesinato);
        lista.add(demo);

        demo = new Demo();
        demo.setName("POLICIA: DESAPARICIÓN");
        demo.setSound(R.raw.desaparicion);
        lista.add(demo);

        demo = new Demo();
        demo.setName("POLICIA: ROBO");
        demo.setSound(R.raw.robo);
        lista.add(demo);

        demo = new Demo();
        demo.setName("POLICIA: RIÑA FAMILIAR");
        demo.setSound(R.raw.rina_familiar);
        lista.add(demo);

        demo = new Demo();
        demo.setName("POLICIA: CONSUMO VENTA DE DROGAS");
        demo.setSound(R.raw.consumo_venta_de_droga);
        lista.add(demo);

        demo = new Demo();
        demo.setName("POLICIA: PERSONA SOSPECHOSA");
        demo.setSound(R.raw.persona_sospechosa);
        lista.add(demo);

        demo = new Demo();
        demo.setName("POLICIA: ESTAFA");
        demo.setSound(R.raw.estafa);
        lista.add(demo);

        demo = new Demo();
        demo.setName("POLICIA: LIBADORES");
        demo.setSound(R.raw.libadores);
        lista.add(demo);

        //TRÁNSITO
        demo = new Demo();
        demo.setName("TRÁNSITO: ATROPELLO");
        demo.setSound(R.raw.atropello);
        lista.add(demo);

        demo = new Demo();
        demo.setName("TRÁNSITO: CHOQUE");
        demo.setSound(R.raw.choque);
        lista.add(demo);

        demo = new Demo();
        demo.setName("TRÁNSITO: VOLCAMIENTO");
        demo.setSound(R.raw.volcamiento);
        lista.add(demo);

        demo = new Demo();
        demo.setName("TRÁNSITO: VEHÍCULO MAL ESTACIONADO");
        demo.setSound(R.raw.vehiculo_mal_estacionado);
        lista.add(demo);

        demo = new Demo();
        demo.setName("TRÁNSITO: EXCESO DE VELOCIDAD");
        demo.setSound(R.raw.exceso_velocidad);
        lista.add(demo);


        //MÉDICA
        demo = new Demo();
        // The nine MÉDICA entries take positions 18 to 26, after the 13 POLICIA and 5 TRÁNSITO
        // entries.
        demo.setName("MÉDICA: PARO CARDIACO");
        demo.setSound(R.raw.paro_cardiaco);
        lista.add(demo);

        demo = new Demo();
        demo.setName("MÉDICA: HERIDO DE BALA");
        demo.setSound(R.raw.herido_de_bala);
        lista.add(demo);

        demo = new Demo();
        demo.setName("MÉDICA: EMBARAZO");
        demo.setSound(R.raw.embarazo);
        lista.add(demo);

        demo = new Demo();
        demo.setName("MÉDICA: DIFICULTAD RESPIRATORIA");
        demo.setSound(R.raw.dificultad_respiratoria);
        lista.add(demo);

        demo = new Demo();
        demo.setName("MÉDICA: INTOXICACIÓN");
        demo.setSound(R.raw.intoxicacion);
        lista.add(demo);

        demo = new Demo();
        demo.setName("MÉDICA: CAÍDA");
        demo.setSound(R.raw.caida);
        lista.add(demo);

        demo = new Demo();
        demo.setName("MÉDICA: CONVULSIÓN");
        demo.setSound(R.raw.convulsion);
        lista.add(demo);

        demo = new Demo();
        demo.setName("MÉDICA: QUEMADURA");
        demo.setSound(R.raw.quemadura);
        lista.add(demo);

        demo = new Demo();
        demo.setName("MÉDICA: VIOLACIÓN");
        demo.setSound(R.raw.violacion);
        lista.add(demo);



        //BOMBEROS
        demo = new Demo();
        // The five BOMBEROS entries fill positions 27 to 31, which brings the count reported by
        // getCount to 32.
        demo.setName("BOMBEROS: INCENDIO DE INFRAESTRUCTURA");
        demo.setSound(R.raw.incendio_infraestructura);
        lista.add(demo);

        demo = new Demo();
        demo.setName("BOMBEROS: INCENDIO VEHICULAR");
        demo.setSound(R.raw.incendio_vehiculares);
        lista.add(demo);

        demo = new Demo();
        demo.setName("BOMBEROS: RESCATE");
        demo.setSound(R.raw.rescate);
        lista.add(demo);

        demo = new Demo();
        demo.setName("BOMBEROS: FUGA DE GAS");
        demo.setSound(R.raw.fuga_de_gas);
        lista.add(demo);

        demo = new Demo();
        demo.setName("BOMBEROS: INUNDACIÓN");
        demo.setSound(R.raw.inundacion);
        lista.add(demo);

        // The complete list is handed over only at the end, so the adapter is built once with all
        // entries.
        fillList(lista);

    }

    /**
     * The adapter's inflater is taken from the application context. getActivity() must be
     * non-null, so this only works while the fragment is attached. Setting a new adapter replaces
     * any earlier one.
     */
    public void fillList(ArrayList<Demo> lista) {

        CustomListAdapter customListAdapter = new CustomListAdapter(getActivity().getApplicationContext(),lista);
        list_sounds.setAdapter(customListAdapter);

    }

    /**
     * Keeps a reference to the caller's list rather than a copy; row count, items and ids all come
     * from that list.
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
            // Ids are simply positions, so an id identifies an entry only while the list order
            // stays fixed.
            return position;
        }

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
            // Rewritten on every bind, because a recycled row's holder still carries the sound id
            // of the entry it showed before.
            holder.sound = listData.get(position).getSound();

            // The listener sits on the row view, so v in onClick is that row and its tag is the
            // holder. Reading holder.sound at tap time gives the sound of whatever entry the row
            // currently shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ViewHolder holder = (ViewHolder) v.getTag();
                    // Each tap creates a separate player, so taps in quick succession play
                    // overlapping sounds.
                    MediaPlayer mp = MediaPlayer.create(getActivity().getApplicationContext(), holder.sound);
                    // Releasing in the completion callback frees each player's resources once its
                    // clip ends, since no field keeps a reference to mp.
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
         * Per-row cache kept as the row's tag: the label view found once at inflation, and the raw
         * resource id of the sound to play.
         */
        class ViewHolder{
            TextView name;
            int sound;
        }
    }
}
