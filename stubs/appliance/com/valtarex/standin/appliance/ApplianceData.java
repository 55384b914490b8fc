/* Part of the ACS8000 appliance stand-in (not the appliance's code): the appliance's pages,
 * one avtrans payload section per path, seeded from standin/appliance.xml. */
package com.valtarex.standin.appliance;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * The data file holds &lt;path id="..."&gt; elements, each with the &lt;section&gt; that a
 * get of the path answers, and the appliance's &lt;aidp&gt; settings. A parameter with a pattern attribute only takes values that match it.
 */
public class ApplianceData
{
    private final Map<String, Element> m_sections = new LinkedHashMap<String, Element>();
    private Element m_aidp;

    public ApplianceData(InputStream in) throws IOException
    {
        load(in);
    }

    /** Replaces all pages with those of a data file. */
    public synchronized void load(InputStream in) throws IOException
    {
        try
        {
            Element root = new SAXBuilder().build(in).getRootElement();
            if (root.getChild("aidp") != null)
            {
                m_aidp = (Element) root.getChild("aidp").clone();
            }
            m_sections.clear();
            for (Iterator i = root.getChildren("path").iterator(); i.hasNext();)
            {
                Element path = (Element) i.next();
                m_sections.put(path.getAttributeValue("id"), (Element) path.getChild("section").clone());
            }
        }
        catch (JDOMException ex)
        {
            throw new IOException("invalid appliance data", ex);
        }
    }

    /** @return the appliance's AIDP settings (the &lt;aidp&gt; element of the data file) */
    public Element getAidpSettings()
    {
        return m_aidp;
    }

    /** @return all pages, in the form of the data file */
    public synchronized byte[] save()
    {
        Element root = new Element("appliance");
        for (Map.Entry<String, Element> e : m_sections.entrySet())
        {
            root.addContent(new Element("path").setAttribute("id", e.getKey()).addContent((Element) e.getValue().clone()));
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            new XMLOutputter().output(new Document(root), out);
        }
        catch (IOException ex)
        {
            throw new IllegalStateException(ex);
        }
        return out.toByteArray();
    }

    /** @return a configuration template: an identity and the configuration pages (all but dsview.*) */
    public synchronized Element toTemplate()
    {
        Element template = new Element("configurationtemplate").addContent(new Element("identity"));
        for (Map.Entry<String, Element> e : m_sections.entrySet())
        {
            if (!e.getKey().startsWith("dsview."))
            {
                template.addContent(new Element("path").setAttribute("id", e.getKey()).addContent((Element) e.getValue().clone()));
            }
        }
        return template;
    }

    /** Takes the pages of a configuration template. */
    public synchronized void applyTemplate(Element template)
    {
        for (Iterator i = template.getChildren("path").iterator(); i.hasNext();)
        {
            Element path = (Element) i.next();
            m_sections.put(path.getAttributeValue("id"), (Element) path.getChild("section").clone());
        }
    }

    /** @return the live section of the path, or null for an unknown path */
    public synchronized Element getSection(String path)
    {
        return m_sections.get(path);
    }

    /** @return the live section of the path, created empty when missing */
    public synchronized Element section(String path)
    {
        Element section = m_sections.get(path);
        if (section == null)
        {
            section = new Element("section");
            m_sections.put(path, section);
        }
        return section;
    }

    /** @return the value of a parameter of a path's section, or null */
    public synchronized String getValue(String path, String id)
    {
        return ApplianceDataGroups.value(getSection(path), id);
    }

    /** Sets the value of a parameter of a path's section. */
    public synchronized void setValue(String path, String id, String value)
    {
        ApplianceDataGroups.setValue(section(path), id, value);
    }

    /** @return the parameter of the element with the id, or null */
    static Element find(Element element, String id)
    {
        return element == null ? null : ApplianceDataGroups.child(element, "parameter", id);
    }

    /**
     * Takes the parameters of a saved section into the path's section.
     * @return the errors, as parameters holding an error, for values refused by a pattern
     */
    public synchronized List<Element> merge(String path, Element payloadSection)
    {
        List<Element> errors = new java.util.ArrayList<Element>();
        Element section = section(path);
        for (Iterator i = payloadSection.getChildren("parameter").iterator(); i.hasNext();)
        {
            Element parameter = (Element) i.next();
            String id = parameter.getAttributeValue("id");
            if (id == null || "hidden".equals(parameter.getAttributeValue("structure")))
            {
                continue;
            }
            Element stored = find(section, id);
            String pattern = stored == null ? null : stored.getAttributeValue("pattern");
            String value = parameter.getChildText("value");
            if (pattern != null && (value == null || !value.matches(pattern)))
            {
                errors.add(new Element("parameter").setAttribute("id", id).addContent(AvTransService.error("Invalid value {0}")
                        .addContent(new Element("arg").setText(String.valueOf(value)))));
                continue;
            }
            if (stored == null)
            {
                section.addContent((Element) parameter.clone());
            }
            else
            {
                stored.removeChildren("value");
                for (Iterator v = parameter.getChildren("value").iterator(); v.hasNext();)
                {
                    stored.addContent((Element) ((Element) v.next()).clone());
                }
            }
        }
        return errors;
    }

    /** Sets a column of rows of the table sections of that id, in any path. */
    public synchronized void setColumn(String tableId, List<String> rows, int column, String value)
    {
        for (Element section : m_sections.values())
        {
            if (tableId.equals(section.getAttributeValue("id")))
            {
                for (Iterator i = section.getChildren("array").iterator(); i.hasNext();)
                {
                    Element row = (Element) i.next();
                    if (rows.contains(row.getAttributeValue("id")))
                    {
                        ((Element) row.getChildren("parameter").get(column)).getChild("value").setText(value);
                    }
                }
            }
        }
    }

    /** Removes rows from the table sections of that id, in any path. */
    public synchronized void deleteRows(String tableId, List<String> rows)
    {
        for (Element section : m_sections.values())
        {
            if (tableId.equals(section.getAttributeValue("id")))
            {
                for (Iterator i = section.getChildren("array").iterator(); i.hasNext();)
                {
                    if (rows.contains(((Element) i.next()).getAttributeValue("id")))
                    {
                        i.remove();
                    }
                }
            }
        }
    }
}
