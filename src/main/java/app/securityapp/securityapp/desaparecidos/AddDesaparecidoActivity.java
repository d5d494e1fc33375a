/*
 * Form screen that gathers a report and sends it to the server in two chained POST requests. The
 * report holds a type, a country, province and city, a photo, a name, an age, a place, a
 * description and a since date and time. The save button runs validate and then uploadPhoto; on an
 * OK upload response, the returned filename is passed to save, which sends the report itself. Only
 * an OK save response calls reload on the application object's desaparecidosFragment and closes
 * the screen. The location starts from the session and is replaced through setCountry,
 * setProvincia and setCity, and both requests share one lazily built Volley queue.
 */
package app.securityapp.securityapp.desaparecidos;

import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.CityActivity;
import app.securityapp.securityapp.CountryActivity;
import app.securityapp.securityapp.ProvinciaActivity;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.dialogs.DatePickerFragment;
import app.securityapp.securityapp.model.City;
import app.securityapp.securityapp.model.Country;
import app.securityapp.securityapp.model.Provincia;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.FilePath;
import app.securityapp.securityapp.util.PickerBuilder;
import app.securityapp.securityapp.util.SessionManager;
import app.securityapp.securityapp.util.Utils;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.textfield.TextInputLayout;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AddDesaparecidoActivity extends AppCompatActivity {

    private String host;
    SessionManager session;
    private CSEDnet csednet;
    private ProgressDialog progressDialog;
    private FragmentManager fm;
    @BindView(R.id.age_wrapper) TextInputLayout _age_wrapper;
    @BindView(R.id.tipo_btn) Button _tipo_btn;
    @BindView(R.id.country_btn) Button _country_btn;
    @BindView(R.id.provincia_btn) Button _province_btn;
    @BindView(R.id.city_btn) Button _city_btn;
    @BindView(R.id.picture) ImageView _picture;
    @BindView(R.id.add_photo_btn) Button _add_photo_btn;
    @BindView(R.id.name) EditText _nameText;
    @BindView(R.id.age) EditText _ageText;
    @BindView(R.id.place) EditText _placeText;
    @BindView(R.id.description_txt) EditText _descriptionText;
    @BindView(R.id.since_date_btn) Button _since_date_btn;
    @BindView(R.id.since_time_btn) Button _since_time_btn;
    @BindView(R.id.save_btn) Button _save_btn;

    private Country currentCountry = null;
    private Provincia currentProvince = null;
    private City currentCity = null;
    /**
     * Filesystem path of the chosen photo, set by photoSelected. It stays empty until a photo is
     * picked, and validate rejects the form while it does; uploadPhoto later reads the same path
     * to build the image parameters.
     */
    private String _filePath = "";
    /**
     * Set by setDate and by the time picker's callback. validate requires both, and save joins
     * them into the since parameter.
     */
    private String since_date = "";
    private String since_time = "";
    /**
     * Holds the session's id, token and coordinates, which are sent with both the upload and the
     * save request.
     */
    private User usuario = new User();
    private String images_url = "";
    /**
     * Built on first use by getRequestQueue and shared by the upload and save requests; onDestroy
     * stops it and clears the reference.
     */
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_desaparecido);
        ButterKnife.bind(this);

        csednet = (CSEDnet) getApplication();
        // Stores this instance on the application object, where code outside this class can reach
        // it and call its public setters.
        csednet.addDesaparecidoActivity = this;

        // Get user session info
        session = new SessionManager(this);
        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));
        // parseDouble throws on a missing or non-numeric value, so onCreate requires the session
        // to hold both lat and lng.
        usuario.setLat(Double.parseDouble(user.get("lat")));
        usuario.setLng(Double.parseDouble(user.get("lng")));
        host = getString(R.string.service_url);
        images_url = getString(R.string.images_url);
        // The location starts as the user's own session country, province and city, so a report
        // can be saved without opening any picker. The country code stays unset until setCountry
        // supplies one.
        currentCountry = new Country();
        currentCountry.setId(user.get("country_id"));
        currentCountry.setName(user.get("country_name"));
        currentProvince = new Provincia();
        currentProvince.setId(user.get("provincia_id"));
        currentProvince.setName(user.get("provincia_name"));
        currentCity = new City();
        currentCity.setId(user.get("city_id"));
        currentCity.setName(user.get("city_name"));

        // The default type label. selectTipoBox replaces it, and save sends whatever text the
        // button shows as the tipo parameter.
        this._tipo_btn.setText(getResources().getString(R.string.persona));
        this._tipo_btn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                selectTipoBox();
            }

        });

        this._country_btn.setText(currentCountry.getName());
        this._country_btn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                Intent in = new Intent(getApplicationContext(), CountryActivity.class);
                in.putExtra("activity", "AddDesaparecidoActivity");
                startActivity(in);
            }

        });

        this._province_btn.setText(currentProvince.getName());
        this._province_btn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (currentCountry == null) {
                    Toast.makeText(getApplicationContext(),
                                   getResources().getString(R.string.select_country_first),
                                   Toast.LENGTH_SHORT).show();
                } else {
                    Intent in = new Intent(getApplicationContext(), ProvinciaActivity.class);
                    // The province list is scoped by the id of the country currently selected.
                    in.putExtra("country_id", currentCountry.getId());
                    in.putExtra("activity", "AddDesaparecidoActivity");
                    startActivity(in);
                }
            }

        });

        this._city_btn.setText(currentCity.getName());
        this._city_btn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // After setCountry switches to another country, currentProvince is null, so the
                // city picker stays blocked until a province is chosen again.
                if (currentProvince == null) {
                    Toast.makeText(getApplicationContext(),
                                   getResources().getString(R.string.select_provincia_first),
                                   Toast.LENGTH_SHORT).show();
                } else {
                    Intent in = new Intent(getApplicationContext(), CityActivity.class);
                    // The city list receives both parent ids from the current selection.
                    in.putExtra("country_id", currentCountry.getId());
                    in.putExtra("provincia_id", currentProvince.getId());
                    in.putExtra("activity", "AddDesaparecidoActivity");
                    startActivity(in);
                }
            }

        });

        this._add_photo_btn.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // Opens the image picker; the received Uri is handed to photoSelected, which
                // records the path and shows a preview.
                new PickerBuilder(AddDesaparecidoActivity.this, 0)
                                 .setOnImageReceivedListener(new PickerBuilder.onImageReceivedListener() {

                                     @Override
                                     public void onImageReceived(Uri uri) {
                                         photoSelected(uri);
                                     }

                                 })
                                 .setImageName("desaparecido")
                                 .setImageFolderName("security_app")
                                 .setCropScreenColor(Color.BLUE)
                                 .start();
            }

        });

        this._since_date_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Date d = new Date();
                // Locale.US keeps the digits of today's yyyy-MM-dd date in ASCII whatever the
                // device language, before the date is handed to DatePickerFragment.
                SimpleDateFormat s = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                String fecha = s.format(d);

                DialogFragment newFragment = new DatePickerFragment();
                Bundle args = new Bundle();
                args.putString("fecha",fecha);
                args.putString("activity","AddDesaparecidoActivity");
                newFragment.setArguments(args);
                newFragment.show(getSupportFragmentManager(), "datePicker");
            }

        });

        this._since_time_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showTimePicker();
            }

        });

        this._save_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The save flow begins here; nothing is sent unless validate passes.
                saveDesaparecido();
            }
        });

        // Hide keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow simply closes the screen without saving.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the shared queue when the screen goes away and drops the reference, so a later
        // getRequestQueue call would build a fresh queue.
        if (requestQueue != null) {
            requestQueue.stop();
            requestQueue = null;
        }
        super.onDestroy();
    }

    private RequestQueue getRequestQueue() {
        // Lazily creates the queue with the application context, so it does not hold on to this
        // activity.
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public void photoSelected(Uri uri) {
        // A non-empty path here is what satisfies the photo check in validate; picking again
        // overwrites it.
        this._filePath = FilePath.getPath(this, uri);
        File mFile = new File(this._filePath);
        _add_photo_btn.setText(mFile.getName());
        // RGB_565 stores two bytes per pixel instead of four, halving the preview's memory; fit
        // and centerCrop size the image to the ImageView.
        Picasso.get().load(uri)
                     .placeholder(R.drawable.ic_timelapse_white_48dp)
                     .error(R.drawable.placeholder)
                     .config(Bitmap.Config.RGB_565)
                     .fit()
                     .centerCrop()
                     .into(_picture);
    }

    public void selectTipoBox(){
        // Lists the types from the desaparecidos_tipo array and puts the chosen label on the type
        // button.
        new MaterialDialog.Builder(this).title(R.string.select_a_type)
                                        .items(R.array.desaparecidos_tipo)
                                        .itemsCallback(new MaterialDialog.ListCallback() {

                                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                                _tipo_btn.setText(text.toString());

                                                // Choosing the vehicle type hides the age field;
                                                // validate checks age only while its wrapper is
                                                // visible, so a vehicle can be saved with no age.
                                                if(text.equals(getResources().getString(R.string.vehiculo))){
                                                    _age_wrapper.setVisibility(View.GONE);
                                                } else {
                                                    _age_wrapper.setVisibility(View.VISIBLE);
                                                }
                                            }

                                        })
                                        .negativeText(R.string.action_close)
                                        .show();
    }


    // Son llamados desde CountryActivity, ProvinciaActivity y CityActivity
    public void setCountry(String id, String name, String code) {
        // Another country's province and city no longer apply; re-picking the same country keeps
        // them.
        if (!id.equals(currentCountry.getId())) {
            // The placeholder labels stand in until new choices arrive. The nulled fields make
            // validate and the city button refuse to go on until the lower levels are picked
            // again.
            currentProvince = null;
            _province_btn.setText("Provincia");
            currentCity = null;
            _city_btn.setText("Ciudad");
        }
        _country_btn.setText(name);
        // A fresh Country is built on each call, so the selection is replaced rather than modified
        // in place.
        currentCountry = new Country();
        currentCountry.setId(id);
        currentCountry.setName(name);
        currentCountry.setCode(code);
    }

    /**
     * Receives a chosen province. The null test in the condition covers the state right after
     * setCountry cleared the province, so any pick made then also clears the city.
     */
    public void setProvincia(String id, String name) {
        // Another province's city no longer applies; re-picking the same province keeps it.
        if (currentProvince == null || !id.equals(currentProvince.getId())) {
            currentCity = null;
            _city_btn.setText("Ciudad");
        }
        _province_btn.setText(name);
        currentProvince = new Provincia();
        currentProvince.setId(id);
        currentProvince.setName(name);
    }

    /**
     * Receives a chosen city; it is the lowest level, so nothing below it needs resetting.
     */
    public void setCity(String id, String name) {
        _city_btn.setText(name);
        currentCity = new City();
        currentCity.setId(id);
        currentCity.setName(name);
    }

    /**
     * Records the chosen since date and shows it on the date button; save later sends it unchanged
     * before the time.
     */
    public void setDate(String event_date) {
        this.since_date = event_date;
        this._since_date_btn.setText(this.since_date);
    }

    public void showTimePicker(){
        // The dialog opens at the current hour and minute, and the final true argument selects
        // 24-hour mode.
        Calendar cal = Calendar.getInstance();
        int hour = cal.get(Calendar.HOUR_OF_DAY);
        int minute = cal.get(Calendar.MINUTE);

        TimePickerDialog dialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {

            public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
                // Pads to two digits, for example selectedHour 9 and selectedMinute 5 give
                // "09:05"; 14 and 30 give "14:30".
                String myHour = (selectedHour < 10) ? "0" + selectedHour : ""  + selectedHour;
                String myMinute = (selectedMinute < 10) ? "0" + selectedMinute : "" + selectedMinute;
                since_time =  myHour + ":" + myMinute;
                _since_time_btn.setText(since_time);
            }

        }, hour, minute, true);
        dialog.show();
    }

    /**
     * Returns true only when every requirement holds. All checks run without returning early, so
     * every missing item gets its error or toast at once.
     */
    public boolean validate() {
        boolean valid = true;

        String name = this._nameText.getText().toString().trim();
        String age = this._ageText.getText().toString().trim();
        String place = this._placeText.getText().toString().trim();
        String description = this._descriptionText.getText().toString().trim();

        // Only the name and description errors are cleared up front; the other fields keep an
        // earlier error until they are checked again.
        this._nameText.setError(null);
        this._descriptionText.setError(null);

        if (_filePath.equals("")) {
            Toast.makeText(getApplicationContext(),
                           getResources().getString(R.string.photo_required),
                           Toast.LENGTH_SHORT).show();
            valid = false;
        }

        if (name.isEmpty()) {
            this._nameText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        if (age.isEmpty() && this._age_wrapper.getVisibility() == View.VISIBLE) {
            this._ageText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        if (place.isEmpty()) {
            this._placeText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        if (description.isEmpty()) {
            this._descriptionText.setError(getString(R.string.error_field_required));
            valid = false;
        }

        if(this.since_date.equals("")){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.date_is_required), Toast.LENGTH_SHORT).show();
            valid = false;
        }

        if(this.since_time.equals("")){
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.time_is_required), Toast.LENGTH_SHORT).show();
            valid = false;
        }

        // The location checks form a chain and report only the highest missing level. For example,
        // after a country change with no province chosen, only the province toast appears.
        if (this.currentCountry == null) {
            Toast.makeText(getApplicationContext(),
                           getResources().getString(R.string.select_country),
                           Toast.LENGTH_SHORT).show();
            valid = false;
        } else if (this.currentProvince == null) {
            Toast.makeText(getApplicationContext(),
                           getResources().getString(R.string.select_provincia),
                           Toast.LENGTH_SHORT).show();
            valid = false;
        } else if (this.currentCity == null) {
            Toast.makeText(getApplicationContext(),
                           getResources().getString(R.string.select_city),
                           Toast.LENGTH_SHORT).show();
            valid = false;
        }

        return valid;
    }

    /**
     * Creates a new dialog on every call and stores it in progressDialog, which the response
     * callbacks dismiss. The dialog cannot be cancelled, so the user cannot leave it while a
     * request runs.
     */
    public void showProgress(String message) {
        this.progressDialog = new ProgressDialog(this, R.style.ProgressDialog);
        this.progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        this.progressDialog.setIndeterminate(true);
        this.progressDialog.setMessage(message);
        this.progressDialog.setCancelable(false);
        this.progressDialog.setCanceledOnTouchOutside(false);
        this.progressDialog.show();
    }
    
    public void uploadPhoto() {
        // Disabled until the request finishes to avoid duplicate submissions
        _save_btn.setEnabled(false);
        
        // The upload's dialog is dismissed in its callbacks before save opens its own saving
        // dialog.
        showProgress(getResources().getString(R.string.uploading));

        RequestQueue rq = getRequestQueue();
        String url = this.host + "uploads/image";
        Log.e("URL", url);
        
        StringRequest sr = new StringRequest(Request.Method.POST, url,
                                             new Response.Listener<String>() {
                                                 @Override
                                                 public void onResponse(String response) {
                                                     progressDialog.dismiss();
                                                     try {
                                                         // Copies every key of the reply into a string map. A
                                                         // body that is not a JSON object lands in the catch,
                                                         // is reported as a connection error and re-enables
                                                         // the button.
                                                         JSONObject server_response = new JSONObject(response);
                                                         Iterator iter = server_response.keys();
                                                         Map<String, String> data = new HashMap<String, String>();
                                                         while (iter.hasNext()) {
                                                             String key = (String) iter.next();
                                                             String value = server_response.getString(key);
                                                             data.put(key, value);
                                                         }

                                                         // On OK, the filename the server returns is handed
                                                         // to save, which keeps the button disabled until its
                                                         // own response arrives. Any other status shows the
                                                         // server's error text.
                                                         if (data.get("status").equals("OK")) {
                                                             String filename = data.get("filename");
                                                             save(filename);
                                                         } else {
                                                             Toast.makeText(getApplicationContext(),
                                                                            data.get("error"),
                                                                            Toast.LENGTH_SHORT).show();
                                                             _save_btn.setEnabled(true);
                                                         }

                                                       } catch (JSONException e) {
                                                         Toast.makeText(getApplicationContext(),
                                                                        getResources().getString(R.string.error_conexion),
                                                                        Toast.LENGTH_SHORT).show();
                                                         _save_btn.setEnabled(true);
                                                       }
                                                 }
                                             },
                                             new Response.ErrorListener() {
                                                 @Override
                                                 public void onErrorResponse(VolleyError error) {
                                                     progressDialog.dismiss();
                                                     Toast.makeText(getApplicationContext(),
                                                                    getResources().getString(R.string.error_conexion),
                                                                    Toast.LENGTH_SHORT).show();
                                                     _save_btn.setEnabled(true);
                                                }
                                        }) {
            //Adding parameters to request 
            protected Map<String, String> getParams() {
                // Volley calls getParams when it builds the request body, so _filePath is read at
                // send time. The body carries the user id, the token, the image as produced by
                // Utils.getStringImage and the file's name.
                Map<String, String> params = new HashMap<String, String>();
                File mFile = new File(_filePath);
                Uri uri = Uri.fromFile(mFile);
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getToken());
                params.put("image", Utils.getStringImage(uri));
                params.put("filename", mFile.getName());
                return params;
            }
        };

        // A retry count of zero sends the POST once; any failure goes straight to the error
        // listener instead of being repeated by Volley.
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));

        rq.add(sr);
    }

    /**
     * The entry point for the save button. An invalid form stops here with nothing sent; otherwise
     * the upload starts, and it chains into save.
     */
    public void saveDesaparecido() {
        if (!validate()) {
            return;
        }

        uploadPhoto();
    }

    /**
     * photo is the stored filename from the upload response, and the report refers to the picture
     * only by that name.
     */
    public void save(final String photo) {
        showProgress(getResources().getString(R.string.saving));

        // The name, age, place and description are read now into finals. The type and location are
        // read later, inside getParams, when Volley builds the body.
        final String name = this._nameText.getText().toString().trim().toUpperCase();
        final String age = this._ageText.getText().toString().trim();
        final String place = this._placeText.getText().toString().trim();
        final String description = this._descriptionText.getText().toString().trim();

        String url = this.host + "desaparecidos/add";

        RequestQueue rq = getRequestQueue();
        StringRequest sr = new StringRequest(Request.Method.POST, url,
                                             new Response.Listener<String>() {
                                                 @Override
                                                 public void onResponse(String response) {
                                                     progressDialog.dismiss();
                                                     // The button is re-enabled on every outcome, so a
                                                     // rejected or unparseable save can be retried.
                                                     _save_btn.setEnabled(true);

                                                     try {
                                                         JSONObject server_response = new JSONObject(response);
                                                         Iterator iter = server_response.keys();
                                                         Map<String, String> data = new HashMap<String, String>();
                                                         while (iter.hasNext()) {
                                                             String key = (String) iter.next();
                                                             String value = server_response.getString(key);
                                                             data.put(key, value);
                                                         }

                                                         // Success refreshes the fragment held by the
                                                         // application object before closing, so the new
                                                         // report appears there.
                                                         if (data.get("status").equals("OK")) {
                                                             Toast.makeText(getApplicationContext(),
                                                                            getResources().getString(R.string.saved),
                                                                            Toast.LENGTH_SHORT).show();
                                                             csednet.desaparecidosFragment.reload();
                                                             finish();
                                                         } else {
                                                             Toast.makeText(getApplicationContext(),
                                                                            data.get("error"),
                                                                            Toast.LENGTH_SHORT).show();
                                                         }

                                                       } catch (JSONException e) {
                                                        Toast.makeText(getApplicationContext(),
                                                                       getResources().getString(R.string.error_conexion),
                                                                       Toast.LENGTH_SHORT).show();
                                                       }

                                                 }
                                             },
                                             new Response.ErrorListener() {

                                                 @Override
                                                 public void onErrorResponse(VolleyError error) {
                                                     progressDialog.dismiss();
                                                     _save_btn.setEnabled(true);
                                                     Toast.makeText(getApplicationContext(),
                                                                    getResources().getString(R.string.error_conexion),
                                                                    Toast.LENGTH_SHORT).show();
                                                 }
                                             }) {

            // Adding parameters to request 
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("user_id", usuario.getId());
                params.put("token", usuario.getToken());
                params.put("tipo", _tipo_btn.getText().toString());
                // The location ids come from the current selection, which validate has already
                // checked for null at each level.
                params.put("country_id", currentCountry.getId());
                params.put("province_id", currentProvince.getId());
                params.put("city_id", currentCity.getId());
                params.put("photo", photo);
                params.put("name", name);
                params.put("age", age);
                params.put("place", place.toUpperCase());
                params.put("description", description.toUpperCase());
                params.put("lat", String.valueOf(usuario.getLat()));
                params.put("lng", String.valueOf(usuario.getLng()));
                // Builds a seconds-precision time, for example since_time "09:05" becomes
                // since_date followed by " 09:05:00".
                params.put("since", since_date + " " + since_time + ":00");
                // The session token is left out of the log
                Map<String, String> logged = new HashMap<String, String>(params);
                logged.remove("token");
                Log.e("PARAMS", logged.toString());
               return params;
            }
        };

        // As with the upload, the report POST is sent once, with no automatic retry.
        sr.setRetryPolicy(new DefaultRetryPolicy(0, 0, 0.0F));

        rq.add(sr);
    }

}
