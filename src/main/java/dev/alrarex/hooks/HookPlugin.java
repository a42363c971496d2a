package dev.alrarex.hooks;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.objectweb.asm.tree.ClassNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.spongepowered.asm.mixin.extensibility.IMixinConfigPlugin;
import org.spongepowered.asm.mixin.extensibility.IMixinInfo;
import org.spongepowered.asm.service.MixinService;

/**
 * The decision logic shared by every mixin-hook plugin.
 *
 * <p>{@code shouldApplyMixin} is consulted before each mixin of the config it
 * governs: returning {@code false} <b>drops</b> that mixin, and the refusal is
 * recorded in {@link MixinHooks} so the feature that needs it stays off. The
 * decision is made from the <em>untransformed</em> target class, read through
 * Mixin's bytecode provider.
 *
 * <p><b>Atomic features.</b> An {@link #atomic()} plugin treats its specs as
 * one feature: either every prerequisite holds and every hook may apply, or
 * none does. {@link SodiumMixinPlugin} is such a plugin.
 */
public abstract class HookPlugin implements IMixinConfigPlugin {

    private static final Logger LOGGER = LoggerFactory.getLogger("alrarex");

    /** Whether the hooked feature is available at all in this environment. */
    protected abstract boolean enabled();

    /** The prerequisites of the hooks this plugin governs. */
    protected abstract List<HookSpec> specs();

    /** Whether one unmet hook turns off every hook of this plugin. */
    protected boolean atomic() {
        return false;
    }

    /** Called once from {@code onLoad} with the result of {@link #enabled()}. */
    protected void loaded(boolean enabled) {
    }

    /**
     * The pure decision: the unmet-prerequisite reason of every refused
     * mixin, in registration order. Atomic: if any hook is unmet, every
     * spec's mixin is refused.
     *
     * @param specs   the governed specs
     * @param loader  loads a target class by name; {@code null} means the
     *                class was not found
     * @param atomic  whether one unmet hook refuses all of them
     */
    static Map<String, String> evaluate(List<HookSpec> specs, Function<String, ClassNode> loader,
            boolean atomic) {
        // Several specs may share a target, and each target is read once per call. computeIfAbsent
        // stores no null, so a missing class is read again for every spec that names it.
        Map<String, ClassNode> classes = new HashMap<>();
        // Insertion order makes the first refusal the one quoted to the other mixins when atomic.
        Map<String, String> refused = new LinkedHashMap<>();
        for (HookSpec spec : specs) {
            ClassNode target = classes.computeIfAbsent(spec.target(), loader);
            Optional<String> reason = target == null
                    ? Optional.of("target class " + spec.target() + " not found")
                    : spec.unmet(target).map(why -> spec.target() + ": " + why);
            // If two specs name the same mixin, a later unmet reason replaces the earlier one.
            reason.ifPresent(why -> refused.put(spec.mixin(), why));
        }
        if (atomic && !refused.isEmpty()) {
            String first = refused.values().iterator().next();
            for (HookSpec spec : specs) {
                // putIfAbsent keeps each failed mixin's own reason; only the mixins that passed
                // get the shared reason.
                refused.putIfAbsent(spec.mixin(),
                        "another hook of the same feature is off (" + first + ")");
            }
        }
        return refused;
    }

    /**
     * The untransformed target, as Mixin's bytecode provider reads it.
     * Protected so a subclass can supply it differently.
     */
    protected ClassNode untransformedTarget(String target) {
        return untransformed(target);
    }

    private static ClassNode untransformed(String target) {
        try {
            // The false argument reads the class without running transformers, so edits from other
            // mixins do not affect the check.
            return MixinService.getService().getBytecodeProvider().getClassNode(target, false);
        } catch (ClassNotFoundException | IOException | RuntimeException error) {
            // an unreadable class counts as not found
            return null;
        }
    }

    private boolean enabled;
    private boolean allChecked;
    private final Set<String> checked = new HashSet<>();
    private final Map<String, String> refusals = new HashMap<>();

    @Override
    public void onLoad(String mixinPackage) {
        enabled = enabled();
        loaded(enabled);
    }

    @Override
    public String getRefMapperConfig() {
        return null;
    }

    @Override
    public synchronized boolean shouldApplyMixin(String targetClassName, String mixinClassName) {
        // A disabled plugin drops every mixin without recording a refusal or an admission, so
        // MixinHooks reports them as not registered.
        if (!enabled) {
            return false;
        }
        // Specs and the registry both name mixins by simple class name.
        String name = MixinHooks.simple(mixinClassName);
        // Stays empty on repeat calls, so the recording and warning below run only on the call
        // that evaluated.
        Map<String, String> fresh = Map.of();
        if (atomic()) {
            // one feature: evaluate the whole plugin once, on first encounter
            if (!allChecked) {
                // Set before evaluating, so the plugin is evaluated at most once, even if
                // evaluation throws.
                allChecked = true;
                fresh = evaluate(specs(), this::untransformedTarget, true);
            }
        } else if (checked.add(name)) {
            List<HookSpec> mine = specs().stream()
                    .filter(spec -> spec.mixin().equals(name))
                    .toList();
            if (!mine.isEmpty()) {
                fresh = evaluate(mine, this::untransformedTarget, false);
            }
        }
        refusals.putAll(fresh);
        fresh.forEach(MixinHooks::refused);
        if (atomic() && !fresh.isEmpty()) {
            LOGGER.warn("{} hooks of this mixin config are off together; "
                    + "the feature that needs them stays off", fresh.size());
        }
        // Checked on every call, so a refused mixin stays refused for every later target.
        if (refusals.containsKey(name)) {
            return false;
        }
        // For a mixin with several targets, MixinHooks keeps only the last admitted one.
        MixinHooks.admitted(mixinClassName, targetClassName);
        return true;
    }

    @Override
    public void acceptTargets(Set<String> myTargets, Set<String> otherTargets) {
    }

    @Override
    public List<String> getMixins() {
        return null;
    }

    @Override
    public void preApply(String targetClassName, ClassNode targetClass,
            String mixinClassName, IMixinInfo mixinInfo) {
    }

    @Override
    public void postApply(String targetClassName, ClassNode targetClass,
            String mixinClassName, IMixinInfo mixinInfo) {
        // admission is not application; only this callback shows the mixin was applied
        MixinHooks.applied(mixinClassName);
    }
}
