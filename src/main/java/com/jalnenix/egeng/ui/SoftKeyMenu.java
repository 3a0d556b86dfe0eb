/*
 * Soft-key bar built over a root element. The constructor builds a primary row (left key, spacer
 * box, right key from descriptor slots 0–3) and a secondary row (slots 4–7), and makes the primary
 * row the root's only child. swapSoftKeys shows the secondary row and exchanges the form's
 * "soft1"/"soft2" command vectors for alternates built in setBounds, and it swaps them back on the
 * reverse call. beginPopupMode and endPopupMode stash and restore those vectors. Item indexes 0–3
 * address the primary row and 4–7 the secondary row, as NamedVariableBinding uses them through
 * setItemText and getItemText.
 */
package com.jalnenix.egeng.ui;

import java.util.Enumeration;
import java.util.Vector;

public final class SoftKeyMenu implements Scrollable {
    /**
     * This class never adds to this vector, so popup-mode paint draws the first child with no
     * children.
     */
    private static final Vector sharedBindings = new Vector();
    boolean popupOpen;
    Object[] rootData;
    private boolean handled;
    private String[] labels;
    private String varName;
    private byte softKeyIndex = -1;
    private String[] descriptors;
    private Object[] primaryCommand;
    private Object[] secondaryCommand;
    private Object[] primaryAlt;
    private Object[] secondaryAlt;
    private Vector savedPrimary;
    private Vector savedSecondary;
    private Vector popupPrimary;
    private Vector popupSecondary;

    /**
     * descriptors must reach index 7: addSoftKey reads text at slots 0, 2, 4 and 6, and markup at
     * the slot after any of them that is null.
     */
    public SoftKeyMenu(FormData form, Object[] rootData, String[] menuLabels) {
        form.softKeyMenu = this;
        this.rootData = rootData;
        this.descriptors = menuLabels;
        int rootFlags = WidgetLayout.getFlags(rootData);

        Vector items = new Vector();
        addSoftKey(rootFlags, 0, WidgetLayout.alignmentOf("l"), items);
        items.addElement(WidgetLayout.newBox(false));
        addSoftKey(rootFlags, 2, WidgetLayout.alignmentOf("r"), items);

        this.primaryCommand = WidgetLayout.createList(false, rootFlags, items);
        WidgetLayout.setParent(this.primaryCommand, rootData);
        // The root's children are replaced by a new vector holding only the primary row. The
        // secondary row gets the root as its parent but is not a child until swapSoftKeys puts it
        // in.
        WidgetLayout.setChildren(rootData, new Vector());
        WidgetLayout.getChildren(rootData).addElement(this.primaryCommand);

        Vector altItems = new Vector();
        addSoftKey(rootFlags, 4, WidgetLayout.alignmentOf("l"), altItems);
        altItems.addElement(WidgetLayout.newBox(false));
        addSoftKey(rootFlags, 6, WidgetLayout.alignmentOf("r"), altItems);

        this.secondaryCommand = WidgetLayout.createList(false, rootFlags, altItems);
        WidgetLayout.setParent(this.secondaryCommand, rootData);
    }

    public final boolean isFocusable(Object[] element) {
        return false;
    }

    public final void childFocused(Object[] group, Object[] child) {
    }

    public final void clearFocus(Object[] group) {
    }

    public final boolean focusNext(Object[] element, boolean forward, boolean between) {
        return false;
    }

    public final boolean growsAlong(Object[] element, boolean vertical) {
        return WidgetLayout.growsAlong(WidgetLayout.getChild(element, 0), vertical);
    }

    public final int getLayoutPass(Object[] element) {
        return WidgetLayout.getLayoutPass(WidgetLayout.getChild(element, 0));
    }

    public final boolean handleKey(Object[] menu, int keyCode, int actionCode) {
        return false;
    }

