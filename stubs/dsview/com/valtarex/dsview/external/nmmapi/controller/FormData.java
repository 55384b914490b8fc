/* Stand-in for DSView's NMM add-on API (com.valtarex.dsview.external.nmmapi), written from the
 * plug-in's calls; it is not DSView's own code. */
package com.valtarex.dsview.external.nmmapi.controller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The properties of a card (prompts and tables) with their values and options. A card's
 * form writes its values through to the form of its deck, which so holds the values of
 * all cards; both share the options maps.
 */
public class FormData
{
    private static final Set OPTION_CLASSIFICATIONS = new HashSet(java.util.Arrays.asList(
            "combo", "radio", "list", "multilist", "membership", "orderedmembership"));
    private static final Set MULTI_VALUED_CLASSIFICATIONS = new HashSet(java.util.Arrays.asList(
            "multilist", "membership", "orderedmembership"));

    private FormData m_deckForm;
    private Map m_values = new HashMap();
    private Map m_options = new HashMap();
    /** property name to prompt classification; null for a table */
    private Map m_classifications = new LinkedHashMap();
    private Set m_required = new HashSet();

    /** @param deckForm the form of the deck the card belongs to, or null for a deck's own form */
    public FormData(FormData deckForm)
    {
        m_deckForm = deckForm;
    }

    /** DSView's part: declares a prompt of the card, e.g. "text", "combo", "label", "multilist". */
    public void addProperty(String name, String promptClassification, boolean required)
    {
        declare(name, promptClassification, OPTION_CLASSIFICATIONS.contains(promptClassification) ? new HashMap() : null);
        if (required)
        {
            m_required.add(name);
        }
    }

    /** DSView's part: declares a table; its options are the rows, its values the selected rows. */
    public void addTable(String name)
    {
        declare(name, null, new LinkedHashMap());
    }

    private void declare(String name, String classification, Map options)
    {
        m_classifications.put(name, classification);
        if (options != null)
        {
            m_options.put(name, options);
        }
        if (m_deckForm != null)
        {
            m_deckForm.declare(name, classification, options);
        }
    }

    /** @return the names of the card's prompts and tables, in the order they were declared */
    public Set getPropertyNames()
    {
        return new LinkedHashSet(m_classifications.keySet());
    }

    public boolean isPropertyMultiValued(String name)
    {
        return m_classifications.containsKey(name) && (m_classifications.get(name) == null
                || MULTI_VALUED_CLASSIFICATIONS.contains(m_classifications.get(name)));
    }

    /** @throws IllegalArgumentException when the property is not a prompt */
    public String getPromptClassification(String name)
    {
        String classification = (String) m_classifications.get(name);
        if (classification == null)
        {
            throw new IllegalArgumentException(name + " is not a prompt");
        }
        return classification;
    }

    /** @return the first value, or null */
    public String getPropertyValue(String name)
    {
        List values = (List) m_values.get(name);
        return values == null || values.isEmpty() ? null : (String) values.get(0);
    }

    public void setPropertyValue(String name, String value)
    {
        List values = new ArrayList();
        values.add(value);
        setPropertyValues(name, values);
    }

    public List getPropertyValues(String name)
    {
        return (List) m_values.get(name);
    }

    public void setPropertyValues(String name, List values)
    {
        m_values.put(name, values);
        if (m_deckForm != null)
        {
            m_deckForm.setPropertyValues(name, values);
        }
    }

    /** @return the live options of a combo, list or table, or null for a property without options */
    public Map getPropertyOptionsMap(String name)
    {
        return (Map) m_options.get(name);
    }

    /** Adds an error for each required prompt left empty. */
    void validate(ControllerData controllerData)
    {
        for (Object name : m_required)
        {
            String value = getPropertyValue((String) name);
            if (value == null || value.trim().length() == 0)
            {
                controllerData.addError((String) name, "required");
            }
        }
    }
}
