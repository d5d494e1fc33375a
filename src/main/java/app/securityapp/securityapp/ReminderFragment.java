/*
 * Lets the user turn a subscription's reminder on or off, pick its time and repeat count, and post
 * the change to the service. onCreateView reads the subscription id from the fragment arguments
 * and the user id and token from SessionManager. It fills the form from the reminder cached on the
 * application's currentSuscription and wires the checkbox and submit button. attemptSubmit hands
 * the form values to a ReminderTask, which posts JSON on a background thread; onPostExecute writes
 * the new Reminder back into the cached subscription and shows a toast. While a request runs,
 * reminderTask is non-null and a second submit is ignored until onPostExecute or onCancelled
 * clears it.
 */
package app.securityapp.securityapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.securityapp.securityapp.model.Reminder;
import app.securityapp.securityapp.model.User;
import app.securityapp.securityapp.util.SessionManager;

import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPost;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.impl.client.HttpClientBuilder;
import cz.msebera.android.httpclient.util.EntityUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReminderFragment extends Fragment {
    private View reminder_form, repeatWrapper;
    private View mProgressView;
    private TextView timeLabel;
    private TimePicker time;
    private CheckBox activate;
    private EditText repeat_txt;
    /**
     * suscription_id comes from the fragment arguments and is sent unchanged in the request body;
     * host is the service base URL from a string resource.
     */
    private String suscription_id, host;
    /**
     * Non-null only while a request is in flight; attemptSubmit checks it to block double submits.
     */
    private ReminderTask reminderTask = null;
    SessionManager session;
    private User usuario = new User();
    /**
     * Application object whose currentSuscription holds the cached reminder that is read to
     * prefill the form and replaced after a successful save.
     */
    private CSEDnet csednet;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState){
        View view =  inflater.inflate(R.layout.fragment_reminder, container, false);

        // getArguments() must carry a "suscription_id" entry when the fragment is created.
        this.suscription_id = getArguments().getString("suscription_id");

        session = new SessionManager(getActivity().getApplicationContext());
        HashMap<String, String> user = session.getUserDetails();
        this.usuario.setId(user.get("id"));
        this.usuario.setToken(user.get("token"));

        getActivity().setTitle("Recordatorio");

        reminder_form = view.findViewById(R.id.reminder_form);
        mProgressView = view.findViewById(R.id.loading_progress);

        time = (TimePicker)view.findViewById(R.id.timePicker);

        timeLabel = (TextView)view.findViewById(R.id.time_label);

        repeatWrapper = view.findViewById(R.id.repeatWrapper);
        repeat_txt = (EditText)view.findViewById(R.id.repeticiones);

        activate = (CheckBox)view.findViewById(R.id.activate);
        // Hides the time label, time picker and repeat box together when unchecked. The picker
        // keeps its values while hidden, and they are still sent on submit.
        activate.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if(((CheckBox)v).isChecked()){
                    timeLabel.setVisibility(View.VISIBLE);
                    time.setVisibility(View.VISIBLE);
                    repeatWrapper.setVisibility(View.VISIBLE);
                }else{
                    timeLabel.setVisibility(View.GONE);
                    time.setVisibility(View.GONE);
                    repeatWrapper.setVisibility(View.GONE);
                }
            }
        });

        Button mEmailSignInButton = (Button) view.findViewById(R.id.reminder_btn);
        mEmailSignInButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                attemptSubmit();
            }
        });

        csednet = ((CSEDnet)getActivity().getApplication());
        // An active cached reminder prefills all fields. An inactive one only hides them, leaving
        // the picker at its default time and the repeat box empty.
        Reminder r = csednet.currentSuscription.getReminder();
        if (r.getActive()){
            activate.setChecked(true);
            repeat_txt.setText(String.valueOf(r.getRepeat()));
            time.setCurrentHour(r.getHour());
            time.setCurrentMinute(r.getMinute());
        }else{
            timeLabel.setVisibility(View.GONE);
            time.setVisibility(View.GONE);
            repeatWrapper.setVisibility(View.GONE);
        }

        // Paths such as "suscriptions/reminder/update" are appended directly, so this resource
        // must supply any trailing separator.
        this.host = getString(R.string.service_url);

        return view;
    }

    private void attemptSubmit() {
        // Only one save may run at a time; taps while a task is pending do nothing.
        if (reminderTask != null) {
            return;
        }

        // repeat is sent as 0 unless the reminder is checked and the box has text. For example,
        // checked with "3" sends 3, but unchecked sends 0 whatever the box holds.
        int repeat = 0;
        if (activate.isChecked()){
            if (!repeat_txt.getText().toString().equals("")){
                repeat = Integer.parseInt(repeat_txt.getText().toString());
            }
        }

        // The form is faded out before the task starts and restored in onPostExecute or
        // onCancelled.
        showProgress(true);
        reminderTask = new ReminderTask(activate.isChecked(),time.getCurrentHour(),time.getCurrentMinute(),repeat);
        reminderTask.execute((Void) null);
    }

    /**
     * On API 13 and later this cross-fades the form and spinner over the platform's short
     * animation time. Visibility is set both before the fade and in onAnimationEnd, so the final
     * state holds even if the animation is interrupted. Older versions just swap visibility.
     */
    public void showProgress(final boolean show) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);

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
            mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
            reminder_form.setVisibility(show ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Captures the form values at construction, so edits made while the request runs do not change
     * what is sent or what is cached afterwards.
     */
    public class ReminderTask extends AsyncTask<Void, Void, Boolean> {
        private String error;
        private Boolean active;
        private int hour;
        private int minute;
        private int repeat;

        ReminderTask(Boolean activate, int hora, int minuto, int repetir) {
            this.active = activate;
            this.hour = hora;
            this.minute = minuto;
            this.repeat = repetir;

            this.error = "";
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // The constructor sets error to "", so a fresh task always goes on to send the
            // request.
            if (!this.error.equals("")) {
                return false;
            }else{
                try{
                    JSONObject data_post = new JSONObject();
                    HttpClient httpClient = HttpClientBuilder.create().build();
                    HttpPost post;

                    String url = host + "suscriptions/reminder/update";
                    System.out.println(url);
                    post = new HttpPost(url);

                    // The body carries the user's credentials from the session, the subscription
                    // id and the four reminder values.
                    data_post.put("user_id", usuario.getId());
                    data_post.put("token", usuario.getToken());
                    data_post.put("suscription_id", suscription_id);
                    data_post.put("active", active);
                    data_post.put("hour", hour);
                    data_post.put("minute", minute);
                    data_post.put("repeat", repeat);

                    StringEntity entity = new StringEntity(data_post.toString());

                    post.setEntity(entity);
                    post.setHeader("Accept", "application/json");
                    post.setHeader("Content-type", "application/json");

                    HttpResponse response = httpClient.execute(post);
                    // Only a 200 response is parsed. Its top-level keys are flattened into a
                    // string map, and "status" equal to "OK" means success; otherwise the server's
                    // "error" text is kept for the toast.
                    if (response.getStatusLine().getStatusCode() == 200) {
                        String resultado = EntityUtils.toString(response.getEntity());
                        JSONObject json = new JSONObject(resultado);

                        Iterator iterator = json.keys();
                        Map<String, String> mapRespuesta = new HashMap<String, String>();
                        while (iterator.hasNext()) {
                            String clave = (String) iterator.next();
                            String valor = json.getString(clave);
                            mapRespuesta.put(clave, valor);
                        }
                        if (mapRespuesta.get("status").equals("OK")) {
                            return true;
                        } else {
                            this.error = mapRespuesta.get("error");
                            return false;
                        }
                    } else {
                        // Any non-200 status is reported with this fixed message.
                        this.error = "Error de conexión";
                        return false;
                    }
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    this.error = e.getMessage();
                    return false;
                } catch (ClientProtocolException e) {
                    e.printStackTrace();
                    this.error = e.getMessage();
                    return false;
                } catch (IOException e) {
                    e.printStackTrace();
                    this.error = e.getMessage();
                    return false;
                } catch (JSONException e) {
                    e.printStackTrace();
                    this.error = e.getMessage();
                    return false;
                }
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Cleared first so the user can submit again as soon as the result arrives.
            reminderTask = null;
            // The user may have left the screen while the request ran. The cached reminder is
            // still updated, and the toast uses the application context.
            if (getActivity() != null) {
                showProgress(false);
            }

            if (success) {
                // The cached reminder is rebuilt from the values the task sent rather than reread
                // from the form, so reopening the fragment shows what the server accepted.
                Reminder r = new Reminder();
                r.setActive(active);
                r.setHour(hour);
                r.setMinute(minute);
                r.setRepeat(repeat);
                csednet.currentSuscription.setReminder(r);

                // The application object serves as the toast context, so this works even after the
                // fragment is detached.
                Toast.makeText(csednet,"Recordatorio actualizado",Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(csednet,this.error,Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onCancelled() {
            // Resets the in-flight marker and restores the form when the task is cancelled instead
            // of completing.
            reminderTask = null;
            showProgress(false);
        }
    }

}
