/*
 * Edits the reminder of the subscription held in the shared application object. onCreate fills the
 * form from the stored reminder, and the checkbox shows or hides the time and repeat fields. A
 * button tap builds a ReminderTask from the form. The task posts JSON to the service and, on an
 * "OK" reply, replaces the subscription's reminder with the values it sent. The reminderTask field
 * is non-null only while a request runs, which blocks double submits.
 */
package app.securityapp.securityapp.reminder;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.securityapp.securityapp.CSEDnet;
import app.securityapp.securityapp.R;
import app.securityapp.securityapp.model.Reminder;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.SessionManager;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.CloseableHttpClient;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReminderActivity extends AppCompatActivity {

    /**
     * The application object, whose currentSuscription is read in onCreate and given a new
     * Reminder after a successful update.
     */
    private CSEDnet csednet;
    /**
     * Non-null while a request is in flight. attemptSubmit checks it, and onPostExecute and
     * onCancelled reset it to null.
     */
    private ReminderTask reminderTask = null;

    /**
     * The service's base URL. Endpoint paths are appended with no separator, so the resource value
     * has to end with one.
     */
    private String host;

    private TimePicker time;
    private TextView timeLabel;
    private EditText repeat_txt;
    private CheckBox activate;
    private View repeatWrapper;

    private String suscription_id;

    /**
     * Only the id and token are filled in, from the session; the update request sends both.
     */
    private User usuario = new User();

    private View mProgressView;
    private View reminder_form;

    //Sesion de usuario
    SessionManager session;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reminder);

        // The cast expects the application to be a CSEDnet, and currentSuscription must be set
        // before this screen opens.
        csednet = (CSEDnet) getApplication();
        suscription_id = csednet.currentSuscription.getId();

        session = new SessionManager(getApplicationContext());

        HashMap<String, String> user = session.getUserDetails();
        usuario.setId(user.get("id"));
        usuario.setToken(user.get("token"));

        setTitle("Recordatorio");

        reminder_form = findViewById(R.id.reminder_form);
        mProgressView = findViewById(R.id.loading_progress);

        time = (TimePicker) findViewById(R.id.timePicker);
        timeLabel = (TextView) findViewById(R.id.time_label);
        repeatWrapper = findViewById(R.id.repeatWrapper);
        repeat_txt = (EditText) findViewById(R.id.repeticiones);

        activate = (CheckBox) findViewById(R.id.activate);

        // The picker, its label and the repeat field are shown or hidden together. A hidden picker
        // still supplies the hour and minute sent on submit.
        activate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean checked = ((CheckBox) v).isChecked();
                if(checked){
                    timeLabel.setVisibility(View.VISIBLE);
                    time.setVisibility(View.VISIBLE);
                    repeatWrapper.setVisibility(View.VISIBLE);
                } else {
                    timeLabel.setVisibility(View.GONE);
                    time.setVisibility(View.GONE);
                    repeatWrapper.setVisibility(View.GONE);
                }
            }
        });

        Button reminder_btn = (Button) findViewById(R.id.reminder_btn);
        reminder_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSubmit();
            }
        });

        // setChecked does not fire the click listener above, so for an active reminder the fields
        // keep their layout visibility. An inactive reminder hides them here to match the
        // unchecked box.
        Reminder r = csednet.currentSuscription.getReminder();
        if(r.getActive()){
            activate.setChecked(true);
            repeat_txt.setText(String.valueOf(r.getRepeat()));
            // The TimePicker takes the hour as 0–23 whether or not it shows a 12-hour clock.
            time.setCurrentHour(r.getHour());
            time.setCurrentMinute(r.getMinute());
        } else {
            timeLabel.setVisibility(View.GONE);
            time.setVisibility(View.GONE);
            repeatWrapper.setVisibility(View.GONE);
        }

        host = getString(R.string.service_url);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void attemptSubmit() {
        // A second tap while a request is running is ignored.
        if (reminderTask != null) {
            return;
        }

        // The repeat count is 0 when the box is unchecked or the field is empty; otherwise it is
        // the typed number. For example, checked with "3" gives 3, and unchecked with "3" gives 0.
        int repeticiones = activate.isChecked() && !repeat_txt.getText().toString().equals("")? Integer.parseInt(repeat_txt.getText().toString()) : 0;

        // The form is hidden behind the spinner before the task starts, and the task's completion
        // callbacks restore it.
        showProgress(true);
        reminderTask = new ReminderTask(activate.isChecked(), time.getCurrentHour(), time.getCurrentMinute(), repeticiones);
        reminderTask.execute((Void) null);
    }

    public void showProgress(final boolean show) {

        // On Honeycomb MR2 we have the ViewPropertyAnimator APIs, which allow
        // for very easy animations. If available, use these APIs to fade-in
        // the progress spinner.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

            // Visibility is set before the fade so the incoming view can be seen while its alpha
            // rises. It is set again in onAnimationEnd so the final state holds once the animation
            // finishes.
            reminder_form.setVisibility(show ? View.GONE : View.VISIBLE);
            reminder_form.animate().setDuration(shortAnimTime).alpha(
                    show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    reminder_form.setVisibility(show ? View.GONE : View.VISIBLE);
                }
            });

            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            mProgressView.animate().setDuration(shortAnimTime).alpha(
                    show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
                }
            });
        } else {
            // Without animation support the two views simply switch at once.
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            reminder_form.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Copies the form values when it is built, so later edits to the form change neither the
     * request nor the Reminder stored on success.
     */
    public class ReminderTask extends AsyncTask<Void, Void, Boolean> {
        private Boolean active;
        private int hour;
        private int minute;
        private int repeat;
        private String error;

        ReminderTask(Boolean pActive, int pHour, int pMinute, int pRepeat) {
            active = pActive;
            hour = pHour;
            minute = pMinute;
            repeat = pRepeat;
            // Stays empty until a failure writes the message that onPostExecute shows in a toast.
            error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            String url;
            if(!error.equals("")) return false;
            // A new client is built for each request and closed in the finally block on every
            // path, including the early returns.
            CloseableHttpClient client = HttpClientBuilder.create().build();
            try {
                JSONObject json = new JSONObject();

                url = host+"suscriptions/reminder/update";

                System.out.println(url);

                HttpPost post = new HttpPost(url);

                // The body is one flat JSON object, for example {"user_id":…, "token":…,
                // "suscription_id":…, "active":true, "hour":7, "minute":30, "repeat":3}.
                json.put("user_id", usuario.getId());
                json.put("token", usuario.getToken());
                json.put("suscription_id", suscription_id);
                json.put("active", active);
                json.put("hour", hour);
                json.put("minute", minute);
                json.put("repeat", repeat);

                StringEntity params_solicitud = new StringEntity(json.toString());

                post.setEntity(params_solicitud);
                post.setHeader("Accept", "application/json");
                post.setHeader("Content-type", "application/json");
                // This call blocks, which is why it runs in doInBackground off the main thread.
                HttpResponse response = client.execute(post);
                // A non-200 reply is reported as a connection error and its body is discarded.
                if (response.getStatusLine().getStatusCode() == 200) {
                    String respStr = EntityUtils.toString(response.getEntity());
                    JSONObject respJSON = new JSONObject(respStr);
                    // The reply's top-level values are copied into a string map. Success depends
                    // only on its "status" key, and on failure its "error" text becomes the
                    // message.
                    Iterator<?> keys = respJSON.keys();
                    Map<String, String> map = new HashMap<>();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        String value = respJSON.getString(key);
                        map.put(key, value);
                    }
                    // Only the exact status "OK" counts as success; any other status shows the
                    // server's error text.
                    if(map.get("status").equals("OK")){
                        return true;
                    } else {
                        error = map.get("error");
                        return false;
                    }
                } else {
                    // On a non-200 status, the body is drained so the connection can be released
                    // before the generic message is set.
                    EntityUtils.consumeQuietly(response.getEntity());
                    error = "Error de conexión";
                    return false;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                error = e.getMessage();
            } catch (ClientProtocolException e1) {
                e1.printStackTrace();
                error = e1.getMessage();
            } catch (IOException e2) {
                e2.printStackTrace();
                error = e2.getMessage();
            } catch (JSONException e) {
                e.printStackTrace();
                error = e.getMessage();
            } finally {
                try {
                    client.close();
                } catch (IOException e3) {
                    e3.printStackTrace();
                }
            }
            return false;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // This runs on the main thread. The guard is cleared first so the user can submit
            // again.
            reminderTask = null;
            showProgress(false);

            if (success) {
                // A new Reminder replaces the old one on the shared subscription, so anything
                // reading currentSuscription afterwards sees the saved values.
                Reminder r = new Reminder();
                r.setActive(active);
                r.setHour(hour);
                r.setMinute(minute);
                r.setRepeat(repeat);
                csednet.currentSuscription.setReminder(r);
                Toast.makeText(getApplicationContext(),"Recordatorio actualizado", Toast.LENGTH_SHORT).show();
            } else {
                // The message is either the server's error text, the generic connection text or an
                // exception message.
                Toast.makeText(getApplicationContext(), error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled task restores the form but leaves the stored reminder unchanged.
            reminderTask = null;
            showProgress(false);
        }
    }
}
