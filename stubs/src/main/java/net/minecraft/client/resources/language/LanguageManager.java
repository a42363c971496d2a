// Stand-in for Minecraft's LanguageManager: the language the player chose, taken up at the next resource reload.
package net.minecraft.client.resources.language;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import net.minecraft.locale.Language;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class LanguageManager {
    /** The language every other one falls back to. */
    private static final String DEFAULT = "en_us";

    private String selected;

    public LanguageManager(String selected) {
        this.selected = selected;
    }

    public void setSelected(String code) {
        this.selected = code;
    }

    /** Makes the current language the chosen one's lang/<code>.json of every namespace, over the default language's. */
    public void onResourceManagerReload(ResourceManager resources) {
        Map<String, String> translations = new HashMap<>();
        for (String code : new LinkedHashSet<>(List.of(DEFAULT, selected))) {
            for (String namespace : resources.getNamespaces()) {
                resources.getResource(Identifier.fromNamespaceAndPath(namespace, "lang/" + code + ".json"))
                        .ifPresent(file -> read(file, translations));
            }
        }
        Language.inject(translations);
    }

    private static void read(Resource file, Map<String, String> translations) {
        try (Reader in = new InputStreamReader(file.open(), StandardCharsets.UTF_8)) {
            for (Map.Entry<String, JsonElement> entry : JsonParser.parseReader(in).getAsJsonObject().entrySet()) {
                translations.put(entry.getKey(), entry.getValue().getAsString());
            }
        } catch (IOException error) {
            throw new UncheckedIOException(error);
        }
    }
}
