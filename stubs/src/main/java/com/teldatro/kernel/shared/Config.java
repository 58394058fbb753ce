// Stand-in for the maker's shared library class Config: only the members this project calls.
package com.teldatro.kernel.shared;

/**
 * A source of settings.
 */
public interface Config {

    boolean contains(String key);

    Object getObject(String key, Object defaultValue);

    /**
     * The settings lookup: the registered high-priority source, then System properties, then
     * environment variables, then the caller's default.
     */
    final class ConfigPriority {

        private static final ConfigPriority OPTION = new ConfigPriority();

        private volatile Config highPriority;

        private ConfigPriority() {
        }

        public static ConfigPriority option() {
            return OPTION;
        }

        public void takeHighPriority(Config config) {
            this.highPriority = config;
        }

        private Object lookup(String key) {
            Config high = highPriority;
            if (high != null && high.contains(key)) {
                Object value = high.getObject(key, null);
                if (value != null) {
                    return value;
                }
            }
            String value = System.getProperty(key);
            return value != null ? value : System.getenv(key);
        }

        public String getString(String key, String defaultValue) {
            Object value = lookup(key);
            return value == null ? defaultValue : value.toString();
        }

        public int getInt(String key, int defaultValue) {
            Object value = lookup(key);
            if (value == null) {
                return defaultValue;
            }
            return value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
        }

        public boolean getBoolean(String key, boolean defaultValue) {
            Object value = lookup(key);
            if (value == null) {
                return defaultValue;
            }
            return value instanceof Boolean ? (Boolean) value : Boolean.parseBoolean(value.toString().trim());
        }
    }
}
