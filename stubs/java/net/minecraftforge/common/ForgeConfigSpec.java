/*
 * Stand-in for the host's (Forge's) config spec. It holds only what the mod and the server
 * stand-in call, and is backed by night-config. Not Forge's code.
 */
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * A set of keys, each with its path (section.key), comment, default and allowed range or values.
 * Values are read live from the config last handed to {@link #setConfig}; before that, and for any
 * key that is missing, of the wrong type or out of range, the default is returned.
 */
public final class ForgeConfigSpec {
    /** Every defined key in definition order. */
    private final List<ConfigValue<?>> values = new ArrayList<>();
    /** Comments given to push(), by section path, in push order. */
    private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
    /** The loaded config, or null before the first load. Swapped as one reference. */
    private volatile UnmodifiableConfig config;

    private ForgeConfigSpec() {
    }

    /** Makes the given config (usually parsed from the TOML file) the source of every get(). */
    public void setConfig(UnmodifiableConfig config) {
        this.config = config;
    }

    /**
     * A config holding every key at its default, in its section, with the comments, range and
     * allowed-values lines attached as TOML comments. Used to write a missing file.
     */
    public CommentedConfig createDefaultConfig() {
        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        for (Map.Entry<List<String>, String> section : sectionComments.entrySet()) {
            ensureSection(out, section.getKey());
            if (section.getValue() != null) {
                out.setComment(section.getKey(), section.getValue());
            }
        }
        for (ConfigValue<?> value : values) {
            ensureSection(out, value.path.subList(0, value.path.size() - 1));
            out.set(value.path, value.defaultFileValue());
            String comment = value.fullComment();
            if (comment != null) {
                out.setComment(value.path, comment);
            }
        }
        return out;
    }

    /** Creates the tables along the path, keeping insertion order, so sections appear as pushed. */
    private static void ensureSection(CommentedConfig root, List<String> path) {
        for (int i = 1; i <= path.size(); i++) {
            List<String> sub = path.subList(0, i);
            if (!(root.get(sub) instanceof UnmodifiableConfig)) {
                root.set(sub, root.createSubConfig());
            }
        }
    }

    /** Collects sections and keys; {@link #build()} hands out the finished spec. */
    public static final class Builder {
        private final ForgeConfigSpec spec = new ForgeConfigSpec();
        private final List<String> currentPath = new ArrayList<>();
        private String pendingComment;

        /** Comment for the next push or define. Each argument is one comment line. */
        public Builder comment(String... lines) {
            pendingComment = String.join("\n", lines);
            return this;
        }

        /** Opens a section (TOML table) for the following defines until the matching pop. */
        public Builder push(String section) {
            currentPath.add(section);
            List<String> path = List.copyOf(currentPath);
            String comment = takeComment();
            if (comment != null || !spec.sectionComments.containsKey(path)) {
                spec.sectionComments.put(path, comment);
            }
            return this;
        }

        /** Closes the section opened by the last push. */
        public Builder pop() {
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public <T> ConfigValue<T> define(String key, T defaultValue) {
            return add(new ConfigValue<>(path(key), takeComment(), defaultValue));
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(new BooleanValue(path(key), takeComment(), defaultValue));
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            return add(new IntValue(path(key), takeComment(), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) {
            return add(new DoubleValue(path(key), takeComment(), defaultValue, min, max));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String key, E defaultValue) {
            return add(new EnumValue<>(path(key), takeComment(), defaultValue));
        }

        public ForgeConfigSpec build() {
            return spec;
        }

        private List<String> path(String key) {
            List<String> path = new ArrayList<>(currentPath);
            path.add(key);
            return List.copyOf(path);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            ConfigValue<?> added = value;
            added.spec = spec;
            spec.values.add(added);
            return value;
        }

        private String takeComment() {
            String comment = pendingComment;
            pendingComment = null;
            return comment;
        }
    }

    /** One key of the spec. {@link #get()} reads the loaded config each time it is called. */
    public static class ConfigValue<T> {
        private final List<String> path;
        private final String comment;
        private final T defaultValue;
        private ForgeConfigSpec spec;

        ConfigValue(List<String> path, String comment, T defaultValue) {
            this.path = path;
            this.comment = comment;
            this.defaultValue = defaultValue;
        }

        /** The loaded value, or the default when no file is loaded or the stored value is unusable. */
        public T get() {
            UnmodifiableConfig loaded = spec.config;
            if (loaded == null) {
                return defaultValue;
            }
            Object raw = loaded.get(path);
            T value = raw == null ? null : convert(raw);
            return value == null ? defaultValue : value;
        }

        /** The stored value as T, or null when it has the wrong type or is not allowed. */
        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return defaultValue.getClass().isInstance(raw) ? (T) raw : null;
        }

        /** How a value is stored in the file. */
        Object toFileValue(T value) {
            return value;
        }

        private Object defaultFileValue() {
            return toFileValue(defaultValue);
        }

        /** Extra comment line describing what is allowed, or null. */
        String constraintLine() {
            return null;
        }

        private String fullComment() {
            String extra = constraintLine();
            if (extra == null) {
                return comment;
            }
            return comment == null ? extra : comment + "\n" + extra;
        }
    }

    public static final class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, String comment, boolean defaultValue) {
            super(path, comment, defaultValue);
        }
    }

    /** An int key; accepts any integral number in [min, max]. */
    public static final class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, String comment, int defaultValue, int min, int max) {
            super(path, comment, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Integer convert(Object raw) {
            if (!(raw instanceof Integer || raw instanceof Long || raw instanceof Short || raw instanceof Byte)) {
                return null;
            }
            long v = ((Number) raw).longValue();
            return v >= min && v <= max ? (int) v : null;
        }

        @Override
        String constraintLine() {
            return "Range: " + min + " ~ " + max;
        }
    }

    /** A double key; accepts any number in [min, max]. */
    public static final class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, String comment, double defaultValue, double min, double max) {
            super(path, comment, defaultValue);
            this.min = min;
            this.max = max;
        }

        @Override
        Double convert(Object raw) {
            if (!(raw instanceof Number)) {
                return null;
            }
            double v = ((Number) raw).doubleValue();
            // NaN fails both comparisons and so falls back to the default.
            return v >= min && v <= max ? v : null;
        }

        @Override
        String constraintLine() {
            return "Range: " + min + " ~ " + max;
        }
    }

    /** An enum key, stored in the file as the constant's name. */
    public static final class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        private final Class<E> type;

        EnumValue(List<String> path, String comment, E defaultValue) {
            super(path, comment, defaultValue);
            this.type = defaultValue.getDeclaringClass();
        }

        @Override
        E convert(Object raw) {
            if (type.isInstance(raw)) {
                return type.cast(raw);
            }
            if (raw instanceof String name) {
                for (E constant : type.getEnumConstants()) {
                    if (constant.name().equals(name)) {
                        return constant;
                    }
                }
            }
            return null;
        }

        @Override
        Object toFileValue(E value) {
            return value.name();
        }

        @Override
        String constraintLine() {
            return "Allowed Values: " + Arrays.stream(type.getEnumConstants())
                    .map(Enum::name)
                    .collect(Collectors.joining(", "));
        }
    }
}
