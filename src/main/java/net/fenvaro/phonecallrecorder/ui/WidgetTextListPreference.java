/*
 * Shows a list preference's current value as text inside its row and lets callers overwrite that
 * text. The preference registers itself as its own change listener. Each bind captures the row's
 * value TextView, which setText then writes to, so setText does nothing before the first bind.
 */
package net.fenvaro.phonecallrecorder.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.ListPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import app.tools.phone.automatic.callrecorder.R;

public class WidgetTextListPreference extends ListPreference
        implements Preference.OnPreferenceChangeListener {
    private static final String TAG = "WidgetTextListPreference";

    private TextView widget;

    private boolean mNeedShowValue;

    public WidgetTextListPreference(Context context) {
        super(context);
        // This constructor reads no attributes, so mNeedShowValue stays false and binding never
        // fills in the value.
        setOnPreferenceChangeListener(this);
    }

    public WidgetTextListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnPreferenceChangeListener(this);
        TypedArray typedArray = context.obtainStyledAttributes(attrs,
                R.styleable.WidgetTextListPreference, 0, 0);
        // It defaults to true, so the value shows unless the layout turns it off.
        mNeedShowValue = typedArray.getBoolean(R.styleable.WidgetTextListPreference_showValue,
                true);
        typedArray.recycle();
    }

    @Override
    protected void onBindView(View view) {
        super.onBindView(view);
        // Looked up again on every bind because the row view can be replaced; it is null when the
        // layout has no prefs_value view.
        widget = (TextView) view.findViewById(R.id.prefs_value);
        if (mNeedShowValue && widget != null) {
            widget.setText(getValue());
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Accepting changes aimed at this preference lets each newly picked value be saved.
        return preference == this;
    }

    public void setText(String text) {
        if (widget != null) {
            widget.setText(text);
        }
    }

    public void setText(int resId) {
        if (widget != null) {
            widget.setText(resId);
        }
    }
}
