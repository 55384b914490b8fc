/*
 * Converts between avtrans XML, held as JDOM trees, and an AvTransDocument whose payload is read
 * into and written from nested Maps, Lists and Strings. Inbound data is parsed by SAXBuilder with
 * external entities disabled, split into top-level fields by generateAvTransDoc, and its payload
 * is walked by parsePayload, then parseSection, then parseGroup, parseArray and the two
 * parseParameter overloads. Outbound, generateAvtransXML, generatePayload and generatePath rebuild
 * elements from the document and from Maps. The payload walk writes errors, nested parameters and
 * localization labels into three instance fields shared by the recursive calls. parsePayload
 * resets two of them at the start of each call, which is why many entry points synchronize on the
 * instance.
 */
package com.valtarex.plugin.utils.parser;

import com.valtarex.plugin.common.NMMProperties;
import com.valtarex.plugin.common.exception.application.ApplicationException;
import com.valtarex.plugin.common.utils.LoggerUtil;
import com.valtarex.plugin.common.utils.MetaDataUtil;
import com.valtarex.plugin.common.utils.Utils;
import com.valtarex.plugin.utils.parser.exception.ParseException;
import com.valtarex.plugin.utils.parser.exception.XMLWritingException;
import com.valtarex.plugin.utils.parser.intf.ActionDocumentIntf;
import com.valtarex.plugin.utils.parser.intf.DocumentHelperIntf;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jdom.Attribute;
import org.jdom.DocType;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.IllegalDataException;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

public class AvTransDocumentHelper implements DocumentHelperIntf{

	/**
	 * One static logger shared by every instance; the fine-level calls below trace the payload
	 * walk step by step.
	 */
	private static Logger logger = LoggerUtil.getLogger();
	/**
	 * Collects Text objects from error elements, keyed by the id of the parameter that held them.
	 * parsePayload replaces it on each call, and parseSection stores it under the "error" key of
	 * every section map it returns.
	 */
	private Map errorMap = new HashMap(8);
	/**
	 * Receives the parameters nested inside other parameter elements, found by the recursive
	 * parseParameter. parseSection copies the whole map into each section it returns, and
	 * parsePayload replaces it on each call.
	 */
	private Map parameters = new HashMap(10);
	/**
	 * Sink for localization data: value text mapped to its label_key, and a parameter id mapped to
	 * its option map. convert(Element, Map) swaps in the caller's map, so these entries end up in
	 * that map.
	 */
	@SuppressWarnings("rawtypes")
	private Map localizedi10Parameters = new HashMap(10);
	
	@Override
	public ActionDocumentIntf convert(byte[] xml) throws ParseException {
		// Every convert overload parses with validation off, so a DOCTYPE in the input is not
		// checked against its DTD.
		ByteArrayInputStream avXml = new ByteArrayInputStream(xml);
		return generateAvTransDoc(parse(avXml, false));
		
	}
	
	@Override
	public ActionDocumentIntf convert(InputStream xml) throws ParseException {
		return generateAvTransDoc(parse(xml, false));
	}
	
	@Override
	public ActionDocumentIntf convert(File xml) throws ParseException {
		return generateAvTransDoc(parse(xml, false));
	}
	
	@Override
	public synchronized Document convert(ActionDocumentIntf actDoc) throws ParseException {
		// Only an AvTransDocument is accepted; any other ActionDocumentIntf implementation fails
		// the cast with a ClassCastException.
		return generateAvtransXML((AvTransDocument)actDoc);
	}
	
	@Override
	public String convertToString(Document avDoc)throws ParseException {
		// A freshly built XMLOutputter writes with JDOM's raw format, so the string carries no
		// added indentation, unlike the pretty-printed file that writeAvtransXML produces.
		XMLOutputter outputter = new XMLOutputter();
		String xmlStr = outputter.outputString(avDoc);
		return xmlStr;
	}

	@Override
	public synchronized Document convert(Reader avXml) throws ParseException {
		// Unlike the other convert overloads, this one returns the parsed JDOM Document itself
		// rather than an AvTransDocument built from it.
		return parse(avXml , false);
	}
		
	public ActionDocumentIntf convert(Document avdoc)throws ParseException{
		
		return generateAvTransDoc(avdoc);
	}
	
	public synchronized void writeXML(String path, AvTransDocument avtrans) throws XMLWritingException 
	{
		// Builds the tree first and only then opens the file, so a failure while building leaves
		// any existing file at the path untouched.
		Document avdoc = generateAvtransXML(avtrans);
		
		writeAvtransXML(path, avdoc);
	}
	
	/**
	 * This method will convert a payload element to its corresponding Map object.
	 * 
	 * @param element
	 * @return
	 * @throws ParseException
	 */
	@SuppressWarnings("unchecked")
	public synchronized Map convert(Element element) throws ParseException {
		// With null options no unitTypes attribute is stamped on a configuration template, and
		// localization entries go to whatever map localizedi10Parameters currently holds.
		return parsePayload(element ,null);
	}
	
	
	/**
	 * This method will convert a payload to its corresponding Map object with
	 * options Map.
	 * 
	 * @param element
	 * @param optionsMap
	 * @return
	 * @throws ParseException
	 */
	public synchronized Map convert(Element element, Map optionsMap)
			throws ParseException {
		// The caller's map is kept as the localization sink after this call returns, so later
		// calls to convert(Element) keep adding to it until another map is set.
		localizedi10Parameters = optionsMap;
		return parsePayload(element, optionsMap);
	}
	
	/**
	 * 
	 * Convert Map that represents a payload in ValtarexDataXML format to its
	 * corresponding Element representation of the payload.
	 * 
	 * @param payload
	 * @return
	 */
	public Element convert(Map payload) throws ParseException {
		// generatePayload removes the "com.valtarex.hidden" entry from the map passed in, so the
		// caller's map is changed by this call.
		return generatePayload(payload);
	}
	
