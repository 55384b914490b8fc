/* Stand-in for DSView's NMM add-on API (com.valtarex.dsview.external.nmmapi), written from the
 * plug-in's calls; it is not DSView's own code. */
package com.valtarex.dsview.external.nmmapi;

import java.util.Map;

public interface OperationInterface
{
    boolean isOperationSupported(String operationId) throws DSViewException;

    void performOperation(Map controllerMap, Map targetMap, String operationId) throws DSViewException;

    boolean isOperationSupportedByUnitType(String operationId, String unitType) throws DSViewException;

    boolean isOperationSupportedByElement(String operationId, Map entityMap) throws DSViewException;

    Map performOperationWithStatus(Map entityMap, Map targetMap, Map configMap, String operationId) throws DSViewException;
}
