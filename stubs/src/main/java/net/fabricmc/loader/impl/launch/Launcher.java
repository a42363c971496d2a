// Stand-in for Fabric Loader's launcher: reads the mods' fabric.mod.json, sets up the loader, applies the mods'
// mixins to the game's classes with sponge-mixin, runs their entrypoints in Fabric's order and starts the game.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.entrypoint.PreLaunchEntrypoint;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.service.MixinService;

public final class Launcher {
    private static final String MOD_FILE = "fabric.mod.json";
    /** A client launch's main and client entrypoints, until the game runs them. */
    private static volatile Runnable clientStart;

    private Launcher() {
    }

    /**
     * {@code server|client [--gameDir dir] [game options]}: launches the mods for that side, then runs the game's main
     * with the options that follow the side.
     */
    public static void main(String[] args) throws Throwable {
        EnvType side = EnvType.valueOf(args[0].toUpperCase(Locale.ROOT));
        String[] gameArgs = Arrays.copyOfRange(args, 1, args.length);
        int gameDir = Arrays.asList(gameArgs).indexOf("--gameDir");
        Class<?> main = launch(side, Path.of(gameDir < 0 ? "." : gameArgs[gameDir + 1]));
        Thread.currentThread().setContextClassLoader(main.getClassLoader());
        try {
            main.getMethod("main", String[].class).invoke(null, (Object) gameArgs);
        } catch (InvocationTargetException error) {
            throw error.getCause();
        }
    }

    /** The game's main class for a side. */
    private static String mainClass(EnvType side) {
        return side == EnvType.SERVER ? "net.minecraft.server.Main" : "net.minecraft.client.main.Main";
    }

    /**
     * Loads the mods on the class path, and those in the folders {@code -Dfabric.addMods} lists, for a side: the
     * loader, their mixin configs and their preLaunch entrypoints; then a server's main entrypoints, while a client's
     * main and client entrypoints wait for the game to start them ({@link #startClient}). Returns the game's main
     * class, loaded through the game's class loader.
     */
    public static Class<?> launch(EnvType side, Path gameDir) throws IOException, ReflectiveOperationException {
        ClassLoader parent = Launcher.class.getClassLoader();
        String main = mainClass(side).replace('.', '/') + ".class";
        Set<URL> roots = new LinkedHashSet<>(List.of(root(parent.getResource(main), main)));
        List<JsonObject> mods = new ArrayList<>();
        List<URL> modFiles = Collections.list(parent.getResources(MOD_FILE));
        for (String folder : System.getProperty("fabric.addMods", "").split(File.pathSeparator)) {
            if (!folder.isBlank()) modFiles.add(Path.of(folder).resolve(MOD_FILE).toUri().toURL());
        }
        for (URL file : modFiles) {
            try (Reader in = new InputStreamReader(file.openStream(), StandardCharsets.UTF_8)) {
                mods.add(JsonParser.parseReader(in).getAsJsonObject());
            }
            roots.add(root(file, MOD_FILE));
        }
        Path dir = gameDir.toAbsolutePath().normalize();
        new FabricLoader.Launch(dir, dir.resolve("config"), side, Boolean.getBoolean("fabric.development"),
                mods.stream().map(mod -> mod.get("id").getAsString()).collect(Collectors.toSet())).install();

        MixinBootstrap.init();
        LaunchMixinService service = (LaunchMixinService) MixinService.getService();
        GameClassLoader game = new GameClassLoader(roots, parent, service.transformer());
        MixinExtrasBootstrap.init();
        service.load(game);
        for (JsonObject mod : mods) {
            if (!mod.has("mixins")) continue;
            for (JsonElement config : mod.getAsJsonArray("mixins")) Mixins.addConfiguration(config.getAsString());
        }

        for (PreLaunchEntrypoint entrypoint : entrypoints(mods, "preLaunch", game, PreLaunchEntrypoint.class)) {
            entrypoint.onPreLaunch();
        }
        service.enterDefaultPhase();
        List<ModInitializer> mains = entrypoints(mods, "main", game, ModInitializer.class);
        if (side == EnvType.CLIENT) {
            List<ClientModInitializer> clients = entrypoints(mods, "client", game, ClientModInitializer.class);
            clientStart = () -> {
                mains.forEach(ModInitializer::onInitialize);
                clients.forEach(ClientModInitializer::onInitializeClient);
            };
        } else {
            mains.forEach(ModInitializer::onInitialize);
        }
        return Class.forName(mainClass(side), false, game);
    }

    /**
     * Runs a client launch's main, then client, entrypoints, once: the game calls this from Minecraft's constructor, as
     * Fabric's patch of the game does, so the mods start with the client made. Does nothing without a client launch.
     */
    public static void startClient() {
        Runnable start = clientStart;
        clientStart = null;
        if (start != null) start.run();
    }

    /** Every mod's entrypoints of one kind, made through the game's class loader, in the order of the mods. */
    private static <T> List<T> entrypoints(List<JsonObject> mods, String kind, ClassLoader game, Class<T> type)
            throws ReflectiveOperationException {
        List<T> found = new ArrayList<>();
        for (JsonObject mod : mods) {
            JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
            if (entrypoints == null || !entrypoints.has(kind)) continue;
            for (JsonElement name : entrypoints.getAsJsonArray(kind)) {
                found.add(type.cast(game.loadClass(name.getAsString()).getDeclaredConstructor().newInstance()));
            }
        }
        return found;
    }

    /** The class-path root (folder or jar) that holds a resource. */
    private static URL root(URL resource, String path) throws IOException {
        String url = resource.toString();
        return URI.create(url.substring(0, url.length() - path.length())).toURL();
    }
}
