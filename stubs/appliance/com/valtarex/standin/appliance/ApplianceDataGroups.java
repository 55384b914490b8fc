/* Part of the ACS8000 appliance stand-in (not the appliance's code): reading and changing
 * the groups of the topology that dsview.discovery answers. */
package com.valtarex.standin.appliance;

import java.util.Iterator;

import org.jdom.Element;

/** A unit holds an AvctZConnections array of connection groups, each with its AvctZEnd group. */
class ApplianceDataGroups
{
    /**
     * @return the AvctZEnd group of the unit's connection with the identifier (or, when it is
     *         null, with the A-end port), or null
     */
    static Element findTarget(Element unit, String identifier, String port)
    {
        Element connections = child(unit, "array", "AvctZConnections");
        if (connections == null)
        {
            return null;
        }
        for (Iterator i = connections.getChildren("group").iterator(); i.hasNext();)
        {
            Element connection = (Element) i.next();
            String value = identifier != null ? value(connection, "AvctIdentifier") : value(connection, "AvctAEndPort");
            if (value != null && value.equals(identifier != null ? identifier : port))
            {
                return child(connection, "group", "AvctZEnd");
            }
        }
        return null;
    }

    static Element child(Element parent, String name, String id)
    {
        return child(parent, name, id, null);
    }

    /** @return the child of that name with the id (or, when the id is null, with the text), or null */
    static Element child(Element parent, String name, String id, String text)
    {
        for (Iterator i = parent.getChildren(name).iterator(); i.hasNext();)
        {
            Element child = (Element) i.next();
            if (id != null ? id.equals(child.getAttributeValue("id")) : child.getText().equals(text))
            {
                return child;
            }
        }
        return null;
    }

    static String value(Element group, String id)
    {
        Element parameter = ApplianceData.find(group, id);
        return parameter == null ? null : parameter.getChildText("value");
    }

    static void setValue(Element group, String id, String value)
    {
        Element parameter = ApplianceData.find(group, id);
        if (parameter == null)
        {
            parameter = new Element("parameter").setAttribute("id", id);
            group.addContent(parameter);
        }
        parameter.removeChildren("value");
        parameter.addContent(new Element("value").setText(value));
    }
}
