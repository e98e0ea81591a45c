/*
 * JUnit tests for CollectionSorts.sortAsc, with and without SortComparatorNumSuffix, and for that
 * comparator's main method. items wraps each string, null included, in an anonymous Sortable.
 * fields turns a sorted list back into one bracketed string, so a single assertEquals checks the
 * whole order left by the in-place sort.
 */
package com.obravan.libraries.common.collection;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CollectionSortsTest
{
    private static List<Sortable> items(String... fields)
    {
        List<Sortable> list = new ArrayList<Sortable>();
        for(final String field : fields)
        {
            list.add(new Sortable()
            {
                public String getSortField() { return field; }
            });
        }
        return list;
    }
    
    private static String fields(List<Sortable> list)
    {
        List<String> fields = new ArrayList<String>();
        for(Sortable item : list) fields.add(item.getSortField());
        return fields.toString();
    }
    
    @Test
    public void sortAscIgnoresAccentsAndCaseAndSortsNullAsEmpty()
    {
        // equal keys keep their order, so "Été" before "ete" and "AB" before "ab" show that accents and case are ignored
        List<Sortable> list = items("Zèbre", "Été", null, "AB", "ete", "ab", "Eau");
        CollectionSorts.sortAsc(list);
        assertEquals("[null, AB, ab, Eau, Été, ete, Zèbre]", fields(list));
    }
    
    @Test
    public void sortAscWithNumSuffixComparatorSortsPrefixThenNumber()
    {
        // Expected order: the prefix is compared first, so "Laba1" is last; within "Lab", no
        // number comes before 2, and 2 comes before 10 numerically.
        List<Sortable> list = items("Laba1", "Lab10", null, "Lab", "Lab2");
        CollectionSorts.sortAsc(list, new SortComparatorNumSuffix());
        assertEquals("[null, Lab, Lab2, Lab10, Laba1]", fields(list));
    }
    
    @Test
    public void numSuffixDemoPrintsTheComparison()
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // main prints to System.out, so the stream is swapped for a buffer and restored in finally
        // even if main throws.
        System.setOut(new PrintStream(out));
        try
        {
            SortComparatorNumSuffix.main(new String[0]);
        }
        finally
        {
            System.setOut(console);
        }
        // trim drops the line separator that println adds.
        assertEquals("-1", out.toString().trim());
    }
}