	public Element convertPath(Map pathElement) throws ParseException{
		return generatePath(pathElement);
	}
	
	private Document parse(File xmlFile , boolean validation)throws ParseException{
		Document doc = null;
		SAXBuilder saxBuilder = new SAXBuilder(validation);
		// Turning off both external entity features keeps the parser from reading entity content
		// from outside the input; the stream and reader overloads set the same two features.
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		
		try {
			doc = saxBuilder.build(xmlFile);
		
		} catch (IOException ioe) {
			ioe.printStackTrace();
			// The stack trace is printed and the cause is wrapped, so callers see only
			// ParseException for both I/O and XML errors.
			throw new ParseException("Could not open file " ,ioe);
		
		} catch (JDOMException je) {
			je.printStackTrace();
			throw new ParseException("Could not build JDOM document",je);
		}

		return doc;
	}
	
	@SuppressWarnings("deprecation")
	private Document parse(InputStream avXml , boolean validation) throws ParseException
	{
		Document doc = null;

		// set false for program to ignore dtd for validation
		SAXBuilder saxBuilder = new SAXBuilder(validation);
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		
		try {
			// The stream is read to its end by the builder but is not closed here, so closing it
			// stays the caller's job.
			doc = saxBuilder.build(avXml);
		
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw new ParseException("Could not read inputStream " ,ioe);
		
		} catch (JDOMException je) {
			je.printStackTrace();
			throw new ParseException("Could not build JDOM document",je);
		}
		
		return doc;
	}
	
	@SuppressWarnings("deprecation")
	private Document parse(Reader avXml , boolean validation) throws ParseException
	{
		Document doc = null;

		// set false for program to ignore dtd for validation
		SAXBuilder saxBuilder = new SAXBuilder(validation);
		saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
		saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		
		try {
			doc = saxBuilder.build(avXml);
		
		} catch (IOException ioe) {
			ioe.printStackTrace();
			throw new ParseException("Could not read inputStream " ,ioe);
		
		} catch (JDOMException je) {
			je.printStackTrace();
			throw new ParseException("Could not build JDOM document",je);
		}
		return doc;
	}
	
	/**
	 * Only direct children of the root are examined, names match without regard to case, and
	 * children with any other name are skipped. The root's own name is not checked.
	 */
	private ActionDocumentIntf generateAvTransDoc(Document node)
	{
		Element rootElement = node.getRootElement();
		List children = rootElement.getChildren();
		AvTransDocument avDoc = new AvTransDocument();
		// loop through the children and fill the AvTransDocument
		for(int itr=0 ; itr < children.size() ; itr++)
		{
			Element childElm = (Element)children.get(itr);
			String childName = childElm.getName();
			if(childName.equalsIgnoreCase("identity"))
			{
				avDoc.setIdentity(childElm);
				// The version attribute is read from the same identity element, and only when the
				// document reports a non-null identity after the set.
				if(avDoc.getIdentity()!=null)
				{
					avDoc.setVersion(childElm.getAttributeValue("version"));
				}
			}
			else if(childName.equalsIgnoreCase("sid"))
			{
				avDoc.setSession(childElm.getText());
			}
			else if(childName.equalsIgnoreCase("action"))
			{
				avDoc.setActionType(childElm.getText());
			}
			else if(childName.equalsIgnoreCase("paths"))
			{
				avDoc.setActionPath(childElm);
				// Only the first path child is read; a paths element with no path child makes
				// getChild return null, and the getText call then throws a NullPointerException.
				Element pathElm = childElm.getChild("path");
				String newPath = pathElm.getText();
				logger.fine("put path ["+newPath+"] in avTransDoc");
				avDoc.setNewPath(newPath);
			}
			else if(childName.equalsIgnoreCase("agents"))
			{
				// As with paths, an agents element without a src child ends in a
				// NullPointerException here.
				Element srcElm = childElm.getChild("src");
				avDoc.setSource(srcElm.getText());
			}
			else if(childName.equalsIgnoreCase("payload"))
			{
				avDoc.setPayload(childElm);
			}
			else if(childName.equalsIgnoreCase("error"))
			{
				avDoc.setGlobalError(childElm);
			}
		}
		return avDoc;
	}
	
	/**
	 * Given an AvTransDocument, generate the avtrans XML document.
	 * @param avtrans
	 * @return
	 */
	private Document generateAvtransXML(AvTransDocument avtrans)
	{
		// Children are written in the order sid, paths, agents, action, payload. Identity and
		// error content read by generateAvTransDoc is not written back. JDOM refuses to add an
		// element that already has a parent, so the path and payload elements must be detached
		// before they are added.
		Element rootElement = new Element("avtrans");
		Document doc = new Document(rootElement);
		Element sid = new Element("sid");
		sid.addContent(avtrans.getSession());
		rootElement.addContent(sid);
		rootElement.addContent(avtrans.getActionPath());
		Element agents = new Element("agents");
		Element src = new Element("src");
		src.addContent(avtrans.getSource());
		agents.addContent(src);
		rootElement.addContent(agents);
		Element action = new Element("action");
		action.addContent(avtrans.getActionType());
		rootElement.addContent(action);
		rootElement.addContent(avtrans.getPayload());
		return doc;
	}
		
	public synchronized void writeAvtransXML(String path, Document doc) throws XMLWritingException
	{
		// try-with-resources closes the stream on both success and failure. Any exception,
		// including an IOException from opening the path, becomes an XMLWritingException that
		// carries the path.
		try (FileOutputStream out = new FileOutputStream(path))
		{
			XMLOutputter outputter = new XMLOutputter();
			Format newFormat = Format.getPrettyFormat();
			outputter.setFormat(newFormat);
			outputter.output(doc,out);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw new XMLWritingException("Could not write " + path + ": " + e);
		}
	}
	
