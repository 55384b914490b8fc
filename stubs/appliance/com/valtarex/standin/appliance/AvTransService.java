/* Part of the ACS8000 appliance stand-in (not the appliance's code): the appliance's avtrans
 * service (/plugin/avtrans) and file transfer (/plugin/fileTransfer). */
package com.valtarex.standin.appliance;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Answers avtrans documents. A request without a valid session id gets the login challenge;
 * a login with the DSView certificate the appliance trusts gets a session id. Then a get
 * answers the section of the path, other actions take the payload into it, and the
 * paths named in handle() do their own work; a get of power data answers the group of the
 * PDU (pduId) or outlet (pduId.outletNum) asked for; configuration templates hold the pages
 * outside dsview.*.
 */
public class AvTransService implements HttpHandler
{
    private final ApplianceState m_state;
    private final ApplianceData m_data;
    private final Set<String> m_sessions = new HashSet<String>();
    private final Map<String, byte[]> m_files = new HashMap<String, byte[]>();
    private final Map<String, byte[]> m_installed = new HashMap<String, byte[]>();
    private int m_nextSession = 1;

    public AvTransService(ApplianceState state, ApplianceData data)
    {
        m_state = state;
        m_data = data;
    }

    /** @return the files held: uploaded, or made by saveconf */
    public Map<String, byte[]> getFiles()
    {
        return m_files;
    }

    /** @return the firmware images installed, by PDU index ("appliance" for the appliance's own) */
    public Map<String, byte[]> getInstalled()
    {
        return m_installed;
    }

    public void handle(HttpExchange exchange) throws IOException
    {
        try
        {
            if (exchange.getRequestURI().getPath().endsWith("/fileTransfer"))
            {
                transferFile(exchange);
            }
            else
            {
                Document request = new SAXBuilder().build(exchange.getRequestBody());
                byte[] response = new XMLOutputter().outputString(answer(request.getRootElement())).getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
                exchange.sendResponseHeaders(200, response.length);
                exchange.getResponseBody().write(response);
            }
        }
        catch (JDOMException | RuntimeException ex)
        {
            ex.printStackTrace();
            exchange.sendResponseHeaders(ex instanceof JDOMException ? 400 : 500, -1);
        }
        finally
        {
            exchange.close();
        }
    }

    private synchronized boolean isSession(String sid)
    {
        return sid != null && m_sessions.contains(sid);
    }

    private synchronized String newSession()
    {
        String sid = "S-" + m_nextSession++;
        m_sessions.add(sid);
        return sid;
    }

    private void transferFile(HttpExchange exchange) throws IOException
    {
        String name = exchange.getRequestHeaders().getFirst("filename");
        if (!isSession(exchange.getRequestHeaders().getFirst("SID")) || name == null)
        {
            exchange.sendResponseHeaders(403, -1);
            return;
        }
        if ("POST".equals(exchange.getRequestMethod()))
        {
            byte[] data = exchange.getRequestBody().readAllBytes();
            synchronized (m_files)
            {
                m_files.put(name, data);
            }
            exchange.sendResponseHeaders(200, -1);
            return;
        }
        byte[] data;
        synchronized (m_files)
        {
            data = m_files.get(name);
        }
        if (data == null)
        {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, data.length);
        exchange.getResponseBody().write(data);
    }

    private Document answer(Element request)
    {
        String action = request.getChildTextTrim("action");
        Element paths = request.getChild("paths");
        String path = paths == null ? "" : paths.getChildTextTrim("path");
        Element payload = request.getChild("payload");
        Element section = payload == null ? null : payload.getChild("section");

        if ("login".equals(action))
        {
            Element certificate = payload == null ? null : ApplianceData.find(payload, "login.certificate");
            if (certificate != null && isTrustedDSView(certificate.getChildTextTrim("value")))
            {
                return response(newSession(), path, "login", new Element("payload"), null);
            }
            return response("", path, "login", new Element("payload"),
                    error("DSView is not trusted by this appliance"));
        }
        if (!isSession(request.getChildTextTrim("sid")))
        {
            return response("", path, "login", new Element("payload"), null);
        }
        String sid = request.getChildTextTrim("sid");
        Element reply = new Element("payload");
        if ("dsview.pushPullTemplate".equals(path))
        {
            if ("create_template".equals(action))
            {
                reply.addContent(m_data.toTemplate());
            }
            else if (payload.getChild("configurationtemplate") != null)
            {
                m_data.applyTemplate(payload.getChild("configurationtemplate"));
            }
            return response(sid, path, action, reply, null);
        }
        Element error = handle(path, action, section == null ? new Element("section") : section, reply);
        return response(sid, path, action, reply, error);
    }