    public final void setBounds(Object[] element, int x, int y, int width, int height) {
        Object[] child = WidgetLayout.getChild(element, 0);
        WidgetLayout.setBounds(child, x, y, width, height);

        // The secondary row is laid out with the same box, so it is ready to swap in.
        if (this.secondaryCommand != null) {
            WidgetLayout.setBounds(this.secondaryCommand, x, y, width, height);
        }

        WidgetLayout.setX(element, WidgetLayout.getX(child));
        WidgetLayout.setY(element, WidgetLayout.getY(child));
        // The child's size is copied and the popup search below runs only when the size differs,
        // and the handled flag limits that search to the first such call.
        if ((WidgetLayout.getWidth2(element) != width) || (WidgetLayout.getHeight2(element) != height)) {
            WidgetLayout.setWidth(element, WidgetLayout.getWidth2(child));
            WidgetLayout.setHeight(element, WidgetLayout.getHeight2(child));
            if (!this.handled) {
                Object[] softKey1;
                Object[] softKey2 = null;
                boolean softKey1Found;
                this.handled = true;
                FormData screen = WidgetLayout.findScreen(element);
                Vector soft1Vec = WidgetLayout.getNamedVector("soft1", screen);
                Vector soft2Vec = WidgetLayout.getNamedVector("soft2", screen);
                // While a popup is open, beginPopupMode has swapped the form's named vectors out
                // for null, so the stashed vectors are searched instead.
                if (this.popupOpen) {
                    soft1Vec = this.popupPrimary;
                    soft2Vec = this.popupSecondary;
                }

                // soft2 is searched only when soft1 holds no openPopup command. softKeyIndex, 0 or
                // 2, is the matching key's position in the primary row.
                softKey1Found = (softKey1 = findOpenPopup(soft1Vec)) != null;
                boolean softKey2Found = (!softKey1Found) && ((softKey2 = findOpenPopup(soft2Vec)) != null);
                if ((softKey1Found) || (softKey2Found)) {
                    this.varName = WidgetLayout.getAttribute(softKey1Found ? softKey1 : softKey2, "var1");
                    this.softKeyIndex = softKey1Found ? (byte) 0 : (byte) 2;
                    // primaryAlt and secondaryAlt are equal only while both are still null, so the
                    // alternates are built at most once. The key that opened the popup becomes a
                    // "pie" "fire" command and the other key a "mai" "closePopup" command.
                    if (((softKey2Found) || (softKey1Found)) && (this.secondaryCommand != null) &&
                            (this.primaryAlt == this.secondaryAlt)) {
                        WidgetLayout.setBounds(this.secondaryCommand, x, y, width, height);
                        String primaryXml = softKey1Found ? "<c n=\"soft1\" t=\"pie\" p1=\"fire\"/>"
                                : "<c n=\"soft1\" t=\"mai\" p1=\"closePopup\"/>";
                        String secondaryXml = softKey1Found ? "<c n=\"soft2\" t=\"mai\" p1=\"closePopup\"/>"
                                : "<c n=\"soft2\" t=\"pie\" p1=\"fire\"/>";
                        this.primaryAlt = WidgetLayout.parseXml(primaryXml.getBytes(), null);
                        this.secondaryAlt = WidgetLayout.parseXml(secondaryXml.getBytes(), null);
                    }
                }
            }
        }
    }

    public final void paint(Object[] element, GraphicsContext g) {
        if (g != null) {
            if (this.popupOpen) {
                Object[] child = WidgetLayout.getChild(element, 0);
                Vector savedChildren = WidgetLayout.getChildren(child);
                try {
                    // The first child is painted with its children swapped for the shared vector
                    // and restored in finally, so the row's keys are hidden while the popup is
                    // open.
                    WidgetLayout.setChildren(child, sharedBindings);
                    WidgetLayout.paint(child, g);
                } finally {
                    WidgetLayout.setChildren(child, savedChildren);
                }
            } else {
                Object varValue = null;
                if (this.varName != null) {
                    varValue = WidgetLayout.findScreen(element).getVariable(this.varName);
                }

                // When the popup key's variable is an empty string, the key at softKeyIndex is
                // removed for this paint only and reinserted in finally, which hides it. varName
                // is set only together with softKeyIndex, so the default index -1 never reaches
                // here. Errors while painting are swallowed.
                if ("".equals(varValue) && (this.primaryCommand == WidgetLayout.getChild(element, 0))) {
                    Vector children = WidgetLayout.getChildren(this.primaryCommand);
                    Object removedChild = children.elementAt(this.softKeyIndex);

                    try {
                        children.removeElementAt(this.softKeyIndex);
                        WidgetLayout.paint(this.primaryCommand, g);
                    } catch (Exception e) {
                    } finally {
                        children.insertElementAt(removedChild, this.softKeyIndex);
                    }
                } else {
                    WidgetLayout.paint(WidgetLayout.getChild(element, 0), g);
                }
            }
        }
    }

    public final void setLabel(Object[] control, String label) {
    }

    public final String getLabel(Object[] control) {
        return "";
    }

    public final String getItem(int index) {
        // labels is created with three slots on the first setItem; before that, every read returns
        // null.
        if (this.labels == null) {
            return null;
        } else {
            return this.labels[index];
        }
    }

    public final void setItem(int index, String text) {
        if (this.labels == null) {
            this.labels = new String[3];
        }

        this.labels[index] = text;
    }

