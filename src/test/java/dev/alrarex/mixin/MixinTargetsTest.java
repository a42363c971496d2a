/*
 * Scans the mixin configs found in src/main/resources and checks how each is registered. Ordinary
 * configs must be listed either in fabric.mod.json or in the dev index, never in both. The Sodium
 * config must appear only as a string constant in the launch-hooks class. Every mixin class named
 * by a config is then read from the class path with ASM. Its @Mixin targets are resolved, and each
 * of its @Shadow, @Overwrite, @Accessor, @Invoker and injector annotations must name a field or
 * method that exists on the target. Members are matched by name and descriptor across the target
 * and the superclasses that can be loaded.
 */
package dev.alrarex.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.alrarex.dev.DevIndex;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** Every mixin config is registered, every listed mixin exists, and every member it names exists in its targets. */
class MixinTargetsTest {
    /**
     * The path is relative, so the tests must run with the project root as the working directory.
     */
    private static final Path RESOURCES = Path.of("src/main/resources");
    private static final String SODIUM_CONFIG = "alrarex.sodium.mixins.json";
    /**
     * The binary name of the class whose string constants must include the Sodium config.
     */
    private static final String LAUNCH_CONFIGS = "dev.alrarex.hooks.LaunchMixinConfigs";
    private static final String DEV_INDEX = "alrarex-dev-mixins.txt";
    /**
     * The ASM descriptor prefix for Mixin annotations. Appending a simple name and ";" gives a
     * full descriptor, such as MIXIN + "Shadow;".
     */
    private static final String MIXIN = "Lorg/spongepowered/asm/mixin/";
    /** Injector annotations (Inject, Redirect, ModifyArg, WrapOperation, ...) live in these packages. */
    private static final List<String> INJECTOR_PACKAGES = List.of(MIXIN + "injection/", "Lcom/llamalad7/mixinextras/injector/");

    @Test
    void everyConfigIsRegisteredAndEveryMixinResolvesOnItsTargets() throws IOException {
        Set<String> registered = new HashSet<>();
        // A "mixins" entry is either a plain config name or an object whose "config" field holds
        // the name.
        for (JsonElement entry : read(RESOURCES.resolve("fabric.mod.json")).getAsJsonArray("mixins")) {
            registered.add(entry.isJsonObject() ? entry.getAsJsonObject().get("config").getAsString() : entry.getAsString());
        }
        for (String config : registered) {
            assertTrue(Files.exists(RESOURCES.resolve(config)), "fabric.mod.json names a missing config " + config);
        }
        List<Path> configs;
        try (Stream<Path> files = Files.list(RESOURCES)) {
            // Only files directly in the resources directory are considered. Subdirectories are
            // not searched.
            configs = files.filter(file -> file.getFileName().toString().endsWith(".mixins.json")).toList();
        }
        assertFalse(configs.isEmpty());
        // The lines of the dev index resource, read through the test class loader.
        List<String> devConfigs = DevIndex.lines(MixinTargetsTest.class.getClassLoader(), DEV_INDEX);
        for (Path config : configs) {
            String name = config.getFileName().toString();
            if (name.equals(SODIUM_CONFIG)) {
                // Registered at pre-launch, so it must not also be in fabric.mod.json.
                assertFalse(registered.contains(name), name + " is registered twice");
                assertTrue(stringConstants(LAUNCH_CONFIGS).contains(name), LAUNCH_CONFIGS + " does not register " + name);
            } else {
                // A dev config is registered at launch in the development environment instead.
                assertTrue(registered.contains(name) != devConfigs.contains(name),
                        name + " must be named once, in fabric.mod.json or in " + DEV_INDEX);
            }
            checkConfig(read(config));
        }
    }

    /**
     * Every listed mixin name is the config's "package" joined to the entry by a dot. A missing
     * side array is skipped.
     */
    private static void checkConfig(JsonObject config) throws IOException {
        String prefix = config.get("package").getAsString();
        for (String side : List.of("mixins", "client", "server")) {
            if (!config.has(side)) continue;
            for (JsonElement mixin : config.getAsJsonArray(side)) {
                checkMixin(prefix + "." + mixin.getAsString());
            }
        }
    }