	/**
	 * Accept a Map containing ValtarexData XML path elements and return an Element that 
	 * represents a ValtarexData XML paths element.
	 * @param path
	 * @return
	 */
	private Element generatePath(Map path)
	{
		// An empty map yields a bare paths element. Otherwise a pathvar element, when present,
		// goes before the path element. The path element is added even when the "path" key is
		// missing, and it is then empty.
		Element pathsElm = new Element("paths");
	
		if(path.size() < 1)return pathsElm;//if the map is empty, immediately return
		
		Element pathElm = new Element("path");
		String pathValue = path.get("path") == null ? null : path.get("path").toString();
		if(pathValue != null){
			pathElm.addContent(pathValue);
		}
		
		Object tPathVar = path.get("pathvar");
		StringBuilder pathVar = new StringBuilder();
		
		if(tPathVar != null){
			if(tPathVar instanceof  List){
				// List items are cast to String, so a non-String item throws a ClassCastException.
				// Items are joined with semicolons: ["a","b","c"] gives "a;b;c".
				ListIterator<String> listItr = ((List)tPathVar).listIterator();
				while(listItr.hasNext()){
					String tString = listItr.next();
					if(pathVar.length() > 0){
						pathVar.append(";"+tString);
					}else{
						pathVar.append(tString);
					}
				}
			}else if(tPathVar instanceof String){
				// A pathvar value that is neither a List nor a String leaves the builder empty,
				// and an empty pathvar element is still added.
				pathVar.append(path.get("pathvar").toString());
			}
		
			Element tElement = new Element("pathvar");
			tElement.addContent(pathVar.toString());
			
			if(tElement != null){
				pathsElm.addContent(tElement);
			}
		}
		pathsElm.addContent(pathElm);
		
		return pathsElm;
	}
	

	/**
	 * Accepts a Map containing ValtarexData XML payload and returns an Element which
	 * represents the payload.
	 * @param payload
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private Element generatePayload(Map payload) throws ParseException{
		// All entries go into a single section under the payload element, mirroring parsePayload,
		// which accepts only one section. An empty map returns a payload with no section.
		Element payElm = new Element("payload");
		
		if(payload.size() < 1)return payElm;//if the map is empty, immediately return 
		
		Element secElm = new Element("section");
		Iterator itr;
		if(payload.containsKey("com.valtarex.hidden")){
			// Removing the hidden list before the loop keeps the entry loop from meeting it as an
			// ordinary List. The elements are deep-copied because elements taken from a parsed
			// tree still have a parent.
			List list = (List)payload.remove("com.valtarex.hidden");
			if(list != null && !list.isEmpty()){
				Iterator iter = list.iterator();
				while(iter.hasNext()){
					Object o = iter.next();
					if(o instanceof Element){
						secElm.addContent( cloneNode((Element)o));  //NOSONAR
					}
				}	
			}
		}
		
		// Children follow the map's iteration order. Values that are not a multi-valued list,
		// List, Map, String or FileInputStream, such as an Integer or a Boolean, produce no
		// element.
		for(itr = payload.entrySet().iterator();itr.hasNext();){
			Element payLoadElement = null;
			Map.Entry mapEntry = (Map.Entry)itr.next();
			boolean supportedType = false;
			// The multi-valued check must come first: the value is passed on as a List, so the
			// plain List branch below would otherwise take it.
			if(mapEntry.getValue() instanceof MutiValuedList){
				payLoadElement = createParameterMultiValuedElement(mapEntry.getKey().toString(),(MutiValuedList)mapEntry.getValue());
				supportedType = true;
			}else if(mapEntry.getValue() instanceof List){
				 	// a list of ids becomes a table section, setting tag id and structure
					 if (addArrayElements(secElm, (List)mapEntry.getValue())){
						 secElm.setAttribute("structure","table");
						 secElm.setAttribute("id",mapEntry.getKey().toString());
					 }else{
					 	payLoadElement = createArrayElement(mapEntry.getKey().toString(),mapEntry.getValue());
						supportedType = true;
					 }
			}else if(mapEntry.getValue() instanceof Map){
				payLoadElement = createGroupElement(mapEntry.getKey().toString(),mapEntry.getValue());
				supportedType = true;
			}else if(mapEntry.getValue() instanceof String){
				payLoadElement = createParameterElement(mapEntry.getKey().toString(),mapEntry.getValue());
				supportedType = true;
			}else if(mapEntry.getValue() instanceof FileInputStream){
			   SAXBuilder builder = new SAXBuilder(); 
			   builder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			   builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
			   builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			   InputStream in = (InputStream) mapEntry.getValue();
			   try{
			   		// The stream is decoded as UTF-8 whatever its XML declaration says, and it is
			   		// not closed here.
			   		InputStreamReader rin = new InputStreamReader(in,"UTF-8");
			   		Document doc = builder.build(rin);
			   		Element rootElm = doc.getRootElement();
				
			   		Element newRoot = new Element("payload");
			   		Element newTempl = new Element("configurationtemplate");
			
			   		newRoot.addContent( newTempl); 
			   		newTempl.addContent(rootElm.cloneContent());
			   		return newRoot;
			   }catch(IOException ioe){
				   ioe.printStackTrace();
				   throw new ParseException("Could not read inputStream " ,ioe);
			   }catch(JDOMException je){
				   je.printStackTrace();
				   throw new ParseException("Could not build JDOM document",je);
			   }catch(Exception e){
				   // Other exceptions are only printed, and the loop goes on with the next entry.
				   e.printStackTrace();
			   }
		}
		
		
			if(payLoadElement != null && supportedType){
				secElm.addContent(payLoadElement);
			}
		}
		payElm.addContent(secElm);
		return payElm;
	}
	
	
	/**
	 * Adds an array element for every String in the list.
	 * @param parent
	 * @param content
	 * @return true if at least one array element was added
	 */
	@SuppressWarnings("unchecked")
	private boolean addArrayElements(Element parent, List content) {
		// Non-String items are skipped, so a list with Maps and one String still counts as a table
		// list, and the Maps are not written.
		boolean retval = false;
		if (content == null) return false;
		for(int i = 0; i < content.size(); i++){
			if (content.get(i) instanceof java.lang.String){
				Element parameter = new Element("array");
				parameter.setAttribute("id", (String) content.get(i));
				parent.addContent(parameter);
				retval = true;
			}
		}
		
		return retval;
	}

