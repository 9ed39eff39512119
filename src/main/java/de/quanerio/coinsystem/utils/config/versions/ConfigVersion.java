/*
 * Lists the known versions of the main config, each with a version string and a release date. The
 * constants are declared oldest first, so their ordinal order follows release order. Both values
 * are stored as plain strings and exposed only through getters.
 */
package de.quanerio.coinsystem.utils.config.versions;

public enum ConfigVersion {
    VERSION_1_0("1.0", "30.11.2022"),

    VERSION_2_0("2.0", "04.05.2023"),
    VERSION_2_1("2.1", "06.05.2023"),
    VERSION_2_2("2.2", "10.05.2023"),
    VERSION_2_3("2.3", "13.05.2023"),
    VERSION_2_4("2.4", "20.06.2023"),
    VERSION_2_5("2.5", "29.01.2025"),
    VERSION_3_0("3.0", "14.06.2026"),
    VERSION_3_1("3.1", "14.06.2026"),

    /**
     * getVersion returns the stored string, not the constant name, so this constant returns
     * "3.11".
     */
    VERSION_3_1_1("3.11", "15.06.2026"),
    VERSION_3_1_2("3.12", "15.06.2026"),

    VERSION_3_3("3.3", "19.07.2026")
    ;

    final private String version;
    final private String release;

    ConfigVersion(String version, String release) {
        this.version = version;
        this.release = release;
    }

    public String getVersion() {
        return version;
    }

    public String getRelease() {
        return release;
    }
}
