/*
 * Mutable node that describes a SOAP request element before SoapMessageCreator converts it. It is
 * either a leaf with a name and value, or a parent with a namespace and child list. The
 * hasChildren flag, set only by constructors, decides which form the creator reads.
 */
package com.talmezo.cdiengage.services.MHA_Services;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class SoapMessageElement
{
    public static final String NAMESPACE_FFT = "http://www.medquist.com/services/v1/flex";
    private List<SoapMessageElement> children;
    /**
     * Never changed after construction, and addChildElement does not set it. Children added to an
     * element built with false are ignored by SoapMessageCreator.
     */
    private Boolean hasChildren;
    private String name;
    private String namespace;
    private Object value;

    public SoapMessageElement(Boolean hasChildren, String name) {
        this.value = null;
        this.children = null;
        this.namespace = null;
        this.hasChildren = hasChildren;
        this.name = name;
    }

    public SoapMessageElement(Boolean hasChildren, String name, String namespace, List<SoapMessageElement> children) {
        this.value = null;
        this.hasChildren = hasChildren;
        this.name = name;
        this.namespace = namespace;
        // Keeps the caller's list itself, so later addChildElement calls append to that same list.
        this.children = children;
    }

    public SoapMessageElement(String name, Object value) {
        this.hasChildren = false;
        this.children = null;
        this.namespace = null;
        this.name = name;
        this.value = value;
    }

    public SoapMessageElement(Boolean hasChildren, String name, String namespace) {
        this.value = null;
        this.children = null;
        this.hasChildren = hasChildren;
        this.name = name;
        this.namespace = namespace;
    }

    public void addChildElement(SoapMessageElement childMessageElement)
    {
        // Creates the list on first use, so an element never given a child keeps null children.
        if (getChildren() == null) {
            this.children = new ArrayList();
        }
        getChildren().add(childMessageElement);
    }

    public void addStringChildElementIfNotEmpty(String name, String value)
    {
        // TextUtils.isEmpty is true for null and for "", so neither adds a child.
        if (!TextUtils.isEmpty(value)) {
            addChildElement(new SoapMessageElement(name, value));
        }
    }

    public Boolean getHasChildren()
    {
        return this.hasChildren;
    }

    public String getName() {
        return this.name;
    }

    public Object getValue() {
        return this.value;
    }

    public List<SoapMessageElement> getChildren() {
        return this.children;
    }

    public String getNamespace() {
        return this.namespace;
    }
}