	/**
	 * Creates an array element
	 * @param content
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private Element createArrayElement(String attrValue,Object content){
		
		// Items are handled by type: a Map becomes a group without id, a String[] becomes a
		// parameter whose id is item[0] and value is item[1], and a String becomes a parameter
		// without id. Other items are skipped. A String[] shorter than two entries throws
		// ArrayIndexOutOfBoundsException.
		if(attrValue == null){
			throw new IllegalArgumentException("Array Attribute must be defined");
		}
		logger.fine("attrValue = ["+attrValue+"]");
		Element parameter = new Element("array");
		parameter.setAttribute( "id", attrValue);
		if(content != null){
			for(int itr = 0; itr < ((List)content).size(); itr++){
				Element payLoadElement = null;
				if(((List)content).get(itr) instanceof Map){
					payLoadElement = createGroupElement(null,((List)content).get(itr));
					parameter.addContent(payLoadElement);
				}else if(((List)content).get(itr) instanceof String[]){
					String arrElm[] = (String[])((List)content).get(itr);
					payLoadElement = createParameterElement(arrElm[0],arrElm[1]);
					parameter.addContent(payLoadElement);
				}else if(((List)content).get(itr) instanceof String){
					payLoadElement = createParameterElement(null,((List)content).get(itr));
					logger.fine("adding content based on ["+((List)content).get(itr)+"]");
					parameter.addContent(payLoadElement);
				}
			}
		}
		return parameter;
	}
	
	
	/**
	 * Creates group elements.  Group elements can
	 * contain parameter and array elements.
	 * @param content
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private Element createGroupElement(String attrValue,Object content){
	
		// Called with a null id for groups inside arrays. Nested Maps, Lists and Strings recurse
		// into group, array and parameter elements, and other value types are dropped.
		Element parameter = new Element("group");
		if(attrValue != null)
		parameter.setAttribute( "id", attrValue);
		if(content != null){
			//iterate through content
			for( Iterator itr = ((Map)content).entrySet().iterator();itr.hasNext();){
				
				Element  payLoadElement = null;
				Map.Entry mapEntry = (Map.Entry)itr.next();
				boolean supportedType = false;
				if(mapEntry.getValue() instanceof Map){
					payLoadElement = createGroupElement(mapEntry.getKey().toString(),mapEntry.getValue());
					supportedType = true;
				}else if(mapEntry.getValue() instanceof List){
					payLoadElement = createArrayElement(mapEntry.getKey().toString(),mapEntry.getValue());
					supportedType = true;
				}else if(mapEntry.getValue() instanceof String){
					payLoadElement = createParameterElement(mapEntry.getKey().toString(),mapEntry.getValue());
					supportedType = true;
				}
				
				if(payLoadElement != null && supportedType){
					parameter.addContent(payLoadElement);
				}
			}
		}
		
		return parameter;
	}
	
	/**
	 * The value child is always added. A null content leaves it empty, and text that XML cannot
	 * hold raises IllegalDataException, which is logged here, so the value also stays empty.
	 */
	private Element createParameterElement(String attrValue,Object content){
		Element parameter = new Element("parameter");
		if(attrValue != null)
			parameter.setAttribute("id", attrValue);
		Element value = new Element("value");
		try{
			if(content != null){
				value.addContent(content.toString());
			}
		}catch(IllegalDataException ide){
			logger.log(Level.SEVERE, "unsupported character");
		}
		parameter.addContent(value);
		return parameter;
	}
	
	@SuppressWarnings("unchecked")
	private Element createParameterMultiValuedElement(String attrValue,List content) {
		Element parameter = new Element("parameter");
		if(attrValue != null)
			parameter.setAttribute("id", attrValue);
		
		if(content != null && !content.isEmpty()) {
			for(Iterator iter = content.iterator(); iter.hasNext();) {
				try {
					Object obj = iter.next();					
					if(obj != null) {
						Element value = new Element("value");					
						value.addContent((String)obj);
						parameter.addContent(value);						
					}
				} catch (IllegalDataException ide) {
					logger.log(Level.SEVERE, "unsupported character");
				}
			}
		}
		
		return parameter;
	}

	/**
	 * Method utilizes the MetaDataUtil to convert a parameter into its proper class type
	 * such as an Integer or a boolean.
	 * @param parameterName
	 * @param paramValue
	 * @param paramMap
	 */
	@SuppressWarnings("unchecked")
	private void convertMetaData(String parameterName, String paramValue, Map paramMap){
		logger.fine("convertMetaData("+parameterName+","+paramValue+","+paramMap+")");
		if(parameterName == null) throw new IllegalArgumentException("Parameter can not be null");
	
			try{
			MetaDataUtil util = new MetaDataUtil(); 
			String keyMetaData = util.getMetaData(parameterName);
			
			if (keyMetaData == null)
			{
				logger.fine("keyMetaData is null");
				paramMap.put(parameterName,paramValue);
			}
			else 
			{
				logger.fine("keyMetaData is not null. it = "+keyMetaData);
				if(keyMetaData.trim().equalsIgnoreCase("Integer"))
				{
					logger.fine("new Integer");
					Integer integerValue = new Integer(paramValue);
					logger.fine("putting into paramMap");
					paramMap.put(parameterName,integerValue);
					logger.fine("done paramMap.put");
				}else if(keyMetaData.trim().equalsIgnoreCase("Long"))							{
					paramMap.put(parameterName,new Long(paramValue));
				}else if(keyMetaData.trim().equalsIgnoreCase("boolean"))						{
					paramMap.put(parameterName,new Boolean(paramValue).booleanValue());
				}
			}
		}catch(IOException ioe){
			// A failure to read the metadata becomes an unchecked exception, and the original
			// IOException is not attached.
			throw new RuntimeException("Could not find meta data");
		}
		return;
	}
	
