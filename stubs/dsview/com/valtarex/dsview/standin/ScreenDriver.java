/* Part of the DSView stand-in (not DSView's code): drives an add-on's screens as DSView does. */
package com.valtarex.dsview.standin;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.DeckController;
import com.valtarex.dsview.external.nmmapi.controller.WizardController;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * A deck gets a new controller per request: for a pressed control DSView calls
 * execute&lt;Control&gt;() if the controller has it, else execute(), then populateCard() for the
 * card shown. A wizard keeps its controller for the whole run: for a pressed control DSView
 * calls execute&lt;Control&gt;On&lt;Card&gt;() or executeOn&lt;Card&gt;(), or, when it has neither, moves
 * to the next card itself; then populateCard() for the card shown.
 */
public class ScreenDriver
{
    /**
     * One request on a deck.
     * @param controlId the control pressed, or null for the first display of the deck
     * @return the controller of the request
     */
    public static DeckController deckRequest(Class controllerClass, ControllerData cd, String controlId)
    {
        DeckController controller;
        try
        {
            controller = (DeckController) controllerClass.getConstructor().newInstance();
        }
        catch (ReflectiveOperationException ex)
        {
            throw new IllegalArgumentException("cannot create " + controllerClass, ex);
        }
        controller.setControllerData(cd);
        cd.newRequest(controlId, controlId == null);
        if (controlId != null && !invoke(controller, "execute" + capitalize(controlId)))
        {
            controller.execute();
        }
        controller.populateCard();
        return controller;
    }

    /** Shows the current card of a wizard run, as when it starts. */
    public static void wizardShow(WizardController controller, ControllerData cd)
    {
        controller.setControllerData(cd);
        cd.newRequest(null, true);
        controller.populateCard();
    }

    /** A control pressed on the current card of a wizard run. */
    public static void wizardPress(WizardController controller, ControllerData cd, String controlId)
    {
        cd.newRequest(controlId, false);
        String card = capitalize(cd.getCardId());
        if (!invoke(controller, "execute" + capitalize(controlId) + "On" + card) && !invoke(controller, "executeOn" + card))
        {
            cd.performDefaultCardTransition();
        }
        controller.populateCard();
    }

    /** @return whether the controller has the method, which was then called */
    private static boolean invoke(Object controller, String name)
    {
        Method method;
        try
        {
            method = controller.getClass().getMethod(name);
        }
        catch (NoSuchMethodException ex)
        {
            return false;
        }
        try
        {
            method.invoke(controller);
            return true;
        }
        catch (InvocationTargetException ex)
        {
            throw ex.getCause() instanceof RuntimeException ? (RuntimeException) ex.getCause()
                    : new IllegalStateException(ex.getCause());
        }
        catch (IllegalAccessException ex)
        {
            throw new IllegalStateException(ex);
        }
    }

    private static String capitalize(String id)
    {
        return id.isEmpty() ? id : Character.toUpperCase(id.charAt(0)) + id.substring(1);
    }
}
