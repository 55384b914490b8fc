package com.valtarex.plugin.common.utils;

import com.valtarex.dsview.external.nmmapi.DSViewException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads a unit's topology from DSView's database.
 */
public class TopologyHelper {

	public TopologyHelper() {
	}

	/**
	 * @return the unit with its connections under "AvctZConnections" (a list the caller may
	 *         change), in the form RepositoryService.updateTopology takes
	 */
	public Map loadTopology(Map entityMap) throws DSViewException {
		DSViewHelper helper = DSViewHelper.getInstance();
		Map unit = helper.getDatabaseUnitMapByOid(entityMap);
		Map topology = new HashMap(unit == null ? entityMap : unit);
		topology.put("AvctZConnections", new ArrayList(helper.getConnectedTargets(entityMap)));
		return topology;
	}
}
