package com.lorrovia.install;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Interface used to describe the exposed methods in a ConstantMap object.
 */
public interface ConstantMap
{
    /**
     * Only read methods are declared, so code holding a ConstantMap gets no put, remove or clear.
     */
    public boolean containsKey(Object key);
    public Set<Map.Entry<String, String>> entrySet();
    public boolean equals(Object o);
    public String get(Object key);
    public int hashCode();
    public boolean isEmpty();
    public Set<String> keySet();
    public int size();
    public Collection<String> values();

}
