/*
 * Loads SNMP MIB files through one shared Mibble loader and copies each loaded MIB's object
 * definitions into the global MibNode tree. loadMib accepts a file or a directory, and a directory
 * is walked recursively for entries with the MIB suffix. Each successful load goes to registerMib,
 * which turns every OID-valued symbol into a node, records which MIB defined it and, for the first
 * MIB to claim a node, fills in access, description, status, indexes, type code, named values and
 * constraints. applyConstraint and addNamedValues fill in the syntax details after the node's type
 * code is set, because size limits depend on that code.
 */
package com.valtarex.protocols.snmp;

import com.valtarex.lib.debug.Trace;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

import net.percederberg.mibble.MibLoader;
import net.percederberg.mibble.MibLoaderException;
import net.percederberg.mibble.MibType;
import net.percederberg.mibble.MibTypeSymbol;
import net.percederberg.mibble.MibValueSymbol;
import net.percederberg.mibble.snmp.SnmpAccess;
import net.percederberg.mibble.snmp.SnmpObjectType;
import net.percederberg.mibble.snmp.SnmpStatus;
import net.percederberg.mibble.type.BitSetType;
import net.percederberg.mibble.type.CompoundConstraint;
import net.percederberg.mibble.type.Constraint;
import net.percederberg.mibble.type.IntegerType;
import net.percederberg.mibble.type.RealType;
import net.percederberg.mibble.type.SequenceOfType;
import net.percederberg.mibble.type.SequenceType;
import net.percederberg.mibble.type.SizeConstraint;
import net.percederberg.mibble.type.StringType;
import net.percederberg.mibble.type.ValueConstraint;
import net.percederberg.mibble.type.ValueRangeConstraint;
import net.percederberg.mibble.value.ObjectIdentifierValue;

public class MibbleLoader
{
    /**
     * Shared by all calls, so directories added through addReferencePath or
     * addResourceReferencePath stay in effect for every later load.
     */
    private static MibLoader loader = new MibLoader();
    /**
     * Lookup table of message and type-name texts, read only by index; entries 14, 18, 23 and 25
     * hold the SNMP type names that pick the string subtypes in registerMib, and entry 11 holds
     * the file suffix.
     */
    private static final String[] strings;

    static {
        // The table is filled before the resource paths are added, so both are ready before any
        // public method can run.
        strings = new String[] { decodeString(toCharBuffer("")),
                decodeString(toCharBuffer("")),
                decodeString(toCharBuffer("")),
                "Could not load ",
                decodeString(toCharBuffer("")), ": ",
                decodeString(toCharBuffer("")), "Could not load ",
                decodeString(toCharBuffer("")), ": ", decodeString(toCharBuffer("")),
                ".mib" /* MIB file suffix */, decodeString(toCharBuffer("")),
                decodeString(toCharBuffer("")),
                "IpAddress",
                decodeString(toCharBuffer("")),
                decodeString(toCharBuffer("")), decodeString(toCharBuffer("")),
                "MacAddress", decodeString(toCharBuffer("")),
                decodeString(toCharBuffer("")),
                decodeString(toCharBuffer("")), "MibbleLoader.MIB_PROPERTY",
                "DisplayString", decodeString(toCharBuffer("")), "SnmpAdminString",
                decodeString(toCharBuffer("")) };
        // Registers two classpath resource directories with the shared loader at class load,
        // before any caller adds paths.
        addResourceReferencePath(decodeString(toCharBuffer("")));
        addResourceReferencePath(decodeString(toCharBuffer("")));
    }
    
    /**
     * Add reference path
     */
    public static void addReferencePath(File directory)
    {
        // The directory is added to the shared loader's search path for all later loads, not just
        // the next one.
        loader.addDir(directory);
    }

    /**
     * Add the resource reference path
     */
    public static void addResourceReferencePath(String directory)
    {
        // Unlike addReferencePath, the path names a classpath resource location rather than a file
        // system directory.
        loader.addResourceDir(directory);
    }

    /**
     * Load the MIB
     */
    public static void loadMib(File file) throws IOException
    {
        // Same as the two-argument form with verbose off, so failures are only logged through
        // Trace and thrown.
        loadMib(file, false);
    }

