package com.drasario.widgets;

import android.text.Editable;
import android.text.Html;

import org.xml.sax.XMLReader;

/**
 * Adds the list tags Html.fromHtml leaves out on older systems: each li starts a new line with a
 * bullet (or its number inside an ol).
 */
public class MyTagHandler implements Html.TagHandler {
    private boolean mOrdered = false;
    private int mIndex = 0;

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.equalsIgnoreCase("ul") || tag.equalsIgnoreCase("ol")) {
            mOrdered = opening && tag.equalsIgnoreCase("ol");
            mIndex = 0;
            newLine(output);
        } else if (tag.equalsIgnoreCase("li")) {
            newLine(output);
            if (opening) {
                output.append(mOrdered ? ++mIndex + ". " : "\u2022 ");
            }
        }
    }

    private void newLine(Editable output) {
        if (output.length() > 0 && output.charAt(output.length() - 1) != '\n') {
            output.append("\n");
        }
    }
}
