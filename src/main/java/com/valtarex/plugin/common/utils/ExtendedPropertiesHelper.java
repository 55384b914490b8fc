/*
 * Reads and writes the extended properties that a unit or connection element map keeps as a nested
 * map under "AvctExtendedProperties". The in-memory methods merge new entries into that nested map
 * and create it when it is absent. updateProperty instead builds a separate map holding only the
 * new properties, the element's oid and its classification, and sends it to the repository
 * service. The single key/value overloads wrap the pair in a one-entry map and delegate. Every
 * method rejects a classification other than unit or connection with IllegalArgumentException,
 * except getProperty, which also accepts "avctConfiguredDiscovery".
 */
package com.valtarex.plugin.common.utils;

import com.valtarex.dsview.external.nmmapi.DSViewException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is used as a utility to add extendedproperties to unit
 * elements.
 */
public class ExtendedPropertiesHelper {
  public static final String CONNECTION_PROTOCOL = "connectionProtocol";
  public static final String UNIT_CONFIGURATION_PORT = "configurationPort";
  
  static private Logger logger = LoggerUtil.getLogger();
  /**
   * Created lazily on the first getInstance call; the constructor is private, so getInstance is
   * the only way to obtain it.
   */
  private static ExtendedPropertiesHelper instance = null;

  private ExtendedPropertiesHelper() {
  }

  /**
   * Returns an instance of the ExtendedPropertiesHelper (singleton).
   * 
   * @return an instance of the ExtendedPropertiesHelper.
   */
  public static ExtendedPropertiesHelper getInstance() {
    if (instance == null) {
      instance = new ExtendedPropertiesHelper();
    }

    return instance;
  }
  
  public void updateProperty(Map map, String key, String value) throws DSViewException {
    Map extendedProperties = new HashMap();
    extendedProperties.put(key, value);
    updateProperty(map, extendedProperties);
  }
  
  public void addPropertyInMemory(Map map, String key, String value) {
    Map extendedProperties = new HashMap();
    extendedProperties.put(key, value);
    addPropertyInMemory(map, extendedProperties);
  }
  
  //WARNING_UNCHECKED due to private POJO data access
  @SuppressWarnings("unchecked")
  public void addPropertyInMemory(Map map, Map extendedProperties) {
    String classification = (String)map.get("AvctClassification");
    String mapKey;
    if ("avctUnit".equals(classification)) {
      mapKey = "AvctExtendedProperties";
    } else if ("avctConnection".equals(classification)) {
      mapKey = "AvctExtendedProperties";
    } else {
      // Any other classification, including a missing one (null), is rejected before the map is
      // touched.
      throw new IllegalArgumentException("the map needs to have unit or connection classification");
    }
    Map ep = (Map)map.get(mapKey);
    // The nested map is created and stored on first use, so later calls merge into the same map.
    if (ep == null) {
      ep = new HashMap();
      map.put(mapKey, ep);
    }
    // putAll overwrites existing keys, so a duplicate key keeps the newly passed value.
    ep.putAll(extendedProperties);
  }

  //WARNING_UNCHECKED due to private POJO data access
  @SuppressWarnings("unchecked")
  public void updateProperty(Map map, Map extendedProperties) throws DSViewException {
    // Null keys and values are rejected before the repository call, but this check runs only when
    // the logger accepts INFO.
    if (logger.isLoggable(Level.INFO)) {
      Iterator<Map.Entry> i = extendedProperties.entrySet().iterator();
      while (i.hasNext()) {
        Map.Entry e = i.next();
        if ((e.getKey() == null) || (e.getValue() == null)) {
          throw new IllegalArgumentException("neither value nor key can be null");
        }
      }
    }
    String classification = (String)map.get("AvctClassification");
    String mapKey;
    String oidKey;
    if ("avctUnit".equals(classification)) {
      mapKey = "AvctExtendedProperties";
      oidKey = "AvctOid";
    } else if ("avctConnection".equals(classification)) {
      mapKey = "AvctExtendedProperties";
      oidKey = "AvctOid";
    } else {
      throw new IllegalArgumentException("the map needs to have unit or connection classification");
    }
    // The caller's map is not modified here, so its in-memory properties change only if
    // addPropertyInMemory is also called.
    Map newMap = new HashMap();
    newMap.put(mapKey, extendedProperties);
    newMap.put(oidKey, map.get(oidKey));
    newMap.put("AvctClassification", classification);
    DSViewHelper.getInstance().getDSViewInterface().getRepositoryService().updateElement(newMap);
  }
  
  //WARNING_UNCHECKED due to private POJO data access
  @SuppressWarnings("unchecked")
  public String getProperty(Map map, String key) {
    String classification = (String)map.get("AvctClassification");
    String mapKey;
    if ("avctUnit".equals(classification) || 
        "avctConfiguredDiscovery".equals(classification)) {
      mapKey = "AvctExtendedProperties";
    } else if ("avctConnection".equals(classification)) {
      mapKey = "AvctExtendedProperties";
    } else {
      throw new IllegalArgumentException("the map needs to have unit or connection classification");
    }
    Map extendedProperties = (Map)map.get(mapKey);
    if (extendedProperties != null) {
      // Returns null both when the key is absent and when the element has no extended-property
      // map; a non-String value fails the cast.
      return (String)extendedProperties.get(key);
    } else {
      return null;
    }
  }
  
  //WARNING_UNCHECKED due to private POJO data access
  @SuppressWarnings("unchecked")  
  public Map getProperties(Map map, String keyPrefix) {
    String classification = (String)map.get("AvctClassification");
    String mapKey;
    if ("avctUnit".equals(classification)) {
      mapKey = "AvctExtendedProperties";
    } else if ("avctConnection".equals(classification)) {
      mapKey = "AvctExtendedProperties";
    } else {
      throw new IllegalArgumentException("the map needs to have unit or connection classification");
    }
    Map extendedProperties = (Map)map.get(mapKey);
    // Always returns a new map, which is empty when nothing matches or no extended properties
    // exist.
    Map newMap = new HashMap();
    if (extendedProperties != null) {
      Iterator<Map.Entry<String, Object>> i = extendedProperties.entrySet().iterator();
      while (i.hasNext()) {
        Map.Entry<String, Object> e = i.next();
        // Matching is a case-sensitive prefix test: prefix "conn" keeps "connectionProtocol" but
        // not "configurationPort", and an empty prefix keeps every entry.
        if (e.getKey().startsWith(keyPrefix)) {
          newMap.put(e.getKey(), e.getValue());
        }
      }
    }
    return newMap;
  }
  
}
