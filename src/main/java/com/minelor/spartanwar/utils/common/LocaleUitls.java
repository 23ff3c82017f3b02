/*
 * Translates language codes between three schemes: short codes sent from Lua, iOS-style codes such
 * as zh_Hans or ja that are stored as the game language, and Java codes with their Locale objects.
 * CommonUtils.setLocale passes Lua codes through getIOSLanguageCodeFromLua before saving them.
 */
package com.minelor.spartanwar.utils.common;

import com.minelor.spartanwar.GameActivity;
import com.melrevik.bravedynasty.R;

import java.util.Locale;

public class LocaleUitls {
    private static final String  TAG   = "LocaleUitls";
    private static final boolean DEBUG = false;

    /**
     * Only "zh", in any letter case, is replaced, using the R.string.language resource, so the
     * result depends on the app's resources. Every other code passes through unchanged.
     */
    public static String getIOSLanguageCodeFromJava(String languageCode) {

        if (languageCode.compareToIgnoreCase("zh") == 0) {
            languageCode = GameActivity.instance.getString(R.string.language);
        }

        return languageCode;

    }

    /**
     * Exact, case-sensitive matches only; any other code, including "EN" or "", falls back to
     * "en". Note that "cn" maps to simplified Chinese and "zh" to traditional, e.g. "po" becomes
     * "pt".
     */
    public static String getIOSLanguageCodeFromLua(String languageCode) {
        String logicLanguageCode = "en";
        if (languageCode.equals("cn")) {
            logicLanguageCode = "zh_Hans";
        } else if (languageCode.equals("zh")) {
            logicLanguageCode = "zh_Hant";
        } else if (languageCode.equals("jp")) {
            logicLanguageCode = "ja";
        } else if (languageCode.equals("ger")) {
            logicLanguageCode = "de";
        } else if (languageCode.equals("fr")) {
            logicLanguageCode = "fr";
        } else if (languageCode.equals("kr")) {
            logicLanguageCode = "ko";
        } else if (languageCode.equals("it")) {
            logicLanguageCode = "it";
        } else if (languageCode.equals("po")) {
            logicLanguageCode = "pt";
        } else if (languageCode.equals("sp")) {
            logicLanguageCode = "es";
        } else if (languageCode.equals("ru")) {
            logicLanguageCode = "ru";
        }
        return logicLanguageCode;
    }

    /**
     * Both Chinese scripts collapse to "zh", so the script cannot be recovered from the result;
     * every other code is returned unchanged.
     */
    public static String getJavaLanguageCodeFromIOS(String iosLanguageCode) {
        if (iosLanguageCode.equals("zh_Hans")) {
            iosLanguageCode = "zh";
        } else if (iosLanguageCode.equals("zh_Hant")) {
            iosLanguageCode = "zh";
        }
        return iosLanguageCode;
    }

    /**
     * Covers the codes getIOSLanguageCodeFromLua produces. "pt", "es" and "ru" get language-only
     * locales with no country, and anything else, including "en", gives Locale.US.
     */
    public static Locale getLocaleByIOSLanguageCode(String languageCode) {
        if (languageCode.equals("zh_Hans")) {
            return Locale.SIMPLIFIED_CHINESE;
        } else if (languageCode.equals("zh_Hant")) {
            return Locale.TRADITIONAL_CHINESE;
        } else if (languageCode.equals("ja")) {
            return Locale.JAPAN;
        } else if (languageCode.equals("de")) {
            return Locale.GERMANY;
        } else if (languageCode.equals("fr")) {
            return Locale.FRANCE;
        } else if (languageCode.equals("ko")) {
            return Locale.KOREA;
        } else if (languageCode.equals("it")) {
            return Locale.ITALY;
        } else if (languageCode.equals("pt")) {
            return new Locale("pt");
        } else if (languageCode.equals("es")) {
            return new Locale("es");
        } else if (languageCode.equals("ru")) {
            return new Locale("ru");
        } else {
            return Locale.US;
        }

    }

}
