/*
 * Wraps an Adventure text component behind ComponentWrapper so it can be serialized to JSON or
 * transformed. Each transforming method builds a new wrapper around a derived component instead of
 * altering this one, and localized skips the work when server-side translations are off.
 */
package xyz.xenondevs.inventoryaccess.component;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import org.jetbrains.annotations.NotNull;

import xyz.xenondevs.inventoryaccess.component.i18n.AdventureComponentLocalizer;
import xyz.xenondevs.inventoryaccess.component.i18n.Languages;
import xyz.xenondevs.inventoryaccess.util.AdventureComponentUtils;

public class AdventureComponentWrapper implements ComponentWrapper {
    private final Component component;

    public AdventureComponentWrapper(Component component) {
        this.component = component;
    }


    @Override
    public @NotNull String serializeToJson() {
        return GsonComponentSerializer.gson().serialize(component);
    }

    @Override
    public @NotNull AdventureComponentWrapper localized(@NotNull String lang) {
        // With translations disabled this same instance comes back, so callers cannot count on a
        // distinct object.
        if (!Languages.getInstance().doesServerSideTranslations()) return this;
        return new AdventureComponentWrapper(AdventureComponentLocalizer.getInstance().localize(lang, component));
    }

    @Override
    public @NotNull ComponentWrapper withoutPreFormatting() {
        return new AdventureComponentWrapper(AdventureComponentUtils.withoutPreFormatting(component));
    }

    @Override
    public @NotNull AdventureComponentWrapper clone() {
        try {
            // Object.clone copies the field reference, so both wrappers share one component; the
            // checked exception becomes an AssertionError so callers need not handle it.
            return (AdventureComponentWrapper) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError();
        }
    }
}
