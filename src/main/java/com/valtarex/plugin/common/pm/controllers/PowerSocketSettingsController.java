/*
 * Declares a deck controller that adds nothing to DeckController.
 */
package com.valtarex.plugin.common.pm.controllers;

import com.valtarex.dsview.external.nmmapi.controller.DeckController;

public class PowerSocketSettingsController extends DeckController {

}
