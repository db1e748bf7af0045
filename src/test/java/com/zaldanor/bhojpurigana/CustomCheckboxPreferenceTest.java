/*
 * Checks under Robolectric that CustomCheckboxPreference lets a long title wrap, where the support
 * library's CheckBoxPreference keeps it to one line. bindTitle builds each preference's row by
 * hand in the same themed context, binds the preference to it and returns the title view, so both
 * classes are measured the same way.
 */
package com.zaldanor.bhojpurigana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {

    /**
     * Builds the row as a preference list would: the preference's own layout first, then its
     * widget layout inflated into the row's widget_frame. The title view is fetched only after
     * onBindViewHolder, so its max lines are whatever the preference set while binding.
     */
    private static TextView bindTitle(CheckBoxPreference pref, ContextThemeWrapper context) {
        pref.setTitle("A long preference title that needs more than one line to be read in full");
        View root = LayoutInflater.from(context).inflate(pref.getLayoutResource(), null);
        ViewGroup widgetFrame = root.findViewById(android.R.id.widget_frame);
        LayoutInflater.from(context).inflate(pref.getWidgetLayoutResource(), widgetFrame);
        pref.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(root));
        return root.findViewById(android.R.id.title);
    }

    @Test
    public void longTitleWrapsOntoSeveralLines() {
        ContextThemeWrapper context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
                android.R.style.Theme_Material_Light);
        // The preference theme overlay is laid over the Material theme before either preference is
        // created, so both read their layout attributes from the same theme.
        context.getTheme().applyStyle(android.support.v7.preference.R.style.PreferenceThemeOverlay, true);

        // the library's own checkbox keeps its title on one line; this one lets it wrap
        assertEquals(1, bindTitle(new CheckBoxPreference(context), context).getMaxLines());
        assertTrue(bindTitle(new CustomCheckboxPreference(context), context).getMaxLines() > 1);
    }
}
