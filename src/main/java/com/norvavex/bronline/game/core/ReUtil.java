/*
 * Keeps one eagerly built ReUtil whose map stores named string values, seeded with the external
 * storage root path. It also reads the clipboard's first text item as UTF-8 bytes, falling back to
 * the literal "nullstr" when nothing usable is there.
 */
package com.norvavex.bronline.game.core;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Environment;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class ReUtil {
    /**
     * Built during class initialization, so the storage-root lookup in the constructor runs when
     * the class is first used; the constructor stays public, so other instances with separate maps
     * can still be made.
     */
    public static ReUtil instance = new ReUtil();
    public HashMap<String, String> mAppLocalValues = null;

    public static ReUtil getInstance()
    {
        return instance;
    }

    public ReUtil()
    {
        mAppLocalValues = new HashMap<>();
        // Every new instance starts with STORAGE_ROOT set, so hasAppLocalValue("STORAGE_ROOT") is
        // true before any caller writes; a later set with that key replaces it.
        setAppLocalValue("STORAGE_ROOT", Environment.getExternalStorageDirectory().getAbsolutePath());
    }

    public boolean hasAppLocalValue(String key)
    {
        return mAppLocalValues.containsKey(key);
    }

    public String getAppLocalValue(String key)
    {
        // Returns null both for a missing key and for a key stored with a null value;
        // hasAppLocalValue tells these apart.
        return mAppLocalValues.get(key);
    }

    public void setAppLocalValue(String key, String val)
    {
        mAppLocalValues.put(key, val);
    }



    public byte[] getClipboardString()
    {
        ClipboardManager clipboard = (ClipboardManager)JNIActivity.getContext().getSystemService("clipboard");
        String ret;
        // If there is no primary clip, no first item, or an item without text, ret becomes
        // "nullstr", so an empty clipboard yields the bytes of that word rather than null.
        if(clipboard.getPrimaryClip() != null)
        {
            ClipData.Item classicItem = clipboard.getPrimaryClip().getItemAt(0);
            if (classicItem != null) {
                CharSequence cseq = classicItem.getText();
                if(cseq != null)
                    ret = cseq.toString();
                else
                    ret = "nullstr";
            }
            else
                ret = "nullstr";
        }
        else
            ret = "nullstr";

        byte[] bytes = null;
        try
        {
            // UTF-8 can use several bytes per character, e.g. "é" becomes 2 bytes, so the array
            // may be longer than the string.
            bytes = ret.getBytes(StandardCharsets.UTF_8);
        }
        catch (Exception e)
        {
        }
        return bytes;
    }
}
