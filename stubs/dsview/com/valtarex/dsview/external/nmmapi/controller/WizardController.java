/* Stand-in for DSView's NMM add-on API (com.valtarex.dsview.external.nmmapi), written from the
 * plug-in's calls; it is not DSView's own code. */
package com.valtarex.dsview.external.nmmapi.controller;

/**
 * Base of the controllers of a wizard. DSView creates one per run of the wizard; for a
 * pressed control it calls execute&lt;Control&gt;On&lt;Card&gt;() or executeOn&lt;Card&gt;(), or
 * moves to the next card itself, then calls populateCard() for the card shown.
 */
public class WizardController extends DeckController
{
    public WizardController()
    {
    }
}
