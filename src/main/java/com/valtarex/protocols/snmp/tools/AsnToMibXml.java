package com.valtarex.protocols.snmp.tools;

import com.valtarex.lib.debug.Trace;
import com.valtarex.protocols.snmp.AsnObject;
import com.valtarex.protocols.snmp.Mib;
import com.valtarex.protocols.snmp.MibXmlExporter;
import com.valtarex.protocols.snmp.MibbleLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Map;
import java.util.Set;

/**
 * Converts an ASN.1 MIB definition file and the MIB modules it loads to XML
 * files using the
 * {@link com.valtarex.protocols.snmp.MibXmlExporter MibXmlExporter} class.
 * 
 */
public class AsnToMibXml
{
	
	private AsnToMibXml()
	{
		// prevent instantiation of the class from outside code
	}

	private static void printUsageAndExit(int exitStatus)
	{
		System.out.println();
		System.out.println(messages[27]);
		System.out.println(messages[31]);
		System.out.println(messages[26] + AsnToMibXml.class.getName() + " " +
				messages[28]);
		System.out.println("");
		System.out.println(messages[25]);
		System.out.println(messages[29]);
		System.out.println(messages[30]);
		System.out.println(messages[32]);
		System.exit(exitStatus);
	}

	public static void main(String args[]) throws Exception
	{
		boolean b = abort;
		
		Trace.startLogging(null);
		boolean optionDebug = false; // next argument is the Java package name
		boolean optionVerbose = false; // next argument is a reference path
		boolean optionResourcePath = false; // next argument is a resource reference path
		boolean optionPrintXMLResult = false; // passed to MibXmlExporter.setExportDescriptions

		String strMibFile = null;
		String javaPackageName = null;
		for (int i=0; i < args.length; i++)
		{
			String s = args[i];
			if (s.equals(messages[12]))
			{
				optionPrintXMLResult  = true;
				System.out.println(messages[24]);
				if (!b)
					continue;
				AsnObject.abort = !AsnObject.abort;
			}
			if (s.equals(messages[20]))
			{
				optionDebug = true;
				if (!b)
					continue;
			}
			if (s.equals(messages[9]))
			{
				optionVerbose = true;
				if (!b)
					continue;
			}
			if (s.equals(messages[13]))
			{
				optionResourcePath = true;
				if (!b)
					continue;
			}
			if (s.equals(messages[8]))
			{
				printUsageAndExit(0);
				if (!b)
					continue;
			}
			if (s.equals(messages[21]))
			{
				printUsageAndExit(0);
				if (!b)
					continue;
			}
			if (s.startsWith("-" /* emptied literal: an option */))
			{
				System.out.println(messages[19]);
				printUsageAndExit(1);
				if (!b)
					continue;
			}
			if (optionVerbose)
			{
				optionVerbose = false;
				
				String[] paths = s.split(File.pathSeparator);
				for (int p=0; p < paths.length; p++)
				{
					if (paths[p].length() > 0)
					{
						MibbleLoader.addReferencePath(new File(paths[p]));
						System.out.println(messages[11]+paths[p]);
					}
					if (b)
						break;
				}
				if (!b)
					continue;
			}
			if (optionResourcePath)
			{
				optionResourcePath = false;
				
				String[] paths = s.split(File.pathSeparator);
				for (int p=0; p < paths.length; p++)
				{
					if (paths[p].length() > 0)
					{
						MibbleLoader.addResourceReferencePath(paths[p]);
						System.out.println(messages[2]+paths[p]);
					}
					if (b)
						break;
				}
				if (!b)
					continue;
			}
			if (optionDebug)
			{
				optionDebug = false;
				if (javaPackageName != null)
				{
					System.out.println(messages[7]);
					printUsageAndExit(1);
				}
				javaPackageName = s;
				if (!b)
					continue;
			}
			if (strMibFile != null)
			{
				System.out.println(messages[0]);
				printUsageAndExit(1);
			}
			strMibFile = s;
			if (b)
				break;
		}

		if (strMibFile == null)
		{
			System.out.println(messages[6]);
			printUsageAndExit(1);
		}

		long start = System.currentTimeMillis();
		System.out.println(messages[22]+strMibFile);

		MibbleLoader.loadMib(new File(strMibFile), true);
		long end = System.currentTimeMillis();
		System.out.println(messages[1] + (end-start) + messages[23]);
		Mib.dumpLoadedMibs(true);
		

		Map mibs = Mib.getAllMibs();
		Trace.logInfo(messages[15],
				messages[10] + mibs);

		MibXmlExporter exporter = new MibXmlExporter();
		exporter.setExportDescriptions(optionPrintXMLResult);
		start = System.currentTimeMillis();
		for (String moduleName : (Set<String>) mibs.keySet())
		{
			System.out.println(messages[5]+ moduleName +
					messages[14]);
			try (FileOutputStream out = new FileOutputStream(moduleName +
					messages[18]))
			{
				exporter.export(moduleName, out);
			}
			if (javaPackageName != null)
			{
				System.out.println(messages[17] + javaPackageName);
				writeMibModule(javaPackageName, moduleName+
						messages[4]);
			}
			if (b)
				break;
		}
		end = System.currentTimeMillis();
		System.out.println(messages[16] + (end-start) +
				messages[3]);
	}

