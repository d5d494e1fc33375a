/*
 * Stands in for com.afollestad.materialdialogs.MaterialDialog of the material-dialogs 0.9.x
 * library, which cannot be carried here: 0.9.x predates AndroidX and needs the com.android.support
 * AARs, whose resources clash with the androidx ones in the aapt step (the same attributes with
 * other formats) and which no jetifier rewrites here; its findViewById also returns a plain View
 * where the app's code assigns the result to typed variables.
 * Only the members the app calls: a Builder for title, content, a plain item list, a text input,
 * a custom layout and positive/negative buttons, shown in an AppCompatDialog. The dialog's view
 * is built at build(), so findViewById and getCustomView work before show(). A button or item
 * click calls its callback and then dismisses the dialog, unless autoDismiss(false).
 */
package com.afollestad.materialdialogs;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.widget.TextViewCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class MaterialDialog extends AppCompatDialog implements View.OnClickListener {

    public interface SingleButtonCallback {
        void onClick(MaterialDialog dialog, DialogAction which);
    }

    public interface ListCallback {
        void onSelection(MaterialDialog dialog, View itemView, int which, CharSequence text);
    }

    public interface InputCallback {
        void onInput(MaterialDialog dialog, CharSequence input);
    }

    private final Builder builder;
    private View customView;
    private EditText inputEditText;
    private Button positiveButton;
    private Button negativeButton;

    protected MaterialDialog(Builder builder) {
        super(builder.context);
        this.builder = builder;
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(builder.cancelable);
        setContentView(buildView());
    }

    public final Builder getBuilder() {
        return builder;
    }

    public final View getCustomView() {
        return customView;
    }

    private int dp(int value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getContext().getResources().getDisplayMetrics()));
    }

    /**
     * The view is built in code from plain widgets with AppCompat text styles, unlike the library,
     * which inflates its own layouts styled from theme attributes, so the dialog looks different
     * from the real one.
     */
    private View buildView() {
        Context context = getContext();
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, dp(24), 0, dp(8));
        int side = dp(24);

        if (builder.title != null) {
            TextView title = new TextView(context);
            title.setId(android.R.id.title);
            TextViewCompat.setTextAppearance(title, androidx.appcompat.R.style.TextAppearance_AppCompat_Title);
            title.setText(builder.title);
            title.setPadding(side, 0, side, dp(16));
            root.addView(title, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        if (builder.content != null) {
            TextView content = new TextView(context);
            content.setId(android.R.id.message);
            TextViewCompat.setTextAppearance(content, androidx.appcompat.R.style.TextAppearance_AppCompat_Subhead);
            content.setText(builder.content);
            content.setPadding(side, 0, side, dp(16));
            root.addView(content, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // the list and the custom view take what is left, so the buttons stay on screen
        LinearLayout.LayoutParams fill = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
        if (builder.items != null) {
            // A plain ListView with android.R.layout.simple_list_item_1 rows, so the itemView
            // given to the callback is that one-line row and not the library's own list item
            // layout.
            ListView list = new ListView(context);
            list.setId(android.R.id.list);
            list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, builder.items));
            list.setOnItemClickListener((parent, view, position, id) -> {
                if (builder.listCallback != null) {
                    builder.listCallback.onSelection(this, view, position, builder.items.get(position));
                }
                if (builder.autoDismiss) {
                    dismiss();
                }
            });
            root.addView(list, fill);
        }
        if (builder.inputCallback != null) {
            inputEditText = new EditText(context);
            inputEditText.setId(android.R.id.edit);
            if (builder.inputType != -1) {
                inputEditText.setInputType(builder.inputType);
            }
            inputEditText.setHint(builder.inputHint);
            inputEditText.setText(builder.inputPrefill);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(side, 0, side, dp(8));
            root.addView(inputEditText, lp);
        }
        if (builder.customViewRes != 0) {
            if (builder.wrapInScrollView) {
                ScrollView scroll = new ScrollView(context);
                customView = LayoutInflater.from(context).inflate(builder.customViewRes, scroll, false);
                scroll.addView(customView);
                scroll.setPadding(side, 0, side, 0);
                root.addView(scroll, fill);
            } else {
                customView = LayoutInflater.from(context).inflate(builder.customViewRes, root, false);
                root.addView(customView, fill);
            }
        }

        LinearLayout buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.HORIZONTAL);
        buttons.setGravity(Gravity.END);
        buttons.setPadding(dp(8), dp(8), dp(8), 0);
        negativeButton = addButton(buttons, android.R.id.button2, builder.negativeText);
        positiveButton = addButton(buttons, android.R.id.button1, builder.positiveText);
        if (buttons.getChildCount() > 0) {
            root.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        return root;
    }

    private Button addButton(LinearLayout bar, int id, CharSequence text) {
        if (text == null) {
            return null;
        }
        Button button = new Button(getContext(), null, androidx.appcompat.R.attr.buttonBarButtonStyle);
        button.setId(id);
        button.setText(text);
        button.setOnClickListener(this);
        bar.addView(button);
        return button;
    }

    @Override
    public void onClick(View v) {
        if (v == positiveButton) {
            if (builder.onPositiveCallback != null) {
                builder.onPositiveCallback.onClick(this, DialogAction.POSITIVE);
            }
            if (builder.inputCallback != null) {
                builder.inputCallback.onInput(this, inputEditText.getText());
            }
        } else if (v == negativeButton) {
            if (builder.onNegativeCallback != null) {
                builder.onNegativeCallback.onClick(this, DialogAction.NEGATIVE);
            }
        }
        if (builder.autoDismiss) {
            dismiss();
        }
    }

    public static class Builder {
        protected final Context context;
        protected CharSequence title;
        protected CharSequence content;
        protected List<CharSequence> items;
        protected ListCallback listCallback;
        protected CharSequence positiveText;
        protected CharSequence negativeText;
        protected SingleButtonCallback onPositiveCallback;
        protected SingleButtonCallback onNegativeCallback;
        protected boolean autoDismiss = true;
        protected boolean cancelable = true;
        protected int customViewRes;
        protected boolean wrapInScrollView;
        protected int inputType = -1;
        protected CharSequence inputHint;
        protected CharSequence inputPrefill;
        protected InputCallback inputCallback;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder title(int titleRes) {
            return title(context.getText(titleRes));
        }

        public Builder title(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder content(int contentRes) {
            return content(context.getText(contentRes));
        }

        public Builder content(CharSequence content) {
            this.content = content;
            return this;
        }

        /** The entries of a string-array resource. */
        public Builder items(int itemsRes) {
            this.items = new ArrayList<>(Arrays.asList(context.getResources().getStringArray(itemsRes)));
            return this;
        }

        /** The items as text (toString of each element). */
        public Builder items(Collection<?> collection) {
            this.items = new ArrayList<>();
            for (Object item : collection) {
                this.items.add(item.toString());
            }
            return this;
        }

        public Builder itemsCallback(ListCallback callback) {
            this.listCallback = callback;
            return this;
        }

        public Builder positiveText(int positiveRes) {
            return positiveText(context.getText(positiveRes));
        }

        public Builder positiveText(CharSequence positiveText) {
            this.positiveText = positiveText;
            return this;
        }

        public Builder negativeText(int negativeRes) {
            return negativeText(context.getText(negativeRes));
        }

        public Builder negativeText(CharSequence negativeText) {
            this.negativeText = negativeText;
            return this;
        }

        /** Read when the button is pressed, so it may also be set through getBuilder() after build(). */
        public Builder onPositive(SingleButtonCallback callback) {
            this.onPositiveCallback = callback;
            return this;
        }

        public Builder onNegative(SingleButtonCallback callback) {
            this.onNegativeCallback = callback;
            return this;
        }

        public Builder autoDismiss(boolean dismiss) {
            this.autoDismiss = dismiss;
            return this;
        }

        public Builder cancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        public Builder customView(int layoutRes, boolean wrapInScrollView) {
            this.customViewRes = layoutRes;
            this.wrapInScrollView = wrapInScrollView;
            return this;
        }

        public Builder inputType(int type) {
            this.inputType = type;
            return this;
        }

        /**
         * A text field with the given hint and prefill (0: none); the callback gets its text when the
         * positive button is pressed, empty text included.
         */
        public Builder input(int hint, int prefill, InputCallback callback) {
            this.inputHint = hint == 0 ? null : context.getText(hint);
            this.inputPrefill = prefill == 0 ? null : context.getText(prefill);
            this.inputCallback = callback;
            return this;
        }

        public MaterialDialog build() {
            return new MaterialDialog(this);
        }

        public MaterialDialog show() {
            MaterialDialog dialog = build();
            dialog.show();
            return dialog;
        }
    }
}
