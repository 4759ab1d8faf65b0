/*
 * A long title on a CustomCheckboxPreference's view wraps instead of staying on one line.
 */
package com.brasafen.adaehisongs;

import static org.junit.Assert.assertFalse;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomCheckboxPreferenceTest {
    @Test
    public void titleWraps() {
        CustomCheckboxPreference pref = new CustomCheckboxPreference(RuntimeEnvironment.getApplication());
        pref.setTitle("A long title that needs more than one line on a narrow screen");
        // A null convertView makes the preference inflate a new view for the FrameLayout parent.
        // The title is then found by android.R.id.title.
        View view = pref.getView(null, new FrameLayout(RuntimeEnvironment.getApplication()));
        TextView title = view.findViewById(android.R.id.title);
        assertFalse(title.isSingleLine());
    }
}
