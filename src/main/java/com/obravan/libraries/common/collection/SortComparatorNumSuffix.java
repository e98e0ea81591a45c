/*
 * Orders Sortable objects by splitting each accent-stripped sort field into a text prefix and a
 * trailing run of digits. Prefixes are compared first, character code by character code, so case
 * matters and no collation applies. Only equal prefixes let the digit runs decide, read as whole
 * numbers, so "a9" sorts before "a10".
 */
package com.obravan.libraries.common.collection;

import com.obravan.libraries.common.util.StringUtils;

import java.math.BigInteger;
import java.util.Comparator;

/**
 * Sorts by alpha prefix first and numeric suffix second. Uses str1 as a reference. 
 * str1 = aaaa str2 = aaaab test = str1.compare(str2) will return < 0 avalue
 */
public class SortComparatorNumSuffix implements Comparator 
{
    public int compare(Object o1, Object o2) 
    {
        Sortable obj1 = (Sortable)o1;
        Sortable obj2 = (Sortable)o2;

        String str1 = obj1.getSortField();
        String str2 = obj2.getSortField();
        str1 = StringUtils.removeAccents(str1);
        str2 = StringUtils.removeAccents(str2);
        
        if(str1 == null) str1 = ""; if(str2 == null) str2 = "";
        int inverse = 1;
        
        String numSuffix1 = getNumericSuffix(str1);
        String numSuffix2 = getNumericSuffix(str2);
        
        // Cuts the digits off; an all-digit field leaves an empty prefix, so "42" sorts before
        // "b".
        str1 = str1.substring(0, str1.length() - numSuffix1.length());
        str2 = str2.substring(0, str2.length() - numSuffix2.length());
        
        int test = 0;
        for(int i = 0; i < str1.length(); i++)
        {
            if(i >= str2.length())
            {
                test = 1;
                break;
            }
            else if(str1.charAt(i) < str2.charAt(i))
            {
                test = -1;
                break;
            }
            else if(str1.charAt(i) > str2.charAt(i))
            {
                test = 1;
                break;
            }
        }
        
        // No differing character was found: a prefix that is the start of the other sorts first,
        // e.g. "ab" before "abc".
        if(test == 0 && str2.length() > str1.length()) test = -1;
        
        if(test == 0 && (numSuffix1.length() > 0 || numSuffix2.length() > 0))
        {
            // With equal prefixes a field without digits sorts first; otherwise BigInteger
            // compares the runs, so long runs cannot overflow and "x007" equals "x7".
            if(numSuffix1.length() > 0 && numSuffix2.length() == 0) test = 1;
            else if(numSuffix1.length() == 0 && numSuffix2.length() > 0) test = -1; 
            else test = new BigInteger(numSuffix1).compareTo(new BigInteger(numSuffix2));
        }

        return ((test) * inverse);
    }
    
    private String getNumericSuffix(String str)
    {
        String ret = "";
        int i = str.length() - 1;
        while(i >= 0 && ("0123456789").indexOf(str.charAt(i)) >= 0)
        {
            ret = str.charAt(i) + ret;
            i--;
        }
        return ret;
    }
    
    /**
     * Prints the result for "Laba11" against "Laba21": both prefixes are "Laba", then 11 against
     * 21 gives -1.
     */
    public static void main(String args[])
    {
        SortComparatorNumSuffix comp = new SortComparatorNumSuffix();
        
        System.out.println(comp.compare(new Sortable()
        {
            public String getSortField() { return "Laba11"; }
        }, new Sortable()
        {
            public String getSortField() { return "Laba21"; }
        }));
    }
}
