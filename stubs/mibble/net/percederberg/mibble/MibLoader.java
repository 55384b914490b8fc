/* Stand-in for Mibble (net.percederberg.mibble, not served by any registry), written from MibbleLoader's
 * calls: the loader that reads an ASN.1 MIB file. */
package net.percederberg.mibble;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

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

/**
 * Reads the SMIv2 subset that a plain enterprise MIB uses: the module header and IMPORTS, OBJECT
 * IDENTIFIER assignments, OBJECT-TYPE (SYNTAX, MAX-ACCESS or ACCESS, STATUS, DESCRIPTION, INDEX), type
 * assignments and TEXTUAL-CONVENTIONs, INTEGER and BITS named numbers, value ranges, SIZE, SEQUENCE and
 * SEQUENCE OF. Other macros (MODULE-IDENTITY, OBJECT-IDENTITY, NOTIFICATION-TYPE, the groups, ...) give
 * their symbol its OID only. SNMPv2-SMI, SNMPv2-TC and SNMPv2-CONF are known; other imported modules are
 * read from the reference paths, from a file named after the module.
 */
public class MibLoader
{
    private static final String[] FILE_SUFFIXES = { "", ".mib", ".txt", ".my" };

    /** SNMPv2-SMI's OID roots: name, parent, sub identifier */
    private static final String[] SMI_VALUES = { "iso - 1", "org iso 3", "dod org 6", "internet dod 1",
        "directory internet 1", "mgmt internet 2", "mib-2 mgmt 1", "transmission mib-2 10",
        "experimental internet 3", "private internet 4", "enterprises private 1", "security internet 5",
        "snmpV2 internet 6", "snmpDomains snmpV2 1", "snmpProxys snmpV2 2", "snmpModules snmpV2 3" };

    /** SNMPv2-SMI's types and their base syntax */
    private static final String[][] SMI_TYPES = { { "Integer32", "INTEGER (-2147483648..2147483647)" },
        { "Counter32", "INTEGER (0..4294967295)" }, { "Gauge32", "INTEGER (0..4294967295)" },
        { "Unsigned32", "INTEGER (0..4294967295)" }, { "TimeTicks", "INTEGER (0..4294967295)" },
        { "Counter64", "INTEGER (0..18446744073709551615)" }, { "IpAddress", "OCTET STRING (SIZE (4))" },
        { "Opaque", "OCTET STRING" } };

    /** SNMPv2-TC's textual conventions and their base syntax */
    private static final String[][] TC_TYPES = { { "DisplayString", "OCTET STRING (SIZE (0..255))" },
        { "PhysAddress", "OCTET STRING" }, { "MacAddress", "OCTET STRING (SIZE (6))" },
        { "TruthValue", "INTEGER { true(1), false(2) }" }, { "TestAndIncr", "INTEGER (0..2147483647)" },
        { "AutonomousType", "OBJECT IDENTIFIER" }, { "InstancePointer", "OBJECT IDENTIFIER" },
        { "VariablePointer", "OBJECT IDENTIFIER" }, { "RowPointer", "OBJECT IDENTIFIER" },
        { "RowStatus", "INTEGER { active(1), notInService(2), notReady(3), createAndGo(4), createAndWait(5), destroy(6) }" },
        { "TimeStamp", "INTEGER (0..4294967295)" }, { "TimeInterval", "INTEGER (0..2147483647)" },
        { "DateAndTime", "OCTET STRING (SIZE (8 | 11))" },
        { "StorageType", "INTEGER { other(1), volatile(2), nonVolatile(3), permanent(4), readOnly(5) }" },
        { "TDomain", "OBJECT IDENTIFIER" }, { "TAddress", "OCTET STRING (SIZE (1..255))" } };

    private static final Map<String, SnmpAccess> ACCESS = Map.of("not-accessible", SnmpAccess.NOT_ACCESSIBLE,
        "accessible-for-notify", SnmpAccess.ACCESSIBLE_FOR_NOTIFY, "read-only", SnmpAccess.READ_ONLY,
        "read-write", SnmpAccess.READ_WRITE, "read-create", SnmpAccess.READ_CREATE,
        "write-only", SnmpAccess.WRITE_ONLY);