    private boolean isTrustedDSView(String base64)
    {
        try
        {
            return java.util.Arrays.equals(Base64.getDecoder().decode(base64), m_state.getDSViewCertificate().getEncoded());
        }
        catch (Exception ex)
        {
            return false;
        }
    }

    private static Document response(String sid, String path, String action, Element payload, Element error)
    {
        Element root = new Element("avtrans");
        root.addContent(new Element("sid").setText(sid));
        root.addContent(new Element("paths").addContent(new Element("path").setText(path)));
        root.addContent(new Element("agents").addContent(new Element("src").setText("acs8000"))
                .addContent(new Element("dest").setText("dsview")));
        root.addContent(new Element("action").setText(action));
        root.addContent(payload);
        if (error != null)
        {
            root.addContent(error);
        }
        return new Document(root);
    }

    /** @param label the message, with {0}... for the arguments */
    static Element error(String label)
    {
        return new Element("error").setAttribute("label", label);
    }

    /** @return the values of the request's parameters, by id */
    private static Map<String, String> parameters(Element section)
    {
        Map<String, String> values = new HashMap<String, String>();
        for (Iterator i = section.getChildren("parameter").iterator(); i.hasNext();)
        {
            Element parameter = (Element) i.next();
            values.put(parameter.getAttributeValue("id"), parameter.getChildText("value"));
        }
        return values;
    }

    /** @return the ids of the rows of a table section */
    private static List<String> rows(Element section)
    {
        List<String> rows = new ArrayList<String>();
        for (Iterator i = section.getChildren("array").iterator(); i.hasNext();)
        {
            rows.add(((Element) i.next()).getAttributeValue("id"));
        }
        return rows;
    }

