package common;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import com.uvc.utils.UVCLogger;

/**
 * Custom fields of tasks. The templates of a module and owner are one string per field,
 * "name" or "name=default value". A task stores its values as XML:
 * {@code <UVCFields1.0><Field name="Cost">12</Field>...</UVCFields1.0>}.
 */
public final class CustomFieldUtils {
    /**
     * The root tag of the values XML; writeValues writes it and findElement callers look for it.
     */
    public static final String ROOT = "UVCFields1.0";

    private CustomFieldUtils() {
    }

    /**
     * The fields of the templates, in template order; with defaults each starts with its
     * template's default value, otherwise with none (null). No templates give an empty list.
     */
    public static List<CustomField> parseTemplates(String[] templates, boolean withDefaults) {
        List<CustomField> fields = new ArrayList<CustomField>();
        if (templates != null) {
            for (String t : templates) {
                // Null and blank templates give no field, so the list can be shorter than the
                // array.
                if (t == null || t.trim().length() == 0) {
                    continue;
                }
                int eq = t.indexOf('=');
                // Only the first '=' splits, so a default may contain '='. For example, "Rate =
                // a=b" gives name "Rate" and default "a=b", and "Cost" gives default "".
                String name = (eq < 0 ? t : t.substring(0, eq)).trim();
                String def = eq < 0 ? "" : t.substring(eq + 1).trim();
                // Without defaults the value is null, so writeValues leaves the field out until it
                // is set.
                fields.add(new CustomField(name, withDefaults ? def : null));
            }
        }
        return fields;
    }

    /** The XML document of a values string; null for null or "" (and, logged, for bad XML). */
    public static Document parseDocument(String xml) {
        if (xml == null || xml.trim().length() == 0) {
            return null;
        }
        try {
            // Any parse failure ends as null, so callers cannot tell bad XML from no values.
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
        } catch (Exception e) {
            UVCLogger.logException(e, "CustomFieldUtils.parseDocument: unreadable custom field values", false);
            return null;
        }
    }

    /** The element with the given tag: the node itself or the first one below it; null if none. */
    public static Element findElement(Node node, String tag) {
        if (node == null) {
            return null;
        }
        if (node instanceof Document) {
            // A Document is not an Element, so the search starts from its root element.
            return findElement(((Document) node).getDocumentElement(), tag);
        }
        if (node instanceof Element && tag.equals(((Element) node).getTagName())) {
            return (Element) node;
        }
        // getElementsByTagName searches all descendants in document order, so the first match at
        // any depth is returned.
        NodeList list = node instanceof Element ? ((Element) node).getElementsByTagName(tag) : null;
        return list != null && list.getLength() > 0 ? (Element) list.item(0) : null;
    }

    /** Sets each field that has a value under root to that value; other fields keep theirs. */
    public static void readValues(List fields, Element root) {
        NodeList values = root.getElementsByTagName("Field");
        for (Object o : fields) {
            CustomField field = (CustomField) o;
            for (int i = 0; i < values.getLength(); i++) {
                Element e = (Element) values.item(i);
                // The first Field with the name wins; later duplicates are ignored. A Field
                // without a name attribute reads as "" here.
                if (field.name.equals(e.getAttribute("name"))) {
                    field.setValue(e.getTextContent());
                    break;
                }
            }
        }
    }

    /** The values XML of the fields; fields without a value are left out. */
    public static String writeValues(List<CustomField> fields) {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            Element root = doc.createElement(ROOT);
            doc.appendChild(root);
            for (CustomField f : fields) {
                // Only null is left out. An empty string is written as an empty Field, and
                // readValues gives it back as "".
                if (f.getValue() != null) {
                    Element e = doc.createElement("Field");
                    e.setAttribute("name", f.name);
                    e.setTextContent(f.getValue());
                    root.appendChild(e);
                }
            }
            StringWriter out = new StringWriter();
            javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
            // Without the declaration the string starts with the root element.
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException("Custom field values cannot be written", e);
        }
    }

    /** The text shown for a field name: underscores become spaces. */
    public static String getDisplayName(String name) {
        return name == null ? "" : name.replace('_', ' ');
    }
}
