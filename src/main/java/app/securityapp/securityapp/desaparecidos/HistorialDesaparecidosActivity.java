/*
 * Runs the search flow of DesaparecidosActivity for a separate screen with its own layout, menu
 * and fragment. A free-text query, a type label and a country, province and city filter are
 * gathered in an advanced search dialog and passed to
 * csednet.historialDesaparecidosFragment.searchAdvance. Initial filters come from the stored
 * session user. The activity registers itself in the CSEDnet application object while alive.
 * showSearchBox must build advancedSearchDialog before the public setters or the type callback
 * run, since they read its buttons.
 */
package app.securityapp.securityapp.desaparecidos;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.CityActivity;
import app.securityapp.securityapp.CountryActivity;
import app.securityapp.securityapp.ProvinciaActivity;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.model.City;
import app.securityapp.securityapp.model.Country;
import app.securityapp.securityapp.model.Provincia;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.SessionManager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.HashMap;

public class HistorialDesaparecidosActivity extends AppCompatActivity {

    /**
     * The application object cast to CSEDnet; it holds this activity's registration and the
     * fragment that runs the search.
     */
    private CSEDnet csednet;
    /**
     * Rebuilt on every showSearchBox call; also dismissed in onDestroy.
     */
    private MaterialDialog advancedSearchDialog = null;