    /**
     * Load the MIB, or all matching MIB files of a directory
     */
    public static void loadMib(File file, boolean verbose) throws IOException
    {
        int stopFlag = 0;

        // For a directory, only the listed entries are loaded, never the directory itself; the
        // method returns after the loop.
        if (file.isDirectory())
        {
            File[] files = file.listFiles();
            // listFiles returns null when the directory cannot be read, which is reported as an
            // IOException instead of looping over nothing.
            if (files == null)
                throw new IOException("cannot list " + file);
            for (int i = 0; i < files.length; i++)
            {
                // Only entries whose names end in the ".mib" suffix are loaded, with the same
                // verbose setting. A subdirectory is entered only if its own name has that suffix.
                // The first entry that fails throws, and the remaining entries are not loaded.
                if (files[i].getName().endsWith(strings[11]))
                    loadMib(files[i], verbose);
                if (stopFlag != 0)
                    break;
            }
            if (stopFlag == 0)
                return;
        }

        try
        {
            // The loader resolves the file and its imports, and registerMib then copies the result
            // into the node tree. Nodes registered before a failure in registerMib stay in the
            // tree.
            registerMib(loader.load(file));
        }
        catch (MibLoaderException e)
        {
            // The loader's error log is printed into a string so that the file name and every
            // parse message can go into one Trace entry and one stderr line.
            StringWriter stringWriter = new StringWriter();
            PrintWriter writer = new PrintWriter(stringWriter);
            e.getLog().printTo(writer);
            writer.flush();
            Trace.logError(strings[2], strings[12]
                    + file.getName() + strings[10] + stringWriter.getBuffer().toString(), e);
            if (verbose)
                System.err.println(strings[3] + file.getName()
                        + strings[5] + stringWriter.getBuffer().toString());
            // Callers always get an IOException; its message is the original exception's toString.
            throw new IOException(e.toString());
        }
        catch (Exception e)
        {
            // Catches anything else, including the duplicate-OID exception from registerMib, and
            // reports it the same way but with only the exception message as detail.
            StringWriter stringWriter = new StringWriter();
            PrintWriter writer = new PrintWriter(stringWriter);
            writer.print(e.getMessage());
            writer.flush();
            Trace.logError(strings[4], strings[6]
                    + file.getName() + strings[8] + stringWriter.getBuffer().toString(), e);
            if (verbose)
                System.err.println(strings[7] + file.getName()
                        + strings[9] + stringWriter.getBuffer().toString());
            throw new IOException(e.toString());
        }
    }

    /**
     * Convert an ObjectIdentifierValue to an AsnObjectIdentifier
     */
    private static AsnObjectIdentifier toAsnIdentifier(ObjectIdentifierValue objID)
    {
        // Walks the OID chain twice. The first pass counts the arcs from the leaf up to the root,
        // and the second fills the array from the end backwards so the root arc ends up first. For
        // a leaf 1 whose parents are 6, 3 and 1, len is 4 and idval becomes [1, 3, 6, 1].
        int stopFlag = 0;
        int len = 0;
        ObjectIdentifierValue parent = objID;
        while (parent != null)
        {
            len++;
            parent = parent.getParent();
            if (stopFlag != 0)
                break;
        }

        int[] idval = new int[len];
        parent = objID;
        while (parent != null)
        {
            idval[--len] = parent.getValue();
            parent = parent.getParent();
            if (stopFlag != 0)
                break;
        }

        return new AsnObjectIdentifier(idval);
    }

