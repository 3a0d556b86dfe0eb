/*
 * Label binding for a soft key: the label is cached in the inherited text field and kept in step
 * with the SoftKeyMenu stored in the context array at WidgetLayout.HANDLER.
 */
package com.jalnenix.egeng.ui;

public final class NamedVariableBinding extends NamedBinding {
    private Object[] context;

    public NamedVariableBinding(String name, Object[] ctx) {
        super(name);
        this.context = ctx;
    }

    public final void setLabel(Object[] element, String value) {

        SoftKeyMenu menu = (SoftKeyMenu) this.context[WidgetLayout.HANDLER];
        String fullName = WidgetLayout.getName(element);
        // The key is chosen by the part of the element name after its first '.'. A name without a
        // dot matches as a whole, since indexOf returns -1. The key's position in
        // WidgetLayout.softKeyNames is the item index passed to the menu.
        String idString = fullName.substring(fullName.indexOf(46) + 1);

        for (int i = 0; i < WidgetLayout.softKeyNames.length; ++i) {
            if (WidgetLayout.softKeyNames[i].equals(idString)) {
                // Null is stored as an empty string. A name that matches no soft key changes
                // nothing.
                super.text = (value == null) ? "" : value;
                menu.setItemText(i, super.text);
                return;
            }
        }

    }

    public final String getLabel(Object[] element) {
        // Once text is cached, later reads never consult the menu again.
        if (super.text != null) {
            return super.text;
        } else {
            SoftKeyMenu menu = (SoftKeyMenu) this.context[WidgetLayout.HANDLER];
            String fullName = WidgetLayout.getName(element);
            String idString = fullName.substring(fullName.indexOf(46) + 1);

            for (int i = 0; i < WidgetLayout.softKeyNames.length; ++i) {
                if (WidgetLayout.softKeyNames[i].equals(idString)) {
                    super.text = menu.getItemText(i);
                    return super.text;
                }
            }

            return "";
        }
    }
}
