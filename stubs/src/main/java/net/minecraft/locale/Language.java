// Stand-in for Minecraft's Language: the current language's translations by key.
package net.minecraft.locale;

import java.util.Map;

public final class Language {
    private static volatile Language instance = new Language(Map.of());

    private final Map<String, String> translations;

    private Language(Map<String, String> translations) {
        this.translations = Map.copyOf(translations);
    }

    public static Language getInstance() {
        return instance;
    }

    /** Makes these translations the current language, as a client does once it has loaded them. */
    public static void inject(Map<String, String> translations) {
        instance = new Language(translations);
    }

    public String getOrDefault(String key) {
        return translations.getOrDefault(key, key);
    }
}
