package dev.alrarex.hooks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * The prerequisites of one mixin hook: which members of which target class
 * the hook names by string, and which calls or field reads its injectors
 * expect inside a target method. A spec is checked against the target's
 * class bytes before the mixin is applied.
 *
 * <p>Method descriptors may contain {@link #ANY_REFERENCE} components, which
 * fit any reference type at that position.
 */
public record HookSpec(String mixin, String target, List<Need> needs) {

    /**
     * The placeholder for one reference-typed component of a method
     * descriptor: it fits any object or array type, never a primitive.
     */
    public static final String ANY_REFERENCE = "L*;";

    public HookSpec {
        // The copy keeps later changes to the caller's list out of the spec. List.copyOf also
        // throws on a null list or a null element.
        needs = List.copyOf(needs);
    }

    public static HookSpec of(String mixin, String target, Need... needs) {
        return new HookSpec(mixin, target, List.of(needs));
    }

    /** The first unmet need, as a log-ready reason, or nothing if all hold. */
    public Optional<String> unmet(ClassNode target) {
        // Needs are checked in order and only the first unmet one is reported, so the order
        // decides which reason is logged.
        for (Need need : needs) {
            Optional<String> reason = need.unmet(target);
            if (reason.isPresent()) {
                return reason;
            }
        }
        return Optional.empty();
    }

    /** One checkable prerequisite: the reason it is unmet, or nothing. */
    public sealed interface Need permits Method, Field, Call, FieldRead {

        Optional<String> unmet(ClassNode target);
    }

    /** A method by name and descriptor, which may contain placeholders. */
    public record Method(String name, String desc) implements Need {

        public Method {
            Objects.requireNonNull(name);
            Objects.requireNonNull(desc);
        }

        @Override
        public Optional<String> unmet(ClassNode target) {
            // Collects the descriptors of same-named overloads that did not fit, for the message.
            // Example: for name bind and others [()V, (I)V], the message ends "(only bind()V,
            // bind(I)V)".
            List<String> others = new ArrayList<>();
            for (MethodNode m : target.methods) {
                if (!m.name.equals(name)) {
                    continue;
                }
                // Any one fitting overload satisfies the need.
                if (descriptorFits(desc, m.desc)) {
                    return Optional.empty();
                }
                others.add(m.desc);
            }
            return Optional.of(others.isEmpty()
                    ? "no method " + name
                    : "no method " + name + desc
                            + " (only " + name + String.join(", " + name, others) + ")");
        }
    }

    /** A field by name and exact descriptor. */
    public record Field(String name, String desc) implements Need {

        public Field {
            Objects.requireNonNull(name);
            Objects.requireNonNull(desc);
        }

        @Override
        public Optional<String> unmet(ClassNode target) {
            List<String> others = new ArrayList<>();
            for (FieldNode f : target.fields) {
                if (!f.name.equals(name)) {
                    continue;
                }
                // Field descriptors take no placeholders; only exact equality counts.
                if (f.desc.equals(desc)) {
                    return Optional.empty();
                }
                others.add(f.desc);
            }
            return Optional.of(others.isEmpty()
                    ? "no field " + name
                    : "no field " + name + " " + desc
                            + " (only " + String.join(", ", others) + ")");
        }
    }

    /** A method call site inside another method of the target class. */
    public record Call(String inMethod, String owner, String name, String desc) implements Need {

        @Override
        public Optional<String> unmet(ClassNode target) {
            // Every method named inMethod is searched, whatever its descriptor, and a call in any
            // one of them satisfies the need. Owner, name and descriptor must match exactly, with
            // the owner in slash-separated internal form.
            for (MethodNode method : target.methods) {
                if (method.name.equals(inMethod) && method.instructions != null) {
                    Iterator<AbstractInsnNode> insns = method.instructions.iterator();
                    while (insns.hasNext()) {
                        if (insns.next() instanceof MethodInsnNode call
                                && call.owner.equals(owner)
                                && call.name.equals(name)
                                && call.desc.equals(desc)) {
                            return Optional.empty();
                        }
                    }
                }
            }
            return Optional.of(inMethod + " no longer calls " + owner + "." + name + desc);
        }
    }

    /** A field read inside another method of the target class. */
    public record FieldRead(String inMethod, String owner, String name, String desc) implements Need {

        @Override
        public Optional<String> unmet(ClassNode target) {
            for (MethodNode method : target.methods) {
                if (method.name.equals(inMethod) && method.instructions != null) {
                    Iterator<AbstractInsnNode> insns = method.instructions.iterator();
                    while (insns.hasNext()) {
                        // Only GETFIELD and GETSTATIC count. A PUTFIELD or PUTSTATIC of the same
                        // field does not.
                        if (insns.next() instanceof FieldInsnNode field
                                && (field.getOpcode() == org.objectweb.asm.Opcodes.GETFIELD
                                        || field.getOpcode() == org.objectweb.asm.Opcodes.GETSTATIC)
                                && field.owner.equals(owner)
                                && field.name.equals(name)
                                && field.desc.equals(desc)) {
                            return Optional.empty();
                        }
                    }
                }
            }
            return Optional.of(inMethod + " no longer reads " + owner + "." + name + " " + desc);
        }
    }

    /**
     * Exact equality, except placeholders: a {@link #ANY_REFERENCE}
     * component fits any reference component of the actual descriptor.
     */
    static boolean descriptorFits(String spec, String actual) {
        // Without a placeholder the descriptors must be identical, and no parsing is needed.
        if (!spec.contains(ANY_REFERENCE)) {
            return spec.equals(actual);
        }
        List<String> want = descriptorParts(spec);
        List<String> have = descriptorParts(actual);
        // The sizes include the return type, so differing parameter counts never fit.
        if (want == null || have == null || want.size() != have.size()) {
            return false;
        }
        for (int i = 0; i < want.size(); i++) {
            String w = want.get(i);
            String h = have.get(i);
            // An array component counts as a reference, so L*; also fits [I.
            boolean reference = h.startsWith("L") || h.startsWith("[");
            if (!w.equals(h) && !(w.equals(ANY_REFERENCE) && reference)) {
                return false;
            }
        }
        return true;
    }

    /** The components of a method descriptor, or {@code null} if it is malformed. */
    static List<String> descriptorParts(String desc) {
        if (desc.isEmpty() || desc.charAt(0) != '(') {
            return null;
        }
        // Example: (IL*;[J)V gives [I, L*;, [J, V]. The return type is always the last part, so a
        // placeholder may stand there too.
        List<String> parts = new ArrayList<>();
        int i = 1;
        while (i < desc.length() && desc.charAt(i) != ')') {
            int end = typeEnd(desc, i);
            if (end < 0) {
                return null;
            }
            parts.add(desc.substring(i, end));
            i = end;
        }
        // No closing parenthesis.
        if (i >= desc.length()) {
            return null;
        }
        int tailEnd = typeEnd(desc, i + 1);
        // The return type must end exactly at the end of the string; any trailing character makes
        // the descriptor malformed.
        if (tailEnd != desc.length()) {
            return null;
        }
        parts.add(desc.substring(i + 1));
        return parts;
    }

    /** End exclusive of the type starting at {@code from}, or {@code -1}. */
    private static int typeEnd(String desc, int from) {
        int i = from;
        // Array dimensions prefix the element type, so [[J spans three characters.
        while (i < desc.length() && desc.charAt(i) == '[') {
            i++;
        }
        if (i >= desc.length()) {
            return -1;
        }
        if (desc.charAt(i) == 'L') {
            // The placeholder L*; parses here as an ordinary object type.
            int semicolon = desc.indexOf(';', i);
            return semicolon < 0 ? -1 : semicolon + 1;
        }
        // V is accepted with the primitives because it is the void return type.
        return "BCDFIJSZV".indexOf(desc.charAt(i)) >= 0 ? i + 1 : -1;
    }
}
