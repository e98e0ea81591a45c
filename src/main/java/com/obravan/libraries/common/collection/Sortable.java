/*
 * Supplies the string key that both comparators sort by.
 */
package com.obravan.libraries.common.collection;

public interface Sortable 
{
    public String getSortField();
}