    private static void registerMib(net.percederberg.mibble.Mib mib) throws Exception
    {
        int stopFlag = 0;
        // Holds the OID strings seen in this MIB only, so duplicates are caught within one file; a
        // node already defined by another MIB is handled by the addToRoot check instead.
        HashSet idSet = new HashSet();
        Iterator symbols = mib.getAllSymbols().iterator();
        while (symbols.hasNext())
        {
            Object obj = symbols.next();
            if (obj instanceof MibValueSymbol)
            {
                MibValueSymbol valueSymbol = (MibValueSymbol) obj;
                // Value symbols that are not object identifiers are logged with their class and
                // value, then skipped.
                if (!(valueSymbol.getValue() instanceof ObjectIdentifierValue))
                {
                    Trace.logError(strings[13], strings[26] +
                            valueSymbol.getValue().getClass().getName()
                            + strings[24] + valueSymbol.getValue());
                    if (stopFlag == 0)
                        continue;
                }

                // convert to AsnObjectIdentifier
                AsnObjectIdentifier objId = toAsnIdentifier((ObjectIdentifierValue) valueSymbol.getValue());
                String id = objId.getStringValue();

                // prevent identical MIBs
                if (!idSet.add(id))
                { // fail if id already exists
                    Trace.logError(strings[15], strings[16] + id);
                    throw new Exception(strings[21] + id
                            + strings[19] + valueSymbol
                            .getName() + ""); //$NON-NLS-1$
                }

                boolean addToRoot = false;
                // addToRoot is decided before addMib so it is true only when this MIB is the first
                // one registered on the node.
                MibNode node = MibNode.getNode(objId);
                if (node.getMibs().size() == 0) // no MIB registered for this node yet
                    addToRoot = true;

                // Read for each symbol and stored next to the MIB name; it is empty when the
                // system property is not set.
                String property = System.getProperties().getProperty(strings[22], ""); //$NON-NLS-1$
                node.addMib(valueSymbol.getMib().getName(), property);

                // The symbol name replaces the node name only while that name still equals the
                // text of the node's numeric id, so the first real name given is kept.
                if (valueSymbol.getName() != null
                        && node.getName().equals("" + node.getId()))
                    node.setName(valueSymbol.getName());

                // details are only set by the first MIB that defines the node
                if (!addToRoot && stopFlag == 0)
                    continue;

                MibType type = valueSymbol.getType();
                // Only OBJECT-TYPE style definitions carry access, status, index and syntax; other
                // OID values get only registration and a name.
                if (type instanceof SnmpObjectType)
                { // the valueSymbol is a node
                    SnmpObjectType symbol = (SnmpObjectType) type;
                    
                    // set access type
                    SnmpAccess access = symbol.getAccess();
                    // READ_CREATE and READ_WRITE set both flags; READ_ONLY sets only readable and
                    // WRITE_ONLY only writable. Any other access leaves both flags unchanged.
                    if (access == SnmpAccess.READ_ONLY
                            || access == SnmpAccess.READ_CREATE || access == SnmpAccess.READ_WRITE)
                        node.setReadable(true);
                    if (access == SnmpAccess.WRITE_ONLY
                            || access == SnmpAccess.READ_CREATE || access == SnmpAccess.READ_WRITE)
                        node.setWritable(true);

                    // set description
                    String description = symbol.getDescription();
                    if (description != null)
                        node.setDescription(description);

                    // set status
                    SnmpStatus status = symbol.getStatus();
                    // Status codes written: optional 1, mandatory 2, current 3, deprecated 4,
                    // obsolete 5. Any other status leaves the node's status unchanged.
                    if (status == SnmpStatus.CURRENT)
                        node.setStatus(3);
                    if (status == SnmpStatus.DEPRECATED)
                        node.setStatus(4);
                    if (status == SnmpStatus.MANDATORY)
                        node.setStatus(2); 
                    if (status == SnmpStatus.OBSOLETE)
                        node.setStatus(5);
                    if (status == SnmpStatus.OPTIONAL)
                        node.setStatus(1); 

                    // set index nodes
                    Iterator indexes = symbol.getIndex().iterator();
                    while (indexes.hasNext())
                    {
                        Object indexObj = indexes.next();
                        // Index entries that resolve to OIDs link the node to the index column
                        // nodes, creating those nodes if needed; other index entries are only
                        // logged.
                        if (indexObj instanceof ObjectIdentifierValue)
                        {
                            node.addIndex(MibNode
                                    .getNode(toAsnIdentifier((ObjectIdentifierValue) indexObj)));
                            if (stopFlag == 0)
                                continue;
                        }
                        Trace
                                .logError(strings[17], strings[20]);
                        if (stopFlag != 0)
                            break;
                    }

                    MibType syntax = symbol.getSyntax();
                    if (syntax != null)
                    {
                        // The name of the referenced type, such as a textual convention, is stored
                        // first because the string branch below chooses its subtype from it.
                        MibTypeSymbol typeSymbol = syntax.getReferenceSymbol();
                        if (typeSymbol != null)
                            node.setTypeSymbol(typeSymbol.getName());
                    }

                    // set the node type from the syntax
                    syntaxType:
                    {
                        // Type codes written: integer 1, real 2, string and bit set 3, sequence 4,
                        // sequence-of 5, unknown 255. Named values and constraints are added only
                        // after the code is set.
                        if (syntax instanceof IntegerType)
                        {
                            node.setType(1);
                            addNamedValues(node, ((IntegerType) syntax)
                                    .getAllSymbols());
                            applyConstraint(node, ((IntegerType) syntax)
                                    .getConstraint());
                            if (stopFlag == 0)
                                break syntaxType;
                        }
                        if (syntax instanceof RealType)
                        {
                            node.setType(2);
                            if (stopFlag == 0)
                                break syntaxType;
                        }
                        if (syntax instanceof StringType)
                        {
                            node.setType(3);
                            if (node.getTypeSymbol() !=null)
                            {
                                // Matching ignores case. SnmpAdminString gives 7, DisplayString 6,
                                // IpAddress 8 and MacAddress 9; any other type name keeps the
                                // plain string code 3.
                                if (node.getTypeSymbol().equalsIgnoreCase(strings[25]))
                                    node.setType(7);
                                else if (node.getTypeSymbol().equalsIgnoreCase(strings[23]))
                                    node.setType(6);
                                else if (node.getTypeSymbol().equalsIgnoreCase(strings[14]))
                                    node.setType(8);
                                else if (node.getTypeSymbol().equalsIgnoreCase(strings[18]))
                                    node.setType(9);
                            }
                            applyConstraint(node, ((StringType) syntax)
                                    .getConstraint());
                            if (stopFlag == 0)
                                break syntaxType;
                        }
                        if (syntax instanceof SequenceType)
                        {
                            node.setType(4);
                            if (stopFlag == 0)
                                break syntaxType;
                        }
                        if (syntax instanceof SequenceOfType)
                        {
                            node.setType(5);
                            applyConstraint(node, ((SequenceOfType) syntax)
                                    .getConstraint());
                            if (stopFlag == 0)
                                break syntaxType;
                        }
                        if (syntax instanceof BitSetType)
                        {
                            node.setType(3);
                            addNamedValues(node, ((BitSetType) syntax)
                                    .getAllSymbols());
                            applyConstraint(node, ((BitSetType) syntax)
                                    .getConstraint());
                            if (stopFlag == 0)
                                break syntaxType;
                        }
                        // Reached for a syntax of any other kind and for a null syntax, since
                        // instanceof is false for null.
                        node.setType(255);
                    }
                }
            }
            if (stopFlag != 0)
                break;
        }
    }

