/*
 * Holds one parsed configuration document for an editing screen. OpenXmlFile must run first and
 * succeed: until a document is loaded, the lookups return null and SaveDocToXmlFile does nothing.
 * Lookups and the write are passed to logger_config, so a screen edits the same tree that is later
 * written back.
 */
package com.ralneza.DbgCfgTool;

import android.widget.CheckBox;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

import java.io.FileInputStream;

/**
 * Opens the log configuration (logger_config.log_config) for screens that edit a part of it, and
 * writes it back the way logger_config does.
 */
public class XmlUtil {
    private Document document = null;

    /**
     * Returns false when the stream cannot be opened or parsed. In that case the document field
     * keeps its earlier value, because it is assigned only after a successful read.
     */
    public boolean OpenXmlFile() {
        try {
            FileInputStream input = logger_config.getConfigInputStream();
            document = new SAXReader().read(input);
            input.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public Element GetDomElement(String name, String tag) {
        if (document == null)
            return null;
        return logger_config.GetDomElement(document, name, tag);
    }

    public Element GetSubElement(Element element, String name, String tag) {
        if (element == null)
            return null;
        return logger_config.GetSubElement(element, name, tag);
    }

    /**
     * Ticks the box when any bit of mask is set in value. For example, value 6 with mask 4 ticks
     * it, and value 6 with mask 1 clears it.
     */
    public void UpdateButtonState(CheckBox checkBox, int value, int mask) {
        checkBox.setChecked((value & mask) != 0);
    }

    public void SaveDocToXmlFile() {
        if (document == null)
            return;
        try {
            // A write failure is printed and swallowed, so the caller gets no sign that the save
            // did not happen.
            logger_config.writeConfig(document);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