    SessionManager session;
    /**
     * Type filter stored as the displayed label, starting as the R.string.all label.
     */
    private String tipo = null;
    private Country currentCountry = null;
    /**
     * Null means all provinces; setCountry clears it.
     */
    private Provincia currentProvince = null;
    /**
     * Null means all cities; setCountry and setProvincia clear it.
     */
    private City currentCity = null;
    private User usuario = new User();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_historial_desaparecidos);


        csednet = (CSEDnet) getApplication();
        // Registering here lets code holding the application object reach this instance; onDestroy
        // undoes it.
        csednet.historialDesaparecidosActivity = this;

        // Session Manager
        session = new SessionManager(this);

        // Missing keys in the stored details leave the matching id or name null.
        HashMap<String, String> user = session.getUserDetails();

        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));

        tipo = getResources().getString(R.string.all);
        currentCountry = new Country();
        currentCountry.setId(user.get("country_id"));
        currentCountry.setName(user.get("country_name"));
        currentProvince = new Provincia();
        currentProvince.setId(user.get("provincia_id"));
        currentProvince.setName(user.get("provincia_name"));
        currentCity = new City();
        currentCity.setId(user.get("city_id"));
        currentCity.setName(user.get("city_name"));
    }

    @Override
    protected void onDestroy() {
        // Clears the registration only if it still points here, so a newer instance that
        // registered after this one stays in place.
        if (csednet.historialDesaparecidosActivity == this) {
            csednet.historialDesaparecidosActivity = null;
        }
        // Dismisses any dialog built by showSearchBox before the activity goes away.
        if (advancedSearchDialog != null) {
            advancedSearchDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int itemId = item.getItemId();
        // Up navigation closes the screen and reports the event handled; search falls through to
        // super after opening the dialog.
        if (itemId == android.R.id.home) {
            finish();
            return true;
        }
        if (itemId == R.id.action_search) {
            showSearchBox();
        }

        return super.onOptionsItemSelected(item);
    }

    private void showSearchBox() {


        // autoDismiss(false) leaves closing to the button callbacks, which each dismiss the dialog
        // themselves.
        advancedSearchDialog = new MaterialDialog.Builder(this)
                .title(getResources().getString(R.string.search))
                .customView(R.layout.advanced_search, true)
                .positiveText(getResources().getString(R.string.search))
                .autoDismiss(false)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        EditText textoBusqueda;
                        textoBusqueda = (EditText) dialog.findViewById(R.id.searchText);
                        textoBusqueda.setError(null);
                        String text = textoBusqueda.getText().toString().trim();

                        // Blank input becomes null: "  " trims to "" and is sent as null, meaning
                        // no text filter.
                        csednet.historialDesaparecidosFragment.searchAdvance(text.isEmpty() ? null : text, tipo, currentCountry, currentProvince, currentCity);

                        dialog.dismiss();
                    }
                })
                .negativeText(R.string.action_close)
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        dialog.dismiss();
                    }
                })
                .build();

        // Each button is labelled from the current fields because the dialog is recreated on every
        // call.
        Button btnTipo = (Button) advancedSearchDialog.findViewById(R.id.tipo);
        btnTipo.setText(tipo);
        btnTipo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTipoBox();
            }
        });

        Button btnPais = (Button) advancedSearchDialog.findViewById(R.id.country);
        btnPais.setText(currentCountry.getName());
        btnPais.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentPaises = new Intent(getApplicationContext(),CountryActivity.class);
                intentPaises.putExtra("activity", "HistorialDesaparecidosActivity");
                startActivity(intentPaises);
            }
        });

        Button btnProvince = (Button) advancedSearchDialog.findViewById(R.id.province);
        // A null province means "all provinces"
        btnProvince.setText(currentProvince != null ? currentProvince.getName() : getResources().getString(R.string.all_provinces));
        btnProvince.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentProvincias = new Intent(getApplicationContext(),ProvinciaActivity.class);
                // The province list is requested for the selected country's id.
                intentProvincias.putExtra("country_id", currentCountry.getId());
                intentProvincias.putExtra("activity", "HistorialDesaparecidosActivity");
                startActivity(intentProvincias);
            }
        });


        Button btnCity = (Button) advancedSearchDialog.findViewById(R.id.city);
        // A null city means "all cities"
        btnCity.setText(currentCity != null ? currentCity.getName() : getResources().getString(R.string.all_cities));
        btnCity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentCiudades = new Intent(getApplicationContext(),CityActivity.class);
                intentCiudades.putExtra("country_id", currentCountry.getId());
                // If no province is chosen, a null provincia_id is sent with the country id.
                intentCiudades.putExtra("provincia_id", currentProvince != null ? currentProvince.getId() : null);
                intentCiudades.putExtra("activity", "HistorialDesaparecidosActivity");
                startActivity(intentCiudades);
            }
        });

        advancedSearchDialog.show();
    }

    public void showTipoBox() {

        new MaterialDialog.Builder(this)
                .title(R.string.select_a_type)
                .items(R.array.desaparecidos_tipo2)
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        // Updates both the visible label and tipo, so the next search uses the
                        // chosen type.
                        Button btnTipo = (Button) advancedSearchDialog.findViewById(R.id.tipo);
                        btnTipo.setText(text.toString());
                        tipo = text.toString();
                    }
                })
                .negativeText(R.string.action_close)
                .show();
    }

    /**
     * Replaces the country and resets province and city to null with their all labels, since they
     * belonged to the previous country.
     */
    public void setCountry(String id, String name, String isoCode) {


        Button btnPais = (Button) advancedSearchDialog.findViewById(R.id.country);
        btnPais.setText(name);
        currentCountry = new Country();
        currentCountry.setId(id);
        currentCountry.setName(name);
        currentCountry.setCode(isoCode);

        currentProvince = null;
        Button btnProvince = (Button) advancedSearchDialog.findViewById(R.id.province);
        btnProvince.setText(getResources().getString(R.string.all_provinces));

        currentCity = null;
        Button btnCity = (Button) advancedSearchDialog.findViewById(R.id.city);
        btnCity.setText(getResources().getString(R.string.all_cities));
    }

    /**
     * Sets the province and resets the city, whose earlier choice may lie in another province.
     */
    public void setProvincia(String id, String name) {

        Button btnProvince = (Button) advancedSearchDialog.findViewById(R.id.province);
        btnProvince.setText(name);
        Button btnCiudad = (Button) advancedSearchDialog.findViewById(R.id.city);
        btnCiudad.setText(getResources().getString(R.string.all_cities));


        currentProvince = new Provincia();
        currentProvince.setId(id);
        currentProvince.setName(name);
        currentCity = null;

    }

    /**
     * Changes only the city; country and province stay as they are.
     */
    public void setCity(String id, String name) {

        Button btnCiudad = (Button) advancedSearchDialog.findViewById(R.id.city);
        btnCiudad.setText(name);

        currentCity = new City();
        currentCity.setId(id);
        currentCity.setName(name);
    }

}