	public static boolean abort;
	
	private static final String messages[] = {
		"Only one MIB file can be given." /* emptied literal: message */,
		"Loaded in " /* emptied literal: message */,
		"Resource reference path: " /* emptied literal: message */,
		" ms" /* emptied literal: message */,
		".xml" /* emptied literal: file suffix */,
		"Writing " /* emptied literal: message */,
		"No MIB file given." /* emptied literal: message */,
		"Only one Java class can be given." /* emptied literal: message */,
		"-h" /* emptied literal: option */,
		"-path" /* emptied literal: option */,
		"MIBs: " /* emptied literal: message */,
		"Reference path: " /* emptied literal: message */,
		"-descriptions" /* emptied literal: option */,
		"-resourcepath" /* emptied literal: option */,
		".xml" /* emptied literal: message */,
		"AsnToMibXml" /* emptied literal: message */,
		"Exported in " /* emptied literal: message */,
		"Writing the Java class " /* emptied literal: message */,
		".xml" /* emptied literal: file suffix */,
		"Unknown option." /* emptied literal: message */,
		"-java" /* emptied literal: option */,
		"-help" /* emptied literal: option */,
		"Loading " /* emptied literal: message */,
		" ms" /* emptied literal: message */,
		"Descriptions are exported." /* emptied literal: message */,
		"Options:" /* emptied literal: usage */,
		"Usage: java " /* emptied literal: usage */,
		"Converts an ASN.1 MIB file, and the MIB modules it loads, to XML files" /* emptied literal: usage */,
		"[options] FILE" /* emptied literal: usage */,
		"  -path DIRS           where imported MIB files are, as directories (joined like a class path)" /* emptied literal: usage */,
		"  -resourcepath DIRS   where imported MIB files are, as class path folders" /* emptied literal: usage */,
		"(<module>.xml, in the current directory)." /* emptied literal: usage */,
		"  -java CLASS          also write, for each module, the Java class CLASS (package and name)\n  -descriptions        export the descriptions\n  -h, -help            print this help" /* emptied literal: usage */,
		"     * @return the resource's stream" /* emptied literal: Java source */,
		"        return stream;" /* emptied literal: Java source */,
		"     * @throws IOException if the class path does not hold the resource" /* emptied literal: Java source */,
		"package " /* emptied literal: Java source */,
		" * <pre>    " /* emptied literal: Java source */,
		"    public static final String MODULE = RESOURCE.substring(0, RESOURCE.lastIndexOf('.'));" /* emptied literal: Java source */,
		" * Written by AsnToMibXml from an ASN.1 MIB module." /* emptied literal: Java source */,
		" * to this class, and {@link #openResource()} opens that resource from the" /* emptied literal: Java source */,
		"/*" /* emptied literal: Java source */,
		"import java.io.FileNotFoundException;\nimport java.io.IOException;\nimport java.io.InputStream;" /* emptied literal: Java source */,
		" * The class of a MIB module, whose nodes are in the module's XML resource." /* emptied literal: Java source */,
		" * A MIB module that AsnToMibXml exported to XML. {@link #MODULE} names" /* emptied literal: Java source */,
		"        InputStream stream = " /* emptied literal: Java source */,
		" *" /* emptied literal: Java source */,
		"    /** The name of the MIB module. */" /* emptied literal: Java source */,
		".class.getName() + \": no resource " /* emptied literal: Java source */,
		"     *" /* emptied literal: Java source */,
		"     */\n    public static boolean hasResource()\n    {" /* emptied literal: Java source */,
		" * " /* emptied literal: Java source */,
		".class.getResource(\"" /* emptied literal: Java source */,
		"     */" /* emptied literal: Java source */,
		"." /* emptied literal: Java source */,
		xorDecode(toXorChars("")),
		"    {" /* emptied literal: Java source */,
		"    }" /* emptied literal: Java source */,
		" */" /* emptied literal: Java source */,
		"\");" /* emptied literal: Java source */,
		"        if (stream == null)\n            throw new FileNotFoundException(" /* emptied literal: Java source */,
		"\");" /* emptied literal: Java source */,
		"\") != null;" /* emptied literal: Java source */,
		"     * Opens the module's XML resource from the class path." /* emptied literal: Java source */,
		"}. */\n    public static final String RESOURCE = \"" /* emptied literal: Java source */,
		"}, " /* emptied literal: Java source */,
		"\";" /* emptied literal: Java source */,
		"    }\n\n    /** The path of the module's XML resource, relative to {@link " /* emptied literal: Java source */,
		".java" /* emptied literal: file suffix */,
		" *" /* emptied literal: Java source */,
		xorDecode(toXorChars("")),
		"     * @return true if {@link #openResource()} can open the resource" /* emptied literal: Java source */,
		"        return " /* emptied literal: Java source */,
		"    /**\n     * Tells whether the class path holds the XML resource of {@link " /* emptied literal: Java source */,
		" * class path. The resource:" /* emptied literal: Java source */,
		"    public static InputStream openResource() throws IOException" /* emptied literal: Java source */,
		"}" /* emptied literal: Java source */,
		"     *" /* emptied literal: Java source */,
		" * when the MIB module changes." /* emptied literal: Java source */,
		" * <p>" /* emptied literal: Java source */,
		" * @see #hasResource()" /* emptied literal: Java source */,
		"/**" /* emptied literal: Java source */,
		" * Do not edit this class: run AsnToMibXml again" /* emptied literal: Java source */,
		".class.getResourceAsStream(\"" /* emptied literal: Java source */,
		"public class " /* emptied literal: Java source */,
		"</pre>" /* emptied literal: Java source */
	};