    public final boolean swapSoftKeys(boolean swap, FormData form) {
        if (this.secondaryCommand == null) {
            return false;
        } else if ((swap) && (this.secondaryCommand != WidgetLayout.getChildren(this.rootData).elementAt(0))) {
            WidgetLayout.getChildren(this.rootData).setElementAt(this.secondaryCommand, 0);
            this.savedPrimary = WidgetLayout.swapNamedCommand("soft1", this.primaryAlt, form);
            this.savedSecondary = WidgetLayout.swapNamedCommand("soft2", this.secondaryAlt, form);
            return true;
        } else if ((!swap) && (this.secondaryCommand == WidgetLayout.getChildren(this.rootData).elementAt(0))) {
            WidgetLayout.getChildren(this.rootData).setElementAt(this.primaryCommand, 0);
            WidgetLayout.swapNamedVector("soft1", this.savedPrimary, form);
            WidgetLayout.swapNamedVector("soft2", this.savedSecondary, form);
            return true;
        } else {
            return false;
        }
    }

    public final int getTop() {
        return WidgetLayout.getY(this.rootData);
    }

    public final void beginPopupMode(FormData form) {
        // The popupOpen flag makes a second begin or end do nothing, so the stashed vectors are
        // never overwritten by the nulls put in their place. Stashed nulls are not written back.
        if (!this.popupOpen) {
            this.popupOpen = true;
            this.popupPrimary = WidgetLayout.swapNamedVector("soft1", null, form);
            this.popupSecondary = WidgetLayout.swapNamedVector("soft2", null, form);
        }
    }

    public final void endPopupMode(FormData form) {
        if (this.popupOpen) {
            this.popupOpen = false;
            if (this.popupPrimary != null) {
                WidgetLayout.swapNamedVector("soft1", this.popupPrimary, form);
            }

            if (this.popupSecondary != null) {
                WidgetLayout.swapNamedVector("soft2", this.popupSecondary, form);
            }
        }
    }

    /**
     * Returns the first element whose t attribute is "mai" and whose p1 is "openPopup". It returns
     * null for a null vector or when nothing matches.
     */
    private static Object[] findOpenPopup(Vector vec) {
        if (vec == null) {
            return null;
        } else {
            Enumeration en = vec.elements();

            Object[] elem;
            do {
                if (!en.hasMoreElements()) {
                    return null;
                }

                elem = (Object[]) en.nextElement();
            } while ((!"mai".equals(WidgetLayout.getAttribute(elem, "t"))) || (!"openPopup".equals(WidgetLayout.getAttribute(elem, "p1"))));

            return elem;
        }
    }

    private void addSoftKey(int softKeyState, int itemIndex, int alignment, Vector items) {
        Object[] element = null;
        // A non-null text slot gives a plain text element. Otherwise the next slot, if set, is
        // parsed as markup. With both slots null, no key is added.
        if (this.descriptors[itemIndex] != null) {
            element = WidgetLayout.newElement(WidgetLayout.T_TEXT, softKeyState, alignment, null, 0, null, "false", this.descriptors[itemIndex]);
        } else if (this.descriptors[itemIndex + 1] != null) {
            element = WidgetLayout.newElementFromMarkup(null, true, this.descriptors[itemIndex + 1]);
        }

        if (element != null) {
            items.addElement(element);
        }
    }

    private Object[] getItemAt(int index) {
        Vector softKeys = null;
        if ((index >= 0) && (index <= 3)) {
            softKeys = WidgetLayout.getChildren(this.primaryCommand);
        } else if ((index >= 4) && (index <= 7)) {
            softKeys = WidgetLayout.getChildren(this.secondaryCommand);
        }

        // Pairs of indexes share a key: 0, 1, 4 and 5 give the row's element at position 0, and 2,
        // 3, 6 and 7 give the one at position 2. These are the left and right key positions when
        // both keys were added; any other index gives null.
        switch (index) {
            case 0:
            case 1:
            case 4:
            case 5:
                return (Object[]) softKeys.elementAt(0);
            case 2:
            case 3:
            case 6:
            case 7:
                return (Object[]) softKeys.elementAt(2);
            default:
                return null;
        }
    }

    public final String setItemText(int index, String newText) {
        Object[] item;
        String oldText = WidgetLayout.getText(item = this.getItemAt(index));
        // The text change sits between beginRepaint and endRepaint, and the old text is returned.
        WidgetLayout.beginRepaint();
        WidgetLayout.setText(item, newText);
        WidgetLayout.endRepaint();
        return oldText;
    }

    public final String getItemText(int index) {
        return WidgetLayout.getText(this.getItemAt(index));
    }
}
