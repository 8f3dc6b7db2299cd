package net.midemex.service;

import java.util.Map;

/**
 * The app's store of named settings.
 */
public class ConfigService {

    private final Map<String, String> configs;

    public ConfigService(Map<String, String> configs) {
        this.configs = configs;
    }

    /**
     * Returns the value of the setting with that name, or null where there is none.
     */
    public String getConfigWithName(String name) {
        return configs.get(name);
    }
}
