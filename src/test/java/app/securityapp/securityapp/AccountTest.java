package app.securityapp.securityapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.securityapp.securityapp.util.SessionManager;
import backend.Backend;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.gson.JsonObject;
import com.scottyab.aescrypt.AESCrypt;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.HashMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /** A 1x1 PNG, the picture the gallery hands over. */
    private static final byte[] PICTURE = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");

    private Backend backend;

    @Before
    public void startBackend() throws Exception {
        backend = Host.start();
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /** Opens the picker the form started, taps the row showing that name and sees the picker close. */
    static void pick(Class<? extends Activity> screen, int listId, int nameId, String name) {
        Activity picker = Host.next(screen);
        ListView list = picker.findViewById(listId);
        Waits.until("the list of " + screen.getSimpleName(), () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (((TextView) row.findViewById(nameId)).getText().toString().equals(name)) {
                row.performClick();
                assertTrue(picker.isFinishing());
                return;
            }
        }
        fail(name + " is not listed by " + screen.getSimpleName());
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static SingupActivity signupForm(String cedula, String username) {
        LoginActivity login = Host.launch();
        login.findViewById(R.id.singup_link_btn).performClick();
        SingupActivity form = Host.next(SingupActivity.class);
        type(form, R.id.signup_cedula, cedula);
        type(form, R.id.singup_nombres, "Rosa");
        type(form, R.id.signup_apellidos, "Vega");
        type(form, R.id.singup_phone, "0991112233");
        type(form, R.id.singup_email, "rosa@correo.ec");
        type(form, R.id.singup_username, username);
        type(form, R.id.singup_password, "rosa123");
        type(form, R.id.singup_confirm_password, "rosa123");
        return form;
    }

    @Test
    public void aNewUserRegistersFromTheLoginScreenAndReachesTheHome() throws Exception {
        SingupActivity form = signupForm("1712345675", "rosa");
        // Ecuador is the form's default country: its provinces and cities are listed straight away
        form.findViewById(R.id.provincia_btn).performClick();
        pick(ProvinciaActivity.class, R.id.list_provincias, R.id.provincia_name, "Pichincha");
        form.findViewById(R.id.city_btn).performClick();
        CityActivity cities;
        synchronized (backend.store()) { // the cities arrive after the search is typed
            cities = Host.next(CityActivity.class);
            type(cities, R.id.search, "cay");
        }
        ListView list = cities.findViewById(R.id.list_cities);
        Waits.until("the cities", () -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getCount());
        list.getAdapter().getView(0, null, list).performClick();
        assertEquals("Cayambe", text(form, R.id.city_btn));
        type(form, R.id.singup_phone, "099 111 2233");
        form.findViewById(R.id.singup_btn).performClick();

        Host.next(MainActivity.class);
        assertTrue(form.isFinishing());
        assertTrue(LoginActivity.fa.isFinishing());
        assertEquals("¡Gracias por registrarse!", ShadowToast.getTextOfLatestToast());
        JsonObject rosa = backend.store().where("users", "username", "rosa").get(0);
        assertEquals(AESCrypt.encrypt(form.getString(R.string.salt), "rosa123"), rosa.get("password").getAsString());
        assertEquals("593991112233", rosa.get("telefono").getAsString());
        assertEquals("ci2", rosa.get("city_id").getAsString());
        HashMap<String, String> session = new SessionManager(RuntimeEnvironment.getApplication()).getUserDetails();
        assertEquals(rosa.get("_id").getAsString(), session.get("id"));
        assertEquals(rosa.get("token").getAsString(), session.get("token"));
        assertEquals("Cayambe", session.get("city_name"));
    }

    /** Taps the button and picks the item at that place of the list it opens (R.array.nacionalidades, the country codes). */
    static void choose(Activity form, int button, int which) {
        form.findViewById(button).performClick();
        ListView items = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        items.performItemClick(items.getAdapter().getView(which, null, items), which, which);
    }

    @Test
    public void registrationAsksAForeignerForAPassportAndAnEcuadorianForAValidCedulaShowsTheServersErrorAndTakesAForeignMobile() {
        SingupActivity form = signupForm("1712345670", "ana");
        form.findViewById(R.id.provincia_btn).performClick();
        pick(ProvinciaActivity.class, R.id.list_provincias, R.id.provincia_name, "Pichincha");
        form.findViewById(R.id.city_btn).performClick();
        pick(CityActivity.class, R.id.list_cities, R.id.city_name, "Quito");

        choose(form, R.id.nacionalidad_btn, 1);
        assertEquals("Extranjero", text(form, R.id.nacionalidad_btn));
        assertEquals(View.VISIBLE, form.findViewById(R.id.passport_wrapper).getVisibility());
        form.findViewById(R.id.singup_btn).performClick();
        assertEquals(form.getString(R.string.error_field_required),
                String.valueOf(((EditText) form.findViewById(R.id.signup_passport)).getError()));

        choose(form, R.id.nacionalidad_btn, 0);
        assertEquals(View.GONE, form.findViewById(R.id.passport_wrapper).getVisibility());
        form.findViewById(R.id.singup_btn).performClick();
        assertEquals(form.getString(R.string.error_invalid_identification),
                String.valueOf(((EditText) form.findViewById(R.id.signup_cedula)).getError()));

        type(form, R.id.signup_cedula, "1712345675");
        form.findViewById(R.id.singup_btn).performClick();
        Waits.until("the server's answer", () -> ShadowToast.getLatestToast() != null);
        assertEquals("El usuario ya existe", ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(4, backend.store().all("users").size());

        // a foreigner with a 10-digit Colombian mobile is registered and opens the housing plan
        choose(form, R.id.nacionalidad_btn, 1);
        type(form, R.id.signup_passport, "CO4455667");
        // another country asks again for the province and the city
        form.findViewById(R.id.country_btn).performClick();
        pick(CountryActivity.class, R.id.list_countries, R.id.country_name, "Colombia");
        form.findViewById(R.id.singup_btn).performClick();
        assertEquals(form.getString(R.string.select_provincia_first), ShadowToast.getTextOfLatestToast());
        form.findViewById(R.id.provincia_btn).performClick();
        pick(ProvinciaActivity.class, R.id.list_provincias, R.id.provincia_name, "Antioquia");
        form.findViewById(R.id.city_btn).performClick();
        pick(CityActivity.class, R.id.list_cities, R.id.city_name, "Medellín");
        choose(form, R.id.country_code_btn, 6);
        type(form, R.id.singup_phone, "3001234567");
        type(form, R.id.singup_username, "rosa");
        form.findViewById(R.id.singup_btn).performClick();
        HomeSecurityTest.menu(Host.next(MainActivity.class), R.id.action_plan_casa);
        Host.next(app.securityapp.securityapp.plan_trabajo.PlanCasaActivity.class);
        JsonObject rosa = backend.store().where("users", "username", "rosa").get(0);
        assertEquals("573001234567", rosa.get("telefono").getAsString());
        assertEquals("CO4455667", rosa.get("cedula").getAsString());
        assertEquals("ci4", rosa.get("city_id").getAsString());
    }

    @Test
    public void theProfileTakesANewAvatarFromTheGalleryAndIsStored() throws Exception {
        MainActivity main = Host.signIn("ana", "ana123");
        Shadows.shadowOf(main).clickMenuItem(R.id.action_profile);
        ProfileActivity profile = Host.next(ProfileActivity.class);
        assertEquals("ANA", text(profile, R.id.profile_nombres));

        profile.findViewById(R.id.avatar).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView().findViewById(R.id.gallery).performClick();
        ShadowActivity.IntentForResult gallery = Shadows.shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.intent.getAction());
        // a picture in the device's gallery (Robolectric's media store)
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "foto.png");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        Uri picture = profile.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Shadows.shadowOf(profile.getContentResolver()).registerInputStream(picture, new ByteArrayInputStream(PICTURE));
        Shadows.shadowOf(profile).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(picture));

        Dialog uploading = ShadowDialog.getLatestDialog();
        assertTrue(uploading instanceof ProgressDialog);
        Waits.until("the uploaded avatar", () -> !uploading.isShowing());
        type(profile, R.id.profile_nombres, "Ana María");
        profile.findViewById(R.id.profile_btn).performClick();
        Waits.until("the saved profile", () -> "Perfil actualizado".equals(ShadowToast.getTextOfLatestToast()));

        JsonObject ana = backend.store().find("users", "u1");
        String avatar = ana.get("avatar").getAsString();
        assertTrue(avatar.endsWith(".png"));
        assertEquals("Ana María", ana.get("nombres").getAsString());
        HashMap<String, String> session = new SessionManager(RuntimeEnvironment.getApplication()).getUserDetails();
        assertEquals(avatar, session.get("avatar"));
        assertEquals("Ana María", session.get("nombres"));
        // the backend serves the picture under images_url, as the screen polls it
        HttpURLConnection served = (HttpURLConnection) new URL(profile.getString(R.string.images_url) + avatar).openConnection();
        assertEquals(200, served.getResponseCode());
        try (InputStream in = served.getInputStream()) {
            assertTrue(in.readAllBytes().length > 0);
        }
    }

    @Test
    public void thePickersAnswerTheProfileWithTheCountrysProvincesAndTheProvincesCities() {
        MainActivity main = Host.signIn("ana", "ana123");
        Shadows.shadowOf(main).clickMenuItem(R.id.action_profile);
        ProfileActivity profile = Host.next(ProfileActivity.class);

        // the same country keeps the saved provincia; another one asks for a new one
        profile.findViewById(R.id.country_btn).performClick();
        pick(CountryActivity.class, R.id.list_countries, R.id.country_name, "Ecuador");
        assertEquals("Pichincha", text(profile, R.id.provincia_btn));
        profile.findViewById(R.id.country_btn).performClick();
        CountryActivity countries = Host.next(CountryActivity.class);
        ListView list = countries.findViewById(R.id.list_countries);
        Waits.until("the countries", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        type(countries, R.id.search, "col");
        assertEquals(1, list.getAdapter().getCount());
        View colombia = list.getAdapter().getView(0, null, list);
        assertEquals("+57", ((TextView) colombia.findViewById(R.id.country_code)).getText().toString());
        colombia.performClick();
        assertTrue(countries.isFinishing());
        assertEquals("Colombia", text(profile, R.id.country_btn));
        profile.findViewById(R.id.profile_btn).performClick();
        assertEquals(profile.getString(R.string.select_provincia_first), ShadowToast.getTextOfLatestToast());

        profile.findViewById(R.id.provincia_btn).performClick();
        ProvinciaActivity provincias = Host.next(ProvinciaActivity.class);
        ListView provinces = provincias.findViewById(R.id.list_provincias);
        Waits.until("the provinces", () -> provinces.getAdapter() != null);
        assertEquals(1, provinces.getAdapter().getCount());
        provinces.getAdapter().getView(0, null, provinces).performClick();
        assertEquals("Antioquia", text(profile, R.id.provincia_btn));

        profile.findViewById(R.id.city_btn).performClick();
        pick(CityActivity.class, R.id.list_cities, R.id.city_name, "Medellín");
        profile.findViewById(R.id.profile_btn).performClick();
        Waits.until("the saved profile", () -> "Perfil actualizado".equals(ShadowToast.getTextOfLatestToast()));
        JsonObject ana = backend.store().find("users", "u1");
        assertEquals("c2", ana.get("country_id").getAsString());
        assertEquals("p3", ana.get("provincia_id").getAsString());
        assertEquals("ci4", ana.get("city_id").getAsString());
        HashMap<String, String> session = new SessionManager(RuntimeEnvironment.getApplication()).getUserDetails();
        assertEquals("Medellín", session.get("city_name"));
        // what the form does not edit stays: the housing plan reads the civil state
        assertEquals("SOLTERO", session.get("civil_state"));
    }

    @Test
    public void aSubscriptionIsRequestedFromTheHomeWithACountryAndASeller() {
        MainActivity main = Host.signIn("ana", "ana123");
        Shadows.shadowOf(main).clickMenuItem(R.id.action_new_suscription);
        SuscriptionActivity form = Host.next(SuscriptionActivity.class);
        Dialog loading = ShadowDialog.getLatestDialog();
        Waits.until("the services", () -> !loading.isShowing());

        form.findViewById(R.id.service_btn).performClick();
        ListView services = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        services.performItemClick(services.getAdapter().getView(1, null, services), 1, 1);
        assertEquals("Local Seguro", text(form, R.id.service_btn));
        form.findViewById(R.id.country_btn).performClick();
        pick(CountryActivity.class, R.id.list_countries, R.id.country_name, "Perú");
        form.findViewById(R.id.vendedor_btn).performClick();
        pick(VendedorActivity.class, R.id.list_vendedores, R.id.vendedor_name, "CARLA RUIZ");
        assertEquals("CARLA RUIZ", ((Button) form.findViewById(R.id.vendedor_btn)).getText().toString());
        type(form, R.id.place_txt, "Bodega");
        type(form, R.id.address_txt, "Calle 8");
        form.findViewById(R.id.send_btn).performClick();

        Waits.until("the request to be sent", form::isFinishing);
        assertEquals("Solicitud enviada", ShadowToast.getTextOfLatestToast());
        JsonObject request = backend.store().where("suscriptions", "description", "Bodega").get(0);
        assertEquals("u1", request.get("client_id").getAsString());
        assertEquals("sv-ls", request.get("service_id").getAsString());
        assertEquals("SOLICITADO", request.get("status").getAsString());
        assertEquals("Perú", request.get("country").getAsString());
        assertEquals("v2", request.get("vendedor_id").getAsString());
    }
}