    private static final Map<String, SnmpStatus> STATUS = Map.of("current", SnmpStatus.CURRENT,
        "deprecated", SnmpStatus.DEPRECATED, "obsolete", SnmpStatus.OBSOLETE,
        "mandatory", SnmpStatus.MANDATORY, "optional", SnmpStatus.OPTIONAL);

    private final List<File> m_dirs = new ArrayList<>();
    private final List<String> m_resourceDirs = new ArrayList<>();
    private final Map<String, Mib> m_mibs = new HashMap<>();
    private final Set<String> m_reading = new HashSet<>();

    public MibLoader()
    {
        Mib smi = new Mib("SNMPv2-SMI");
        Map<String, ObjectIdentifierValue> roots = new HashMap<>();
        for (String fact : SMI_VALUES)
        {
            String[] parts = fact.split(" ");
            ObjectIdentifierValue oid = new ObjectIdentifierValue(roots.get(parts[1]), Integer.parseInt(parts[2]));
            roots.put(parts[0], oid);
            smi.addSymbol(parts[0], new MibValueSymbol(parts[0], smi, new MibType(), oid));
        }
        addBaseMib(smi, SMI_TYPES, "MODULE-IDENTITY", "OBJECT-IDENTITY", "OBJECT-TYPE", "NOTIFICATION-TYPE");
        addBaseMib(new Mib("SNMPv2-TC"), TC_TYPES, "TEXTUAL-CONVENTION");
        addBaseMib(new Mib("SNMPv2-CONF"), new String[0][], "OBJECT-GROUP", "NOTIFICATION-GROUP",
            "MODULE-COMPLIANCE", "AGENT-CAPABILITIES");
    }

    private void addBaseMib(Mib mib, String[][] types, String... macros)
    {
        for (String[] type : types)
        {
            Syntax syntax;
            try
            {
                syntax = new Reader(mib.getName(), type[1]).readType(mib);
            }
            catch (MibLoaderException ex)
            {
                throw new IllegalStateException(ex);
            }
            mib.addSymbol(type[0], new MibTypeSymbol(type[0], syntax.m_builtin));
        }
        for (String macro : macros)
        {
            mib.addMacro(macro);
        }
        m_mibs.put(mib.getName(), mib);
    }

    /** Adds a directory where imported modules are looked for. */
    public void addDir(File dir)
    {
        m_dirs.add(dir);
    }

    /** Adds a class path folder where imported modules are looked for ("" is the class path's root). */
    public void addResourceDir(String dir)
    {
        m_resourceDirs.add(dir);
    }

    /** Reads the MIB module of the file, and the modules it imports. */
    public Mib load(File file) throws IOException, MibLoaderException
    {
        return read(file.getName(), Files.readAllBytes(file.toPath()));
    }

    private Mib read(String source, byte[] text) throws IOException, MibLoaderException
    {
        Mib mib = new Reader(source, new String(text, StandardCharsets.ISO_8859_1)).readModule();
        m_mibs.put(mib.getName(), mib);
        return mib;
    }

    /** @return the module of that name: known, or read from the reference paths */
    private Mib find(String name, String source, int line) throws IOException, MibLoaderException
    {
        Mib mib = m_mibs.get(name);
        if (mib != null)
            return mib;
        for (String suffix : FILE_SUFFIXES)
        {
            for (File dir : m_dirs)
            {
                File file = new File(dir, name + suffix);
                if (file.isFile())
                    return load(file);
            }
            for (String dir : m_resourceDirs)
            {
                URL url = MibLoader.class.getClassLoader().getResource((dir.isEmpty() ? "" : dir + "/") + name + suffix);
                if (url != null)
                {
                    try (InputStream in = url.openStream())
                    {
                        return read(name + suffix, in.readAllBytes());
                    }
                }
            }
        }
        throw new MibLoaderException(source, line, "module " + name + " is not on the reference paths");
    }

    /** A syntax as it is written: a built-in type, or a type name; and the constraint and named numbers given */
    private static final class Syntax
    {
        private MibType m_builtin;
        private Token m_reference;
        private Constraint m_constraint;
        private MibValueSymbol[] m_symbols;
    }

