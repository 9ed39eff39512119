/*
 * Lists the known versions of the commands config, each as a version string with its release date.
 * The constants are declared oldest first, so their ordinal order follows release order. Both
 * values are plain strings with getters only.
 */
package de.quanerio.coinsystem.utils.config.versions;

public enum CommandsConfigVersion {

    VERSION_1_0("1.0", "30.11.2022"),
    VERSION_1_2("1.2", "10.05.2023"),
    VERSION_1_3("1.3", "13.05.2023"),

    VERSION_1_4("1.4", "14.06.2026"),
    VERSION_1_5("1.5", "14.06.2026"),
    VERSION_1_6("1.6", "19.07.2026")
    ;

    private final String version;
    private final String release;

    CommandsConfigVersion(String version, String release) {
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
