package com.jalnenix.egeng.ui;

public final class NamedVariableBinding extends NamedBinding {
    private Object[] context;

    public NamedVariableBinding(String name, Object[] ctx) {
        super(name);
        this.context = ctx;
    }

    public final void setValue(Object[] element, String value) {

        SoftKeyMenu menu = (SoftKeyMenu) this.context[4];
        String fullName = WidgetLayout.getName(element);
        String idString = fullName.substring(fullName.indexOf(46) + 1);

        for (int i = 0; i < WidgetLayout.styleCodes.length; ++i) {
            if (WidgetLayout.styleCodes[i].equals(idString)) {
                super.value = (value == null) ? "" : value;
                menu.setItemText(i, super.value);
                return;
            }
        }

    }

    public final String getValue(Object[] element) {
        if (super.value != null) {
            return super.value;
        } else {
            SoftKeyMenu menu = (SoftKeyMenu) this.context[4];
            String fullName = WidgetLayout.getName(element);
            String idString = fullName.substring(fullName.indexOf(46) + 1);

            for (int i = 0; i < WidgetLayout.styleCodes.length; ++i) {
                if (WidgetLayout.styleCodes[i].equals(idString)) {
                    super.value = menu.getItemText(i);
                    return super.value;
                }
            }

            return "";
        }
    }
}