    /**
     * Carries out a request; fills the reply payload.
     * @return a global error, or null
     */
    private Element handle(String path, String action, Element request, Element reply)
    {
        Map<String, String> in = parameters(request);
        Element out = new Element("section");
        if ("dsview.pushNames".equals(path))
        {
            out.addContent(parameter("retList", pushNames(rows(request))));
        }
        else if ("dsview.connectionStatusInformation".equals(path))
        {
            for (String connection : rows(request))
            {
                String status = m_data.getValue(path, connection);
                out.addContent(parameter(connection, status == null ? "avctNotAvailable" : status));
            }
        }
        else if ("dsview.sessionInformation".equals(path))
        {
            out = (Element) m_data.section(path).clone();
            for (Iterator i = ApplianceDataGroups.child(out, "array", "AvctList").getChildren("group").iterator(); i.hasNext();)
            {
                String port = ApplianceDataGroups.value((Element) i.next(), "avctId");
                if (in.get("portId") != null && !("ttyS" + in.get("portId")).equals(port))
                {
                    i.remove();
                }
            }
        }
        else if ("dsview.disconnectSession".equals(path))
        {
            Element sessions = ApplianceDataGroups.child(m_data.section("dsview.sessionInformation"), "array", "AvctList");
            for (Iterator i = sessions.getChildren("group").iterator(); i.hasNext();)
            {
                if (in.get("AvctId").equals(ApplianceDataGroups.value((Element) i.next(), "AvctId")))
                {
                    i.remove();
                }
            }
        }
        else if ("units.overview.configIntegrity".equals(path) && "integrity".equals(action))
        {
            out = configIntegrity(in);
        }
        else if ("dsview.shutdownTool".equals(path) || "dsview.factorydefaultTool".equals(path))
        {
            m_data.setValue("units.overview", "lastTool", path.substring("dsview.".length()));
        }
        else if ("dsview.pushDialConfiguration".equals(path))
        {
            Element port = ApplianceData.find(m_data.section("dsview.dialDevices"), "modemPort");
            if (ApplianceDataGroups.child(port, "option", null, in.get("device")) == null)
            {
                reply.addContent(new Element("section").addContent(new Element("parameter").setAttribute("id", "device")
                        .addContent(error("Not a modem port"))));
                return error("Not a modem port");
            }
            m_data.merge(path, request);
        }
        else if ("dsview.powerManagementAddPort".equals(path) || "dsview.powerManagementRemovePort".equals(path))
        {
            out.addContent(powerPort(in.get("port"), path.endsWith("AddPort") ? in.get("type") : null));
        }
        else if ("table".equals(request.getAttributeValue("structure")) && ("enable".equals(action) || "disable".equals(action)))
        {
            m_data.setColumn(request.getAttributeValue("id"), rows(request), 1, "enable".equals(action) ? "yes" : "no");
        }
        else if ("units.event_notification.events.multievent_edit".equals(path))
        {
            configureTraps(request, in.get("multisendSnmpTrap"));
        }
        else if ("units.overview".equals(path) && "reboot".equals(action))
        {
            m_data.setValue(path, "reboots", Integer.toString(Integer.parseInt(m_data.getValue(path, "reboots")) + 1));
        }
        else if ("units.powermanagement.pdu_management".equals(path))
        {
            Element error = pduAction(in.get("pduAction"));
            if (error != null)
            {
                return error.addContent(new Element("arg").setText(in.get("pduAction")));
            }
        }
        else if ("dsview.pduApplyTemplateOperation.valtarex_template".equals(path))
        {
            if (pdu(in.get("pdu_id")) != null)
            {
                m_data.merge(path + "." + in.get("pdu_id"), request);
                out = (Element) m_data.section(path + "." + in.get("pdu_id")).clone();
            }
        }
        else if (path.endsWith("ToKnownHosts") || path.endsWith("FromKnownHosts"))
        {
            knownHosts(path.endsWith("FromKnownHosts"), in);
        }
        else if (path.startsWith("dsview.backupRestore_"))
        {
            String error = backupRestore(path.substring("dsview.backupRestore_".length()), in.get("localFilename"));
            if (error != null)
            {
                return error(error);
            }
        }
        else if (path.endsWith("_firmware_install"))
        {
            byte[] image;
            synchronized (m_files)
            {
                image = m_files.remove(in.get("localFilename"));
            }
            String error = image == null ? "error.firmware.noImage" : image.length == 0 ? "error.firmware.invalidImage" : "";
            if (error.isEmpty())
            {
                m_installed.put(in.get("pduIndex") == null ? "appliance" : in.get("pduIndex"), image);
            }
            out.addContent(parameter("reboot", error.isEmpty() && path.startsWith("dsview.appliance") ? "yes" : "no"));
            out.addContent(parameter("upgrade_error", error));
        }
        else if (path.endsWith("_firmware_cancel"))
        {
            synchronized (m_files)
            {
                m_files.keySet().removeIf(name -> name.startsWith("avoImage") || name.startsWith("pduImage"));
            }
        }
        else if ("table".equals(request.getAttributeValue("structure")) && "del".equals(action))
        {
            m_data.deleteRows(request.getAttributeValue("id"), rows(request));
        }
        else if (path.endsWith("PowerData"))
        {
            String key = in.get("pduId") + (in.get("outletNum") == null ? "" : "." + in.get("outletNum"));
            Element data = ApplianceDataGroups.child(m_data.section(path), "group", key);
            if (data == null)
            {
                return error("Unknown PDU {0}").addContent(new Element("arg").setText(key));
            }
            out.addContent(((Element) data.clone()).removeContent());
        }
        else if ("get".equals(action))
        {
            Element section = m_data.getSection(path);
            if (section == null)
            {
                return error("Unknown page {0}").addContent(new Element("arg").setText(path));
            }
            out = (Element) section.clone();
        }
        else
        {
            for (Element error : m_data.merge(path, request))
            {
                out.addContent(error);
            }
            if (out.getChildren().isEmpty())
            {
                out = (Element) m_data.section(path).clone();
            }
        }
        reply.addContent(out);
        return null;
    }

    private static Element parameter(String id, String value)
    {
        Element parameter = new Element("parameter").addContent(new Element("value").setText(value));
        return id == null ? parameter : parameter.setAttribute("id", id);
    }