    private static final class Token
    {
        private final String m_text;
        private final int m_line;
        private final boolean m_quoted;

        private Token(String text, int line, boolean quoted)
        {
            m_text = text;
            m_line = line;
            m_quoted = quoted;
        }
    }

    /** Reads one module: its tokens, then its assignments, then resolves its names. */
    private final class Reader
    {
        private final String m_source;
        private final List<Token> m_tokens = new ArrayList<>();
        private int m_next;
        private Mib m_mib;
        private final Map<String, Mib> m_imports = new HashMap<>();
        private final Map<String, Syntax> m_typeSyntax = new LinkedHashMap<>();
        private final Map<String, List<Object[]>> m_oids = new LinkedHashMap<>();
        private final Map<String, Object[]> m_objectTypes = new LinkedHashMap<>();
        private final Set<String> m_resolving = new HashSet<>();

        private Reader(String source, String text) throws MibLoaderException
        {
            m_source = source;
            int line = 1;
            for (int i = 0, n = text.length(); i < n;)
            {
                char c = text.charAt(i);
                int end = i + 1;
                if (c == '\n')
                    line++;
                else if (text.startsWith("--", i))
                {
                    for (end = i + 2; end < n && text.charAt(end) != '\n' && !text.startsWith("--", end);)
                        end++;
                    if (end < n && text.charAt(end) != '\n')
                        end += 2;
                }
                else if (c == '"' || c == '\'')
                {
                    end = text.indexOf(c, i + 1) + 1;
                    if (end == 0)
                        throw new MibLoaderException(source, line, "the string is not closed");
                    String string = text.substring(i + 1, end - 1);
                    if (c == '\'')
                        string = "'" + string + "'" + (end < n ? text.charAt(end++) : "");
                    m_tokens.add(new Token(string, line, c == '"'));
                    line += string.length() - string.replace("\n", "").length();
                }
                else if (text.startsWith("::=", i) || text.startsWith("..", i))
                {
                    end = i + (c == ':' ? 3 : 2);
                    m_tokens.add(new Token(text.substring(i, end), line, false));
                }
                else if ("{}(),|;[]".indexOf(c) >= 0)
                    m_tokens.add(new Token(String.valueOf(c), line, false));
                else if (Character.isLetterOrDigit(c) || c == '-')
                {
                    while (end < n && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '-'
                            || text.charAt(end) == '_') && !text.startsWith("--", end))
                        end++;
                    m_tokens.add(new Token(text.substring(i, end), line, false));
                }
                else if (!Character.isWhitespace(c))
                    throw new MibLoaderException(source, line, "unexpected character '" + c + "'");
                i = end;
            }
        }

        private MibLoaderException error(Token token, String message)
        {
            return new MibLoaderException(m_source, token.m_line, message);
        }

        private Token next() throws MibLoaderException
        {
            if (m_next == m_tokens.size())
                throw new MibLoaderException(m_source, m_tokens.isEmpty() ? 1 : m_tokens.get(m_next - 1).m_line,
                    "unexpected end of file");
            return m_tokens.get(m_next++);
        }

        private boolean at(String text)
        {
            return m_next < m_tokens.size() && !m_tokens.get(m_next).m_quoted
                    && m_tokens.get(m_next).m_text.equals(text);
        }

        private boolean accept(String text)
        {
            boolean found = at(text);
            if (found)
                m_next++;
            return found;
        }

        private Token expect(String text) throws MibLoaderException
        {
            Token token = next();
            if (token.m_quoted || !token.m_text.equals(text))
                throw error(token, "expected '" + text + "' but found '" + token.m_text + "'");
            return token;
        }

        private Token name() throws MibLoaderException
        {
            Token token = next();
            if (token.m_quoted || !Character.isLetter(token.m_text.charAt(0)))
                throw error(token, "expected a name but found '" + token.m_text + "'");
            return token;
        }

        private String string() throws MibLoaderException
        {
            Token token = next();
            if (!token.m_quoted)
                throw error(token, "expected a string but found '" + token.m_text + "'");
            return token.m_text;
        }

