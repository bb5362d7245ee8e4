package android.support.v7.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

/**
 * Stand-in for the support library's PreferenceManager: holds a fragment's current screen and
 * inflates screens from XML; the preferences are the platform's default SharedPreferences.
 */
public class PreferenceManager {
    private final Context context;
    /** The current preference screen, or null. */
    public PreferenceScreen mPreferenceScreen;

    PreferenceManager(Context context) {
        this.context = context;
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context) {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Reads a PreferenceScreen holding ListPreferences from an XML resource, adding them to root,
     * or to a new screen when root is null. Returns that screen.
     */
    public PreferenceScreen inflateFromResource(int xmlResId, PreferenceScreen root) {
        PreferenceScreen screen = root != null ? root : new PreferenceScreen();
        try (XmlResourceParser parser = context.getResources().getXml(xmlResId)) {
            AttributeSet attrs = Xml.asAttributeSet(parser);
            for (int type = parser.next(); type != XmlPullParser.END_DOCUMENT; type = parser.next()) {
                if (type != XmlPullParser.START_TAG || parser.getName().equals("PreferenceScreen")) {
                    continue;
                }
                if (!parser.getName().equals("ListPreference")) {
                    throw new InflateException("No stand-in for preference " + parser.getName());
                }
                screen.preferences.add(new ListPreference(context, attrs));
            }
        } catch (XmlPullParserException | IOException e) {
            throw new InflateException(e);
        }
        return screen;
    }
}