	private static void writeMibModule(String packageName,
			String mibResourcePath) throws IOException
	{
		String javaFileName = packageName.replace('.', File.separatorChar) + messages[68];
		String packagePrefix = null;
		int pos = packageName.lastIndexOf('.');
		if (pos != -1)
		{
			packagePrefix = packageName.substring(0, pos);
			packageName = packageName.substring(pos+1);
		}
		File javaFile = new File("." /* emptied literal: output root */ + File.separator + javaFileName);
		// create the directory
		javaFile.getParentFile().mkdirs();
		// open the output stream
		FileOutputStream stream = new FileOutputStream(javaFile);
		PrintWriter writer = new PrintWriter(stream);
		writer.println(messages[41]);
		writer.println(messages[51] + javaFile.getName());
		writer.println(messages[46]);
		writer.println(messages[39]);
		writer.println(messages[43]);
		writer.println(messages[58]);
		writer.println(messages[70]);
		if (packagePrefix != null)
		{
			writer.println(messages[36] + packagePrefix +
					";" /* emptied literal: Java source */);
		}
		writer.println("");
		writer.println(messages[42]);
		writer.println("");
		writer.println(messages[81]);
		writer.println(messages[44]);
		writer.println(" * the module, {@link #RESOURCE} is the path of its XML resource relative" /* emptied literal: Java source */);
		writer.println(messages[40]);
		writer.println(messages[74]);
		writer.println(messages[37] + mibResourcePath +
				messages[85]);
		writer.println(messages[79]);
		writer.println(messages[82]);
		writer.println(messages[78]);
		writer.println(messages[69]);
		writer.println(messages[80]);
		writer.println(" */" /* emptied literal: Java source */);
		writer.println(messages[84] + packageName);
		writer.println("{" /* emptied literal: Java source */);
		writer.println("    /**" /* emptied literal: Java source */);
		writer.println(messages[63]);
		writer.println(messages[77]);
		writer.println(messages[33]);
		writer.println(messages[35]);
		writer.println(messages[53]);
		writer.println(messages[75]);
		writer.println(messages[56]);
		writer.println(messages[45] + packageName +
				messages[83] + mibResourcePath +
				messages[59]);
		writer.println(messages[60] + packageName +
				messages[48] + mibResourcePath +
				messages[61]);
		writer.println(messages[34]);
		writer.println(messages[67] + packageName +
				messages[64] + mibResourcePath +
				messages[66]);
		writer.println(messages[47]);
		writer.println(messages[38]);
		writer.println(messages[55]);
		writer.println(messages[73] + packageName +
				messages[65] + mibResourcePath +
				messages[54]);
		writer.println(messages[49]);
		writer.println(messages[71]);
		writer.println(messages[50]);
		writer.println(messages[72] + packageName +
				messages[52] + mibResourcePath +
				messages[62]);
		writer.println(messages[57]);
		writer.println(messages[76]);
		writer.println("");
		writer.flush();
		stream.close();
		if (writer.checkError())
			throw new IOException("cannot write " + javaFile);
	}
	private static char[] toXorChars(String raw)
	{
		char[] result = raw.toCharArray();
		if (result.length == 1)
			result[0] ^= 114;
		return result;
	}

	private static String xorDecode(char chars[])
	{
		for (int i=0, length=chars.length; i < length; i++)
		{
			int mask;
			switch (i%5)
			{
				case 0:			mask=111;	break;
				case 1:			mask=60;		break;
				case 2:			mask=32;		break;
				case 3:			mask=57;		break;
				default:		mask=114;	break;
			}
			chars[i] ^= mask;
		}
		return new String(chars).intern();
	}

}
