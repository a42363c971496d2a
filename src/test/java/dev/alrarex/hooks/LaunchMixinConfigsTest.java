/*
 * Tests LaunchMixinConfigs.add in two cases. When the registering callback throws, add returns
 * false, every mixin of the feature is recorded as refused with a message naming the config and
 * the exception, and the feature's status becomes INCOMPLETE. When a config has no mixins, add
 * passes its name to the callback and returns true.
 */
package dev.alrarex.hooks;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LaunchMixinConfigsTest {
    @AfterEach
    void forgetTheHooks() {
        // MixinHooks keeps refusals and status in static state, so resetting after each test keeps
        // one test's refusals out of the next.
        MixinHooks.resetForTests();
    }

    @Test
    void aConfigThatCannotRegisterRecordsItsMixinsAsRefusedAndTheFeatureStaysOff() {
        MixinHooks.Feature sodium = MixinHooks.Feature.SODIUM_REFINEMENT;

        // The callback throws, so add has to catch the exception and answer false rather than let
        // it escape the call.
        assertFalse(LaunchMixinConfigs.add(LaunchMixinConfigs.SODIUM_CONFIG, sodium.mixins(), config -> {
            throw new IllegalArgumentException("no mixin environment");
        }));

        Map<String, String> refusals = MixinHooks.refusals(sodium);
        assertEquals(sodium.mixins(), refusals.keySet());
        assertEquals("its mixin config alrarex.sodium.mixins.json could not be registered"
                + " (java.lang.IllegalArgumentException: no mixin environment)", refusals.get("SodiumRefinementMixin"));
        assertEquals(MixinHooks.Status.INCOMPLETE, MixinHooks.status(sodium));

        List<String> registered = new ArrayList<>();
        // An empty mixin set has nothing that could be refused, and the name reaches the callback
        // exactly once.
        assertTrue(LaunchMixinConfigs.add("alrarex.dev.mixins.json", Set.of(), registered::add));
        assertEquals(List.of("alrarex.dev.mixins.json"), registered);
    }
}
