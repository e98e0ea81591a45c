/*
 * Orders Sortable objects by their sort field: accents are stripped, a null field counts as an
 * empty string, and both values are lowercased before a Collator compares them.
 */
package com.obravan.libraries.common.collection;

import com.obravan.libraries.common.util.StringUtils;

import java.text.Collator;
import java.util.Comparator;

public class SortComparator implements Comparator 
{
    public int compare(Object o1, Object o2) 
    {
        Sortable obj1 = (Sortable)o1;
        Sortable obj2 = (Sortable)o2;
        // getInstance follows the default locale.
        Collator myCollator = Collator.getInstance();
        String str1 = obj1.getSortField();
        String str2 = obj2.getSortField();
        str1 = StringUtils.removeAccents(str1);
        str2 = StringUtils.removeAccents(str2);
        
        if(str1 == null) str1 = ""; if(str2 == null) str2 = "";
        return myCollator.compare(str1.toLowerCase(), str2.toLowerCase());
    }
}
