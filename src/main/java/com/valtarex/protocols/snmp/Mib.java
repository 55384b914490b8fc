package com.valtarex.protocols.snmp;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The MIBs loaded into the MIB tree.
 */
public class Mib
{
    private Mib()
    {
    }

    /**
     * @return each loaded MIB's name, with the list of the nodes it defines in the order of their OIDs
     */
    public static Map getAllMibs()
    {
        Map mibs = new TreeMap();
        addNodes(MibNode.getRoot(), mibs);
        return mibs;
    }

    private static void addNodes(MibNode node, Map mibs)
    {
        for (Iterator names = node.getMibs().keySet().iterator(); names.hasNext();)
        {
            String name = (String) names.next();
            List nodes = (List) mibs.get(name);
            if (nodes == null)
            {
                nodes = new ArrayList();
                mibs.put(name, nodes);
            }
            nodes.add(node);
        }
        for (Iterator children = node.getChildren().iterator(); children.hasNext();)
        {
            addNodes((MibNode) children.next(), mibs);
        }
    }

    /**
     * Prints the loaded MIBs with the number of their nodes, and each node when verbose
     */
    public static void dumpLoadedMibs(boolean verbose)
    {
        Map mibs = getAllMibs();
        for (Iterator entries = mibs.entrySet().iterator(); entries.hasNext();)
        {
            Map.Entry entry = (Map.Entry) entries.next();
            List nodes = (List) entry.getValue();
            System.out.println(entry.getKey() + ": " + nodes.size() + " nodes");
            for (int i = 0; verbose && i < nodes.size(); i++)
            {
                System.out.println("    " + nodes.get(i));
            }
        }
    }
}