    /**
     * Names the ports and outlets of dsview.discovery; entries are
     * "type,connection id,port,outlet,name,chain,old PDU name", or "save,..." to store a chain.
     * @return "entry=result;..." with result "ok", or an error key
     */
    private String pushNames(List<String> entries)
    {
        StringBuilder results = new StringBuilder();
        Element discovery = m_data.section("dsview.discovery");
        for (String entry : entries)
        {
            String[] f = entry.split(",");
            String result = "ok";
            if (!"save".equals(f[0]))
            {
                Element target = "avctSerial".equals(f[0]) ? findTarget(discovery, f[1], null)
                        : findTarget(findTarget(discovery, null, f[2]), null, f[3]);
                if (target == null)
                {
                    result = "error.pushNames.notFound," + f[2];
                }
                else
                {
                    ApplianceDataGroups.setValue(target, "AvctName", f[4]);
                }
            }
            results.append(results.length() == 0 ? "" : ";").append(entry).append('=').append(result);
        }
        return results.toString();
    }

    /** @return the AvctZEnd group of the connection with the identifier or A-end port, or null */
    private static Element findTarget(Element unit, String identifier, String port)
    {
        return unit == null ? null : ApplianceDataGroups.findTarget(unit, identifier, port);
    }

    /**
     * Trusts the MD5 checksum of the configuration pages (option md5-trust), or validates the
     * configuration against a checksum (md5-validate: the one given, else the trusted one).
     */
    private Element configIntegrity(Map<String, String> in)
    {
        String path = "units.overview.configIntegrity";
        String md5;
        try
        {
            Element configuration = m_data.toTemplate();
            configuration.removeContent(ApplianceDataGroups.child(configuration, "path", path));
            byte[] digest = java.security.MessageDigest.getInstance("MD5").digest(
                    new XMLOutputter().outputString(configuration).getBytes("UTF-8"));
            md5 = String.format("%032x", new java.math.BigInteger(1, digest));
        }
        catch (Exception ex)
        {
            throw new IllegalStateException(ex);
        }
        String option = in.get("option");
        m_data.setValue(path, "option", option);
        if ("md5-trust".equals(option))
        {
            m_data.setValue(path, "trustedMD5", md5);
        }
        else
        {
            String expected = in.get("md5Checksum") == null || in.get("md5Checksum").isEmpty()
                    ? m_data.getValue(path, "trustedMD5") : in.get("md5Checksum");
            m_data.setValue(path, "md5Checksum", md5);
            m_data.setValue(path, "validationResult", md5.equals(expected) ? "valid" : "invalid");
        }
        return (Element) m_data.section(path).clone();
    }

    /**
     * Takes a power device on a free serial port (type given), or gives the port back.
     * @return the connections on the port afterwards (the new device's, as dsview.discovery gives it, or none);
     *         nothing when refused
     */
    private List<Element> powerPort(String port, String type)
    {
        String from = type == null ? "dsview.powerManagementUsedPorts" : "dsview.powerManagementAvailablePorts";
        Element parameter = ApplianceData.find(m_data.section(from), port);
        List<Element> connection = new ArrayList<Element>();
        if (parameter == null)
        {
            return connection;
        }
        m_data.section(from).removeContent(parameter);
        m_data.section(type == null ? "dsview.powerManagementAvailablePorts" : "dsview.powerManagementUsedPorts").addContent(parameter);
        Element connections = new Element("array").setAttribute("id", "AvctZConnections");
        if (type != null)
        {
            Element device = new Element("group").setAttribute("id", "AvctZEnd").addContent(parameter("AvctClassification", "avctUnit"))
                    .addContent(parameter("AvctName", "pdu" + port)).addContent(parameter("AvctIsDefaultName", "yes"))
                    .addContent(parameter("AvctType", "ServerTech".equals(type) ? "avctGenericPmdServerTech" : "avctPm8"));
            connections.addContent(new Element("group")
                    .addContent(parameter("AvctAEndPort", port)).addContent(parameter("AvctIdentifier", "pdu" + port))
                    .addContent(parameter("AvctType", "ServerTech".equals(type) ? "avctPmd" : "avctSpc")).addContent(device));
        }
        connection.add(connections);
        return connection;
    }

    /** Sends (or not) the traps of the events of multi_event: the trap column (2) of eventsTable. */
    private void configureTraps(Element request, String trap)
    {
        Element events = m_data.section("events");
        for (Iterator i = request.getChildren("parameter").iterator(); i.hasNext();)
        {
            Element parameter = (Element) i.next();
            if ("multi_event".equals(parameter.getAttributeValue("id")))
            {
                for (Iterator v = parameter.getChildren("value").iterator(); v.hasNext();)
                {
                    Element row = ApplianceDataGroups.child(events, "array", ((Element) v.next()).getText());
                    if (row != null)
                    {
                        ((Element) row.getChildren("parameter").get(2)).getChild("value").setText("true".equals(trap) ? "tick.yes" : "tick.no");
                    }
                }
            }
        }
    }

