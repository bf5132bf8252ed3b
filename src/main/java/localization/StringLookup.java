/*
 * Looks up string resources by name, switching to a configuration context when another locale is
 * requested.
 */
package localization;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

public class StringLookup {
    private final Context context;

    public StringLookup(Context context) {
        this.context = context;
    }

    /** Returns the string resource named key in locale (the current one when null), or null. */
    public String lookup(String key, String locale) {
        Context localized = context;
        if (locale != null) {
            // Copies the current configuration so that only the copy's locale changes and the base
            // context stays untouched.
            Configuration config = new Configuration(context.getResources().getConfiguration());
            config.setLocale(Locale.forLanguageTag(locale));
            localized = context.createConfigurationContext(config);
        }
        // An unknown name gives identifier 0, which becomes a null result; the package name always
        // comes from the base context.
        int id = localized.getResources().getIdentifier(key, "string", context.getPackageName());
        return id == 0 ? null : localized.getString(id);
    }
}
