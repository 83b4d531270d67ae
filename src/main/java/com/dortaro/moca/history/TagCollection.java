/*
 * Keeps tags keyed by name in a HashMap. Both add methods create a tag on first use, stamping
 * createdAt and the name, and the two-argument form then passes the value text to Tag.updateValue.
 * asValueMap nests each tag's serialized map under its name for export.
 */
package com.dortaro.moca.history;

import com.dortaro.moca.MOCATag;
import com.dortaro.moca.core.PropertyContainer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.msgpack.type.Value;

/**
 * Wraps a HashMap of tags, providing an API.
 * Delegates serialization to the contained Tags.
 */
public class TagCollection {
    private Map<String, Tag> _map;

    public TagCollection() {
        _map = new HashMap<String, Tag>();
    }

    /**
     * Returns the existing tag untouched if present; a new tag starts at weight 0.
     */
    public Tag add(String tag) {
        Tag t = _map.get(tag);
        if (t == null) {
            t = new Tag();
            t.setCreatedAt(System.currentTimeMillis());
            t.setName(tag);
            _map.put(tag, t);
        }
        return t;
    }

    /**
     * The tag is created and stored even when the value fails to parse, so add("x", "abc") returns
     * false yet leaves x present with weight 0.
     */
    public boolean add(String tag, String value) {
        Tag t = _map.get(tag);
        if (t == null) {
            t = new Tag();
            t.setCreatedAt(System.currentTimeMillis());
            t.setName(tag);
            _map.put(tag, t);
        }
        return t.updateValue(value);
    }

    public boolean containsTag(String name) {
        return _map.containsKey(name);
    }

    public Double getTagValue(String name) {
        final Tag t = _map.get(name);
        return t != null ? Double.valueOf(t.getValue()) : null;
    }

    public Tag getTag(String name) {
        return _map.get(name);
    }

    /**
     * The key comes from tag.getName(), so a tag with the same name replaces the stored one.
     */
    public void addTag(Tag tag) {
        _map.put(tag.getName(), tag);
    }

    public Tag removeTag(String tagName) {
        Tag t = _map.remove(tagName);
        return t;
    }

    /**
     * The set is a fresh copy, so adding to or removing from it leaves the map alone, but its
     * elements are the same Tag objects the map holds.
     */
    public Set<MOCATag> asSet() {
        return new HashSet<MOCATag>(_map.values());
    }

    public Map<String, Value> asValueMap() {
        PropertyContainer container = new PropertyContainer(_map.size());
        for (Tag t : _map.values()) {
            container.setProperty(t.getName(), t.serialize().asValueMap());
        }
        return container.asValueMap();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        for (Tag t : _map.values()) {
            sb.append("\t" + t.toString() + "\n");
        }
        sb.append("}\n");
        return sb.toString();
    }

    /**
     * Names come out in HashMap iteration order, which is unspecified.
     */
    public String[] getTagNames() {
        String names[] = new String[_map.size()];
        int i = 0;
        for (String name : _map.keySet()) {
            names[i++] = name;
        }
        return names;
    }
}
