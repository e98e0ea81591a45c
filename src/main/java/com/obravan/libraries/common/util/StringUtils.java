package com.obravan.libraries.common.util;

import java.text.Normalizer;

public class StringUtils
{
    /**
     * Returns the string with its diacritics removed (é to e, Ç to C), or null for null.
     */
    public static String removeAccents(String str)
    {
        if(str == null) return null;
        return Normalizer.normalize(str, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
    }
}