    /**
     * value holds ASM Type objects taken from class literals, and targets holds internal or dotted
     * name strings. Both are converted to dotted names, so node() can load them.
     */
    private static void checkMixin(String name) throws IOException {
        ClassNode mixin = node(name);
        assertNotNull(mixin, "missing mixin class " + name);
        AnnotationNode annotation = annotation(all(mixin.visibleAnnotations, mixin.invisibleAnnotations), MIXIN + "Mixin;");
        assertNotNull(annotation, name + " has no @Mixin");
        List<String> targets = new ArrayList<>();
        for (Object type : list(annotation, "value")) targets.add(((Type) type).getClassName());
        for (Object target : list(annotation, "targets")) targets.add(((String) target).replace('/', '.'));
        assertFalse(targets.isEmpty(), name + " names no target");
        // Each target is checked on its own, so a mixin with two targets needs every shadowed
        // member on both of them.
        for (String targetName : targets) {
            List<ClassNode> hierarchy = hierarchy(targetName);
            assertFalse(hierarchy.isEmpty(), name + ": missing target " + targetName);
            for (FieldNode field : mixin.fields) {
                if (annotation(all(field.visibleAnnotations, field.invisibleAnnotations), MIXIN + "Shadow;") != null) {
                    assertTrue(hasField(hierarchy, field.name, field.desc), name + ": no field " + field.name + " " + field.desc + " in " + targetName);
                }
            }
            for (MethodNode method : mixin.methods) {
                checkMethod(name, method, targetName, hierarchy);
            }
        }
    }

    /**
     * Each annotation kind is looked up independently, so a method carrying several annotations
     * gets every matching check.
     */
    private static void checkMethod(String mixin, MethodNode method, String targetName, List<ClassNode> hierarchy) {
        String where = mixin + "." + method.name + " on " + targetName + ": ";
        List<AnnotationNode> annotations = all(method.visibleAnnotations, method.invisibleAnnotations);
        if (annotation(annotations, MIXIN + "Shadow;") != null
                || annotation(annotations, MIXIN + "Overwrite;") != null) {
            assertTrue(hasMethod(hierarchy, method.name, method.desc), where + "no such method");
        }
        AnnotationNode accessor = annotation(annotations, MIXIN + "gen/Accessor;");
        if (accessor != null) {
            // Without an explicit value, the field name comes from the method name. getFooBar and
            // setFooBar both give fooBar, and isOpen gives open.
            String field = value(accessor, "value", strip(method.name, "get", "is", "set"));
            // A getter takes no arguments, so the field type is its return type. A setter's field
            // type is its first argument type.
            Type type = Type.getArgumentTypes(method.desc).length == 0 ? Type.getReturnType(method.desc) : Type.getArgumentTypes(method.desc)[0];
            assertTrue(hasField(hierarchy, field, type.getDescriptor()), where + "no field " + field + " " + type);
        }
        AnnotationNode invoker = annotation(annotations, MIXIN + "gen/Invoker;");
        if (invoker != null) {
            // callFoo and invokeFoo both give foo. A constructor invoker ("<init>") is accepted
            // without any lookup, because its descriptor differs from the constructor's.
            String target = value(invoker, "value", strip(method.name, "call", "invoke"));
            assertTrue(target.equals("<init>") || hasMethod(hierarchy, target, method.desc), where + "no method " + target + method.desc);
        }
        for (AnnotationNode injector : annotations) {
            // Injectors are recognised by the package of their descriptor, so new injector
            // annotations in those packages are covered without listing them.
            if (INJECTOR_PACKAGES.stream().noneMatch(injector.desc::startsWith)) continue;
            List<Object> selectors = list(injector, "method");
            for (Object selector : selectors) {
                // Selectors are matched only against the target class itself, the first node of
                // the hierarchy, and not against its superclasses.
                assertTrue(selects(hierarchy.getFirst(), (String) selector), where + "no target method " + selector);
            }
        }
    }

    /** A selector "name", "name(desc)" or "Lowner;name(desc)", with a trailing * matching any name with that prefix. */
    private static boolean selects(ClassNode target, String selector) {
        // Example: "Lfoo/Bar;render(I)V" becomes member "render(I)V", with name "render" and
        // descriptor "(I)V". "tick*" with no descriptor matches any method whose name starts with
        // "tick".
        String member = selector.startsWith("L") && selector.contains(";") ? selector.substring(selector.indexOf(';') + 1) : selector;
        int paren = member.indexOf('(');
        String name = paren < 0 ? member : member.substring(0, paren);
        String desc = paren < 0 ? null : member.substring(paren);
        for (MethodNode method : target.methods) {
            boolean nameMatches = name.endsWith("*") ? method.name.startsWith(name.substring(0, name.length() - 1)) : method.name.equals(name);
            if (nameMatches && (desc == null || desc.equals(method.desc))) return true;
        }
        return false;
    }

