package com.dortaro.moca.core;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Keeps auto and custom properties in two storage containers named from a prefix, for example "x"
 * gives "x-profile" and "x-custom-profile".
 */
public class BaseProfile {

  private StorageManager _storage;
  private String         _autoContainer;
  private String         _customContainer;
  private PropertyContainer _props;
  private PropertyContainer _customProps;

  protected BaseProfile(StorageManager storage, String containerPrefix) {
    _storage         = storage;
    _autoContainer   = containerPrefix + "-profile";
    _customContainer = containerPrefix + "-custom-profile";
    _props           = new PropertyContainer();
    _customProps     = new PropertyContainer();
  }

  /**
   * Load properties with auto profile values
   *
   * @return true if properties were loaded
   */
  public boolean loadProperties() throws IOException {
    PropertyContainer pc = _storage.loadProperties(_autoContainer);
    boolean success = false;
    // A stored profile counts as valid only if it holds an instance id; otherwise the in-memory
    // properties are kept and false is returned.
    if (pc.size() > 0 && pc.containsProperty(Dimension.INSTANCE_ID) ) {
      _props  = pc;
      success = true;
    }
    return success;
  }

  /**
   * Load properties with custom profile values
   */
  public void loadCustomProperties() throws IOException {
    // Unlike the auto load, this replaces the custom properties unconditionally, even with an
    // empty container.
    _customProps  = _storage.loadProperties(_customContainer);
  }

  /**
   * Get auto properties as a map of Dimensions.
   *
   * @param dim Dimensions for properties
   * @return Map of dimensions and values
   */
  public Map<Dimension,Object> getPropertiesForKeys(Dimension... dim) {
    // Dimensions that are absent are left out of the map rather than mapped to null.
    Map<Dimension,Object> result = new HashMap<Dimension,Object>();
    for (Dimension d: dim) {
      String dimName = d.getName();
      if (_props.containsProperty(dimName)) {
        Object value = _props.getProperty(dimName);
        result.put(d, value);
      }
    }
    return result;
  }

  /**
   * Get long auto property value.
   * @param dim Property dimension
   * @return Property value
   */
  public long getLongProperty(Dimension dim) {
    // A missing value reads as 0.
    return _props.getLongProperty(dim, 0L);
  }

  /**
   * Get String auto property value.
   * @param dim Property dimension
   * @return Property value
   */
  public String getStringProperty(Dimension dim) {
    return _props.getStringProperty(dim);
  }


  /**
   * Set the auto property value and save it in the profile container.
   * @param dim Property dimension.
   * @param value New value.
   */
  public void setProperty(Dimension dim, Object value) {
    setProperty(dim, value, true);
  }

  /**
   * Set the property value
   * @param dim Property dimension
   * @param value New value
   * @param persist Persist in storage container
   */
  public void setProperty(Dimension dim, Object value, boolean persist) {
    // The in-memory value changes at once; the stored copy is written asynchronously, so a reload
    // right afterwards may still see the old value.
    _props.setProperty(dim, value);
    if (persist) {
      _storage.setPropertyAsync(_autoContainer, dim, value);
    }
  }


  /**
   * Set and persist the custom property
   * @param key Property key
   * @param value Property value
   */
  public void setCustomProperty(String key, Object value) {
    // Blank keys, including whitespace-only ones, are rejected before anything is changed or
    // stored.
    if (key == null || key.trim().length() == 0) {
      throw new IllegalArgumentException("Custom property key must not be null or empty");
    }
    _customProps.setProperty(key, value);
    _storage.setPropertyAsync(_customContainer, key, value);
  }

  /**
   * Get custom property by key
   * @param key Custom property key
   * @return Value associated with a key or null
   */
  public Object getCustomProperty(String key) {
    return _customProps.getProperty(key);
  }

  /**
   * Get custom property by dimension
   * @param dim Dimension
   * @return Value associated with a dimension name or null
   */
  public Object getCustomProperty(Dimension dim) {
    return _customProps.getProperty(dim.getName());
  }

  /**
   * Get set of custom property keys
   * @return Set of strings
   */
  public Set<String> customPropertySet() {
    return _customProps.propertySet();
  }

  /**
   * Does the custom property set contains a key.
   * @param key Property key
   * @return True if a key exists.
   */
  public boolean containsCustomProperty(String key) {
    return _customProps.containsProperty(key);
  }

  /**
   * Get auto profile property.
   * @param key Property key
   * @return Property value
   */
  public Object getProperty(String key) {
    return _props.getProperty(key);
  }

  /**
   * Get auto profile property.
   * @param dim Property dimension
   * @return Property value
   */
  public Object getProperty(Dimension dim) {
    return _props.getProperty(dim.getName());
  }

  /**
   * Get set of profile property keys
   * @return Set of strings
   */
  public Set<String> propertySet() {
    return _props.propertySet();
  }

  /**
   * Does the property set contains a key.
   * @param key Property key
   * @return True if a key exists.
   */
  public boolean containsProperty(String key) {
    return _props.containsProperty(key);
  }

  @Override
  public String toString() {
    return "BaseProfile {\n" +
            "/* ---- auto ---- */\n" + _props.toString() +
            "/* ---- custom ---- */\n" + _customProps.toString() + "\n}\n";
  }

  /**
   * Auto properties are copied flat, and custom ones are nested as a single value under the
   * "custom" key.
   */
  public PropertyContainer serialize() {
    PropertyContainer result = new PropertyContainer();
    result.putAll(_props);
    result.setProperty(Dimension.CUSTOM, _customProps.asValueMap());
    return result;
  }

  /**
   * Persist all properties in the profile container.
   */
  protected void persistAutoProperties() {
    // Writes the whole auto set, which covers values set earlier with persist set to false.
    _storage.setPropertiesAsync(_autoContainer, _props);
  }

}
