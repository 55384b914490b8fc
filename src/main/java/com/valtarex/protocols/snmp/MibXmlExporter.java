package com.valtarex.protocols.snmp;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * Writes the nodes of a loaded MIB as XML: a &lt;mib name&gt; element with one &lt;node&gt; a node
 * (name, oid, type, typeSymbol, readable, writable, status), which holds its &lt;description&gt;
 * when descriptions are exported, its &lt;index&gt; nodes, its &lt;constraint&gt;s and its
 * &lt;namedValue&gt;s.
 */
public class MibXmlExporter
{
    private boolean exportDescriptions;

    public void setExportDescriptions(boolean exportDescriptions)
    {
        this.exportDescriptions = exportDescriptions;
    }

    /**
     * Writes the nodes of the MIB of that name to the stream, which stays open
     */
    public void export(String moduleName, OutputStream out) throws IOException
    {
        Element mib = new Element("mib").setAttribute("name", moduleName);
        List nodes = (List) Mib.getAllMibs().get(moduleName);
        for (int i = 0; nodes != null && i < nodes.size(); i++)
        {
            mib.addContent(toElement((MibNode) nodes.get(i)));
        }
        new XMLOutputter(Format.getPrettyFormat()).output(new Document(mib), out);
    }

    private Element toElement(MibNode node)
    {
        Element element = new Element("node").setAttribute("name", node.getName())
                .setAttribute("oid", node.getOid().getStringValue())
                .setAttribute("type", "" + node.getType())
                .setAttribute("readable", "" + node.isReadable())
                .setAttribute("writable", "" + node.isWritable())
                .setAttribute("status", "" + node.getStatus());
        if (node.getTypeSymbol() != null)
            element.setAttribute("typeSymbol", node.getTypeSymbol());
        if (exportDescriptions && node.getDescription() != null)
            element.addContent(new Element("description").setText(node.getDescription()));
        for (Iterator indexes = node.getIndexes().iterator(); indexes.hasNext();)
        {
            MibNode index = (MibNode) indexes.next();
            element.addContent(new Element("index").setAttribute("name", index.getName())
                    .setAttribute("oid", index.getOid().getStringValue()));
        }
        for (Iterator constraints = node.getConstraints().iterator(); constraints.hasNext();)
        {
            element.addContent(toElement((MibConstraint) constraints.next()));
        }
        for (Iterator symbols = node.getSymbols().entrySet().iterator(); symbols.hasNext();)
        {
            Map.Entry symbol = (Map.Entry) symbols.next();
            element.addContent(new Element("namedValue").setAttribute("name", (String) symbol.getKey())
                    .setAttribute("value", symbol.getValue().toString()));
        }
        return element;
    }

    private static Element toElement(MibConstraint constraint)
    {
        // each constraint that MibbleLoader makes is a range: of values, or of lengths
        IntRangeMibConstraint range = (IntRangeMibConstraint) constraint;
        String type = range instanceof IntMibConstraint ? "int"
                : range instanceof StringLengthMibConstraint ? "stringLength"
                : range instanceof ByteArrayLengthMibConstraint ? "byteArrayLength" : "intRange";
        return new Element("constraint").setAttribute("type", type).setAttribute("low", "" + range.getLow())
                .setAttribute("high", "" + range.getHigh());
    }
}
