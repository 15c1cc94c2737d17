/*
 * Tests SettingsActivity: its version label, the flag buttons built from the supported_languages
 * array, and the language switch. Switching stores the language, finishes with RESULT_OK and the
 * new language, and starts a new Settings activity that shows French labels and a French contact
 * mail body. The legal notice and conditions buttons each start InformationActivity with a flag
 * choosing which pictures it shows. App singletons are cleared before and after each test.
 * Finishing records the result at finish time, as a caller would receive it.
 */
package com.bririnex.quicksat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bririnex.quicksat.utils.AppPreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() throws Exception {
        TestSupport.resetApp();
    }

    /** A test that keeps the singletons of the one before must not get its language. */
    @After
    public void tearDown() throws Exception {
        TestSupport.resetApp();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Settings as its caller sees it: the result is what it holds when it finishes. */
    public static class Finishing extends SettingsActivity {
        /**
         * Result code and language extra captured in finish, before the activity is torn down.
         */
        int code;
        String language;

        @Override
        public void finish() {
            code = shadowOf(this).getResultCode();
            // The language comes back under the key that CahorsVisiosatActivity defines.
            language = shadowOf(this).getResultIntent().getStringExtra(CahorsVisiosatActivity.KEY_LANGUAGE_CHANGED);
            super.finish();
        }
    }

    @Test
    public void versionAndFlagsAndLanguageSwitch() throws Exception {
        Finishing settings = Robolectric.buildActivity(Finishing.class).setup().get();
        // The label must show the installed package's own versionName, which cannot be empty.
        String versionName = settings.getPackageManager().getPackageInfo(settings.getPackageName(), 0).versionName;
        assertFalse(versionName.isEmpty());
        assertEquals("Version " + versionName, text(settings, R.id.appVersionTxt));
        assertEquals("Legal notice", text(settings, R.id.btnLegalSettings));

        ViewGroup flags = (ViewGroup) settings.findViewById(R.id.languagesBtnsContainer);
        String[] languages = settings.getResources().getStringArray(R.array.supported_languages);
        assertEquals(languages.length, flags.getChildCount());
        for (int i = 0; i < languages.length; i++) {
            Button flag = (Button) flags.getChildAt(i);
            // Each flag's view id is the drawable named "<code>_flag", found by reflection: "fr"
            // gives R.drawable.fr_flag.
            assertEquals(R.drawable.class.getField(languages[i] + "_flag").getInt(null), flag.getId());
            // Only the English flag, the language in use after the reset, is disabled.
            assertEquals(!languages[i].equals("en"), flag.isEnabled());
        }

        // Because the flag's view id is its drawable id, R.drawable.fr_flag locates the French
        // button.
        flags.findViewById(R.drawable.fr_flag).performClick();
        assertEquals("fr", AppPreferenceManager.getInstance(settings).getAppLanguage());
        assertTrue(settings.isFinishing());
        assertEquals(Activity.RESULT_OK, settings.code);
        assertEquals("fr", settings.language);

        // The activity started after the switch is built from its own intent so its labels can be
        // read.
        Intent again = shadowOf(settings).getNextStartedActivity();
        SettingsActivity recreated = Robolectric.buildActivity(SettingsActivity.class, again).setup().get();
        assertEquals("Mentions légales", text(recreated, R.id.btnLegalSettings));

        // The contact mail's body is the asset of the app language, now French.
        recreated.findViewById(R.id.btnContactSettings).performClick();
        Intent chooser = shadowOf(recreated).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the actual send intent in EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(recreated.getString(R.string.MAIL_CONTACT), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
        // The body is passed as the failure message, so a mismatch prints it; no "<p>" must
        // survive in the text.
        assertTrue(body, body.startsWith("Bonjour,"));
        assertFalse(body, body.contains("<p>"));
    }

    /** Clicks a Settings button and opens the information screen it starts. */
    private static InformationActivity information(int button, boolean cgu) {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.findViewById(button).performClick();
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(InformationActivity.class.getName(), intent.getComponent().getClassName());
        // The default is the opposite of the expected value, so a missing extra fails in either
        // case.
        assertEquals(cgu, intent.getBooleanExtra(InformationActivity.KEY_SHOW_CGU, !cgu));
        return Robolectric.buildActivity(InformationActivity.class, intent).setup().get();
    }

    private static boolean shows(Activity activity, int picture) {
        // A picture counts as shown when its ImageView holds a drawable.
        return ((ImageView) activity.findViewById(picture)).getDrawable() != null;
    }

    @Test
    public void legalMentionsAndConditionsOpenTheirPictures() {
        InformationActivity legal = information(R.id.btnLegalSettings, false);
        assertEquals(legal.getString(R.string.settings_legal_mentions), text(legal, R.id.legalviewTxt));
        // The legal notice shows only its first picture.
        assertTrue(shows(legal, R.id.mlegalImageView));
        assertFalse(shows(legal, R.id.mlegalImageView2));
        legal.findViewById(R.id.legalbackBtn).performClick();
        assertTrue(legal.isFinishing());

        InformationActivity cgu = information(R.id.btnUseSettings, true);
        assertEquals(cgu.getString(R.string.settings_use_conditions), text(cgu, R.id.legalviewTxt));
        // The conditions of use show all four pictures.
        for (int picture : new int[] {R.id.mlegalImageView, R.id.mlegalImageView2, R.id.mlegalImageView3,
                R.id.mlegalImageView4}) {
            assertTrue(shows(cgu, picture));
        }
    }
}