        /** @return a number, a quoted hexadecimal or binary number, or MIN or MAX */
        private Object bound() throws MibLoaderException
        {
            Token token = next();
            String text = token.m_text;
            try
            {
                if (text.equals("MIN") || text.equals("MAX"))
                    return text;
                if (text.startsWith("'"))
                    return new BigInteger(text.substring(1, text.length() - 2), text.endsWith("H") ? 16 : 2);
                return new BigInteger(text);
            }
            catch (NumberFormatException ex)
            {
                throw error(token, "expected a number but found '" + text + "'");
            }
        }

        private void skipBraces() throws MibLoaderException
        {
            expect("{");
            for (int depth = 1; depth > 0;)
            {
                Token token = next();
                if (!token.m_quoted)
                    depth += token.m_text.equals("{") ? 1 : token.m_text.equals("}") ? -1 : 0;
            }
        }

        private Mib readModule() throws IOException, MibLoaderException
        {
            Token name = name();
            m_mib = new Mib(name.m_text);
            if (!m_reading.add(name.m_text))
                throw error(name, "module " + name.m_text + " is imported in a loop");
            try
            {
                expect("DEFINITIONS");
                expect("::=");
                expect("BEGIN");
                if (accept("IMPORTS"))
                    readImports();
                while (!accept("END"))
                    readAssignment();
                resolve();
                return m_mib;
            }
            finally
            {
                m_reading.remove(name.m_text);
            }
        }

        private void readImports() throws IOException, MibLoaderException
        {
            List<Token> names = new ArrayList<>();
            while (!accept(";"))
            {
                Token token = name();
                if (!token.m_text.equals("FROM"))
                {
                    names.add(token);
                    accept(",");
                    continue;
                }
                Token module = name();
                Mib mib = find(module.m_text, m_source, module.m_line);
                for (Token imported : names)
                {
                    if (mib.getSymbol(imported.m_text) == null && !mib.isMacro(imported.m_text))
                        throw error(imported, imported.m_text + " is not defined in " + module.m_text);
                    m_imports.put(imported.m_text, mib);
                }
                names.clear();
            }
            if (!names.isEmpty())
                throw error(names.get(0), "no FROM for " + names.get(0).m_text);
        }

        private boolean isMacro(String name)
        {
            Mib mib = m_imports.get(name);
            return m_mib.isMacro(name) || mib != null && mib.isMacro(name);
        }

        private void readAssignment() throws MibLoaderException
        {
            Token name = name();
            if (accept("::="))
            {
                if (accept("TEXTUAL-CONVENTION"))
                {
                    while (!accept("SYNTAX"))
                        next();
                }
                m_typeSyntax.put(name.m_text, readType(m_mib));
                m_mib.addSymbol(name.m_text, new MibTypeSymbol(name.m_text, null));
                return;
            }
            if (accept("MACRO"))
            {
                while (!accept("END"))
                    next();
                m_mib.addMacro(name.m_text);
                return;
            }
            Token macro = next();
            MibValueSymbol symbol = new MibValueSymbol(name.m_text, m_mib, new MibType(), null);
            if (macro.m_text.equals("OBJECT") && !macro.m_quoted)
                expect("IDENTIFIER");
            else if (!isMacro(macro.m_text))
                throw error(macro, "unknown macro '" + macro.m_text + "': it is not imported");
            else if (macro.m_text.equals("OBJECT-TYPE"))
                m_objectTypes.put(name.m_text, readObjectType(name));
            else
            {
                while (!at("::="))
                    next();
            }
            expect("::=");
            if (at("{"))
                m_oids.put(name.m_text, readOid());
            else
                symbol.m_value = bound();
            m_mib.addSymbol(name.m_text, symbol);
        }

