// Stand-in for ksoap2's org.ksoap2.serialization.SoapObject (the ksoap2 library is not served by
// any registry): a named, namespaced XML element with an ordered list of named properties. A
// property value is another SoapObject (an element with child elements), a simple value (written
// as text; read back as a String, or a Date when MarshalDate is registered) or null (xsi:nil).
package org.ksoap2.serialization;

import java.util.ArrayList;
import java.util.List;

public class SoapObject {
    private final String namespace;
    private final String name;
    private final List<String> propertyNames = new ArrayList<String>();
    private final List<Object> propertyValues = new ArrayList<Object>();

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public SoapObject addProperty(String name, Object value) {
        propertyNames.add(name);
        propertyValues.add(value);
        return this;
    }

    public int getPropertyCount() {
        return propertyValues.size();
    }

    public String getPropertyName(int index) {
        return propertyNames.get(index);
    }

    public Object getProperty(int index) {
        return propertyValues.get(index);
    }

    /** The first property with this name, or null when there is none or it is nil. */
    public Object getProperty(String name) {
        int index = propertyNames.indexOf(name);
        return index < 0 ? null : propertyValues.get(index);
    }

    public boolean hasProperty(String name) {
        return propertyNames.contains(name);
    }

    /** The property's text form, or null when there is no such property or it is nil. */
    public String getPropertyAsString(String name) {
        Object value = getProperty(name);
        return value == null ? null : value.toString();
    }

    /**
     * The text of a simple-valued property, or "" when the property is missing, nil or an element
     * with content of its own (including an empty element).
     */
    public String getPrimitivePropertyAsString(String name) {
        Object value = getProperty(name);
        return (value == null || value instanceof SoapObject) ? "" : value.toString();
    }

    /** For example "GetIdentityProviderIconResponse{GetIdentityProviderIconResult=abc; }". */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append('{');
        for (int i = 0; i < propertyValues.size(); i++) {
            sb.append(propertyNames.get(i)).append('=').append(propertyValues.get(i)).append("; ");
        }
        return sb.append('}').toString();
    }
}