	/**
	 * Parses a payload element into a Map.
	 * @param node
	 * @param optionsMap
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private Map parsePayload(Element node, Map optionsMap){
		
		Map pay = new HashMap();		
		if(node == null || !node.getName().equalsIgnoreCase("payload"))
			return pay;
		errorMap = new HashMap(8);
		parameters = new HashMap(10);
		
		NMMProperties nmmProp = null;
		try {
			// The properties are loaded even when no template is present, so a load failure stops
			// every payload parse with a RuntimeException.
			nmmProp = NMMProperties.getInstance();
		} catch (ApplicationException e1) {
			throw new RuntimeException("Could not load properties", e1);
		}

		// The options attribute is returned to callers under "com.valtarex.clue", and the key is
		// added even when the attribute is missing, with a null value.
		String clues = node.getAttributeValue("options");
		Utils.logger.fine(node.getName()+" payload options=====>"+clues);
		List payloads = new ArrayList();
		List children = node.getChildren();
		String  structure = null;
		String sectionId = null;
		logger.fine("parsePayload()");
		
		// A configurationtemplate is parsed by storing it as a fake <section id="configurationTemplate">,
		// assuming it is the only content of the payload.
		if (node.getChild("configurationtemplate") != null){
			Element fakesid = new Element("section");
			fakesid.setAttribute("id","configurationTemplate");
			Element temElm = node.getChild("configurationtemplate");
			// This moves the template into a new section on the caller's element, so the passed-in
			// tree is changed. Because children is replaced by the new section alone, any other
			// children of the payload are not parsed.
			node.removeChildren("configurationtemplate");
			fakesid.addContent(temElm);
			node.addContent(fakesid);
			children = new ArrayList();
			children.add(fakesid);
		
		}			

		for(int itr=0 ; itr < children.size() ; itr++){
			logger.fine("itr = "+itr);
			Element childElm = (Element)children.get(itr);
			String childName = childElm.getName();			
			logger.fine("childName = ["+childName+"]");
			String id = childElm.getAttributeValue("id") == null ? ( "" ) : ( childElm.getAttributeValue("id").toString() ) ;
			logger.fine("parsePayload id = ["+id+"]");
			if(childName.equalsIgnoreCase("section")){
				if (clues==null && childElm.getParentElement().getName().equals("payload")) {
					clues = childElm.getParentElement().getAttributeValue("options");
					Utils.logger.fine(childElm.getParentElement().getName()+" payload options=====>"+clues);
				}
				logger.fine("getting structure...");
				// structure and sectionId hold the values of the last section seen; more than one
				// section is rejected after the loop, so only a single section's values are ever
				// used.
				structure =  childElm.getAttributeValue("structure") == null ? ( null ) : ( childElm.getAttributeValue("structure").toString() ) ;
				logger.fine("getting sectionId...");
				sectionId =  childElm.getAttributeValue("id") == null ? ( null ) : ( childElm.getAttributeValue("id").toString() ) ;
				logger.fine("adding to payloads...");
				payloads.add(parseSection(childElm));
				List grandChildren = childElm.getChildren();
				for (int i = 0; i < grandChildren.size(); i++) { 
					Element grandChildElm = (Element)grandChildren.get(i);
					String grandChildName = grandChildElm.getName();
					
					if (grandChildName.equalsIgnoreCase("configurationtemplate")) {
						// set template name, version, vendor and the other identity attributes
						HashMap tmpHmap = (HashMap)payloads.get(0);
						Element greatGrandChildren = grandChildElm.getChild("identity");
						greatGrandChildren.setAttribute("templateName","App_Init_State");
						if (optionsMap != null)
							greatGrandChildren.setAttribute("unitTypes",(String)optionsMap.get("AvctType"));
						greatGrandChildren.setAttribute("nmmId",nmmProp.getProperty("template.nmmId"));
						greatGrandChildren.setAttribute("version",nmmProp.getProperty("template.version"));
						greatGrandChildren.setAttribute("templateId","template1");
						greatGrandChildren.setAttribute("vendor",nmmProp.getProperty("template.vendor"));
						greatGrandChildren.setAttribute("domain", nmmProp.getProperty("template.domain"));
						try {
							ByteArrayOutputStream tempOsw = new ByteArrayOutputStream();
						    XMLOutputter outputter = new XMLOutputter();
						    String dtd = "http://www.valtarex.com/dsview/dtds/configurationtemplate_1_0.dtd";
						    DocType doctype = new DocType(grandChildName,dtd);
						    // The template is cloned because a JDOM Document needs a root without
						    // a parent. The serialized copy, with its doctype, is kept in memory
						    // and exposed as a stream under AvctFileDataInputstream.
						    org.jdom.Document doc = new org.jdom.Document((org.jdom.Element)grandChildElm.clone(),doctype);
						    outputter.output(doc,tempOsw);
							ByteArrayInputStream tempIn = new ByteArrayInputStream(tempOsw.toByteArray()); 
							tmpHmap.put("AvctFileDataInputstream",tempIn);
						}catch (Exception e) {
							// A serialization failure is only printed; the other template keys
							// below are still set.
							e.printStackTrace();
						}
						// The value stored is the wrapping section element, not the template
						// element itself.
						tmpHmap.put("configurationtemplate",childElm);
						tmpHmap.put("AvctClassification", "avctFile");
						tmpHmap.put("AvctFileType", nmmProp.getProperty("template.fileType"));
						tmpHmap.put("AvctFileCategory", "avctConfigTemplate");						
						
					}
				}
				logger.fine("end of loop");
			}else{
				logger.fine("ignoring non-section node: "+childName);
			}
		}
		
		// More than one section is an error. A table section is nested under its id, and a table
		// section without an id leaves only the clue. Any other single section is returned
		// directly, and no section gives a map holding just the clue. Example: <section id="rows"
		// structure="table"> yields {"rows": {...}, "com.valtarex.clue": ...}.
		if(payloads.size() > 1){
			logger.log(Level.SEVERE, "payload must contain only one section");
			throw new RuntimeException(" Payload must contain only one section");
		}else if(payloads.size() == 1){
			if(structure != null && structure.equalsIgnoreCase("table")){//check to see if this is a special table section
				if(sectionId != null)
					pay.put(sectionId,payloads.get(0));
			}else{
				pay = (Map)payloads.get(0);
			}
		}
		
		pay.put("com.valtarex.clue",clues);
		
		return pay;
	}

	/**
	 * This method will parse the section node elements
	 * @param node
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private synchronized Map parseSection(Element node){
		
		logger.fine("parseSection()");
		Map sections = new HashMap();
		List hiddenList = new LinkedList();
		sections.put("com.valtarex.hidden", hiddenList);
		List children = node.getChildren();
		for(int itr=0 ; itr < children.size() ; itr++){
			logger.fine("itr="+itr);
			Element childElm = (Element)children.get(itr);
			String childName = childElm.getName();					
			logger.fine("childName = ["+childName+"]");
			String id =  childElm.getAttributeValue("id") == null ? ( "" ) : ( childElm.getAttributeValue("id").toString() ) ;
			logger.fine("parseSection id = ["+id+"]");
			if(childName.equalsIgnoreCase("array")){
				if((childElm.getAttribute("id") != null) && (childElm.getAttribute("id").getValue().length()!= 0)){
					String arrayId = childElm.getAttribute("id").getValue();
					logger.fine("calling parseArray...");
					List arrayVal = parseArray(childElm);
					logger.fine("...done parseArray");
					sections.put(arrayId, arrayVal);
				}
			}
			else if(childName.equalsIgnoreCase("parameter")){//possible node recursion here 
				logger.fine("PARAMETER");
				// Localized parameters are merged through the boolean overload. Hidden ones are
				// kept as copied elements, and all others yield an id and value pair that
				// convertMetaData types before storing. A parameter without a value child returns
				// a null id and stores nothing.
				if(!checkLocalization(childElm)){
					String structure = childElm.getAttributeValue("structure");
					if(structure != null && structure.equalsIgnoreCase("hidden")){
						Element root = cloneNode(childElm);
						hiddenList.add(root); 
					}else{
					logger.fine("no loco  parseParameter()..");
						String[] params = parseParameter(childElm, sections);
						logger.fine("..done parseParameter");
						if (params.length > 0 && params[0] != null) {
							if (params.length < 2) {
								sections.put(params[0] , null);
							} else {
								convertMetaData(params[0], params[1] , sections);
							}
						}
					}
				}else{
					logger.fine("loco");
					Map parametermap = parseParameter(childElm , true);
					sections.putAll(parametermap);
				}

			} else if(childName.equalsIgnoreCase("section")){
				if(childElm.getAttribute("id") != null){
					String sectionId = childElm.getAttribute("id").getValue();
					sections.put(sectionId, parseSection(childElm));
				}
			} else if(childName.equalsIgnoreCase("group")){
				if(childElm.getAttribute("id") != null){
					String groupId = childElm.getAttribute("id").getValue();
					Map mapVal = parseGroup(childElm);
					sections.put(groupId, mapVal);
				}
			}			
		}
		// errorMap is the one shared object, so every section map that holds it, nested ones
		// included, shows errors added later in the same parse. The parameters are copied at
		// return time, so a section gets the nested parameters gathered so far.
		if (errorMap.isEmpty() == false) {
			sections.put("error", errorMap);
		}
		if(parameters.isEmpty() == false ){
			sections.putAll(parameters);
		}
		return sections;
	}
	
	/**
	 * Localization is needed when the structure is one of the five listed names (any case) or when
	 * the first value child carries a label_key.
	 */
	private boolean checkLocalization(Element node){
		boolean localizationRequired = false;
		String attrStructure = node.getAttributeValue("structure");
		Element valueChild = node.getChild("value");
		if((attrStructure != null) && (attrStructure.equalsIgnoreCase("combo") 
				|| attrStructure.equalsIgnoreCase("membership")
				|| attrStructure.equalsIgnoreCase("orderedmembership") 
				|| attrStructure.equalsIgnoreCase("list")
				|| attrStructure.equalsIgnoreCase("multilist")))
		{
			localizationRequired = true;
		}
		
		if((valueChild != null) && valueChild.getAttributeValue("label_key") != null){
			localizationRequired = true;
		}
		
		return localizationRequired;
		
	}
	
	
	/**
	 * Parses an array element into a List.
	 * @param node
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private List parseArray(Element node){
	
		List arrays = new ArrayList();
		List children = node.getChildren();
		logger.fine("parseArray.  children.size()="+children.size());
		for(int itr=0 ; itr < children.size() ; itr++){
			logger.fine("itr="+itr);
			Element childElm = (Element)children.get(itr);
			String childName = childElm.getName();
			logger.fine("childName = ["+childName+"]");
			if(childName.equalsIgnoreCase("group")){
				arrays.add(parseGroup(childElm));
			}
			else if(childName.equalsIgnoreCase("parameter")){
				String[] params = parseParameter(childElm , null);
				if (params.length < 2 || params.length > 2) {
					throw new RuntimeException("Not a valid paramater");
				}
				if(params.length > 0 && params[0] != null) {
					arrays.add(params[1]);
				}
				
			}
		}
		logger.fine("done loop.");
		return arrays;
	}
	
	/**
	 * Parses a group element into a Map.
	 * @param node
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private Map parseGroup(Element node){
		Map groups = new HashMap();
		List children = node.getChildren();
		logger.fine("parseGroup.  children.size() = "+children.size());
		for(int itr=0 ; itr < children.size() ; itr++){
			Element childElm = (Element)children.get(itr);
			String childName = childElm.getName();
			logger.fine("childName = "+childName);
			if(childName.equalsIgnoreCase("parameter")){
				if(!checkLocalization(childElm)){
				
				logger.fine("not loco. parseParameter...");
				String[] params = parseParameter(childElm,null);
				logger.fine("... returned from parseParameter");
				logger.fine("params = ["+params+"]");
				if (params.length > 0 && params[0] != null) {
					if (params.length < 2) {
						groups.put(params[0] , null);
					} else {
						logger.fine("calling convertMetaData...");
						convertMetaData(params[0], params[1] , groups);
					}
				}
				}else{
					logger.fine("loco.");
					Map parametermap = parseParameter(childElm , true);
					groups.putAll(parametermap);
				}
			}
			else if(childName.equalsIgnoreCase("group")){
				logger.fine("childName = group");
				if(childElm.getAttribute("id") != null){
					String groupId = childElm.getAttribute("id").getValue();
					logger.fine("groupId = "+groupId);
					Map mapVal = parseGroup(childElm);
					groups.put(groupId, mapVal);
				}
			}
			else if(childName.equalsIgnoreCase("array")){
				logger.fine("childName = array");
				if(childElm.getAttribute("id") != null){
					String arrayId = childElm.getAttribute("id").getValue();
					logger.fine("arrayId = "+arrayId);
					List arrayVal = parseArray(childElm);
					groups.put(arrayId, arrayVal);
				}
			}
		}
		logger.fine("returning ["+groups+"]");
		return groups;
	}
	
	@SuppressWarnings("unchecked")
	private void setParameterVisibility(Element elm, Map section) {
		if(elm.getAttribute("visible") != null) {
			String visible = elm.getAttribute("visible").getValue();
			
			if("false".equals(visible)) {
				boolean hidePromptAndSection = false;
				
				Element param = elm.getParentElement();
				while(param != null && "parameter".equalsIgnoreCase(param.getName())) {
					if("title".equals(param.getAttributeValue("structure")) && "false".equals(param.getAttributeValue("visible"))) {
						hidePromptAndSection = true;
					}
					
					param = param.getParentElement();
				}
				
				String id = elm.getAttributeValue("id");
				
				if(id != null) {
					List toHide;
					
					if(hidePromptAndSection) {
						toHide = (List)section.get("com.valtarex.hidePromptAndSection");
						if(toHide == null) {
							toHide = new LinkedList();
							section.put("com.valtarex.hidePromptAndSection", toHide);
						}
					} else {
						toHide = (List)section.get("com.valtarex.hidePrompt");
						if(toHide == null) {
							toHide = new LinkedList();
							section.put("com.valtarex.hidePrompt", toHide);
						}
					}
					
					toHide.add(elm.getAttributeValue("id"));
				}
			}
		}
	}

	@SuppressWarnings("unchecked")
	private String[] parseParameter(Element node , Map section)
	{
		Element elm = node;
		StringBuilder key = new StringBuilder();
		StringBuilder value = new StringBuilder();
		if (elm.getAttribute("id") != null && ! "title".equals(elm.getAttributeValue("id"))) 
		{
			Element parent = (Element) elm.getParent();
			if ( ! "array".equalsIgnoreCase(parent.getName())) {
				key.append(elm.getAttribute("id").getValue());// the key
			}
		}
		// With a section map, a localized parameter is merged straight into that map, and the
		// {null,null} result tells the callers to store nothing more.
		if ("parameter".equalsIgnoreCase(node.getName()) && section != null ) {
			Map options = null;
			if(checkLocalization(node)) {
				options = parseParameter(node , true);
				section.putAll(options);
				return new String[]{null , null};
			}
		}
		
		List hiddenList = new LinkedList();
				
		// Hidden nested parameters join the section's existing hidden list. Without a section they
		// go to a local list that is dropped when the method returns.
		if(section != null && !section.containsKey("com.valtarex.hidden")){
			section.put("com.valtarex.hidden", hiddenList);
		}else if (section != null){
			hiddenList = (List)section.get("com.valtarex.hidden");
		}
		
		List children = node.getChildren();
		for(int itr=0 ; itr < children.size() ; itr++)//inner recursion loop
		{
			Element childElm = (Element)children.get(itr);
			String childName = childElm.getName();
			if(childName.equalsIgnoreCase("parameter"))
			{
				String structure = childElm.getAttributeValue("structure");
				if(structure != null && structure.equalsIgnoreCase("hidden")){
					Element root = cloneNode(childElm);
					hiddenList.add(root);
				}
				else if(section != null && structure != null && structure.equals("notice")){
					Element element = childElm.getChild("value");
					if(null != element) {
					Text text = getErrorText(element);
					section.put(childElm.getAttributeValue("id"),text);
					
					setParameterVisibility(childElm, section);
					}
				}else if(section != null && checkLocalization(node)){
					Map options = null;
					options = parseParameter(node,true);
					section.putAll(options);
				}
				else
				{
					// Nested parameters recurse and land in the shared parameters field rather
					// than in the section, and parseSection later copies them into the section.
					// Their visibility is then recorded in the section.
					String[] params = parseParameter( childElm, section);
					if(params.length > 0 && params[0] != null){
						if(params.length < 2){
							parameters.put(params[0] , null);
						}
						else{
							convertMetaData(params[0], params[1] , parameters);
						}
					}
					setParameterVisibility(childElm, section);
				}
				
				
			} else if("error".equals(childName)) {
				
				Text text = getErrorText(childElm);
				// An error child is stored under this parameter's key, which is empty when the
				// parameter has no id or sits in an array.
				errorMap.put(key.toString(), text);
			} 
			
		}
		
		if(checkError(node)){
			Element valueElement = elm.getChild("error");
			Text text = getErrorText(valueElement);
			errorMap.put(key.toString(), text);
		}
		
		Element valueElement = elm.getChild("value");
		if( valueElement != null )
		{
			String label_key = valueElement.getAttributeValue("label_key");
			if(null != label_key && label_key.length() > 0){
				// A label_key on the value maps the value's text to that key in the localization
				// sink. Two parameters with the same value text share one entry, and the later key
				// wins.
				localizedi10Parameters.put(valueElement.getText(),label_key);
			}
			value.append(valueElement.getText());
			return new String[] {key.toString(), value.toString()  };
		}
		return new String[] {null, null};
		
	}
	
	/**
	 * Only does work when the flag is true, and returns an empty map otherwise. Option children
	 * with label_key map their text to a Text of the text and the key, while options with only a
	 * label map to a Text of that label. Options without either are skipped.
	 */
	private Map parseParameter(Element node,boolean NeedLocalization){
		Map  returnedMap = new HashMap(10);
		if(NeedLocalization){
			Element elm = node;
			List childElmsValue = new ArrayList(5);
			Map optionsMap =new HashMap(10);
			Map i10Parameters = new HashMap();
			StringBuilder key = new StringBuilder();
			if(elm.getAttribute("id") != null)
			{
				key.append(elm.getAttribute("id").getValue());// the key
			}
			List children = node.getChildren();
		
			for(int itr=0 ; itr < children.size() ; itr++){
				Element childElm = (Element)children.get(itr);
				String childName = childElm.getName(); 
				if(childName.equalsIgnoreCase("option")){
					String optionAttribute = childElm.getAttributeValue("label_key");
					if(optionAttribute != null){
						optionsMap.put(childElm.getText() , new Text(childElm.getText(), optionAttribute));
					}else{
						optionAttribute = childElm.getAttributeValue("label");
						if(optionAttribute != null){
							optionsMap.put(childElm.getText() , new Text(optionAttribute, null));
						}
					}
				
				}else if(childName.equalsIgnoreCase("value")){
					String optionAttribute = childElm.getAttributeValue("label_key");
					if(childElm != null){
						childElmsValue.add(childElm.getText());
						if(optionAttribute != null){
							i10Parameters.put(optionAttribute,childElm.getText());
						}
					}
				}
			}

			// The option table goes to the localization sink, not into the returned map. For
			// example, combo "mode" with option label "Fast", text "f" adds "mode" → {"f":
			// Text("Fast", null)}.
			if(optionsMap.size() > 0){
				localizedi10Parameters.put(key.toString(),optionsMap);
			}
			// If any value carries a label_key, the result is {id: {label_key: text}}, and values
			// without a key are left out. Otherwise it is {id: list of value texts}, which is an
			// empty list when no value children exist.
			if(i10Parameters.size()>0){
				returnedMap.put(key.toString(),i10Parameters);
			}else if(childElmsValue != null){
	        	  returnedMap.put(key.toString(), childElmsValue);
	        }
            Element error = node.getChild("error");
            if(error != null){
        		Text text = getErrorText(error);
				errorMap.put(key.toString(), text);
		}
		}
		return returnedMap ;
	}	
	

