package com.obmeto.helpers;

import java.util.HashMap;

/**
 * The app's settings as read by SettingsParser: string values by key, such as "levelMap" (YES or
 * NO) or "boardColor" (hex without '#'). A missing key gives null.
 */
public class AppConfig
{
    private static AppConfig instance;
    private final HashMap<String, String> values = new HashMap<String, String>();

    public static AppConfig getInstance()
    {
        if (instance == null)
        {
            instance = new AppConfig();
        }
        return instance;
    }

    public String getValue(String key)
    {
        return values.get(key);
    }

    public void setValue(String key, String value)
    {
        values.put(key, value);
    }
}
