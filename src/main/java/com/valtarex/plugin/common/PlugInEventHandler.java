/*
 * Loads the "events" properties into two static tables: named MIB objects with their OIDs, and
 * event ids mapped to ordered lists of those objects. These tables turn incoming events into
 * string argument arrays. getArgsFromTraps looks up each configured OID in a trap's variable
 * bindings, while getArgsFromSyslog splits a comma-separated message; both pass each value through
 * evaluateValue so enumerated objects yield their text. The single shared instance must have
 * initialize called before any lookup, otherwise checkInitilization throws IllegalStateException,
 * and calling initialize again rebuilds both tables.
 */
package com.valtarex.plugin.common;

import com.valtarex.plugin.common.utils.CommonUtil;
import com.valtarex.plugin.common.utils.LoggerUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PlugInEventHandler implements NmmEventHandlerInterface {

    private static PlugInEventHandler instance;

    private static Logger logger = LoggerUtil.getLogger();

    /**
     * Maps an event id to its MIB objects in argument order. A name the properties do not define
     * is stored as a null entry so that positions still line up.
     */
    private static Map<Integer, List<MIBObject>> m_bindingOrder = null;

    /**
     * Maps a MIB object name to its object; each createEventMapping call rebuilds it.
     */
    private static Map<String, MIBObject> m_mibObjects = null;

    private PlugInEventHandler() {

    }

    public static PlugInEventHandler getInstance() {
        if (instance == null) {
            instance = new PlugInEventHandler();
        }
        return instance;
    }

    /**
     * A failed read becomes an unchecked exception. A non-numeric event id also escapes, as
     * NumberFormatException, which is not caught here.
     */
    public void initialize() {
        try {
            m_bindingOrder = createEventMapping();
        }
        catch (IOException ioe)
        {
            throw new RuntimeException("Could not not property file");
        }
    }

    public String[] getArgsFromTraps(Integer evtId, Map varBindings) {
        logger.log(Level.INFO, "Loggging the event with event ID" + evtId);
        checkInitilization();

        ArrayList<String> args = new ArrayList<String>();

        // An unknown event id leaves args empty, so the result is a zero-length array. Otherwise
        // there is exactly one entry per configured object, with "" for any OID missing from
        // varBindings or any undefined object.
        List<MIBObject> argKeys = m_bindingOrder.get(evtId);
        if (argKeys != null) {
            for (MIBObject mibObject : argKeys) {
                if (mibObject == null) {
                    // an object the event mapping does not define
                    args.add("");
                    continue;
                }
                String oid = mibObject.getOid();
                String arg = (String)varBindings.get(oid);
                arg = mibObject.evaluateValue(arg);
                if (arg != null) {
                    args.add(arg);
                }
                else {
                    args.add("");
                }
            }
            logger.log(Level.FINE, "Loggging the event with event ID" + evtId
                    + " with args=" + argKeys.toString());
        }

        return args.toArray(new String[args.size()]);
    }

    public String[] getArgsFromSyslog(Integer evtId, String evtMessage) {
        logger.log(Level.INFO,
                "Loggging the event for Syslog with event ID=" + evtId);

        logger.info("evtMessage = [" + evtMessage + "]");

        checkInitilization();

        String[] args;
        List<MIBObject> argKeys = m_bindingOrder.get(evtId);

        if (argKeys != null) {
            // The split limit equals the object count, so the last argument keeps any extra
            // commas: with three objects, "a,b,c,d" gives ["a","b","c,d"]. A shorter message gives
            // a shorter array, and positions holding null objects keep their raw text.
            args = evtMessage.split(",", argKeys.size());
            // the message may carry fewer fields than configured
            for (int i = 0; i < argKeys.size() && i < args.length; i += 1) {
                MIBObject mibObject = argKeys.get(i);
                if (mibObject != null) {
                    args[i] = mibObject.evaluateValue(args[i]);
                }
            }
        }
        else {
            // Without a mapping, ids 13 and 152 are split into at most 4 and 5 fields so the last
            // field keeps its commas. Other ids are split on every comma, and String.split drops
            // trailing empty fields.
            switch (evtId.intValue()) {
                case 13:
                    args = evtMessage.split(",", 4);
                    logger.info("args.length = " + args.length);
                    logger.info("args[3] = [" + (args.length > 3 ? args[3] : null) + "]");
                    break;
                case 152:
                    args = evtMessage.split(",", 5);
                    logger.info("args.length = " + args.length);
                    logger.info("args[4] = [" + (args.length > 4 ? args[4] : null) + "]");
                    break;
                default:
                    args = evtMessage.split(",");
                    break;
            }
        }
        return args;
    }

    public String getOID(String mibObjectName) {
        checkInitilization();

        // An unknown name is logged and thrown as an unchecked exception instead of returning
        // null.
        MIBObject mibObject = m_mibObjects.get(mibObjectName);
        if (mibObject == null) {
            String msg = "Can not find the mibObject Name=" + mibObjectName
                    + " Please check traps.properties file.";
            RuntimeException exp = new RuntimeException(msg);
            logger.log(Level.SEVERE, msg, exp);

            throw exp;
        }
        return mibObject.getOid();
    }

    private Map createEventMapping() throws IOException {
        Map<Integer, List<MIBObject>> propertyMap = new HashMap<Integer, List<MIBObject>>(
                50);
        Properties eventProperties = CommonUtil.getInstanceButDontCache("events");
        Enumeration propNames = eventProperties.propertyNames();

        m_mibObjects = new HashMap<String, MIBObject>();

        // read all the mibobject first, since events might need
        // them;
        {
            while (propNames.hasMoreElements()) {
                String propKey = (String) propNames.nextElement();
                // Keys without "event." anywhere in them define MIB objects. A value is either a
                // bare OID or "oid|Text(n),..." for an enumeration.
                if (propKey.indexOf("event.") < 0) {
                    String value = eventProperties.getProperty(propKey).trim();
                    int index = value.indexOf('|');
                    if (index < 0) {
                        m_mibObjects.put(propKey, new MIBObject(propKey, value));
                    }
                    else {
                        String oid = value.substring(0, index);
                        value = value.substring(index + 1);
                        String[] values = value.split(",");
                        Map<String, String> enums = new HashMap<String, String>(
                                5);
                        for (String enumText : values) {
                            if (enumText.length() != 0) {
                                // The text is everything before the last '(' and the code is what
                                // lies between it and the last ')': "link up(1)" maps "1" to "link
                                // up". Entries are not trimmed, so " down(2)" yields " down". A
                                // missing ')' makes substring throw, which is caught and logged;
                                // an entry starting with '(' or lacking one is logged and skipped.
                                int lastIndex = enumText.lastIndexOf('(');
                                if (lastIndex > 0) {
                                    try {
                                        String text = enumText.substring(0,
                                                lastIndex);
                                        String number = enumText.substring(
                                                lastIndex + 1,
                                                enumText.lastIndexOf(')'));
                                        enums.put(number, text);

                                    }
                                    catch (Exception e) {
                                        logger.log(Level.SEVERE,
                                                "wrong value found=" + enumText,
                                                e);
                                    }
                                }
                                else {
                                    logger.log(Level.SEVERE, "wrong value found="
                                            + enumText);
                                }
                            }
                        }
                        m_mibObjects
                                .put(propKey, new EnumMIBObject(propKey, oid,
                                        enums));
                    }
                }
            }
        }

        // Now create Event Handling map
        m_bindingOrder = new HashMap();

        // A fresh enumeration is needed because the first loop exhausted the previous one.
        propNames = eventProperties.propertyNames();

        while (propNames.hasMoreElements()) {
            String propKey = (String) propNames.nextElement();
            String key = null;
            String value = null;

            if (propKey != null && propKey.indexOf("event.") >= 0) {
                String[] eventkey = propKey.split("\\.");
                if (eventkey.length > 1) {
                    // The id is the part after the first dot, so "event.13" gives 13.
                    key = eventkey[1];
                }

                value = eventProperties.getProperty(propKey);

                if (key != null && value != null) {
                    logger.fine("event key =  " + key + " event value= "
                            + value);

                    int index = value.indexOf('|');
                    // The value names MIB objects separated by '|', in argument order; for
                    // example, "host|state" gives the objects host and state.
                    String objectArgs[] = value.split("\\|");

                    if (index < 0) {
                        objectArgs = new String[] { value };
                    }
                    List<MIBObject> mibObjectArgs = new ArrayList<MIBObject>(5);

                    for (String arg : objectArgs) {
                        MIBObject object = m_mibObjects.get(arg);

                        if (object == null) {
                            logger.log(Level.SEVERE, "Missing the Object name="
                                    + arg + ". Please fix the traps.properties");
                        }
                        mibObjectArgs.add(object);
                    }

                    // A later key with the same id replaces the earlier list.
                    propertyMap.put(new Integer(key), mibObjectArgs);
                }
            }
        }

        return propertyMap;
    }

    /**
     * A plain object whose evaluateValue returns the raw value unchanged; toString gives name=oid
     * for the FINE log of argument keys.
     */
    private static class MIBObject {
        private String oid;

        private String name;

        MIBObject(String name, String oid) {
            this.name = name;
            this.oid = oid;
        }

        String getOid() {
            return oid;
        }

        String getName() {
            return name;
        }

        String evaluateValue(String value) {
            return value;
        }

        public String toString() {
            return name + "=" + oid;
        }
    }

    private static class EnumMIBObject extends MIBObject {
        Map<String, String> enumMapping;

        EnumMIBObject(String name, String oid, Map<String, String> enumMapping) {
            super(name, oid);
            this.enumMapping = enumMapping;
        }

        /**
         * Looks up the raw value as an enumeration code. An unknown or null value is logged and
         * returned unchanged, so a missing trap binding still becomes "".
         */
        String evaluateValue(String value) {
            String eValue = enumMapping.get(value);
            if (eValue == null) {
                logger
                        .log(Level.SEVERE, "cound not find value=" + value
                                + " in configuration for Object name" + getName());
                eValue = value;
            }
            return eValue;
        }

        public String toString() {
            return super.toString() + " " + enumMapping.toString();
        }
    }

    /**
     * Called by all three public lookups; it tests m_bindingOrder, which initialize assigns.
     */
    private void checkInitilization() {
        if (m_bindingOrder == null || m_bindingOrder == null) {
            IllegalStateException exp = new IllegalStateException(getClass()
                    .getName()
                    + " Not Initialized");
            logger.log(Level.SEVERE, "not Initialized", exp);
            throw exp;
        }
    }
}