    private static void applyConstraint(MibNode node, Constraint cc)
    {
        int stopFlag = 0;
        // A missing constraint adds nothing.
        if (cc == null)
        { // no constraint
            return;
        }
        if (cc instanceof CompoundConstraint)
        {
            // A compound constraint is split and each part is applied on its own, recursing into
            // nested compounds.
            ArrayList list = ((CompoundConstraint) cc).getConstraintList();
            Iterator itr = list.iterator();
            while (itr.hasNext())
            {
                applyConstraint(node, (Constraint) itr.next());
                if (stopFlag != 0)
                    break;
            }
            if (stopFlag == 0)
                return;
        }
        if (cc instanceof SizeConstraint)
        {
            ArrayList list = ((SizeConstraint) cc).getValues();
            Iterator itr = list.iterator();
            while (itr.hasNext())
            {
                Object obj = itr.next();
                if (obj instanceof ValueConstraint)
                {
                    ValueConstraint valueCon = (ValueConstraint) obj;
                    // A single size value becomes an exact length, whatever the node type; SIZE
                    // (6) gives a string length constraint from 6 to 6.
                    int sl = Integer.parseInt(valueCon.getValue().toString());
                    node.addConstraint(new StringLengthMibConstraint(sl, sl));
                }
                else if (obj instanceof ValueRangeConstraint)
                {
                    ValueRangeConstraint valueRangeCon = (ValueRangeConstraint) obj;
                    int min = Integer.parseInt(valueRangeCon.getLowerBound()
                            .toString());
                    int max = Integer.parseInt(valueRangeCon.getUpperBound()
                            .toString());
                    int nodetype = node.getType();
                    // Size ranges become character lengths only for type codes 6 and 7, set from
                    // the type name before this call. For example, SIZE (0..255) on a
                    // DisplayString gives a string length constraint of 0 to 255, while on a plain
                    // octet string it gives a byte array length constraint of 0 to 255.
                    if (nodetype == 6 || nodetype == 7)
                    {
                        node.addConstraint(new StringLengthMibConstraint(min, max));
                        if (stopFlag == 0)
                            continue;
                    }
                    node.addConstraint(new ByteArrayLengthMibConstraint(min, max));
                }
                if (stopFlag != 0)
                    break;
            }
            if (stopFlag == 0)
                return;
        }
        if (cc instanceof ValueConstraint)
        {
            // A single value constraint is parsed as an int, so a value outside the int range
            // throws NumberFormatException up to loadMib.
            int iVal = Integer.parseInt(((ValueConstraint) cc).getValue()
                    .toString());
            node.addConstraint(new IntMibConstraint(iVal));
            if (stopFlag == 0)
                return;
        }
        if (cc instanceof ValueRangeConstraint)
        {
            // Bounds are parsed as long, and a bound that does not parse keeps the full int limit.
            // Both are then clamped into int range: 0..4294967295 becomes 0 to 2147483647.
            long lowerBound = Integer.MIN_VALUE, upperBound = Integer.MAX_VALUE;
            try
            {
                lowerBound = Long.parseLong(((ValueRangeConstraint) cc)
                        .getLowerBound().toString());
            }
            catch (NumberFormatException ex)
            {
            }
            try
            {
                upperBound = Long.parseLong(((ValueRangeConstraint) cc)
                        .getUpperBound().toString());
            }
            catch (NumberFormatException ex)
            {
            }
            lowerBound = (lowerBound < Integer.MIN_VALUE ? Integer.MIN_VALUE : lowerBound);
            upperBound = (upperBound > Integer.MAX_VALUE ? Integer.MAX_VALUE : upperBound);
            node.addConstraint(new IntRangeMibConstraint((int) lowerBound,
                    (int) upperBound));
            if (stopFlag == 0)
                return;
        }
        // Reached only for a constraint kind not handled above; it is logged and adds nothing.
        Trace.logError(strings[0], strings[1]);
    }

