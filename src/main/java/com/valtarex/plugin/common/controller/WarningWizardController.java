/*
 * Backs the shutdown and factory-default warning cards of a wizard. Each action sends a next
 * command to its own document path for the current unit through AvTransFacade, then advances by
 * the default card transition. A failed exchange is logged and reported as a generic form error,
 * and the wizard stays on the current card.
 */
package com.valtarex.plugin.common.controller;

import com.valtarex.dsview.external.nmmapi.controller.ControllerData;
import com.valtarex.dsview.external.nmmapi.controller.WizardController;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.plugin.utils.parser.AvTransFacade;

import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WarningWizardController extends WizardController
{
    private static Logger logger = LoggerUtil.getLogger();

    public WarningWizardController()
    {
        logger.info( "WarningWizardController" );
    }


    public void populateCard() {
        super.populateCard();
    }

    public void executeNextOnShutdownWarning()
    {
        logger.info( "EXECUTING executeNextOnShutdownWarnings" );
        executeCommand( "dsview.shutdownTool", "next" );
    }
    
    public void executeNextOnFactorydefaultWarning()
    {
        logger.info( "EXECUTING executeNextOnFactorydefaultWarning" );
        executeCommand( "dsview.factorydefaultTool", "next" );
    }
        
    /**
     * Catches Throwable, so runtime errors from the exchange also become a form error instead of
     * propagating.
     */
    private void executeCommand( String avrelPath, String avrelCommand )
    {
        ControllerData cd = getControllerData();
        try{

            Map unitMap = cd.getControllerEntityMap();
            AvTransFacade avtf = AvTransFacade.getInstance();

            avtf.exchangeDocument( unitMap, avrelPath, avrelCommand, 60000 );
        }catch(Throwable ex){
            logger.log( Level.SEVERE, "error exchanging document: " + ex.getMessage() );
            cd.addError( null, StandardController.getStringFromResources( "error.generic" ) );
            return;
        }
        
        // Reached only when the exchange returned normally.
        cd.performDefaultCardTransition();
    }
    
    
}
