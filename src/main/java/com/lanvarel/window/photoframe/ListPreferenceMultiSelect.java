/*
 * Extends ListPreference so that several entries can be checked, storing the choice as the checked
 * entry values joined with semicolons. Before the dialog opens, restoreChecked splits the stored
 * value and marks matching positions in checkedStates, and that same array is handed to the
 * multi-choice list. On a positive close the checked positions are joined back into a string and
 * saved if the change listener accepts it.
 */
package com.lanvarel.window.photoframe;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

public class ListPreferenceMultiSelect extends ListPreference
{
    /**
     * Sized from the entries known when the object is built; setEntries replaces it whenever the
     * entries change, since positions must line up with the entry arrays.
     */
    boolean[] checkedStates = new boolean[getEntries().length];

    public ListPreferenceMultiSelect(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    private void restoreChecked()
    {
        CharSequence[] values = getEntryValues();
        java.util.Arrays.fill(checkedStates, false);
        // A stored value of "a;c" gives ["a", "c"]; a null or empty value leaves every box
        // unchecked.
        String[] splits = (getValue() == null || "".equals(getValue()) ? null : getValue().split(";"));

        if (splits != null)
        {
            for (String val : splits)
            {
                val = val.trim();
                for (int i = 0; i < values.length; i++)
                {
                    CharSequence entry = values[i];
                    // Only the first entry value equal to the trimmed piece is checked; pieces
                    // that match no entry value are ignored.
                    if (entry.equals(val))
                    {
                        checkedStates[i] = true;
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onDialogClosed(boolean positiveResult)
    {
        CharSequence[] entryValues = getEntryValues();
        if (positiveResult && entryValues != null)
        {
            StringBuffer val = new StringBuffer();

            for (int i = 0; i < entryValues.length; i++)
            {
                if (checkedStates[i])
                {
                    String entry = entryValues[i].toString();
                    val.append(entry).append(";");
                }
            }

            // The listener sees the buffer still ending in a semicolon, for example "a;c;" when a
            // and c are checked, while the saved value is "a;c".
            if (callChangeListener(val))
            {
                //try removing the last ;char
                String value = val.toString();
                if (value.length() > 0)
                {
                    // Strips the trailing separator; with nothing checked the value stays empty.
                    value = value.substring(0, value.length() - 1);
                }
                setValue(value);
            }
        }
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder)
    {
        CharSequence[] entries = getEntries();
        CharSequence[] entryValues = getEntryValues();

        // Both arrays are indexed by the same position as checkedStates, so their lengths must
        // match.
        if (entries == null || entryValues == null || entries.length != entryValues.length)
        {
            throw new IllegalStateException("ListPreference requires an entries array and an entryValues array which are both the same length");
        }

        restoreChecked();
        builder.setMultiChoiceItems(entries, checkedStates, new MultiChoiceListener(this));
    }

    public void setEntries(CharSequence[] entries)
    {
        super.setEntries(entries);
        // Replacing the entries clears every check mark.
        checkedStates = new boolean[entries.length];
    }
}