	@SuppressWarnings("unchecked")
	private boolean checkError(Element node){
		boolean result = false;
		// Only a direct child named error is looked for, and its content is not examined.
		if (node.getChild("error") != null) {
			result = Boolean.TRUE;
		}
		return result;
	}
	
   @SuppressWarnings("unchecked")
   public Element cloneNode(Element element){  //NOSONAR
	   Element cloneElement = new Element(element.getName());

	   List attList = element.getAttributes();
	   if(attList != null && !attList.isEmpty()){
		   Iterator iter = attList.iterator();
		   while(iter.hasNext()){
			   Attribute att = (Attribute)iter.next();
			   cloneElement.setAttribute(att.getName(), att.getValue());
		   }
	   }

	   if(element.getText() != null){
		   cloneElement.setText(element.getText());
	   }

	   List childeren = element.getChildren();
	   if(childeren != null && ! childeren.isEmpty()){
		   Iterator iter = childeren.iterator();
		   while(iter.hasNext()){
			   Element e = (Element)iter.next();
			   cloneElement.addContent(cloneNode(e));
		   }
	   }
	   return cloneElement;
   } 
	  
   @SuppressWarnings("unchecked")
   public static boolean hasArguments(Element node){
	   boolean result = false;
	   // Only direct children named arg are looked for.
	   if(node.getChild("arg") !=null ){
		   result = Boolean.TRUE;
	   }
	   return result;
   }
  
