/*
 * Edits an integer with a seek bar in a dialog, showing the number and a suffix above the bar. The
 * constructor reads the dialog message, suffix, default and maximum from android-namespace XML
 * attributes. onSetInitialValue and onCreateDialogView take progress from the stored value, and
 * each slider change is persisted and reported to the change listener at once rather than when the
 * dialog closes.
 */
package com.lanvarel.window.photoframe;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

public class SeekBarPreference extends DialogPreference implements SeekBar.OnSeekBarChangeListener
{

    private Context context;
    private String dialogMessage, suffix;
    private int defaultValue, maxValue;
    private TextView valueView;
    private SeekBar seekBar;
    private TextView messageView;
    private int progress = 0;

    public SeekBarPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        this.context = context;
        // getAttributeResourceValue returns 0 when the attribute is absent, and getString(0)
        // throws, so dialogMessage and text must be given as string resource references.
        dialogMessage = context.getString(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "dialogMessage", 0));
        suffix = context.getString(attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "text", 0));
        defaultValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "defaultValue", 0);
        // The maximum defaults to 100 and the default value to 0 when the attributes are absent.
        maxValue = attrs.getAttributeIntValue("http://schemas.android.com/apk/res/android", "max", 100);
    }

    @Override
    protected void onBindDialogView(View view)
    {
        super.onBindDialogView(view);
        // The framework builds the view in onCreateDialogView before binding it, so seekBar exists
        // here; max and progress are applied again on each bind.
        seekBar.setMax(maxValue);
        seekBar.setProgress(progress);
    }

    @Override
    protected View onCreateDialogView()
    {
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(6, 6, 6, 6);

        messageView = new TextView(context);
        if (dialogMessage != null) messageView.setText(dialogMessage);
        layout.addView(messageView);

        valueView = new TextView(context);
        valueView.setGravity(Gravity.CENTER_HORIZONTAL);
        valueView.setTextSize(32);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.addView(valueView, params);

        seekBar = new SeekBar(context);
        seekBar.setOnSeekBarChangeListener(this);
        layout.addView(seekBar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        // Reads the stored value each time the dialog is built, falling back to the XML default.
        if (shouldPersist()) progress = getPersistedInt(defaultValue);
        seekBar.setMax(maxValue);
        seekBar.setProgress(progress);

        return layout;
    }

    public void onProgressChanged(SeekBar seek, int newValue, boolean fromTouch)
    {
        String t = String.valueOf(newValue);
        valueView.setText(suffix == null ? t : t.concat(suffix));
        // Stored while the slider moves, so cancelling the dialog keeps the last value.
        if (shouldPersist()) persistInt(newValue);
        // The listener's answer is not checked; the value has already been persisted.
        callChangeListener(new Integer(newValue));
    }

    public void onStartTrackingTouch(SeekBar seek)
    {
    }

    public void onStopTrackingTouch(SeekBar seek)
    {
    }

    protected void onSetInitialValue(boolean restore, Object defaultValue)
    {
        super.onSetInitialValue(restore, defaultValue);
        // When restoring, the persisted value is used, or 0 when persistence is off; otherwise the
        // supplied default object is unboxed as an Integer.
        if (restore)
            progress = shouldPersist() ? getPersistedInt(this.defaultValue) : 0;
        else
            progress = (Integer) defaultValue;
    }
}