    /** @return the group of the PDU named so in dsview.discovery, or null */
    private Element pdu(String name)
    {
        for (Iterator i = ApplianceDataGroups.child(m_data.section("dsview.discovery"), "array", "AvctZConnections").getChildren("group").iterator(); i.hasNext();)
        {
            Element target = ApplianceDataGroups.child((Element) i.next(), "group", "AvctZEnd");
            if (name != null && name.equals(ApplianceDataGroups.value(target, "AvctName")) && ApplianceDataGroups.child(target, "array", "AvctZConnections") != null)
            {
                return target;
            }
        }
        return null;
    }

    /**
     * Switches, cycles, locks or unlocks outlets: "pdu id|outlet|action", "." for all PDUs or outlets.
     * A locked outlet keeps its power, with a warning.
     * @return an error or warning, or null
     */
    private Element pduAction(String pduAction)
    {
        boolean locked = false;
        String[] f = pduAction.split("\\|");
        Element units = ApplianceDataGroups.child(m_data.section("dsview.discovery"), "array", "AvctZConnections");
        boolean found = false;
        for (Iterator i = units.getChildren("group").iterator(); i.hasNext();)
        {
            Element connection = (Element) i.next();
            Element outlets = ApplianceDataGroups.child(ApplianceDataGroups.child(connection, "group", "AvctZEnd"), "array", "AvctZConnections");
            if (outlets == null || !".".equals(f[0]) && !f[0].equals(ApplianceDataGroups.value(connection, "AvctIdentifier")))
            {
                continue;
            }
            for (Iterator o = outlets.getChildren("group").iterator(); o.hasNext();)
            {
                Element outlet = (Element) o.next();
                if (".".equals(f[1]) || f[1].equals(ApplianceDataGroups.value(outlet, "AvctIdentifier")))
                {
                    found = true;
                    Element target = ApplianceDataGroups.child(outlet, "group", "AvctZEnd");
                    if ("lock".equals(f[2]) || "unlock".equals(f[2]))
                    {
                        ApplianceDataGroups.setValue(outlet, "AvctLocked", "lock".equals(f[2]) ? "yes" : "no");
                    }
                    else if ("yes".equals(ApplianceDataGroups.value(outlet, "AvctLocked")))
                    {
                        locked = true;
                    }
                    else
                    {
                        ApplianceDataGroups.setValue(target, "AvctPowerStatus", "off".equals(f[2]) ? "avctOff" : "avctOn");
                    }
                }
            }
        }
        if (!found)
        {
            return error("No such outlet: {0}");
        }
        return locked ? error("Locked outlets keep their power: {0}").setAttribute("warning", "true") : null;
    }

    /** Adds DSView's SSH key to the known hosts of the appliance (dsview.knownHosts), or removes it. */
    private void knownHosts(boolean remove, Map<String, String> in)
    {
        Element table = m_data.section("dsview.knownHosts").setAttribute("structure", "table").setAttribute("id", "knownHosts");
        List<String> row = new ArrayList<String>();
        row.add(in.get("dsviewIp"));
        m_data.deleteRows("knownHosts", row);
        if (!remove)
        {
            table.addContent(new Element("array").setAttribute("id", in.get("dsviewIp"))
                    .addContent(parameter(null, in.get("dsviewIp"))).addContent(parameter(null, in.get("dsviewKey"))));
        }
    }

    /** @return an error message, or null */
    private String backupRestore(String operation, String file)
    {
        try
        {
            synchronized (m_files)
            {
                if ("saveconf".equals(operation))
                {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    try (OutputStream out = new GZIPOutputStream(bytes))
                    {
                        out.write(m_data.save());
                    }
                    m_files.put(file, bytes.toByteArray());
                }
                else if ("removeconf".equals(operation))
                {
                    m_files.remove(file);
                }
                else if ("restoreconf".equals(operation))
                {
                    byte[] data = m_files.get(file);
                    if (data == null)
                    {
                        return "No backup file";
                    }
                    m_data.load(new GZIPInputStream(new java.io.ByteArrayInputStream(data)));
                }
            }
            return null;
        }
        catch (IOException ex)
        {
            return "Invalid backup file";
        }
    }
}