    private static void addNamedValues(MibNode node, MibValueSymbol[] namedValues)
    {
        int stopFlag = 0;
        // A null array adds nothing.
        if (namedValues == null)
            return;
        for (int i = 0; i < namedValues.length; i++)
        {
            // Each named value is stored as its name and the text of its value; an enumeration
            // item up(1) is stored as "up" and "1".
            node.addNamedValue(namedValues[i].getName(), namedValues[i]
                    .getValue().toString());
            if (stopFlag != 0)
                break;
        }
    }

    private static char[] toCharBuffer(String string)
    {
        char[] c = string.toCharArray();
        // A one-character string is first XORed with 'I' before decodeString applies its own keys.
        if (c.length == 1)
            c[0] ^= 'I';
        return c;
    }

    private static String decodeString(char[] ca)
    {
        for (int i = 0, len = ca.length; i < len; i++)
        {
            // Each character is XORed with a key picked by its position modulo 5, so the same
            // character is changed differently at different positions; the array is changed in
            // place.
            switch (i % 5)
            {
                case 2:
                    ca[i] = (char) (ca[i] ^ 0x1A);
                    break;
                case 0:
                case 3:
                    ca[i] = (char) (ca[i] ^ 'm');
                    break;
                case 1:
                    ca[i] = (char) (ca[i] ^ 'u');
                    break;
                default:
                    ca[i] = (char) (ca[i] ^ 'I');
                    break;
            }
        }
        // The result is interned, so the table entries share the JVM's canonical instance of equal
        // strings.
        return new String(ca).intern();
    }
}