        /** @return the syntax, access, status, description and index names of an OBJECT-TYPE */
        private Object[] readObjectType(Token name) throws MibLoaderException
        {
            Object[] clauses = new Object[5];
            List<Token> index = new ArrayList<>();
            clauses[4] = index;
            while (!at("::="))
            {
                Token clause = next();
                switch (clause.m_quoted ? "" : clause.m_text)
                {
                    case "SYNTAX":
                        clauses[0] = readType(m_mib);
                        break;
                    case "MAX-ACCESS":
                    case "ACCESS":
                        clauses[1] = keyword(ACCESS, "access");
                        break;
                    case "STATUS":
                        clauses[2] = keyword(STATUS, "status");
                        break;
                    case "DESCRIPTION":
                        clauses[3] = string();
                        break;
                    case "UNITS":
                    case "REFERENCE":
                        string();
                        break;
                    case "INDEX":
                        expect("{");
                        do
                        {
                            accept("IMPLIED");
                            index.add(name());
                        }
                        while (accept(","));
                        expect("}");
                        break;
                    case "AUGMENTS":
                    case "DEFVAL":
                        skipBraces();
                        break;
                    default:
                        throw error(clause, "unexpected '" + clause.m_text + "' in OBJECT-TYPE " + name.m_text);
                }
            }
            if (clauses[0] == null)
                throw error(name, "OBJECT-TYPE " + name.m_text + " has no SYNTAX");
            return clauses;
        }

        private <T> T keyword(Map<String, T> keywords, String what) throws MibLoaderException
        {
            Token token = name();
            T value = keywords.get(token.m_text);
            if (value == null)
                throw error(token, "unknown " + what + " '" + token.m_text + "'");
            return value;
        }

        /** @return the components of { ... }: each a name, a number, or both */
        private List<Object[]> readOid() throws MibLoaderException
        {
            expect("{");
            List<Object[]> components = new ArrayList<>();
            while (!accept("}"))
            {
                Token token = next();
                Object number = null;
                if (token.m_quoted || !Character.isLetter(token.m_text.charAt(0)))
                {
                    m_next--;
                    number = bound();
                }
                else if (accept("("))
                {
                    number = bound();
                    expect(")");
                }
                components.add(new Object[] { token, number });
            }
            return components;
        }

        private Syntax readType(Mib mib) throws MibLoaderException
        {
            Syntax syntax = new Syntax();
            Token token = next();
            switch (token.m_quoted ? "" : token.m_text)
            {
                case "INTEGER":
                    syntax.m_builtin = new IntegerType();
                    break;
                case "OCTET":
                    expect("STRING");
                    syntax.m_builtin = new StringType();
                    break;
                case "OBJECT":
                    expect("IDENTIFIER");
                    syntax.m_builtin = new MibType();
                    break;
                case "BITS":
                    syntax.m_builtin = new BitSetType();
                    break;
                case "REAL":
                    syntax.m_builtin = new RealType();
                    break;
                case "SEQUENCE":
                    if (accept("OF"))
                    {
                        readType(mib);
                        syntax.m_builtin = new SequenceOfType();
                        break;
                    }
                    expect("{");
                    do
                    {
                        name();
                        readType(mib);
                    }
                    while (accept(","));
                    expect("}");
                    syntax.m_builtin = new SequenceType();
                    break;
                default:
                    if (token.m_quoted || !Character.isUpperCase(token.m_text.charAt(0)))
                        throw error(token, "expected a type but found '" + token.m_text + "'");
                    syntax.m_reference = token;
            }
            if (at("{"))
                syntax.m_symbols = readNamedNumbers(mib);
            if (at("("))
            {
                List<Constraint> alternatives = readAlternatives();
                syntax.m_constraint = alternatives.size() == 1 ? alternatives.get(0)
                        : new CompoundConstraint(new ArrayList<>(alternatives));
            }
            if (syntax.m_builtin != null)
                syntax.m_builtin = syntax.m_builtin.derive(null, syntax.m_constraint, syntax.m_symbols);
            return syntax;
        }

        private MibValueSymbol[] readNamedNumbers(Mib mib) throws MibLoaderException
        {
            List<MibValueSymbol> symbols = new ArrayList<>();
            expect("{");
            do
            {
                Token name = name();
                expect("(");
                symbols.add(new MibValueSymbol(name.m_text, mib, null, bound()));
                expect(")");
            }
            while (accept(","));
            expect("}");
            return symbols.toArray(new MibValueSymbol[0]);
        }