   /**
	 * Method to extract the arguments received in the payload
	 * and add them to a List object which it returns.
	 * @param node
	 * @return arg list
	 */
	public static List<String> extractArgs(Element node){
	 
		List<String> args = new ArrayList<String>(5);
		
	 
		// Args are returned in document order, and getValue joins all text inside each arg, nested
		// elements included.
		List elements = node.getChildren("arg");
	 
		Element  element;
	 
		if(elements != null){
	 
			for(Iterator iter = elements.iterator(); iter.hasNext();){
	 
				element = (Element) iter.next();
				args.add(element.getValue());
			}
		}
	 
		return args;
	}
   /**
    * Builds a Text only when label or label_key is non-empty, and returns null otherwise. Arg
    * children then become the Text's argument list.
    */
   public static Text getErrorText(Element childElm) {
       String labelKey = childElm.getAttributeValue("label_key");
       String label = childElm.getAttributeValue("label");
       Text text = null;
       if((labelKey != null && labelKey.length() > 0) || (label != null && label.length() > 0)) {
           text = new Text(label, labelKey);
           // retrieve the arguments for plugin exceptions
           if(hasArguments(childElm)) {
        	   List<String> args = extractArgs(childElm);
        	   text.setArgs(args);
        	   logger.fine("args == >> "+args );
           }
       }
       return text;
   }
}
