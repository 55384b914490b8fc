/* Stand-in for DSView's NMM add-on API (com.valtarex.dsview.external.nmmapi), written from the
 * plug-in's calls; it is not DSView's own code. */
package com.valtarex.dsview.external.nmmapi.controller;

/**
 * Base of the controllers of a deck. DSView creates one per request, hands it the
 * request's data, calls execute&lt;Control&gt;() or execute() for a pressed control,
 * then populateCard() for the card shown next.
 */
public class DeckController
{
    private ControllerData m_controllerData;

    public DeckController()
    {
    }

    /** DSView's part: the data of the current request. */
    public void setControllerData(ControllerData controllerData)
    {
        m_controllerData = controllerData;
    }

    public ControllerData getControllerData()
    {
        return m_controllerData;
    }

    /** The card shows what DSView already holds for it. */
    public void populateCard()
    {
    }

    /** Validates the card and moves to the next one. */
    public void execute()
    {
        ControllerData cd = getControllerData();
        cd.performDefaultCardValidation();
        if (cd.getErrorCount() == 0)
        {
            cd.performDefaultCardTransition();
        }
    }
}
