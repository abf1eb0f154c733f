package com.galdetix.env;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The server environment of each project ("online", or a test env such as "test" or "dev").
 * init loads the choice kept in the "env_switcher" preferences (project name to env name); a
 * project with no choice is online.
 */
public final class EnvSwitcher {
    public static final String ENV_ONLINE = "online";
    private static final String PREFS = "env_switcher";
    private static final Map<String, String> ENVS = new ConcurrentHashMap<>();

    private EnvSwitcher() {
    }

    /**
     * A null context loads nothing, so every project not already loaded stays online.
     */
    public static void init(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Only string values count; values of other types in these preferences are skipped.
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getValue() instanceof String) {
                // Entries are only added or replaced; init never removes a project that is already
                // loaded.
                ENVS.put(entry.getKey(), (String) entry.getValue());
            }
        }
    }

    public static String getProjectEnv(String project) {
        String env = project == null ? null : ENVS.get(project);
        // An empty stored env also counts as online.
        return TextUtils.isEmpty(env) ? ENV_ONLINE : env;
    }

    public static boolean isOnline(String env) {
        // Null and empty count as online, matching what getProjectEnv returns for them.
        return TextUtils.isEmpty(env) || ENV_ONLINE.equals(env);
    }
}
