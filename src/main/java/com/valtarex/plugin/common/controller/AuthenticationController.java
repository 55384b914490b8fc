/*
 * Declares a controller that adds nothing to the deck controller it extends.
 */
package com.valtarex.plugin.common.controller;

import com.valtarex.dsview.external.nmmapi.controller.DeckController;

public class AuthenticationController extends DeckController
{	
}
