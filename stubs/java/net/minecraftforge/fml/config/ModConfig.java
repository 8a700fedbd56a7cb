/*
 * Stand-in for the host's (Forge's) mod config. It holds only what the mod and the server
 * stand-in call, and is backed by night-config. Not Forge's code.
 */
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.common.ForgeConfigSpec;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** One registered config: a spec tied to a TOML file name in the config folder. */
public final class ModConfig {
    private static final Logger LOGGER = LoggerFactory.getLogger("ForgeConfigSpec");

    public enum Type { COMMON, CLIENT, SERVER }

    private final ForgeConfigSpec spec;
    private final String fileName;

    public ModConfig(ForgeConfigSpec spec, String fileName) {
        this.spec = spec;
        this.fileName = fileName;
    }

    public ForgeConfigSpec getSpec() {
        return spec;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * Reads configDir/fileName and makes it the spec's current values. A missing file is first
     * written with every key at its default. An existing file is never rewritten. When the file
     * cannot be read or parsed, the problem is logged and the previous values stay.
     */
    public void load(Path configDir) {
        Path file = configDir.resolve(fileName);
        if (Files.notExists(file)) {
            try {
                writeDefaults(file);
            } catch (IOException e) {
                LOGGER.error("Could not write default config {}", file, e);
                return;
            }
        }
        CommentedConfig parsed;
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            parsed = new TomlParser().parse(reader);
        } catch (IOException | ParsingException e) {
            LOGGER.error("Could not read config {}; keeping the previous values", file, e);
            return;
        }
        spec.setConfig(parsed);
    }

    private void writeDefaults(Path file) throws IOException {
        String text = new TomlWriter().writeToString(spec.createDefaultConfig());
        Files.createDirectories(file.toAbsolutePath().getParent());
        Files.writeString(file, text, StandardCharsets.UTF_8);
        LOGGER.info("Wrote default config {}", file);
    }
}
