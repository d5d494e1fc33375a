/*
 * ButterKnife view binding for AddDesaparecidoActivity. It finds each view by id under a source
 * view and assigns it to the matching activity field, failing if a view is missing or has the
 * wrong type; unbind nulls the same fields and may run only once.
 */
package app.securityapp.securityapp.desaparecidos;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import app.securityapp.securityapp.R;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.textfield.TextInputLayout;

public class AddDesaparecidoActivity_ViewBinding implements Unbinder {
    private AddDesaparecidoActivity target;

    public AddDesaparecidoActivity_ViewBinding(AddDesaparecidoActivity target) {
        // Without an explicit source view, the activity window's decor view is used, so every id
        // is searched across the whole screen.
        this(target, target.getWindow().getDecorView());
    }

    public AddDesaparecidoActivity_ViewBinding(AddDesaparecidoActivity target, View source) {
        this.target = target;

        // findRequiredViewAsType throws with the quoted field description if the id is absent or
        // the view is not of the expected class.
        target._age_wrapper = Utils.findRequiredViewAsType(source, R.id.age_wrapper, "field '_age_wrapper'", TextInputLayout.class);
        target._tipo_btn = Utils.findRequiredViewAsType(source, R.id.tipo_btn, "field '_tipo_btn'", Button.class);
        target._country_btn = Utils.findRequiredViewAsType(source, R.id.country_btn, "field '_country_btn'", Button.class);
        target._province_btn = Utils.findRequiredViewAsType(source, R.id.provincia_btn, "field '_province_btn'", Button.class);
        target._city_btn = Utils.findRequiredViewAsType(source, R.id.city_btn, "field '_city_btn'", Button.class);
        target._picture = Utils.findRequiredViewAsType(source, R.id.picture, "field '_picture'", ImageView.class);
        target._add_photo_btn = Utils.findRequiredViewAsType(source, R.id.add_photo_btn, "field '_add_photo_btn'", Button.class);
        target._nameText = Utils.findRequiredViewAsType(source, R.id.name, "field '_nameText'", EditText.class);
        target._ageText = Utils.findRequiredViewAsType(source, R.id.age, "field '_ageText'", EditText.class);
        target._placeText = Utils.findRequiredViewAsType(source, R.id.place, "field '_placeText'", EditText.class);
        target._descriptionText = Utils.findRequiredViewAsType(source, R.id.description_txt, "field '_descriptionText'", EditText.class);
        target._since_date_btn = Utils.findRequiredViewAsType(source, R.id.since_date_btn, "field '_since_date_btn'", Button.class);
        target._since_time_btn = Utils.findRequiredViewAsType(source, R.id.since_time_btn, "field '_since_time_btn'", Button.class);
        target._save_btn = Utils.findRequiredViewAsType(source, R.id.save_btn, "field '_save_btn'", Button.class);
    }

    @Override
    public void unbind() {
        AddDesaparecidoActivity target = this.target;
        // Clearing target first makes a second unbind throw rather than silently nulling fields
        // again.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        // Releases the views so the activity no longer references them after unbinding.
        target._age_wrapper = null;
        target._tipo_btn = null;
        target._country_btn = null;
        target._province_btn = null;
        target._city_btn = null;
        target._picture = null;
        target._add_photo_btn = null;
        target._nameText = null;
        target._ageText = null;
        target._placeText = null;
        target._descriptionText = null;
        target._since_date_btn = null;
        target._since_time_btn = null;
        target._save_btn = null;
    }
}