        /** @return the alternatives of ( ... ): values, ranges and SIZEs */
        private ArrayList<Constraint> readAlternatives() throws MibLoaderException
        {
            ArrayList<Constraint> alternatives = new ArrayList<>();
            expect("(");
            do
            {
                if (accept("SIZE"))
                    alternatives.add(new SizeConstraint(readAlternatives()));
                else
                {
                    Object lower = bound();
                    alternatives.add(accept("..") ? new ValueRangeConstraint(lower, bound()) : new ValueConstraint(lower));
                }
            }
            while (accept("|"));
            expect(")");
            return alternatives;
        }

        /** Gives the module's types, OIDs and OBJECT-TYPEs their resolved values. */
        @SuppressWarnings("unchecked")
        private void resolve() throws MibLoaderException
        {
            for (String name : m_typeSyntax.keySet())
            {
                typeSymbol(name, null);
            }
            for (String name : m_oids.keySet())
            {
                oidOf(name, null);
            }
            for (Map.Entry<String, Object[]> entry : m_objectTypes.entrySet())
            {
                Object[] clauses = entry.getValue();
                ArrayList<Object> index = new ArrayList<>();
                for (Token name : (List<Token>) clauses[4])
                {
                    index.add(oidOf(name.m_text, name));
                }
                ((MibValueSymbol) m_mib.getSymbol(entry.getKey())).m_type = new SnmpObjectType(
                    resolve((Syntax) clauses[0]), (SnmpAccess) clauses[1], (SnmpStatus) clauses[2],
                    (String) clauses[3], index);
            }
        }

        private MibType resolve(Syntax syntax) throws MibLoaderException
        {
            if (syntax.m_builtin != null)
                return syntax.m_builtin;
            MibTypeSymbol symbol = typeSymbol(syntax.m_reference.m_text, syntax.m_reference);
            return symbol.m_type.derive(symbol, syntax.m_constraint, syntax.m_symbols);
        }

        /** @return the type symbol of that name, defined here or imported, with its type resolved */
        private MibTypeSymbol typeSymbol(String name, Token at) throws MibLoaderException
        {
            Object symbol = m_typeSyntax.containsKey(name) ? m_mib.getSymbol(name)
                    : m_imports.containsKey(name) ? m_imports.get(name).getSymbol(name) : null;
            if (!(symbol instanceof MibTypeSymbol))
                throw error(at, "unknown type '" + name + "'");
            MibTypeSymbol type = (MibTypeSymbol) symbol;
            if (type.m_type == null)
            {
                if (!m_resolving.add(name))
                    throw error(at, "type " + name + " is defined by itself");
                type.m_type = resolve(m_typeSyntax.get(name));
            }
            return type;
        }

        /** @return the OID value of the value symbol of that name, defined here or imported */
        private ObjectIdentifierValue oidOf(String name, Token at) throws MibLoaderException
        {
            Object symbol = m_mib.getSymbol(name) != null ? m_mib.getSymbol(name)
                    : m_imports.containsKey(name) ? m_imports.get(name).getSymbol(name) : null;
            if (!(symbol instanceof MibValueSymbol))
                throw error(at, "unknown value '" + name + "'");
            MibValueSymbol value = (MibValueSymbol) symbol;
            if (value.m_value == null)
            {
                List<Object[]> components = m_oids.get(name);
                if (!m_resolving.add(name))
                    throw error((Token) components.get(0)[0], "the OID of " + name + " is defined by itself");
                ObjectIdentifierValue oid = null;
                for (int i = 0; i < components.size(); i++)
                {
                    Token token = (Token) components.get(i)[0];
                    Object number = components.get(i)[1];
                    if (number == null && i == 0)
                        oid = oidOf(token.m_text, token);
                    else if (number instanceof BigInteger)
                        oid = new ObjectIdentifierValue(oid, ((BigInteger) number).intValue());
                    else
                        throw error(token, "expected a number in the OID of " + name + " but found '" + token.m_text + "'");
                }
                value.m_value = oid;
            }
            if (!(value.m_value instanceof ObjectIdentifierValue))
                throw error(at, name + " is not an OID");
            return (ObjectIdentifierValue) value.m_value;
        }
    }
}
