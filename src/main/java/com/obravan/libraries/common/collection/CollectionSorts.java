/*
 * Sorts a list in place and returns that same list; the one-argument form uses SortComparator,
 * which needs every element to be Sortable.
 */
package com.obravan.libraries.common.collection;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CollectionSorts
{
    public static List sortAsc(List objectList)
    {
        Comparator comp = new SortComparator();
        Collections.sort(objectList, comp);
        return objectList;
    }
    
    public static List sortAsc(List objectList, Comparator comp)
    {
        Collections.sort(objectList, comp);
        return objectList;
    }
}
