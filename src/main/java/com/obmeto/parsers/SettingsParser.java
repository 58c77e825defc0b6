/*
 * Loads the settings asset into the shared AppConfig. The root tag is skipped, then each child
 * element's name becomes a key and its trimmed text the value, so a repeated key keeps its last
 * value.
 */
package com.obmeto.parsers;

import android.content.Context;
import android.util.Xml;

import com.obmeto.helpers.AppConfig;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;

/**
 * Reads assets/settings.xml into AppConfig: each element under the root is one key, its text the
 * value.
 */
public class SettingsParser
{
    Context context;

    public SettingsParser(Context context)
    {
        this.context = context;
    }

    public void loadSettings() throws Exception
    {
        InputStream input = context.getAssets().open("settings.xml");
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(input, "UTF-8");
            parser.nextTag();
            // The first nextTag landed on the root; from there, the root's end tag returns END_TAG
            // and ends the loop, and nextText leaves the parser on each child's end tag.
            while (parser.nextTag() == XmlPullParser.START_TAG)
            {
                String key = parser.getName();
                AppConfig.getInstance().setValue(key, parser.nextText().trim());
            }
        }
        finally
        {
            input.close();
        }
    }
}
