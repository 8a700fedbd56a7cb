/*
 * Stand-in for Forge 47 (the host): only what Weather Tracker and the server stand-in call. Not
 * Forge's code.
 */
package net.minecraftforge.fml;

import java.util.function.BiPredicate;
import java.util.function.Supplier;

/** A mod's answer to the loader on some question. */
public interface IExtensionPoint<T> {

    /** The version string shown to the other side, and the test of the other side's version. */
    record DisplayTest(Supplier<String> suggestedValue, BiPredicate<String, Boolean> remoteVersionTest)
            implements IExtensionPoint<DisplayTest> {
    }
}
