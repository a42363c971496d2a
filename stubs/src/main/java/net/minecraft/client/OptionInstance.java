// Stand-in for Minecraft's OptionInstance: one setting with its caption, allowed values and the widget that edits it; the
// stand-in draws no tooltips, so the option's is not kept.
package net.minecraft.client;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public final class OptionInstance<T> {
    private static final Enum<Boolean> BOOLEAN_VALUES =
            new Enum<>(List.of(Boolean.TRUE, Boolean.FALSE), Codec.STRING.xmap(Boolean::valueOf, String::valueOf));

    private final Component caption;
    private final CaptionBasedToString<T> toString;
    private final ValueSet<T> values;
    private final Consumer<T> onValueUpdate;
    private T value;

    public OptionInstance(String captionKey, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString,
            ValueSet<T> values, T initialValue, Consumer<T> onValueUpdate) {
        this.caption = Component.translatable(captionKey);
        this.toString = toString;
        this.values = values;
        this.onValueUpdate = onValueUpdate;
        this.value = initialValue;
    }

    public static OptionInstance<Boolean> createBoolean(String captionKey, TooltipSupplier<Boolean> tooltip,
            boolean initialValue, Consumer<Boolean> onValueUpdate) {
        return new OptionInstance<>(captionKey, tooltip,
                (caption, v) -> Options.genericValueLabel(caption, Component.translatable(v ? "options.on" : "options.off")),
                BOOLEAN_VALUES, initialValue, onValueUpdate);
    }

    /** The same tooltip whatever the value. */
    public static <T> TooltipSupplier<T> cachedConstantTooltip(Component message) {
        Tooltip tooltip = Tooltip.create(message);
        return value -> tooltip;
    }

    public T get() {
        return value;
    }

    /** Takes a value the value set accepts; a change reaches the listener. */
    public void set(T next) {
        T valid = values.validateValue(next).orElse(value);
        if (!Objects.equals(value, valid)) {
            value = valid;
            onValueUpdate.accept(valid);
        }
    }

    /** The widget that edits this option: a slider over a sliderable value set, else a cycle button. */
    public AbstractWidget createButton(Options options, int x, int y, int width) {
        return values instanceof SliderableValueSet<T> slider
                ? new OptionInstanceSliderButton<>(x, y, width, 20, this, slider)
                : new CycleButton<>(x, y, width, 20, ((Enum<T>) values).values(), value,
                        v -> toString.toString(caption, v), (button, v) -> set(v));
    }

    @FunctionalInterface
    public interface TooltipSupplier<T> {
        Tooltip apply(T value);
    }

    @FunctionalInterface
    public interface CaptionBasedToString<T> {
        Component toString(Component caption, T value);
    }

    /** The values an option may take: an invalid one is refused. */
    @FunctionalInterface
    public interface ValueSet<T> {
        Optional<T> validateValue(T value);
    }

    /** Values placed along a slider. */
    public interface SliderableValueSet<T> extends ValueSet<T> {
        double toSliderValue(T value);

        T fromSliderValue(double slider);

        Optional<T> next(T current);

        Optional<T> previous(T current);

        /** False: the value is applied when the slider is released. */
        default boolean applyValueImmediately() {
            return true;
        }
    }

    /** A fixed list of values, stepped through in order. */
    public record Enum<T>(List<T> values, Codec<T> codec) implements ValueSet<T> {
        @Override
        public Optional<T> validateValue(T value) {
            return values.contains(value) ? Optional.of(value) : Optional.empty();
        }
    }

    /** The whole numbers from min to max inclusive. */
    public record IntRange(int minInclusive, int maxInclusive) implements SliderableValueSet<Integer> {
        @Override
        public Optional<Integer> validateValue(Integer value) {
            return value >= minInclusive && value <= maxInclusive ? Optional.of(value) : Optional.empty();
        }

        @Override
        public double toSliderValue(Integer value) {
            return maxInclusive == minInclusive ? 0.0 : (value - minInclusive) / (double) (maxInclusive - minInclusive);
        }

        @Override
        public Integer fromSliderValue(double slider) {
            return (int) Math.round(minInclusive + slider * (maxInclusive - minInclusive));
        }

        @Override
        public Optional<Integer> next(Integer current) {
            return Optional.of(Math.min(current + 1, maxInclusive));
        }

        @Override
        public Optional<Integer> previous(Integer current) {
            return Optional.of(Math.max(current - 1, minInclusive));
        }
    }

    /** The slider an option over a sliderable value set gets; its message is the caption with the value. */
    public static final class OptionInstanceSliderButton<N> extends AbstractSliderButton {
        private final OptionInstance<N> instance;
        private final SliderableValueSet<N> values;

        OptionInstanceSliderButton(int x, int y, int width, int height, OptionInstance<N> instance, SliderableValueSet<N> values) {
            super(x, y, width, height, Component.empty(), values.toSliderValue(instance.get()));
            this.instance = instance;
            this.values = values;
            updateMessage();
        }

        @Override
        protected void updateMessage() {
            setMessage(instance.toString.toString(instance.caption, values.fromSliderValue(value)));
        }

        @Override
        protected void applyValue() {
            if (values.applyValueImmediately()) instance.set(values.fromSliderValue(value));
        }

        @Override
        public void onRelease(MouseButtonEvent event) {
            if (!values.applyValueImmediately()) instance.set(values.fromSliderValue(value));
        }
    }
}
