/*
 * Maps device variants to their display settings, read from a Typesafe Config tree. Each variant
 * enum constant has a numeric code, and each key under variant.base is matched by name to a
 * constant and given a VariantConfig. Lookups by constant or by code return a built-in fallback
 * config when a variant has no entry. selectDefault records the chosen variant in a static field
 * shared by all instances.
 */
package veldenia.ambi.model;

import java.util.HashMap;
import java.util.Map;

public class DeviceVariants {

    public enum Variant {
        /**
         * Each code equals the constant's declaration position, and getConfigById matches against
         * these codes.
         */
        Veldenia(0),
        Nimbus(1),
        Gewiss(2),
        Elt(3),
        Regent(4),
        Occhio(5),
        Sattler(6),
        Reggiani(7),
        Viapaq(8),
        Maintronic(9),
        BagElectronics(10),
        Efore(11),
        Hafele(12),
        Lightnet(13),
        Easilite(14),
        FormaLighting(15),
        ESSystem(16),
        Osram(17),
        Scemtec(18),
        ERCO(19),
        Tridonic(20),
        RZB(21),
        Ligman(22),
        Zumtobel(23),
        LEDsGo(24),
        Artled(25),
        Ansell(26),
        RIDI(27),
        Sylvania(28),
        SylvaniaDark(29),
        PRACHT(30);

        private final int code;

        Variant(int code) {
            this.code = code;
        }

        /**
         * The match ignores case, so "regent" finds Regent. An unknown key throws
         * IllegalArgumentException.
         */
        public static Variant fromKey(String key) {
            for (Variant variant : values()) {
                if (variant.name().equalsIgnoreCase(key)) {
                    return variant;
                }
            }
            throw new IllegalArgumentException("No variant key with key " + key + " found");
        }

        public int getCode() {
            return code;
        }
    }

    public static class VariantSelection {
        private final VariantConfig config;
        private final Variant variant;

        VariantSelection(Variant variant, VariantConfig config) {
            this.variant = variant;
            this.config = config;
        }

        public VariantConfig getConfig() {
            return config;
        }

        public Variant getVariant() {
            return variant;
        }
    }

    public static class VariantConfig {
        private final boolean allowAutoThemes;
        private final boolean allowThemes;
        private final String displayName;
        private final boolean helpLink;

        private final boolean visible;

        /**
         * The getters below return these flags under different names: isAutoAssign gives
         * allowAutoThemes, isMultiVendor gives allowThemes, isLargeScreen gives helpLink, and
         * isEnabledByDefault gives visible.
         */
        VariantConfig(boolean bVisible, String sDisplayName, boolean bAllowThemes, boolean bAllowAutoThemes, boolean bHelpLink) {
            this.visible = bVisible;
            this.displayName = sDisplayName;
            this.allowThemes = bAllowThemes;
            this.allowAutoThemes = bAllowAutoThemes;
            this.helpLink = bHelpLink;
        }

        /**
         * Needs all five keys present in the given config object.
         */
        VariantConfig(com.typesafe.config.Config variantConfig) {
            this(variantConfig.getBoolean("visible"), variantConfig.getString("displayName"),
                    variantConfig.getBoolean("allowThemes"), variantConfig.getBoolean("allowAutoThemes"),
                    variantConfig.getBoolean("helpLink"));
        }

        public boolean isAutoAssign() {
            return this.allowAutoThemes;
        }

        public boolean isMultiVendor() {
            return this.allowThemes;
        }

        public String getName() {
            return this.displayName;
        }

        public boolean isLargeScreen() {
            return this.helpLink;
        }

        public boolean isEnabledByDefault() {
            return this.visible;
        }
    }

    public static Variant selected;
    /**
     * Returned for any variant without its own config entry. It is visible and allows themes and
     * auto themes, with the help link off.
     */
    private final VariantConfig fallback = new VariantConfig(true, "Brightwave", true, true, false);
    private final Map<Variant, VariantConfig> variants = new HashMap<>();

    /**
     * One unknown key under variant.base throws from fromKey and aborts construction.
     */
    public DeviceVariants(com.typesafe.config.Config deviceConfig) {
        com.typesafe.config.ConfigObject variantsConfig = deviceConfig.getObject("variant.base");
        for (String key : variantsConfig.keySet()) {
            this.variants.put(parseVariant(key), new VariantConfig(variantsConfig.toConfig().getConfig(key)));
        }
    }

    private Variant parseVariant(String key) {
        return Variant.fromKey(key);
    }

    /**
     * Always picks Regent, even when no config entry exists for it, in which case the fallback
     * config is paired with it.
     */
    public VariantSelection selectDefault() {
        selected = parseVariant("Regent");
        return new VariantSelection(selected, getConfig(selected));
    }

    /**
     * Searches the map linearly by code. A code with no configured variant, such as 99, returns
     * the fallback.
     */
    public VariantConfig getConfigById(int variantId) {
        for (Map.Entry<Variant, VariantConfig> entry : this.variants.entrySet()) {
            if (entry.getKey().getCode() == variantId) {
                return entry.getValue();
            }
        }
        return this.fallback;
    }

    public VariantConfig getConfig(Variant variant) {
        return !this.variants.containsKey(variant) ? fallback : this.variants.get(variant);
    }

    /**
     * Returns the internal map itself, so changes made by callers affect later lookups.
     */
    public Map<Variant, VariantConfig> getVariants() {
        return this.variants;
    }
}