    /**
     * A name no longer than the prefix, such as "get" on its own, is returned unchanged. Otherwise
     * the prefix is dropped and the next character is lowercased.
     */
    private static String strip(String name, String... prefixes) {
        for (String prefix : prefixes) {
            if (name.startsWith(prefix) && name.length() > prefix.length()) {
                return Character.toLowerCase(name.charAt(prefix.length())) + name.substring(prefix.length() + 1);
            }
        }
        return name;
    }

    /**
     * Requires an exact match on both name and descriptor in any class of the hierarchy.
     */
    private static boolean hasField(List<ClassNode> hierarchy, String name, String desc) {
        return hierarchy.stream().flatMap(node -> node.fields.stream()).anyMatch(f -> f.name.equals(name) && f.desc.equals(desc));
    }

    private static boolean hasMethod(List<ClassNode> hierarchy, String name, String desc) {
        return hierarchy.stream().flatMap(node -> node.methods.stream()).anyMatch(m -> m.name.equals(name) && m.desc.equals(desc));
    }

    /** The class and its superclasses, as far as they are on the class path. */
    private static List<ClassNode> hierarchy(String name) throws IOException {
        List<ClassNode> nodes = new ArrayList<>();
        // The walk ends at a class with no superclass, or at the first superclass that cannot be
        // loaded. node() returns null in that case, so the hierarchy is cut short there.
        for (ClassNode node = node(name); node != null; node = node.superName == null ? null : node(node.superName.replace('/', '.'))) {
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * Returns null when the class file is not on the class path. Stack map frames are skipped
     * because only members, annotations and constants are read.
     */
    private static ClassNode node(String name) throws IOException {
        try (InputStream in = MixinTargetsTest.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) return null;
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, ClassReader.SKIP_FRAMES);
            return node;
        }
    }

    /**
     * Collects string constants loaded by ldc in any method, together with the constant values of
     * String fields. The test fails right away if the class cannot be loaded.
     */
    private static Set<String> stringConstants(String className) throws IOException {
        ClassNode node = node(className);
        if (node == null) fail(className + " is not on the class path");
        Set<String> strings = new HashSet<>();
        node.methods.forEach(method -> method.instructions.forEach(insn -> {
            if (insn instanceof LdcInsnNode ldc && ldc.cst instanceof String s) strings.add(s);
        }));
        node.fields.forEach(field -> {
            if (field.value instanceof String s) strings.add(s);
        });
        return strings;
    }

    /** Runtime-visible (@Shadow) and class-retained (@Mixin, injectors) annotations together. */
    private static List<AnnotationNode> all(List<AnnotationNode> visible, List<AnnotationNode> invisible) {
        List<AnnotationNode> all = new ArrayList<>();
        if (visible != null) all.addAll(visible);
        if (invisible != null) all.addAll(invisible);
        return all;
    }

    private static AnnotationNode annotation(List<AnnotationNode> annotations, String desc) {
        return annotations.stream().filter(a -> a.desc.equals(desc)).findFirst().orElse(null);
    }

    /**
     * A single annotation value is wrapped in a one-element list. A missing value gives an empty
     * list, so callers can loop over the result either way.
     */
    private static List<Object> list(AnnotationNode annotation, String key) {
        Object value = rawValue(annotation, key);
        return value instanceof List<?> values ? new ArrayList<>(values) : value == null ? List.of() : List.of(value);
    }

    /**
     * An empty string counts as unset, so the derived fallback name is used.
     */
    private static String value(AnnotationNode annotation, String key, String fallback) {
        Object value = rawValue(annotation, key);
        return value instanceof String s && !s.isEmpty() ? s : fallback;
    }

    /**
     * ASM stores annotation values as a flat list that alternates name and value, which is why the
     * loop steps by two.
     */
    private static Object rawValue(AnnotationNode annotation, String key) {
        if (annotation.values == null) return null;
        for (int i = 0; i < annotation.values.size(); i += 2) {
            if (annotation.values.get(i).equals(key)) return annotation.values.get(i + 1);
        }
        return null;
    }

    private static JsonObject read(Path file) throws IOException {
        try (Reader reader = Files.newBufferedReader(file)) {
            return new JsonParser().parse(reader).getAsJsonObject();
        }
    }
}
