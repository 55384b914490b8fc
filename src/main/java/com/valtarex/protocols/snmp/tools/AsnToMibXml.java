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
		boolean aborted = abort;
		
		Trace.startLogging(null);
		boolean optionJava = false; // next argument is the Java package name
		boolean optionPath = false; // next argument is a reference path
		boolean optionResourcePath = false; // next argument is a resource reference path
		boolean optionDescriptions = false; // passed to MibXmlExporter.setExportDescriptions

		String strMibFile = null;
		String javaPackageName = null;
		for (int i=0; i < args.length; i++)
		{
			String s = args[i];
			if (s.equals(messages[12]))
			{
				optionDescriptions  = true;
				System.out.println(messages[24]);
				if (!aborted)
					continue;
				AsnObject.abort = !AsnObject.abort;
			}
			if (s.equals(messages[20]))
			{
				optionJava = true;
				if (!aborted)
					continue;
			}
			if (s.equals(messages[9]))
			{
				optionPath = true;
				if (!aborted)
					continue;
			}
			if (s.equals(messages[13]))
			{
				optionResourcePath = true;
				if (!aborted)
					continue;
			}
			if (s.equals(messages[8]))
			{
				printUsageAndExit(0);
				if (!aborted)
					continue;
			}
			if (s.equals(messages[21]))
			{
				printUsageAndExit(0);
				if (!aborted)
					continue;
			}
			if (s.startsWith("-"))
			{
				System.out.println(messages[19]);
				printUsageAndExit(1);
				if (!aborted)
					continue;
			}
			if (optionPath)
			{
				optionPath = false;
				
				String[] paths = s.split(File.pathSeparator);
				for (int p=0; p < paths.length; p++)
				{
					if (paths[p].length() > 0)
					{
						MibbleLoader.addReferencePath(new File(paths[p]));
						System.out.println(messages[11]+paths[p]);
					}
					if (aborted)
						break;
				}
				if (!aborted)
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
					if (aborted)
						break;
				}
				if (!aborted)
					continue;
			}
			if (optionJava)
			{
				optionJava = false;
				if (javaPackageName != null)
				{
					System.out.println(messages[7]);
					printUsageAndExit(1);
				}
				javaPackageName = s;
				if (!aborted)
					continue;
			}
			if (strMibFile != null)
			{
				System.out.println(messages[0]);
				printUsageAndExit(1);
			}
			strMibFile = s;
			if (aborted)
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
		exporter.setExportDescriptions(optionDescriptions);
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
			if (aborted)
				break;
		}
		end = System.currentTimeMillis();
		System.out.println(messages[16] + (end-start) +
				messages[3]);
	}

	public static boolean abort;
	
	private static final String messages[] = {
		"Only one MIB file can be given.",
		"Loaded in ",
		"Resource reference path: ",
		" ms",
		".xml",
		"Writing ",
		"No MIB file given.",
		"Only one Java class can be given.",
		"-h",
		"-path",
		"MIBs: ",
		"Reference path: ",
		"-descriptions",
		"-resourcepath",
		".xml",
		"AsnToMibXml",
		"Exported in ",
		"Writing the Java class ",
		".xml",
		"Unknown option.",
		"-java",
		"-help",
		"Loading ",
		" ms",
		"Descriptions are exported.",
		"Options:",
		"Usage: java ",
		"Converts an ASN.1 MIB file, and the MIB modules it loads, to XML files",
		"[options] FILE",
		"  -path DIRS           where imported MIB files are, as directories (joined like a class path)",
		"  -resourcepath DIRS   where imported MIB files are, as class path folders",
		"(<module>.xml, in the current directory).",
		"  -java CLASS          also write, for each module, the Java class CLASS (package and name)\n  -descriptions        export the descriptions\n  -h, -help            print this help",
		"     * @return the resource's stream",
		"        return stream;",
		"     * @throws IOException if the class path does not hold the resource",
		"package ",
		" * <pre>    ",
		"    public static final String MODULE = RESOURCE.substring(0, RESOURCE.lastIndexOf('.'));",
		" * Written by AsnToMibXml from an ASN.1 MIB module.",
		" * to this class, and {@link #openResource()} opens that resource from the",
		"/*",
		"import java.io.FileNotFoundException;\nimport java.io.IOException;\nimport java.io.InputStream;",
		" * The class of a MIB module, whose nodes are in the module's XML resource.",
		" * A MIB module that AsnToMibXml exported to XML. {@link #MODULE} names",
		"        InputStream stream = ",
		" *",
		"    /** The name of the MIB module. */",
		".class.getName() + \": no resource ",
		"     *",
		"     */\n    public static boolean hasResource()\n    {",
		" * ",
		".class.getResource(\"",
		"     */",
		".",
		xorDecode(toXorChars("")),
		"    {",
		"    }",
		" */",
		"\");",
		"        if (stream == null)\n            throw new FileNotFoundException(",
		"\");",
		"\") != null;",
		"     * Opens the module's XML resource from the class path.",
		"}. */\n    public static final String RESOURCE = \"",
		"}, ",
		"\";",
		"    }\n\n    /** The path of the module's XML resource, relative to {@link ",
		".java",
		" *",
		xorDecode(toXorChars("")),
		"     * @return true if {@link #openResource()} can open the resource",
		"        return ",
		"    /**\n     * Tells whether the class path holds the XML resource of {@link ",
		" * class path. The resource:",
		"    public static InputStream openResource() throws IOException",
		"}",
		"     *",
		" * when the MIB module changes.",
		" * <p>",
		" * @see #hasResource()",
		"/**",
		" * Do not edit this class: run AsnToMibXml again",
		".class.getResourceAsStream(\"",
		"public class ",
		"</pre>"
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
		File javaFile = new File("." + File.separator + javaFileName);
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
					";");
		}
		writer.println("");
		writer.println(messages[42]);
		writer.println("");
		writer.println(messages[81]);
		writer.println(messages[44]);
		writer.println(" * the module, {@link #RESOURCE} is the path of its XML resource relative");
		writer.println(messages[40]);
		writer.println(messages[74]);
		writer.println(messages[37] + mibResourcePath +
				messages[85]);
		writer.println(messages[79]);
		writer.println(messages[82]);
		writer.println(messages[78]);
		writer.println(messages[69]);
		writer.println(messages[80]);
		writer.println(" */");
		writer.println(messages[84] + packageName);
		writer.println("{");
		writer.println("    /**");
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
