/* Stand-in for DSView's NMM add-on API (com.valtarex.dsview.external.nmmapi), written from the
 * plug-in's calls; it is not DSView's own code. */
package com.valtarex.dsview.external.nmmapi.controller;

import com.valtarex.dsview.external.nmmapi.DSViewException;
import com.valtarex.dsview.external.nmmapi.OperationInterface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The data of one request on a deck or wizard: its ids, the entities it is about,
 * the forms of its cards and the errors found.
 */
public class ControllerData
{
    private String m_deckId;
    private List m_cardIds;
    private String m_cardId;
    private String m_controlId;
    private boolean m_initialRequest;
    private Map m_controllerEntityMap;
    private Map m_targetEntityMap;
    private List m_targetResourceList = new ArrayList();
    private Map m_auxDataMap = new HashMap();
    private FormData m_deckForm = new FormData(null);
    private Map m_cardForms = new HashMap();
    private List m_errors = new ArrayList();
    private OperationInterface m_operations;
    private String m_operationId;

    /**
     * @param deckId the deck or wizard
     * @param cardIds its cards, in the order the default transition follows
     * @param controllerEntityMap the unit the deck is about
     */
    public ControllerData(String deckId, List cardIds, Map controllerEntityMap)
    {
        m_deckId = deckId;
        m_cardIds = cardIds;
        m_cardId = (String) cardIds.get(0);
        m_controllerEntityMap = controllerEntityMap;
        m_targetEntityMap = controllerEntityMap;
    }

    public String getDeckId()
    {
        return m_deckId;
    }

    public String getCardId()
    {
        return m_cardId;
    }

    public void setCardId(String cardId)
    {
        m_cardId = cardId;
    }

    /** @return the pressed control, or null */
    public String getControlId()
    {
        return m_controlId;
    }

    /** DSView's part: a new request, with the control pressed (or null). */
    public void newRequest(String controlId, boolean initialRequest)
    {
        m_controlId = controlId;
        m_initialRequest = initialRequest;
        m_errors.clear();
    }

    public boolean isInitialRequest()
    {
        return m_initialRequest;
    }

    public Map getControllerEntityMap()
    {
        return m_controllerEntityMap;
    }

    public Map getTargetEntityMap()
    {
        return m_targetEntityMap;
    }

    public void setTargetEntityMap(Map targetEntityMap)
    {
        m_targetEntityMap = targetEntityMap;
    }

    public List getTargetResourceList()
    {
        return m_targetResourceList;
    }

    public Map getAuxDataMap()
    {
        return m_auxDataMap;
    }

    public FormData getCardForm()
    {
        return getCardForm(m_cardId);
    }

    /** DSView's part: the form of any card of the deck. */
    public FormData getCardForm(String cardId)
    {
        FormData form = (FormData) m_cardForms.get(cardId);
        if (form == null)
        {
            form = new FormData(m_deckForm);
            m_cardForms.put(cardId, form);
        }
        return form;
    }

    public FormData getDeckForm()
    {
        return m_deckForm;
    }

    /** @param fieldId the field, or null for an error of the whole card */
    public void addError(String fieldId, String message)
    {
        m_errors.add(new String[] { fieldId, message });
    }

    public int getErrorCount()
    {
        return m_errors.size();
    }

    /** @return the errors of this request, each {field or null, message} */
    public List getErrors()
    {
        return m_errors;
    }

    public void performDefaultCardValidation()
    {
        getCardForm().validate(this);
    }

    /** Moves to the card that follows the current one, if any. */
    public void performDefaultCardTransition()
    {
        int index = m_cardIds.indexOf(m_cardId);
        if (index >= 0 && index + 1 < m_cardIds.size())
        {
            m_cardId = (String) m_cardIds.get(index + 1);
        }
    }

    /** DSView's part: the operation that the data of this deck is for. */
    public void setOperation(OperationInterface operations, String operationId)
    {
        m_operations = operations;
        m_operationId = operationId;
    }

    /** Hands the collected data to the deck's operation. */
    public Map sendData(Map data)
    {
        try
        {
            return m_operations.performOperationWithStatus(m_controllerEntityMap, m_targetEntityMap, data, m_operationId);
        }
        catch (DSViewException ex)
        {
            addError(null, ex.getMessage());
            return null;
        }
    }
}
